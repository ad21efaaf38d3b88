/*
 * Reads the settings booleans and the support contact from resources once, in the constructor, and
 * keeps them. getInstance returns the copy the Application built, so callers share one store. Only
 * showDistanceTime and accelerateSearchEnabled are public and mutable, so a change to either is
 * seen by every caller for the rest of the process.
 */
package com.galnodor.data;

import android.content.Context;

import com.galnodor.MobAppsApplication;
import com.mova.pax.R;

import messages.StringResolver;

/** The app's settings, read from res/values/config.xml; one per application. */
public class SettingsStore {
    public boolean showDistanceTime;
    public boolean accelerateSearchEnabled;
    private final boolean screenTrackingEnabled;
    private final String supportContact;
    private final StringResolver messages;

    public SettingsStore(Context context) {
        showDistanceTime = context.getResources().getBoolean(R.bool.core_show_distance_time);
        accelerateSearchEnabled = context.getResources().getBoolean(R.bool.core_accelerate_search_enabled);
        screenTrackingEnabled = context.getResources().getBoolean(R.bool.core_screen_tracking_enabled);
        supportContact = context.getString(R.string.core_support_contact);
        messages = new StringResolver(context, null);
    }

    public static SettingsStore getInstance(Context context) {
        // Throws ClassCastException when the application context is not a MobAppsApplication.
        return ((MobAppsApplication) context.getApplicationContext()).getSettings();
    }

    public boolean isScreenTrackingEnabled() {
        return screenTrackingEnabled;
    }

    public String getSupportContact() {
        return supportContact;
    }

    /** Texts of the *_multi arrays for no particular service. */
    public StringResolver getMessages() {
        return messages;
    }
}
