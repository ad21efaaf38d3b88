/*
 * Supplies the shared parts of the ride request screens and leaves navigation and search timing to
 * subclasses through the abstract hooks. The trip comes from the Intent into originPlace,
 * destinationPlace and stopsList. The route is drawn once both the route data and the map exist,
 * whichever arrives second, and every draw also rebuilds the markers and refits the camera.
 * Cancelling runs confirm, fetch, check, save and then the subclass hooks, guarded by the
 * cancelling flag. Accelerating is offered once per ride id, and most dialogs are skipped once the
 * activity is finishing.
 */
package com.galnodor.ui.riderequest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galnodor.MobAppsApplication;
import com.galnodor.core.Analytics;
import com.galnodor.data.RaceStatus;
import com.galnodor.data.UserPreferences;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.FavoriteAddress;
import com.galnodor.models.Place;
import com.galnodor.models.Race;
import com.galnodor.utils.ParseKeys;
import com.galnodor.utils.PriceFormatter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.mova.pax.R;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Base of the ride request screen: the trip read from the Intent, the map with the route, the
 * cancel and accelerate flows and the small dialogs the screen shows.
 */
public abstract class BaseRideRequestActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Payment method id that prepareRaceSave compares against; only a ride with this method gets
     * the stored card attached.
     */
    private static final String CARD_METHOD_ID = "VD5cfPDBvE";
    /**
     * ARGB colour ints. The checkout copy uses the same RGB with alpha 0x80, so it shows about
     * half transparent over the map.
     */
    private static final int ROUTE_COLOR = 0xFF1E3A8A;
    private static final int CHECKOUT_ROUTE_COLOR = 0x801E3A8A;

    /**
     * Null until a subclass sets a ride. Its object id stays null until the ride is saved, and the
     * cancel and accelerate paths check for that.
     */
    protected Race currentRace;
    protected Place originPlace = new Place();
    protected Place destinationPlace = new Place();
    protected List<Place> stopsList = new ArrayList<>();
    /** Metres and seconds from the estimate; -1 while unknown. */
    protected double distance = -1;
    protected double time = -1;
    protected boolean hasToll;
    /** True until a path (a ride copied from the Intent) sets a ride to be saved as it is. */
    protected boolean needsNewRace = true;
    protected boolean resumeRequest;
    protected String savedWhatToGet;
    protected String expectedTime;
    protected String voucherCode;
    /** Shown while the ride is being cancelled. */
    protected ProgressDialog loadingDialog;
    /** Shown while the payment method the estimate depends on is loaded. */
    protected ProgressDialog servicesLoader;

    protected SupportMapFragment mapFragment;
    /** The map the route is drawn on: set in {@link #onMapReady}, null until then and after release. */
    protected GoogleMap googleMap;
    /**
     * Set together with googleMap in onMapReady and cleared by releaseMapResources.
     */
    protected boolean isMapReady;
    /** The drawn route; in the checkout step {@link #originRoute} keeps a faded copy of it. */
    protected Polyline routePolyline;
    protected Polyline originRoute;
    protected Marker originMarker;
    protected Marker destinationMarker;
    /** The route's points from the estimate, and its encoded form. */
    protected List<LatLng> polylinePoints;
    protected String polyline;

    /**
     * True from the cancel confirmation until a failed save or a denial resets it. It stays true
     * after a successful cancel, so later confirm taps are ignored.
     */
    private boolean cancelling;
    /**
     * Object id of the ride the accelerate dialog was last shown for, so each ride is asked once
     * per activity instance.
     */
    private String accelerateOfferedFor;

    /** Leaves the ride request and returns to the main screen, closing this one. */
    public abstract void goToMain();

    /** Opens the rating of the current ride (a finished meeting). */
    public abstract void openRatingScreen();

    /** Back from the searching state to the service choice. */
    public abstract void resetSearch();

    /** The ride was cancelled on the backend. */
    public abstract void onCancelSuccess();

    /** A driver already has the ride, so it was not cancelled. */
    public abstract void onCancelDenied();

    /** The search ended (cancelled): stop its timers and polling. */
    public abstract void onSearchStopped();

    /**
     * Read from the Application on every call, so it is always the shared instance built at
     * start-up.
     */
    private UserPreferences prefs() {
        return ((MobAppsApplication) getApplication()).getPreferences();
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, R.style.AlertDialogTheme);
    }

    /**
     * Handles null and already-closed dialogs, so it can be called for dialogs that were never
     * shown.
     */
    private static void dismiss(Dialog d) {
        if (d != null && d.isShowing()) d.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so no progress dialog outlives the activity's window.
        dismiss(loadingDialog);
        dismiss(servicesLoader);
        super.onDestroy();
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /** Origin, destination, optional stops and voucher code, as the main screen puts them. */
    @SuppressWarnings("unchecked")
    protected void readPlacesFromIntent(Intent intent) {
        Place origin = (Place) intent.getSerializableExtra("origin");
        Place destination = (Place) intent.getSerializableExtra("destination");
        // A missing extra keeps the current Place, so origin and destination stay non-null, though
        // possibly without coordinates.
        if (origin != null) originPlace = origin;
        if (destination != null) destinationPlace = destination;
        ArrayList<Place> stops = (ArrayList<Place>) intent.getSerializableExtra("stops");
        // Stops, unlike origin and destination, are always replaced: with no extra the list is
        // emptied.
        stopsList = stops != null ? stops : new ArrayList<>();
        // Without the extra, an earlier voucherCode is kept.
        if (intent.hasExtra("voucherCode")) voucherCode = intent.getStringExtra("voucherCode");
    }

    /**
     * Places without coordinates are skipped, so the result can be shorter than the input: three
     * stops with one unset give two points.
     */
    protected List<ParseGeoPoint> buildWaypoints(List<Place> places) {
        List<ParseGeoPoint> points = new ArrayList<>();
        for (Place p : places) {
            LatLng ll = p.getLatLng();
            if (ll != null) points.add(new ParseGeoPoint(ll.latitude, ll.longitude));
        }
        return points;
    }

    /** Runs on the ride-saving background thread. */
    protected void saveFavoriteAddress(FavoriteAddress fav) {
        AppRoomDatabase.Companion.getInstance(this).favoriteAddressDao().insert(fav);
    }

    // ---------------------------------------------------------------------------------- map

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // Prefers the encoded route, then the stored points, then markers only. The first two
        // cover a route that arrived before the map; with neither, the camera goes to the origin.
        googleMap = map;
        isMapReady = true;
        map.getUiSettings().setMapToolbarEnabled(false);
        if (polyline != null) {
            drawRoute(polyline);
        } else if (polylinePoints != null) {
            drawRoute(null);
        } else {
            placeMarkers();
            focusOnOrigin();
        }
    }

    protected void setMapControlsEnabled(boolean enabled) {
        // Does nothing before the map is ready, and the setting is not reapplied when onMapReady
        // runs later.
        if (googleMap != null) googleMap.getUiSettings().setAllGesturesEnabled(enabled);
    }

    /**
     * Checkout step: the centre pin picks the pickup point (the origin marker follows the camera),
     * a faded copy of the route stays while the screen removes the route itself.
     */
    protected void prepareCheckoutMap() {
        // The pin and the info card are shown even without a map, but the route copy and the
        // camera listener are set up only when the map exists.
        findViewById(R.id.originMaker).setVisibility(View.VISIBLE);
        findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.VISIBLE);
        if (googleMap == null) return;
        if (routePolyline != null) {
            // Copies the current points into a new, thinner, translucent line, so it survives when
            // the screen removes routePolyline.
            originRoute = googleMap.addPolyline(new PolylineOptions().addAll(routePolyline.getPoints())
                    .width(6f).color(CHECKOUT_ROUTE_COLOR));
        }
        // The origin marker is hidden but still follows the camera target through the idle
        // listener, so its position holds the chosen pickup point.
        if (originMarker != null) originMarker.setVisible(false);
        googleMap.setOnCameraIdleListener(() -> {
            // Checked on each idle because placeMarkers or releaseMapResources may drop the
            // marker; placeMarkers also removes this listener.
            if (originMarker != null) originMarker.setPosition(googleMap.getCameraPosition().target);
        });
    }

    protected void focusOnOrigin() {
        LatLng origin = originPlace.getLatLng();
        if (googleMap != null && origin != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(origin, 17f));
        }
    }

    /** Draws the encoded polyline, or {@link #polylinePoints} when it is null. */
    protected void drawRoute(String encoded) {
        // Decoding stores the points even before the map exists, so onMapReady can draw them
        // later.
        if (encoded != null) polylinePoints = PolyUtil.decode(encoded);
        drawLine(polylinePoints);
    }

    /** A straight line origin -> stops -> destination, for when the backend sent no route. */
    protected void drawDefaultRoute() {
        // Places without coordinates are left out: with only origin and destination set the line
        // is one segment, and with no coordinates at all nothing is drawn.
        List<LatLng> points = new ArrayList<>();
        List<Place> all = new ArrayList<>();
        all.add(originPlace);
        all.addAll(stopsList);
        all.add(destinationPlace);
        for (Place p : all) {
            if (p.getLatLng() != null) points.add(p.getLatLng());
        }
        drawLine(points);
    }

    private void drawLine(List<LatLng> points) {
        // Returns silently when there is no map or no points, and the previous line then stays on
        // the map.
        if (googleMap == null || points == null || points.isEmpty()) return;
        // The previous line is removed first so redraws don't stack lines.
        if (routePolyline != null) routePolyline.remove();
        routePolyline = googleMap.addPolyline(new PolylineOptions().addAll(points).width(10f).color(ROUTE_COLOR));
        // placeMarkers also clears the camera idle listener, which ends the pickup-pin following
        // set up by prepareCheckoutMap.
        placeMarkers();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng p : points) bounds.include(p);
        View view = mapFragment != null ? mapFragment.getView() : null;
        // The camera is moved only once the map view has a size, because this bounds update takes
        // explicit pixel dimensions. Before layout, the route is drawn but not framed. 120 is the
        // padding in pixels.
        if (view != null && view.getWidth() > 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                    view.getWidth(), view.getHeight(), 120));
        }
    }

    private void placeMarkers() {
        // Markers are rebuilt from the current places, and a place without coordinates leaves its
        // marker field null.
        googleMap.setOnCameraIdleListener(null);
        if (originMarker != null) originMarker.remove();
        if (destinationMarker != null) destinationMarker.remove();
        originMarker = addMarker(originPlace, BitmapDescriptorFactory.HUE_GREEN);
        destinationMarker = addMarker(destinationPlace, BitmapDescriptorFactory.HUE_RED);
    }

    private Marker addMarker(Place place, float hue) {
        LatLng ll = place.getLatLng();
        // Null when the place has no coordinates, which every user of the marker fields must allow
        // for.
        return ll == null ? null : googleMap.addMarker(new MarkerOptions().position(ll)
                .title(place.getDescription()).icon(BitmapDescriptorFactory.defaultMarker(hue)));
    }

    /**
     * Clears everything drawn and every map reference, so a later onMapReady starts fresh.
     * polyline and polylinePoints are kept, so the route is redrawn then.
     */
    protected void releaseMapResources() {
        if (googleMap != null) {
            googleMap.setOnCameraIdleListener(null);
            googleMap.clear();
        }
        googleMap = null;
        isMapReady = false;
        routePolyline = null;
        originRoute = null;
        originMarker = null;
        destinationMarker = null;
    }

    // ---------------------------------------------------------------------------------- search

    /** Offers to accelerate the search (a higher price); once per ride. */
    protected void showAccelerateOption(Function0<Unit> onShown) {
        // No dialog when the ride is not yet saved (no object id), when the activity is finishing,
        // or when this ride was already offered.
        if (currentRace == null || currentRace.getObjectId() == null || isFinishing()
                || currentRace.getObjectId().equals(accelerateOfferedFor)) return;
        // Recorded before the answer, so declining also uses up the single offer.
        accelerateOfferedFor = currentRace.getObjectId();
        // Captures the ride so a later change of currentRace can't redirect the save.
        final Race ride = currentRace;
        dialog().setTitle(R.string.base_accelerate_title)
                .setMessage(R.string.base_accelerate_message)
                .setPositiveButton(R.string.base_accelerate_yes, (d, w) -> {
                    ride.put(ParseKeys.RACE_ACCELERATED, true);
                    ride.saveInBackground(e -> {
                        // onShown runs only after the flag is saved. A failed save shows a toast,
                        // and the offer is not made again for this ride.
                        if (e == null) onShown.invoke();
                        else showMessage(R.string.base_accelerate_error);
                    });
                })
                .setNegativeButton(R.string.base_no, null)
                .show();
    }

    protected void confirmCancelRace() {
        // Ignored while a cancel is in flight or after one succeeded.
        if (cancelling) return;
        dialog().setTitle(R.string.base_cancel_title)
                .setMessage(R.string.base_cancel_message)
                .setPositiveButton(R.string.base_yes, (d, w) -> cancelRace())
                .setNegativeButton(R.string.base_no, null)
                .show();
    }

    private void cancelRace() {
        cancelling = true;
        // A progress dialog the user can't cancel. clearCancelState dismisses it on failure or
        // denial.
        loadingDialog = ProgressDialog.show(this, null, getString(R.string.base_cancelling), true, false);
        if (currentRace == null || currentRace.getObjectId() == null) {
            // An unsaved ride has nothing on the backend to cancel, so it goes straight to the
            // success path.
            onCancelSaved(null);
        } else {
            // Fetched first so the driver and status are current before deciding.
            currentRace.fetchInBackground(this::onCancelFetched);
        }
    }

    private void onCancelFetched(ParseObject ride, ParseException e) {
        if (e != null) {
            onCancelSaved(e);
            return;
        }
        ParseObject status = ride.getParseObject(ParseKeys.RACE_STATUS);
        String statusId = status != null ? status.getObjectId() : "";
        // Denied when a driver is set and the status is not a cancelled one: driver plus ACCEPTED
        // is denied, while driver plus CANCELED_BY_DRIVER goes on to write the passenger cancel. A
        // missing status counts as not cancelled.
        if (ride.getParseObject(ParseKeys.RACE_DRIVER) != null && !Arrays.asList(RaceStatus.CANCELED,
                RaceStatus.CANCELED_BY_DRIVER, RaceStatus.CANCELED_BY_PASSENGER).contains(statusId)) {
            clearCancelState();
            onCancelDenied();
            return;
        }
        // The status becomes a pointer to the CANCELED_BY_PASSENGER row built by RaceStatus.
        currentRace.put(ParseKeys.RACE_STATUS, RaceStatus.canceledStatus());
        currentRace.saveInBackground(this::onCancelSaved);
    }

    private void onCancelSaved(ParseException e) {
        if (e != null) {
            clearCancelState();
            showMessage(R.string.base_cancel_error);
            return;
        }
        // Local state changes only after the backend save succeeded, so a failed cancel leaves the
        // stored ride state as it was. The hooks then run in order: stop the search, then report
        // success.
        prefs().setRequestingRace(false);
        prefs().setRaceStatus(RaceStatus.CANCELED_BY_PASSENGER);
        onSearchStopped();
        onCancelSuccess();
    }

    protected void clearCancelState() {
        // Resetting the flag lets confirmCancelRace start a new attempt.
        dismiss(loadingDialog);
        cancelling = false;
    }

    // ---------------------------------------------------------------------------------- dialogs

    protected void showMessage(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void showInfoDialog(@StringRes int title, @StringRes int message) {
        // Skipped once the activity is finishing.
        if (isFinishing()) return;
        dialog().setTitle(title).setMessage(message).setPositiveButton(R.string.base_ok, null).show();
    }

    /** The search ended without a ride; {@code message} is a string with one %1$s, filled by {@code arg}. */
    protected void showRaceNotStartedDialog(@StringRes int message, String arg) {
        if (isFinishing()) return;
        dialog().setTitle(R.string.base_race_not_started_title).setMessage(getString(message, arg))
                .setPositiveButton(R.string.base_ok, null).show();
    }

    protected void showTollNotice() {
        showInfoDialog(R.string.base_toll_title, R.string.base_toll_message);
    }

    protected void showPendingDebt(String amount) {
        if (isFinishing()) return;
        // amount must be a decimal string: null throws NullPointerException and a non-number
        // throws NumberFormatException, before any dialog is built.
        String value = PriceFormatter.format(Double.parseDouble(amount),
                prefs().getCountry().getCurrencySymbol(), this);
        dialog().setTitle(R.string.base_pending_debt_title)
                .setMessage(getString(R.string.base_pending_debt_message, value))
                .setPositiveButton(R.string.base_ok, null)
                .show();
    }

    protected void showServiceDetails(String name, String description, double finalPrice,
                                      boolean manual, String iconUrl) {
        // A manual service shows the meter text instead of a price, so finalPrice is ignored then.
        String price = manual ? getString(R.string.base_price_on_meter)
                : getString(R.string.base_service_price, PriceFormatter.format(finalPrice,
                prefs().getCountry().getCurrencySymbol(), this));
        // A null or empty description gives the price alone; otherwise a blank line separates the
        // two.
        String text = description == null || description.isEmpty() ? price : description + "\n\n" + price;
        AlertDialog shown = dialog().setTitle(name).setMessage(text)
                .setPositiveButton(R.string.base_ok, null).show();
        if (iconUrl == null || iconUrl.isEmpty()) return;
        // The icon is downloaded on a plain thread after the dialog is shown and set back on the
        // UI thread. Any failure, or data that BitmapFactory can't decode, leaves the dialog
        // without an icon.
        new Thread(() -> {
            try (InputStream in = new URL(iconUrl).openStream()) {
                Bitmap icon = BitmapFactory.decodeStream(in);
                if (icon != null) runOnUiThread(() -> shown.setIcon(new BitmapDrawable(getResources(), icon)));
            } catch (Exception e) {
                // no icon: the dialog stays as it is
            }
        }).start();
    }

    // ---------------------------------------------------------------------------------- backend

    /**
     * Loads the payment method row and calls back with its id (Parse posts callbacks to the main
     * thread), or with the stored method when it can't be read.
     */
    protected void loadPaymentMethod(String id, Function1<String, Unit> callback) {
        // Read first so both fallback paths return the same stored id.
        String stored = prefs().getPaymentMethodId();
        // With no id there is nothing to load, so the stored method is passed back at once, before
        // this method returns.
        if (id == null || id.isEmpty()) {
            callback.invoke(stored);
            return;
        }
        // Shows at most one loader even when calls overlap, and none while finishing. The user may
        // cancel it; the callback still runs later.
        if (!isFinishing() && (servicesLoader == null || !servicesLoader.isShowing())) {
            servicesLoader = ProgressDialog.show(this, null, getString(R.string.base_loading_payment), true, true);
        }
        // fetchIfNeeded contacts the backend only when this object has no data yet.
        ParseObject.createWithoutData(ParseKeys.PAYMENT_METHOD_CLASS, id).fetchIfNeededInBackground(
                (ParseObject method, ParseException e) -> {
                    dismiss(servicesLoader);
                    // On success the callback gets the fetched object's id, on error the stored
                    // id. Neither is written to the preferences here.
                    callback.invoke(e == null ? method.getObjectId() : stored);
                });
    }

    /** Runs off the main thread just before the ride is saved: its ACL and, for card payment, the card. */
    protected void prepareRaceSave() {
        // Nothing to prepare before a ride exists.
        if (currentRace == null) return;
        ParseUser user = ParseUser.getCurrentUser();
        // A signed-in user gets read and write through the ACL constructor, and everyone may read.
        // With no user, the ride is both publicly readable and publicly writable.
        ParseACL acl = user != null ? new ParseACL(user) : new ParseACL();
        acl.setPublicReadAccess(true);
        if (user == null) acl.setPublicWriteAccess(true);
        currentRace.setACL(acl);
        // has() avoids reading an absent pointer. The card pointer is added only for the card
        // method id with a stored card id; otherwise RACE_CARD is left as it was.
        ParseObject method = currentRace.has(ParseKeys.RACE_PAYMENT_METHOD)
                ? currentRace.getParseObject(ParseKeys.RACE_PAYMENT_METHOD) : null;
        String cardId = prefs().getCardId();
        if (method != null && CARD_METHOD_ID.equals(method.getObjectId()) && cardId != null) {
            currentRace.put(ParseKeys.RACE_CARD, ParseObject.createWithoutData(ParseKeys.CARD_CLASS, cardId));
        }
    }

    /**
     * Logs the given screen name with the runtime subclass's simple name, so each subclass appears
     * under its own class.
     */
    protected void logScreenView(String screenName) {
        Map<String, Object> params = new HashMap<>();
        params.put("screen_name", screenName);
        params.put("screen_class", getClass().getSimpleName());
        Analytics.Companion.logEvent("screen_view", params);
    }
}
