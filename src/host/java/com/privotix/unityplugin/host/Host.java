/*
 * Plays the Android system around an app running under Robolectric. The constructor fills in
 * device state that Robolectric leaves empty. settle and pump then loop: they idle the main looper
 * and act on what the app asked for (activities, services, due alarms and due jobs) until a round
 * finds nothing to do. Methods for user and system actions such as background, foreground, click,
 * result and permissions change that state and settle again. All app-facing work reaches the main
 * looper through run or onMain, each action appends a line through say, and hostLines and
 * unityMessages hand out only what is new since their last call.
 */
package com.privotix.unityplugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.cleanmaster.mguard.BoostApiBinder;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android side of the start, as Robolectric leaves it to the caller: starts the activities and
 * services the app asks for (a running single-task or single-instance activity gets the intent in
 * onNewIntent), fires due alarms, runs due jobs, answers activity results and permission requests,
 * and collects what the plug-in sends to Unity.
 */
public class Host
{
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Controllers of created activities keyed by class name in creation order; a newer instance of
	 * the same class replaces the older entry.
	 */
	private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
	/**
	 * Job id to the wall-clock ms when a pump first saw it pending; the entry is removed when the
	 * job runs.
	 */
	private final Map<Integer, Long> jobsSeen = new HashMap<>();
	private final List<String> log = new ArrayList<>();
	/**
	 * Activities that background stopped, kept so foreground can restart them.
	 */
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	/**
	 * Notifications already reported, compared by identity, so each posted Notification object is
	 * logged once and a repost with a new object is logged again.
	 */
	private final java.util.Set<android.app.Notification> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	/**
	 * How many "Unity" log entries unityMessages has already returned.
	 */
	private int unitySeen = 0;

