// Stand-in for the Facebook SDK (not served): the app events logger; each event is logged with its
// parameters under the tag "AppEventsLogger", as the SDK's debug log shows what it sends.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        FacebookSdk.getApplicationContext();
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Only logged; the SDK's logger batches events and sends them to Facebook.
        Log.i("AppEventsLogger", "app " + FacebookSdk.getApplicationId() + " event " + eventName + " " + parameters);
    }
}
