/*
 * Sets up process-wide state once at start-up. It registers the Race subclass, starts Parse with
 * the local datastore, and builds the UserPreferences and SettingsStore that activities reach
 * through the Application. It publishes the remote config to AppSession, first from the cached
 * copy and then from a background fetch. It also keeps the signed-in client object fetched and
 * referenced, and reloads it whenever the client id key in the preferences file changes.
 */
package com.galnodor;

import android.app.Application;
import android.content.SharedPreferences;

import com.galnodor.core.AppSession;
import com.galnodor.data.SettingsStore;
import com.galnodor.data.UserPreferences;
import com.galnodor.models.AppConfig;
import com.galnodor.models.Race;
import com.galnodor.utils.ParseKeys;
import com.mova.pax.R;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseObject;

public class MobAppsApplication extends Application {
    private UserPreferences preferences;
    private SettingsStore settings;
    private ParseObject client;
    // Held here: SharedPreferences keeps its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener onClientIdChanged = (prefs, key) -> {
        if (UserPreferences.CLIENT_ID.equals(key)) loadClient();
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before Parse.initialize, because Parse needs its subclasses registered before it
        // starts.
        ParseObject.registerSubclass(Race.class);
        // A second call in the same process (the next Robolectric test) only logs and keeps the first.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.core_parse_app_id))
                .clientKey(getString(R.string.core_parse_client_key))
                .server(getString(R.string.core_parse_server_url))
                .enableLocalDataStore()
                .build());
        preferences = new UserPreferences(this);
        settings = new SettingsStore(this);
        // The cached config goes first so AppSession has a value at once. The background fetch
        // replaces it only when it succeeds, so a failed fetch keeps the cached one.
        setConfig(ParseConfig.getCurrentConfig());
        ParseConfig.getInBackground((config, e) -> {
            if (e == null) setConfig(config);
        });
        // Registered before the first loadClient, so every later write of CLIENT_ID through
        // setClientId runs loadClient again.
        getSharedPreferences(UserPreferences.FILE, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onClientIdChanged);
        loadClient();
    }

    private void setConfig(ParseConfig config) {
        AppSession.INSTANCE.setConfig(new AppConfig(config.getBoolean("cardPaymentDisabled")));
    }

    /**
     * Fetches the signed-in client, so that every createWithoutData of its id has its data. Held here:
     * Parse's datastore maps ids to objects weakly, so an unreferenced fetched client is collected.
     */
    private void loadClient() {
        // An empty id, the getClientId default, leaves client null and nothing is fetched. A new
        // id replaces the previous reference.
        client = preferences.getClientId().isEmpty() ? null : getClientObject();
        if (client != null) client.fetchInBackground();
    }

    public UserPreferences getPreferences() {
        return preferences;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public ParseObject getClientObject() {
        return ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, preferences.getClientId());
    }
}
