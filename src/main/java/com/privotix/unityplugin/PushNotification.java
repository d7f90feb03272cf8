/*
 * init keeps the application context and creates the channel; before it runs, getContext takes the
 * context from UnityPlayer.currentActivity, and with neither every push method logs and returns.
 * createPushNotifacation sets the alarm and writes the preferences entry, and every remove method
 * goes through cancelPush, which rebuilds the same intent so the system finds the same
 * PendingIntent. All public instance methods synchronize on the one instance, so scheduling and
 * cancelling never interleave.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local pushes scheduled with AlarmManager, and the notification the app was launched from.
 * When an alarm goes off its receiver shows the notification: PushNotifacationAlarmReceiver hands
 * it to PushNotifacationAlarmService; from Android 8 (background services restricted, channels
 * required) PushNotifacationJobReceiver schedules PushNotifacationJobService instead. Each push is
 * kept by name with its due time in SharedPreferences, so it can be cancelled by name, all at once,
 * or when due soon, also by a later process of the app (alarms outlive the process that set them).
 */
public class PushNotification {

	private static final String TAG = "PushNotification";
	/**
	 * A push's PendingIntent is told apart from the others by this data URI holding its name
	 * (extras do not count for PendingIntent identity), so scheduling a name again replaces it.
	 */
	private static final String PUSH_URI_SCHEME = "pushnotification";
	/** SharedPreferences file: name -> due time (System.currentTimeMillis() base). */
	private static final String PUSHES_PREFS = "PushNotification";

	private static PushNotification mInstance = null;

	private Context mContext = null;
	/**
	 * The launch name and extras start as ""; the setters store whatever they are given, null
	 * included.
	 */
	private String mLaunchNotification = "";
	private String mLaunchExtras = "";
	/**
	 * Kept by initRemote even when it returns early for lack of a context.
	 */
	private String mRemoteId = "";

	private PushNotification() {
	}

	public static PushNotification getInstance() {
		// Checked again inside the lock so two first callers create only one instance.
		if (mInstance == null) {
			synchronized (PushNotification.class) {
				if (mInstance == null) {
					mInstance = new PushNotification();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Keeps the application context and creates the notification channel whose id is the string
	 * resource "notification_channelid" (Android 8 and later; creating it again changes nothing).
	 */
	public synchronized void init(Activity activity) {
		// The application context is kept rather than the activity, so holding it doesn't hold the
		// activity.
		mContext = activity.getApplicationContext();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "init, context: " + mContext);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				int ichannelId = mContext.getResources().getIdentifier("notification_channelid", "string", mContext.getPackageName());
				// getIdentifier gives 0 when the app has no such string resource; no channel is
				// created then.
				if (ichannelId == 0) {
					if (Utile.isDebug()) Utile.LogWarn(TAG, "init, no string notification_channelid");
					return;
				}
				String channelId = mContext.getResources().getString(ichannelId);
				CharSequence channelName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
				NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
				if (Utile.isDebug()) Utile.LogDebug(TAG, "init, notification channel: " + channelId + ", name: " + channelName);
			} catch (Throwable e) {
				if (Utile.isDebug()) Utile.LogError(TAG, "init, channel Throwable: " + e.toString());
			}
		}
	}

	/**
	 * Starts remote push for the sender remoteId: Firebase is initialised if no FirebaseApp exists
	 * yet, and the instance id token is requested. A new token reaches MyFirebaseInstanceIdService
	 * (onTokenRefresh), messages reach MyFirebaseMessagingService.
	 */
	public synchronized void initRemote(String remoteId) {
		mRemoteId = remoteId;
		Context context = getContext();
		if (context == null) {
			if (Utile.isDebug()) Utile.LogError(TAG, "initRemote, no context, remoteId: " + remoteId);
			return;
		}

		try {
			// Firebase is initialised only when no FirebaseApp exists yet, so a second initRemote
			// doesn't initialise it again; a failure here is logged and the sender check and token
			// request still run.
			List<FirebaseApp> apps = FirebaseApp.getApps(context);
			if (apps == null || apps.isEmpty()) {
				if (Utile.isDebug()) Utile.LogDebug(TAG, "initRemote, FirebaseApp is not initialized");
				FireBase.FireBaseInit(context);
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) Utile.LogError(TAG, "initRemote, FireBase init Throwable: " + e.toString());
		}

		String senderId = FireBase.GetValue("GcmSenderId");
		// A mismatch with the GcmSenderId value only logs a warning; a null or empty remoteId
		// skips the check.
		if (remoteId != null && !remoteId.isEmpty() && !remoteId.equals(senderId)) {
			if (Utile.isDebug()) Utile.LogWarn(TAG, "initRemote, remoteId: " + remoteId + " is not the sender of google-services.json: " + senderId);
		}

		String token = MyFirebaseInstanceIdService.getToken();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "initRemote, remoteId: " + remoteId + ", token: " + token);
	}

