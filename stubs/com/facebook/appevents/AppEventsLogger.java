// Stand-in for the Facebook SDK (not served): the app events logger. An event with a name the SDK
// refuses is dropped with a log line, as the SDK does; any other is logged with its parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.internal.Validate;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        Validate.sdkInitialized();
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logEvent(String eventName, Bundle parameters) {
        if (eventName == null || eventName.length() < 2 || eventName.length() > 40 || !eventName.matches("^[0-9a-zA-Z_][0-9a-zA-Z _-]*$")) {
            Log.e(TAG, "Invalid app event name: '" + eventName + "'. Must be between 2 and 40 characters, and consist of alphanumerics, _, - or spaces, starting with alphanumeric or _.");
            return;
        }
        Log.i(TAG, "app " + applicationId + " event " + eventName + " " + (parameters == null ? "{}" : parameters.toString()));
    }
}
