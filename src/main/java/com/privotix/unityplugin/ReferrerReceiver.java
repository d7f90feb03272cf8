/*
 * Passes an install-referrer broadcast on to the Adjust and Google measurement receivers, after
 * logging its referrer extra in debug mode. Each hand-off has its own try block, so a failure in
 * the first still lets the second run.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// Stays empty when the intent has no extras; with extras but no referrer key, getString
		// gives null.
		String referrerString = "";

		Bundle extras = intent.getExtras();
		if (extras != null) {
			referrerString = extras.getString("referrer");
		}

		if(Utile.isDebug()) {
			Utile.LogDebug("ReferrerReceiver", "Referrer is: " + referrerString);
		}

		try {
			AdjustReferrerReceiver adjustreceiver = new AdjustReferrerReceiver();
			adjustreceiver.onReceive(context, intent);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		try {
			AppMeasurementInstallReferrerReceiver gareceiver = new AppMeasurementInstallReferrerReceiver();
			gareceiver.onReceive(context,intent);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