	/**
	 * Schedules a local push from the keys "name", "title", "body" and "time" (seconds from now).
	 * A push with the same name replaces the earlier one.
	 */
	public synchronized void createPushNotifacation(HashMap<String, String> parameters) {
		Context context = getContext();
		if (context == null || parameters == null) {
			if (Utile.isDebug()) Utile.LogError(TAG, "createPushNotifacation, context: " + context + ", parameters: " + parameters);
			return;
		}

		try {
			String name = parameters.get("name");
			if (name == null) {
				// A missing name becomes "", so all pushes without a name share one slot and
				// replace each other.
				name = "";
			}
			String title = parameters.get("title");
			String body = parameters.get("body");
			String time = parameters.get("time");
			// A missing or non-numeric time throws here and is caught below, so nothing is
			// scheduled or stored.
			long seconds = Long.parseLong(time.trim());
			// Seconds become a wall-clock time: with time "60" at now T the alarm is due at T +
			// 60000 ms; a negative time gives a moment already past.
			long triggerAtMillis = System.currentTimeMillis() + seconds * 1000L;

			Intent intent = createPushIntent(context, name);
			intent.putExtra("name", name);
			intent.putExtra("title", title);
			intent.putExtra("body", body);
			// Request code 0 is used for every push; FLAG_UPDATE_CURRENT puts the new title and
			// body into a PendingIntent that already exists for the name.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at the due wall-clock time; set lets the system deliver
			// the alarm somewhat late.
			alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);

			// The due time is stored under the name, so a later schedule of the same name
			// overwrites it and removeTimecloseNotifacation can compare against it.
			getPushes(context).edit().putLong(name, triggerAtMillis).apply();

			if (Utile.isDebug()) Utile.LogDebug(TAG, "createPushNotifacation, name: " + name + ", title: " + title + ", body: " + body
					+ ", time: " + seconds + " s, receiver: " + intent.getComponent().getShortClassName() + ", pushes: " + getPushes(context).getAll().keySet());
		} catch (Throwable e) {
			if (Utile.isDebug()) Utile.LogError(TAG, "createPushNotifacation, parameters: " + parameters + ", Throwable: " + e.toString());
		}
	}

	public synchronized void removePushNotifacation(String name) {
		if (name == null) {
			if (Utile.isDebug()) Utile.LogWarn(TAG, "removePushNotifacation, name is null");
			return;
		}

		Context context = getContext();
		if (context == null) {
			if (Utile.isDebug()) Utile.LogError(TAG, "removePushNotifacation, no context, name: " + name);
			return;
		}

		// The alarm is cancelled even when the preferences hold no entry for the name, since
		// cancelPush looks up the PendingIntent itself.
		cancelPush(context, name);
		getPushes(context).edit().remove(name).apply();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "removePushNotifacation, name: " + name + ", pushes: " + getPushes(context).getAll().keySet());
	}

	public synchronized void removeAllNotifacation() {
		Context context = getContext();
		if (context == null) {
			if (Utile.isDebug()) Utile.LogError(TAG, "removeAllNotifacation, no context");
			return;
		}

		SharedPreferences pushes = getPushes(context);
		// Cancels the alarm of each name in the preferences; the entries are cleared together
		// after the loop.
		for (String name : pushes.getAll().keySet()) {
			cancelPush(context, name);
		}
		if (Utile.isDebug()) Utile.LogDebug(TAG, "removeAllNotifacation, removed: " + pushes.getAll().keySet());
		pushes.edit().clear().apply();
	}

	/**
	 * Removes the pushes due within the given number of seconds from now (and those already due).
	 */
	public synchronized void removeTimecloseNotifacation(int second) {
		Context context = getContext();
		if (context == null) {
			if (Utile.isDebug()) Utile.LogError(TAG, "removeTimecloseNotifacation, no context");
			return;
		}

		// Example: second 600 at now T removes every push due at or before T + 600000 ms; second *
		// 1000L is computed as long, so large values don't overflow.
		long limit = System.currentTimeMillis() + second * 1000L;
		List<String> removed = new ArrayList<String>();
		SharedPreferences pushes = getPushes(context);
		// Removals go to one editor applied after the loop, so the map being walked doesn't change
		// under it.
		SharedPreferences.Editor editor = pushes.edit();
		for (Map.Entry<String, ?> entry : pushes.getAll().entrySet()) {
			// A value that is not a Long counts as due and is removed with the rest.
			if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() <= limit) {
				cancelPush(context, entry.getKey());
				removed.add(entry.getKey());
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "removeTimecloseNotifacation, second: " + second + ", removed: " + removed + ", pushes: " + pushes.getAll().keySet());
	}

	public synchronized void setLaunchNotification(String name) {
		mLaunchNotification = name;
	}

	public synchronized String getLaunchNotification() {
		return mLaunchNotification;
	}

	public synchronized void setLaunchExtras(String extras) {
		mLaunchExtras = extras;
	}

	public synchronized String getLaunchExtras() {
		return mLaunchExtras;
	}

	/**
	 * The context kept by init; before init, the one of the activity Unity runs in.
	 */
	private Context getContext() {
		// Once taken from currentActivity the context is kept, so later calls no longer depend on
		// it.
		if (mContext == null && UnityPlayer.currentActivity != null) {
			mContext = UnityPlayer.currentActivity.getApplicationContext();
		}
		return mContext;
	}

	private static SharedPreferences getPushes(Context context) {
		return context.getSharedPreferences(PUSHES_PREFS, Context.MODE_PRIVATE);
	}

	private Intent createPushIntent(Context context, String name) {
		// The receiver is chosen by the running Android version, and cancelPush builds its intent
		// here too, so a push is cancelled through the same component it was scheduled with.
		Class<?> receiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PushNotifacationJobReceiver.class : PushNotifacationAlarmReceiver.class;
		Intent intent = new Intent(context, receiver);
		// Example: the name "daily" gives the data pushnotification:daily.
		intent.setData(Uri.fromParts(PUSH_URI_SCHEME, name, null));
		return intent;
	}

	private void cancelPush(Context context, String name) {
		try {
			// FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
			// exists, so cancelling an unknown name does nothing.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, createPushIntent(context, name), PendingIntent.FLAG_NO_CREATE);
			if (pi != null) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pi);
				// Cancelling the PendingIntent too makes it absent for later FLAG_NO_CREATE
				// lookups.
				pi.cancel();
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) Utile.LogError(TAG, "cancelPush, name: " + name + ", Throwable: " + e.toString());
		}
	}
}
