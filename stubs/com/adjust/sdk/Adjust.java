// Stand-in for the Adjust SDK entry point (not served): a deep link the app was opened with is
// recorded as an attribution click, here as a log line under the tag "Adjust".
package com.adjust.sdk;

import android.net.Uri;
import android.util.Log;

public class Adjust {
    static final String TAG = "Adjust";

    /** Records the deep link the app was opened with, with the time it was opened. */
    public static void appWillOpenUrl(Uri url) {
        if (url == null || url.toString().isEmpty()) {
            Log.w(TAG, "appWillOpenUrl: no url, nothing recorded");
            return;
        }
        Log.i(TAG, "deep link click: " + url + " at " + System.currentTimeMillis());
    }
}
