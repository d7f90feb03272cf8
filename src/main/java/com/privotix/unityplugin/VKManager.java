/*
 * Declines every activity result for the VK side, logging the request and result codes first when
 * debug logging is on.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Plain stand-in for the VK sign-in service: nothing in this plug-in starts a sign-in, so no
 * activity result is ever its own.
 */
public class VKManager {
	private static final String TAG = "VKManager";

	/**
	 * Always false: the result is left to the other handlers.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The log text is built only when Utile.isDebug() is true.
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
		}
		return false;
	}
}