	public Host()
	{
		// Log output goes to stdout only when the "logs" system property is true.
		Kernel.keepLog(Boolean.getBoolean("logs") ? System.out : null);
		// The Clean Master app's boost service, which CleanMaster binds to; the app's own services are
		// created and bound for real (robolectric.bindRealServices).
		Intent boost = new Intent("com.cleanmaster.mguard.api.mt.message")
				.setComponent(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
		// A bind to this action and component is answered with a BoostApiBinder over the app
		// rather than by looking up a service.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(boost, boost.getComponent(), new BoostApiBinder(app));
		// Android grants the manifest's install-time (normal) permissions when the app is installed.
		shadowApp.grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK", "android.permission.VIBRATE",
				"android.permission.FOREGROUND_SERVICE", "android.permission.SET_WALLPAPER",
				"android.permission.GET_PACKAGE_SIZE");
		// A device's memory: 3 GiB in all, 1 GiB available (Robolectric reports zeros).
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
		memory.totalMem = 3L << 30;
		memory.availMem = 1L << 30;
		// 192L << 20 bytes is the 192 MiB low-memory threshold.
		memory.threshold = 192L << 20;
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// and its storage: the SD card mounted (Robolectric: removed), data and SD card of 32 GiB, 12 GiB
		// available (Robolectric's StatFs reports zeros).
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		for(java.io.File dir : new java.io.File[] {android.os.Environment.getDataDirectory(), android.os.Environment.getExternalStorageDirectory()})
		{
			// Counts are in blocks: 8 << 20 in all, 3 << 20 free and 3 << 20 available, the same
			// for the data dir and external storage.
			org.robolectric.shadows.ShadowStatFs.registerStats(dir, 8 << 20, 3 << 20, 3 << 20);
		}
		// Android enables a behaviour change only for apps targeting its level: MediaProjection's required
		// callback (Android 14) is off for this app's target (Robolectric enables every change it does not list).
		if(app.getApplicationInfo().targetSdkVersion < 34)
		{
			// ChangeConfig's first set enables change ids and its second disables them, so only
			// the listed one is turned off.
			android.compat.Compatibility.setOverrides(new android.compat.Compatibility.ChangeConfig(
					java.util.Collections.<Long>emptySet(), java.util.Collections.singleton(269849258L)));
		}
		// Android's default HTTPS hostname verifier checks the certificate (the JDK's refuses all).
		javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(Host::certificateNames);
		// Robolectric's native runtime looks up its NIO buffer classes on their first use, unguarded: a first
		// use on several threads at once (the wallpaper's encoders) aborts the JVM. A device has them at boot.
		android.graphics.Bitmap first = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
		// Copying a 1x1 bitmap into a heap buffer makes that first use here, once, on the
		// constructing thread, before app threads exist.
		first.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(first.getByteCount()));
	}

	/** Android's default hostname rule: the name (or IP) is among the peer certificate's subject alt names; "*." covers one label. */
	static boolean certificateNames(String host, javax.net.ssl.SSLSession session)
	{
		try
		{
			// Only the leaf certificate, the first of the chain, is checked; any exception, such
			// as missing peer certificates, gives false.
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) session.getPeerCertificates()[0];
			// Digits and dots, or anything containing a colon, counts as an IP address and is
			// matched against IP entries (type 7); other names are matched against DNS entries
			// (type 2).
			boolean ip = host.matches("[0-9.]+|.*:.*");
			for(List<?> name : cert.getSubjectAlternativeNames() == null ? new ArrayList<List<?>>() : cert.getSubjectAlternativeNames())
			{
				String value = String.valueOf(name.get(1)).toLowerCase(java.util.Locale.US);
				String wanted = host.toLowerCase(java.util.Locale.US);
				// A wildcard matches only a DNS name with exactly one label before its suffix:
				// "*.b.c" accepts "a.b.c", whose first dot is at 5 - 5 + 1 = 1, but rejects
				// "x.a.b.c", whose first dot is at 1, not at 7 - 5 + 1 = 3.
				if(((Integer) name.get(0) == (ip ? 7 : 2)) && (value.equals(wanted) || value.startsWith("*.") && !ip &&
						wanted.endsWith(value.substring(1)) && wanted.indexOf('.') == wanted.length() - value.length() + 1))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return false;
	}

	/** Starts the manifest's launcher activity, with an optional deep link. */
	public Activity launch(String data)
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if(data != null)
		{
			intent.setData(android.net.Uri.parse(data));
		}
		startActivity(intent);
		settle(300);
		// Returns whatever UnityPlayer.currentActivity holds after settling, which is not
		// necessarily the launched activity.
		return UnityPlayer.currentActivity;
	}

	/** Runs the main looper and what the app asked for until nothing is left; ms lets threads finish. */
	public void settle(long ms)
	{
		// Two clocks are used. The loop pumps every 20 ms of real time until ms have passed or the
		// process is killed, so background threads get to run. Then the main looper's clock is
		// moved on by whatever part of ms device uptime has not yet covered, firing delayed
		// messages, and pump runs once more; e.g. settle(100) after uptime moved 30 ms idles the
		// looper for 70 ms.
		long end = SystemClock.uptimeMillis() + ms;
		long realEnd = System.currentTimeMillis() + ms;
		do
		{
			pump();
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				// An interrupt ends settling at once and skips the final clock advance.
				return;
			}
		}
		while(System.currentTimeMillis() < realEnd && !killed());
		long left = end - SystemClock.uptimeMillis();
		if(left > 0)
		{
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(left));
			pump();
		}
	}

	public void pump()
	{
		// Up to 100 rounds; work one step causes, such as a service that starts an activity, is
		// picked up in the next round, and a round that did nothing, or a kill, ends the loop.
		for(int round = 0; round < 100 && !killed(); ++round)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean did = false;
			for(Intent started : startedActivities())
			{
				if(killed())
				{
					// After a kill, requested activities are only reported, never started.
					leftByKill(started);
				}
				else
				{
					startActivity(started);
				}
				did = true;
			}
			Intent intent;
			while((intent = shadowApp.getNextStartedService()) != null)
			{
				// Services that a bind already created are not started a second time.
				if(!boundForReal(intent))
				{
					startService(intent);
				}
				did = true;
			}
			did |= fireDueAlarms();
			did |= runDueJobs();
			if(!did)
			{
				break;
			}
		}
		// If the process died, activities requested after the last round are reported as well.
		for(Intent left : killed() ? startedActivities() : new ArrayList<Intent>())
		{
			leftByKill(left);
		}
		for(android.service.notification.StatusBarNotification posted : notificationManager().getActiveNotifications())
		{
			if(shown.add(posted.getNotification()))
			{
				// Logs the id, the title and the text with newlines escaped, so each notification
				// stays on one line.
				say("host: notification " + posted.getId() + " shown: " + posted.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
						+ " / " + String.valueOf(posted.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).replace("\n", "\\n"));
			}
		}
	}

	/** Robolectric lists each bindService intent among the started services too: one of the app's services that a bind created is not also started. */
	private boolean boundForReal(Intent intent)
	{
		// Reads Robolectric's internal realBoundServices records by reflection; an intent counts
		// as bound when its component is a key there, and an intent without a component never
		// does.
		Object bound = org.robolectric.util.ReflectionHelpers.getField(shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()), "realBoundServices");
		return intent.getComponent() != null && ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(bound, "records")).containsKey(intent.getComponent());
	}

	private android.app.NotificationManager notificationManager()
	{
		return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The user leaves the app (home key): its activities pause and stop, and Android ranks its process cached. */
	public void background()
	{
		for(ActivityController<? extends Activity> controller : activities.values())
		{
			// Only live activities not already stopped are paused and stopped, in creation order,
			// and remembered for foreground.
			if(!controller.get().isFinishing() && !controller.get().isDestroyed() && !stopped.contains(controller))
			{
				run(() -> controller.pause().stop());
				stopped.add(controller);
			}
		}
		importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		say("host: the app is in the background");
	}

	/** The user comes back to the app: its stopped activities restart and resume, its process is foreground again. */
	public void foreground()
	{
		for(ActivityController<? extends Activity> controller : stopped)
		{
			// Restarts and resumes exactly what background stopped; the list is then emptied, so a
			// second call restarts nothing.
			run(() -> controller.restart().resume());
		}
		stopped.clear();
		importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		say("host: the app is in the foreground");
	}

	private void importance(int importance)
	{
		// Copies the current process list, changes the importance of the entry named as the app's
		// package and sets the list back; other entries keep theirs.
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>(manager.getRunningAppProcesses());
		for(ActivityManager.RunningAppProcessInfo process : running)
		{
			if(process.processName.equals(app.getPackageName()))
			{
				process.importance = importance;
			}
		}
		shadowOf(manager).setProcesses(running);
	}

	/** The user taps the latest notification: the shade sends its content intent (auto-cancel removes it) and the app comes up. */
	public void click() throws android.app.PendingIntent.CanceledException
	{
		android.service.notification.StatusBarNotification[] posted = notificationManager().getActiveNotifications();
		if(posted.length == 0)
		{
			say("host: no notification to tap");
			return;
		}
		// The last entry of the active list is taken as the latest.
		android.service.notification.StatusBarNotification latest = posted[posted.length - 1];
		say("host: tapped notification " + latest.getId());
		if((latest.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0)
		{
			// Auto-cancel is applied before sending, so the notification is already gone when the
			// app reacts.
			notificationManager().cancel(latest.getTag(), latest.getId());
		}
		latest.getNotification().contentIntent.send();
		settle(300);
		foreground();
	}

	/** The app's main thread is stuck (long work on it) for ms, as before an ANR; the host waits that long. */
	public void block(long ms)
	{
		say("host: the main thread is stuck for " + ms + " ms");
		// The sleep is posted to the main looper, so the main thread is busy for ms while settle
		// waits the same time; work posted meanwhile runs after it.
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			try
			{
				Thread.sleep(ms);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		settle(ms);
	}

	/** The activities the app started since the last call, in its order (Robolectric hands out the latest first). */
	private List<Intent> startedActivities()
	{
		// getNextStartedActivity hands out the newest first, so each goes to the front: starts A
		// then B come back as A, B. Each call empties the queue.
		List<Intent> started = new ArrayList<>();
		Intent intent;
		while((intent = shadowApp.getNextStartedActivity()) != null)
		{
			started.add(0, intent);
		}
		return started;
	}

	private void leftByKill(Intent intent)
	{
		// Names the short class, or the whole intent when it has no component, and the
		// "__ACTIVITY_TAG_" extra, 0 if absent.
		say("host: the process was killed before starting " + (intent.getComponent() == null ? intent.toString() :
				intent.getComponent().getShortClassName()) + " tag " + intent.getIntExtra("__ACTIVITY_TAG_", 0));
	}

	/** Runs the work on the app's main thread, as the engine's calls and the system's callbacks do. */
	public <T> T onMain(java.util.concurrent.Callable<T> work) throws Throwable
	{
		// Posts the work to the main looper and blocks until it has run; a failure inside the work
		// is rethrown as its own exception, unwrapped from ExecutionException.
		java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
		new android.os.Handler(Looper.getMainLooper()).post(task);
		try
		{
			return task.get();
		}
		catch(java.util.concurrent.ExecutionException e)
		{
			throw e.getCause();
		}
	}

	/** onMain for work that returns nothing. */
	public void run(Runnable work)
	{
		// Unchecked exceptions and errors pass through unchanged; a checked one is wrapped in
		// RuntimeException.
		try
		{
			onMain(() -> {
				work.run();
				return null;
			});
		}
		catch(RuntimeException | Error e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean killed()
	{
		// True once Robolectric has recorded a kill of this process's pid.
		return ShadowProcess.wasKilled(Process.myPid());
	}

	public void startActivity(Intent intent)
	{
		// An intent without a component is resolved by the package manager; one that still has
		// none, or that names another package, is only logged.
		ComponentName component = intent.getComponent();
		if(component == null)
		{
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if(info != null && info.activityInfo != null)
			{
				component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if(component == null || !component.getPackageName().equals(app.getPackageName()))
		{
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			say("host: started outside the app: " + intent + (inner == null ? "" : " for " + inner + " " + inner.getExtras()));
			return;
		}
		ActivityController<? extends Activity> running = activities.get(component.getClassName());
		// A live instance of the same class gets onNewIntent when reusesInstance allows; otherwise
		// a new instance is built, stored over the old entry and taken through setup.
		if(running != null && !running.get().isFinishing() && !running.get().isDestroyed() && reusesInstance(component, intent))
		{
			say("host: onNewIntent " + component.getShortClassName() + " tag " + intent.getIntExtra("__ACTIVITY_TAG_", 0));
			run(() -> running.newIntent(intent));
			return;
		}
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			say("host: created " + component.getShortClassName() + " tag " + intent.getIntExtra("__ACTIVITY_TAG_", 0));
			run(() -> {
				// Building and setup both run on the main thread, so the lifecycle from onCreate
				// to onResume happens there.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				activities.put(type.getName(), controller);
				controller.setup();
			});
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private boolean reusesInstance(ComponentName component, Intent intent)
	{
		try
		{
			// Any launch mode other than standard reuses the instance, as does
			// FLAG_ACTIVITY_SINGLE_TOP on a standard activity; an activity the package manager
			// does not know never does.
			ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
			return info.launchMode != ActivityInfo.LAUNCH_MULTIPLE ||
					(intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> type)
	{
		// The latest instance of the class, or null if none was ever created; it may already be
		// finishing or destroyed.
		ActivityController<? extends Activity> controller = activities.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	public ActivityController<? extends Activity> controller(Class<? extends Activity> type)
	{
		return activities.get(type.getName());
	}

	public void startService(Intent started)
	{
		Intent intent = started;
		if(intent.getComponent() == null)
		{
			// An implicit intent (action and package, as Firebase sends) goes to the service whose filter matches it.
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if(info == null)
			{
				say("host: no service for " + intent);
				return;
			}
			// A copy gets the resolved component, so the intent the app sent is left as it was.
			intent = new Intent(intent).setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		}
		// Another app's service (a bound one is listed too) runs in that app, not here.
		if(!intent.getComponent().getPackageName().equals(app.getPackageName()))
		{
			say("host: service outside the app: " + intent.getComponent().flattenToShortString());
			return;
		}
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			say("host: service " + intent.getComponent().getShortClassName());
			Intent resolved = intent;
			// Each start builds, creates and delivers onStartCommand to a new instance with flags
			// 0 and startId 1; no earlier instance is reused.
			run(() -> Robolectric.buildService(type, resolved).create().startCommand(0, 1));
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private boolean fireDueAlarms()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		boolean did = false;
		// Iterates a copy because firing changes the scheduled list. RTC alarms are compared with
		// the wall clock and all others with elapsed realtime, and every alarm due at or before
		// now fires.
		for(ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
		{
			boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if(alarm.triggerAtTime <= now)
			{
				say("host: alarm fired");
				alarms.fireAlarm(alarm);
				did = true;
			}
		}
		return did;
	}

	private boolean runDueJobs()
	{
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		boolean did = false;
		for(JobInfo job : scheduler.getAllPendingJobs())
		{
			Long seen = jobsSeen.get(job.getId());
			long now = System.currentTimeMillis();
			// A job's first sighting only records the time, so it runs on a later pump at the
			// earliest; e.g. with 5000 ms minimum latency, first seen at t, it runs at the first
			// pump at t + 5000 or later.
			if(seen == null)
			{
				jobsSeen.put(job.getId(), now);
				continue;
			}
			if(now - seen < job.getMinLatencyMillis())
			{
				continue;
			}
			// Cancelled and forgotten before it runs, so a later pump does not run it again.
			scheduler.cancel(job.getId());
			jobsSeen.remove(job.getId());
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
				say("host: job " + job.getId() + " " + job.getService().getShortClassName());
				// A new instance is created on the main thread, and onStartJob gets parameters
				// that carry only the job id and its extras.
				run(() -> Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null,
						job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
			}
			catch(ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			did = true;
		}
		return did;
	}

	/** Answers the last startActivityForResult of the current activity, as the started screen would. */
	public void result(int resultCode, Intent data)
	{
		Activity activity = UnityPlayer.currentActivity;
		// Takes the awaited request off the queue, unlike Device.image's peek, so each result
		// answers one request; with none awaited it only logs.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if(request == null)
		{
			say("host: no activity result is awaited");
			return;
		}
		say("host: result " + resultCode + " for request " + request.requestCode);
		// Delivered on the main thread as the result for the request's intent, then settled so the
		// app can act on it.
		run(() -> shadowOf(activity).receiveResult(request.intent, resultCode, data));
		settle(100);
	}

	/** Lists a running process for each package beside the app's own, as the device's ActivityManager would. */
	public void processes(List<String> packages)
	{
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>(manager.getRunningAppProcesses());
		for(String pkg : packages)
		{
			// Each new entry gets a pid beyond the app's: with one process listed, the first
			// package gets pid + 1 and the next pid + 2.
			running.add(new ActivityManager.RunningAppProcessInfo(pkg, Process.myPid() + running.size(), new String[] { pkg }));
		}
		shadowOf(manager).setProcesses(running);
		say("host: running processes " + packages);
	}

	/** The data the system's screen-capture consent screen returns with RESULT_OK: a MediaProjection token. */
	public static Intent screenCaptureGrant()
	{
		android.os.Binder token = new android.os.Binder();
		String name = "android.media.projection.IMediaProjection";
		try
		{
			Class<?> type = Class.forName(name);
			// The proxy answers asBinder with the token and null to every other call;
			// attachInterface makes the token return that proxy to a local interface lookup, so
			// code reading the extra gets the interface back from the binder.
			Object projection = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
					(proxy, method, args) -> method.getName().equals("asBinder") ? token : null);
			token.attachInterface((android.os.IInterface) projection, name);
		}
		catch(ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		android.os.Bundle extras = new android.os.Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
		// The returned Intent has no action or component, only the token under the projection
		// extra.
		return new Intent().putExtras(extras);
	}

	/** Adds an account of the type (e.g. com.google) to the device, as the user does in Android's account settings. */
	public void account(String name, String type)
	{
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
		say("host: account " + name + " (" + type + ") added");
	}

	/** Answers the last permission request of the current activity. */
	public void permissions(boolean grant)
	{
		Activity activity = UnityPlayer.currentActivity;
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if(request == null)
		{
			say("host: no permission request is awaited");
			return;
		}
		// Each requested permission is granted or denied on the app, and its result is set at the
		// same index of results.
		int[] results = new int[request.requestedPermissions.length];
		for(int i = 0; i < results.length; ++i)
		{
			if(grant)
			{
				shadowApp.grantPermissions(request.requestedPermissions[i]);
			}
			else
			{
				shadowApp.denyPermissions(request.requestedPermissions[i]);
				// As Android does after a denial, the app is now asked to show a rationale first.
				shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], true);
			}
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		say("host: permissions " + (grant ? "granted" : "denied") + " for request " + request.requestCode);
		// Delivered as the system does, which also ends the pending request, so a later one is asked again.
		Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Calls Activity's hidden dispatchRequestPermissionsResult by reflection, on the main
		// thread, with the request code and the names and results built above.
		run(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, data)));
		settle(100);
	}

	/** What the plug-in sent to Unity since the last call, one "object.method(text)" a line. */
	public List<String> unityMessages()
	{
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
		List<String> messages = new ArrayList<>();
		// Only entries past unitySeen are returned, and the mark then moves to the end; e.g. with
		// 5 seen and 8 logged, entries 5 to 7 come back.
		for(int i = unitySeen; i < items.size(); ++i)
		{
			messages.add(items.get(i).msg);
		}
		unitySeen = items.size();
		return messages;
	}

	/** The host's own lines (what it started, fired and answered) since the last call. */
	public List<String> hostLines()
	{
		// Copies the lines and clears the list, so each line is returned exactly once.
		List<String> lines = new ArrayList<>(log);
		log.clear();
		return lines;
	}

	/**
	 * Package-private so that Device writes to the same log as the host.
	 */
	void say(String line)
	{
		log.add(line);
	}
}
