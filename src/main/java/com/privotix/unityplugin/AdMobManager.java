/*
 * Each lifecycle method only writes its own name to the debug log under the tag AdMobManager, and
 * does nothing at all when Utile.isDebug() is false.
 */
package com.privotix.unityplugin;

/**
 * Plain stand-in for the ad service: nothing in this plug-in starts ads, so the activity's
 * lifecycle calls have nothing to resume, pause or destroy.
 */
public class AdMobManager {
	private static final String TAG = "AdMobManager";

	public static void Resume() {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "Resume");
		}
	}

	public static void Pause() {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "Pause");
		}
	}

	public static void Destroy() {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "Destroy");
		}
	}
}
