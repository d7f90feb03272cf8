/*
 * Passes every broadcast on with its context and intent, without checking the action; in debug
 * builds it first logs the action, logging null when the intent is null.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AndroidUtile.OnRegiesterBatteryInfoReceiver for ACTION_BATTERY_CHANGED. Every
 * broadcast goes to AndroidUtile.OnReceiveBatteryInfo, which decides what reaches Unity.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = "PowerConnectionReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onReceive, action: " + (intent != null ? intent.getAction() : null));
		}
		AndroidUtile.OnReceiveBatteryInfo(context, intent);
	}
}
