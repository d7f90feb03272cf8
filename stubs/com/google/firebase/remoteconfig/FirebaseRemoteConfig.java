// Stand-in for Firebase Remote Config (not served): no config server is reachable here, so a
// fetch completes successfully with nothing new, nothing is ever activated, and every value is
// the in-app default given by setDefaults (empty, false or 0 for an unknown key).
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Replaces the defaults with the given ones, each kept as its string form. */
    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                Object value = entry.getValue();
                defaults.put(entry.getKey(),
                        value instanceof byte[] ? new String((byte[]) value) : value.toString());
            }
        }
    }

    /** No server answers here: the fetch succeeds with no new values. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i(TAG, "fetch (cache expiration " + cacheExpirationSeconds + " s, developer mode "
                + settings.developerModeEnabled + "): no remote values, defaults stay in force");
        // The cache expiration only goes to the log and a fetch is never throttled, whereas the
        // real fetch can fail with FirebaseRemoteConfigFetchThrottledException when called too
        // often outside developer mode.
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = defaults.get(key);
        if (value == null || FALSE.matcher(value).matches()) {
            return false;
        }
        if (TRUE.matcher(value).matches()) {
            return true;
        }
        Log.w(TAG, "value of " + key + " is not a boolean: " + value);
        return false;
    }

    public synchronized long getLong(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "value of " + key + " is not a long: " + value);
            return 0L;
        }
    }
}
