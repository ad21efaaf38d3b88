/*
 * Carries a trip point between screens as a Serializable extra, so every field must stay
 * serializable, and serialVersionUID fixes the stream's class version. Coordinates are kept as two
 * boxed Doubles instead of a LatLng, which lets a place have no position. In that case getLatLng
 * gives null, and setLatLng(null) clears both values.
 */
package com.galnodor.models;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/** A trip point (origin, stop or destination) as the main screen passes it in the Intent. */
public class Place implements Serializable {
    private static final long serialVersionUID = 1L;

    private String address, description, number, neighborhood, city;
    private Double lat, lng;

    public Place() {}

    public Place(String address, String description, double lat, double lng) {
        this.address = address;
        this.description = description;
        this.lat = lat;
        this.lng = lng;
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getNeighborhood() { return neighborhood; }
    public void setNeighborhood(String neighborhood) { this.neighborhood = neighborhood; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    /** Null while the place has no coordinates. */
    public LatLng getLatLng() {
        // Both parts must be set: a place with only one of them also gives null.
        return lat == null || lng == null ? null : new LatLng(lat, lng);
    }

    public void setLatLng(LatLng latLng) {
        lat = latLng == null ? null : latLng.latitude;
        lng = latLng == null ? null : latLng.longitude;
    }
}
