/*
 * Receives a push-notification alarm broadcast and hands the same intent to
 * PushNotifacationAlarmService through startWakefulService, which takes a wake lock so the device
 * stays awake while the service is started.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PushNotifacationAlarmReceiver extends WakefulBroadcastReceiver {
	static final String TAG = "PushNotifacationAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Utile.LogDebug(
				TAG,
				"onReceive" +
				", context: " + context + ", intent: " + intent
			);
		} catch(Throwable throwable) {
		}
		// Explicitly specify that PushNotifacationAlarmService will handle the intent.
		try {
			ComponentName service = new ComponentName(context.getPackageName(), PushNotifacationAlarmService.class.getName());
			startWakefulService(context, (intent.setComponent(service)));

			// A result code means something only for ordered broadcasts, so it is set only in that
			// case.
			if (isOrderedBroadcast()) {
				setResultCode(Activity.RESULT_OK);
			}
		} catch(Throwable throwable) {
			throwable.printStackTrace();
		}
	}
}
