package com.privotix.unityplugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
	private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
	private final Map<Integer, Long> jobsSeen = new HashMap<>();
	private final List<String> log = new ArrayList<>();
	private int unitySeen = 0;

	public Host()
	{
		// The Clean Master app's boost service, which CleanMaster binds to.
		shadowApp.setComponentNameAndServiceForBindService(
				new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"), new BoostApiBinder(app));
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
		return UnityPlayer.currentActivity;
	}

	/** Runs the main looper and what the app asked for until nothing is left; ms lets threads finish. */
	public void settle(long ms)
	{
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
		for(int round = 0; round < 100 && !killed(); ++round)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean did = false;
			Intent intent;
			while((intent = shadowApp.getNextStartedActivity()) != null)
			{
				startActivity(intent);
				did = true;
			}
			while((intent = shadowApp.getNextStartedService()) != null)
			{
				startService(intent);
				did = true;
			}
			did |= fireDueAlarms();
			did |= runDueJobs();
			if(!did)
			{
				break;
			}
		}
	}

	/** Runs the work on the app's main thread, as the engine's calls and the system's callbacks do. */
	public <T> T onMain(java.util.concurrent.Callable<T> work) throws Throwable
	{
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
		return ShadowProcess.wasKilled(Process.myPid());
	}

	public void startActivity(Intent intent)
	{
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
			say("host: started outside the app: " + intent);
			return;
		}
		ActivityController<? extends Activity> running = activities.get(component.getClassName());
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
		ActivityController<? extends Activity> controller = activities.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	public ActivityController<? extends Activity> controller(Class<? extends Activity> type)
	{
		return activities.get(type.getName());
	}

	public void startService(Intent intent)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			say("host: service " + intent.getComponent().getShortClassName());
			run(() -> Robolectric.buildService(type, intent).create().startCommand(0, 1));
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
			if(seen == null)
			{
				jobsSeen.put(job.getId(), now);
				continue;
			}
			if(now - seen < job.getMinLatencyMillis())
			{
				continue;
			}
			scheduler.cancel(job.getId());
			jobsSeen.remove(job.getId());
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
				say("host: job " + job.getId() + " " + job.getService().getShortClassName());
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
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if(request == null)
		{
			say("host: no activity result is awaited");
			return;
		}
		say("host: result " + resultCode + " for request " + request.requestCode);
		run(() -> shadowOf(activity).receiveResult(request.intent, resultCode, data));
		settle(100);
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
			}
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		say("host: permissions " + (grant ? "granted" : "denied") + " for request " + request.requestCode);
		run(() -> activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results));
		settle(100);
	}

	/** What the plug-in sent to Unity since the last call, one "object.method(text)" a line. */
	public List<String> unityMessages()
	{
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
		List<String> messages = new ArrayList<>();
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
		List<String> lines = new ArrayList<>(log);
		log.clear();
		return lines;
	}

	private void say(String line)
	{
		log.add(line);
	}
}
