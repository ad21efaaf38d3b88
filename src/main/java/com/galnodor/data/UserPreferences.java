/*
 * Wraps one private SharedPreferences file with typed getters and setters for the passenger's
 * account, payment, promotion and ride state. Every write uses apply, so the in-memory value
 * changes at once and the disk write happens in the background. MobAppsApplication listens on the
 * same file for CLIENT_ID changes. String getters return their default when the key is missing:
 * null for most keys, "" for the client and race ids, and RaceStatus.NONE for the status. Boolean
 * getters default to false.
 */
package com.galnodor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnodor.models.Country;
import com.galnodor.models.CountrySettings;
import com.galnodor.models.ServiceItem;

/** The passenger's stored state (SharedPreferences file {@link #FILE}). */
public class UserPreferences {
    public static final String FILE = "pax_prefs";
    public static final String CLIENT_ID = "clientId";
    private static final String SELECTED_SERVICE = "selectedService";
    private static final String PROMOTION_ID = "promotionId";
    private static final String COUPON_ID = "couponId";

    private final Context context;
    private final SharedPreferences prefs;
    private CountrySettings countrySettings;

    public UserPreferences(Context context) {
        // The object, and the CountrySettings built from it later, gets the application context
        // instead of the caller's activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private String get(String key, String def) { return prefs.getString(key, def); }

    private void set(String key, String value) { prefs.edit().putString(key, value).apply(); }

    private boolean is(String key) { return prefs.getBoolean(key, false); }

    private void set(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public String getClientId() { return get(CLIENT_ID, ""); }
    public void setClientId(String id) { set(CLIENT_ID, id); }
    public void setUserId(String id) { set("userId", id); }
    public void setCpfRegistered(boolean registered) { set("cpfRegistered", registered); }
    public boolean isAccountMergeConfirmed() { return is("accountMerge"); }
    public void confirmAccountMerge() { set("accountMerge", true); }

    /** The app's country: the first of the countries file. */
    public Country getCountry() {
        // The countries list must not be empty, or get(0) throws IndexOutOfBoundsException.
        return getCountrySettings().getCountries().get(0);
    }

    public CountrySettings getCountrySettings() {
        // Built on first use and then reused for the life of this object.
        if (countrySettings == null) countrySettings = new CountrySettings(context);
        return countrySettings;
    }

    /**
     * This fixed default id is returned until a method is stored, and again after clear.
     */
    public String getPaymentMethodId() { return get("paymentMethodId", "KKmNHsKvow"); }
    public void setPaymentMethodId(String id) { set("paymentMethodId", id); }
    public String getCardId() { return get("cardId", null); }
    public void setCardId(String id) { set("cardId", id); }
    public String getCardBrand() { return get("cardBrand", null); }
    public void setCardBrand(String brand) { set("cardBrand", brand); }
    public String getCardLastDigits() { return get("cardLastDigits", null); }
    public void setCardLastDigits(String digits) { set("cardLastDigits", digits); }
    public boolean isUsingCredits() { return is("usingCredits"); }
    public void setUsingCredits(boolean using) { set("usingCredits", using); }
    public void setWalletBalance(String balance) { set("walletBalance", balance); }

    public String getPromotionId() { return get(PROMOTION_ID, null); }
    public void setPromotionId(String id) { set(PROMOTION_ID, id); }
    public void setCouponId(String id) { set(COUPON_ID, id); }
    /**
     * Removes both keys in one editor commit, so promotion and coupon are cleared together.
     */
    public void clearPromotion() { prefs.edit().remove(PROMOTION_ID).remove(COUPON_ID).apply(); }

    public String getRaceStatus() { return get("raceStatus", RaceStatus.NONE); }
    public void setRaceStatus(String status) { set("raceStatus", status); }
    public String getCurrentRaceId() { return get("currentRaceId", ""); }
    public void setCurrentRaceId(String id) { set("currentRaceId", id); }
    public boolean isRequestingRace() { return is("requestingRace"); }
    public void setRequestingRace(boolean requesting) { set("requestingRace", requesting); }
    public void setInRide(boolean inRide) { set("inRide", inRide); }
    public void setRideFinished(boolean finished) { set("rideFinished", finished); }
    public boolean isMeetingRequest() { return is("meetingRequest"); }
    public void setMeetingRequest(boolean meeting) { set("meetingRequest", meeting); }
    public String getExpectedTime() { return get("expectedTime", null); }
    public boolean isPinCodeEnabled() { return is("pinCodeEnabled"); }
    public void setPinCodeEnabled(boolean enabled) { set("pinCodeEnabled", enabled); }
    public void setPinCode(String pin) { set("pinCode", pin); }

    /** The service of the ride being requested, or null. */
    public ServiceItem getSelectedService() {
        String json = get(SELECTED_SERVICE, null);
        // Stored as JSON text. Setting null writes null, which putString treats like removing the
        // key, so this getter returns null again.
        return json == null ? null : ServiceItem.Companion.fromJson(json);
    }

    public void setSelectedService(ServiceItem service) {
        set(SELECTED_SERVICE, service == null ? null : service.toJson());
    }

    /**
     * Removes every key, CLIENT_ID included, so each getter returns its default afterwards.
     */
    public void clear() { prefs.edit().clear().apply(); }
}
