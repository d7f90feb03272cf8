/*
 * Handles broadcasts from notification actions. A click brings up the app's launcher activity and
 * passes along the notification's name; a cancel is only logged.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationClickReceiver extends BroadcastReceiver {
	public static final String TAG = "NotificationClickReceiver";
	public static final String BUNDLE = TAG + "-bundle";
	public static final String TYPE = "type";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action == null) {
			action = "";
		}
		// type is used only in the log, where a missing extra shows as -1. A missing bundle or
		// name leaves name as the empty string.
		int type = intent.getIntExtra(TYPE, -1);
		String name = "";
		
		Bundle bundle = intent.getBundleExtra(BUNDLE);
		if(bundle != null) {
			String _name = bundle.getString("name");
			if(_name != null) {
				name = _name;
			}
		}
	
		if (Utile.isDebug()) {
			Utile.LogDebug(
				TAG,
				"onReceive, action: " + action + ", type: " + type + ", name: " + name
			);
		}
		if (action.equals("notification_clicked")) {
			if (Utile.isDebug()) {
				Utile.LogDebug(
					TAG,
					"onReceive, notification_clicked"
				);
			}
			
			try {
				Context appContext = context.getApplicationContext();
				String packageName = appContext.getPackageName();
				
				// Looks up this package's launcher activity at runtime and builds an explicit
				// MAIN/LAUNCHER intent for it. If no launch intent exists, the resulting exception
				// is caught and logged only in debug.
				Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
				String launchActivity = launchIntent.getComponent().getClassName();
				
				Intent intentDone = new Intent(Intent.ACTION_MAIN);
				intentDone.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK is required because a receiver's context is not an activity; together
				// with RESET_TASK_IF_NEEDED this matches a launch from the home screen.
				intentDone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intentDone.setComponent(new ComponentName(packageName, launchActivity));
				
				Bundle _bundle = new Bundle();
				_bundle.putString("name", name);
				// The name travels under the same BUNDLE key the incoming intent used, so the
				// launched activity can read it the same way.
				intentDone.putExtra(BUNDLE, _bundle);
				
				context.startActivity(intentDone);
			} catch (Throwable throwable) {
				if(Utile.isDebug()) {
					Utile.LogError(
						TAG,
						"onReceive, notification_clicked, Throwable: " + throwable.toString()
					);
				}
			}
		} else if (action.equals("notification_cancelled")) {
			if (Utile.isDebug()) {
				Utile.LogDebug(
					TAG,
					"onReceive, notification_cancelled"
				);
			}
		}
	}
}
