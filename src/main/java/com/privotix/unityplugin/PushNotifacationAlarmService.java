/*
 * Builds a status-bar notification from an intent's extras on a background worker, but only while
 * the app's own process is not in the foreground. Bodies from successive intents are joined into
 * one text and counted in static fields. Every post uses the same id, so a new post replaces the
 * previous notification with the combined text. A start command clears that shared state, and the
 * finally step hands each non-null intent back to the alarm receiver.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class PushNotifacationAlarmService extends IntentService  {
	
	final static String TAG = "PushNotifacationAlarmService";
	/**
	 * Static, so the count and joined text persist across intents handled while the process lives;
	 * they feed setNumber and the notification text.
	 */
	private static int notificationCount = 0;
	private static String notifacationText = "";
	
	public PushNotifacationAlarmService() {
	    super("PushNotifacationAlarmService");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on each start request, before the intent is queued for onHandleIntent, so the
	    // shared count restarts at zero and the text at empty.
	    resetNotifacation();
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void resetNotifacation() {
		notificationCount = 0;
		notifacationText = "";
	}
	
	/**
	 * Scans the running processes for one whose name equals the package and whose importance is
	 * foreground; any Throwable is logged in debug and yields false, so the notification is then
	 * shown.
	 */
	public boolean isAppOnForeground(String packageName) {
		boolean isOnForeground = false;
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (activityManager != null) {
				List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
						if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							isOnForeground = true;
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + e.toString());
		}
        return isOnForeground;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Every early return still passes through finally, so the receiver's completion call
			// happens even when nothing is shown.
			if (intent == null) {
				return;
			}
			Context context = this.getApplicationContext();
			if (context == null) {
				return;
			}
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				return;
			}
			String packageName = context.getPackageName();
			//判断app是否在前台，如果在就什么都不要做了。
			boolean isOnForeground = isAppOnForeground(packageName);
			if (isOnForeground) {
				return;
			}
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			// A missing name falls back to defaultName and is only forwarded to the click
			// receiver, whereas a missing or empty title or body drops the intent.
			String name = bundle.getString("name");
			if (name == null) {
				name = "defaultName";
			}
			String title = bundle.getString("title");
			if (title == null || title.isEmpty()) {
				return;
			}
			String text = bundle.getString("body");
			if (text == null || text.isEmpty()) {
				return;
			}
			
			notificationCount++;
			// Example: with "A" already held and body "B" arriving, the text becomes "A\nB" and
			// the count goes from 1 to 2.
			if (notifacationText.length() > 0) {
				notifacationText += "\n";
				notifacationText += text;
			} else {
				notifacationText = text;
			}
			// getIdentifier returns 0 when the package has no drawable named not.
			int notifacationIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
			Intent intentClick = new Intent(this, NotificationClickReceiver.class); // 创建Intent
			intentClick.setAction("notification_clicked");
			intentClick.putExtra("type", 1024);
			Bundle mbundle = new Bundle(); 
			mbundle.putString("name", name);
			intentClick.putExtra("NotificationClickReceiver-bundle", mbundle); //将Bundle添加到Intent
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so a click reports the latest message's name.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT); // 创建PendingIntent
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			Notification notification = mBuilder.setContentIntent(pi)
					.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(notifacationText)
                    .setTicker(title)
                    .setSmallIcon(notifacationIcon)
                    .setGroup("_NOTIFACATIONS_")
                    .setNumber(notificationCount)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .build();
			notificationManager.notify(1024, notification);
			
		} catch(Exception e) {
			if (Utile.isDebug()) Utile.LogDebug(TAG, "onHandleIntent Exception "+e);
			e.printStackTrace();
			
		} finally {
			// Releases the wake lock PushNotifacationAlarmReceiver took for this intent.
			if (intent != null) {
				PushNotifacationAlarmReceiver.completeWakefulIntent(intent);
			}
		}
	}
}
