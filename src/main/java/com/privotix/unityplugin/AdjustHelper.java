/*
 * Hands a stored deep-link URL to Adjust.appWillOpenUrl. It takes the main activity's value first,
 * and the Unity activity's only when that is null or empty. Both stores are then set to "", so
 * each link is reported at most once.
 */
package com.privotix.unityplugin;

import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;

public class AdjustHelper {
	private static String TAG = "AdjustHelper";
	private static boolean mDebug = false;

	public static void SetDebug(boolean debug) {
		mDebug = debug;
		Log.w(TAG, "SetDebug, mDebug: " + mDebug);
	}

    public static void AppWillOpenUrl() {
        //先读取主工程传入的,再读取U3D传入的
        String url = MobaGameMainActivity.GetDeepLinkUrl();
        if (url == null || url.isEmpty()) {
            url = MobaGameUnityActivity.GetDeepLinkUrl();
        }
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            if (mDebug) {
                Log.w(TAG, "AppWillOpenUrl, url: " + uri.toString());
            }
            Adjust.appWillOpenUrl(uri);
        } else {
            if (mDebug) {
                Log.w(TAG, "AppWillOpenUrl, url is null or empty");
            }
        }
        // Cleared on both branches, so a later call finds nothing until a new URL is stored.
        MobaGameMainActivity.SetDeepLinkUrl("");
        MobaGameUnityActivity.SetDeepLinkUrl("");
    }
}
