/*
 * Maps a backend brand name to a constant, ignoring case: "Visa" gives VISA, while null or any
 * unmatched name gives OTHER.
 */
package com.galnodor.data;

/** Card brands as the backend's Cartao.bandeira names them ("visa", "mastercard"). */
public enum CardBrand {
    VISA, MASTERCARD, OTHER;

    public static CardBrand fromName(String name) {
        for (CardBrand brand : values()) {
            if (brand.name().equalsIgnoreCase(name)) return brand;
        }
        return OTHER;
    }
}
