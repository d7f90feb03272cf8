/*
 * Schedules the same notification work as the alarm service, but through JobScheduler: when a job
 * starts, it waits one more second on a handler, then builds and posts a notification from the
 * job's title and body extras unless the app's process is in the foreground. Successive bodies are
 * joined in static fields and posted under the fixed id 1024, so the latest notification shows
 * them all. From Android O on, it uses the platform builder with a channel id read from a string
 * resource; earlier versions use the compat builder. The job is finished without reschedule once
 * the posted work ends.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class PushNotifacationJobService extends JobService {

	private static final String TAG = "PushNotifacationJobService";
	/**
	 * Shared by every job this service handles in the process, and separate from the alarm
	 * service's own counters.
	 */
	private static int notificationCount = 0;
	private static String notifacationText = "";
	
	/**
	 * Same foreground test as the alarm service, but without a catch here: a failure propagates to
	 * the runnable's catch, which logs it and finishes the job.
	 */
	public boolean isAppOnForeground(String packageName) {
		boolean isOnForeground = false;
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
        return isOnForeground;
	}
	
	private void resetNotifacation() {
		notificationCount = 0;
		notifacationText = "";
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Only a start command clears the shared count and text; job starts arrive through
	    // onStartJob and leave them intact.
	    resetNotifacation();
	    return super.onStartCommand(intent, flags, startId);
	}
	
	// The work runs later on the handler, so the job stays active until jobFinished is called
	@Override
	public boolean onStartJob(final JobParameters params) {
		// new Handler() binds to the calling thread's looper, so the runnable runs on that thread
		// one second later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = PushNotifacationJobService.this.getApplicationContext();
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
					PersistableBundle bundle = params.getExtras();
					if (bundle == null) {
						return;
					}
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
					
					int notifacationIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
					// If the notification_channelid string is missing, getIdentifier gives 0,
					// getString throws, and the catch logs it, so nothing is posted.
					int ichannelId = context.getResources().getIdentifier("notification_channelid", "string", context.getPackageName());
		            String channelId = context.getResources().getString(ichannelId);
					Intent intent = new Intent(context, NotificationClickReceiver.class); // 创建Intent
					intent.setAction("notification_clicked");
					intent.putExtra("type", 1024);
					Bundle mbundle = new Bundle(); 
					mbundle.putString("name", name);
					intent.putExtra("NotificationClickReceiver-bundle", mbundle); //将Bundle添加到Intent
					// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras
					// are replaced, so a click carries the latest name.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); // 创建PendingIntent
					notificationCount++;
					if (notifacationText.length() > 0) {
						notifacationText += "\n";
						notifacationText += text;
					} else {
						notifacationText = text;
					}
					Notification notification = null;
					// Channel ids exist from Android O on; only the pre-O branch adds the big-text
					// style and default sound and lights.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
						Notification.Builder mBuilder = new Notification.Builder(context, channelId);
						notification = mBuilder.setContentIntent(pi)
								.setAutoCancel(true)
			                    .setContentTitle(title)
			                    .setContentText(notifacationText)
			                    .setTicker(title)
			                    .setSmallIcon(notifacationIcon)
			                    .setGroup("_NOTIFACATIONS_")
			                    .setNumber(notificationCount)
			                    .setVisibility(Notification.VISIBILITY_PRIVATE)
						 		.setChannelId(channelId)
						 		.build();
					} else {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PushNotifacationJobService.this);
						notification = mBuilder.setContentIntent(pi)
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
					}
					notificationManager.notify(1024, notification);
				} catch (Exception e) {
					if (Utile.isDebug()) Utile.LogDebug(TAG, "onStartJob Exception "+e);
					e.printStackTrace();
				} finally {
					// Runs on every path, including early returns; false asks the scheduler not to
					// reschedule the job.
					jobFinished(params, false);
				}
			}
		}, 1000);
		if (Utile.isDebug()) Utile.LogDebug(TAG, "onStartJob");
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (Utile.isDebug()) Utile.LogDebug(TAG, "onStopJob");
		// False: a job stopped by the system is not rescheduled.
		return false;
	}

}
