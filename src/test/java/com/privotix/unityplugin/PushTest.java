package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.privotix.unityplugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PushTest
{
	private final int sdk = Build.VERSION.SDK_INT;
	private Host host;

	@Before
	public void start()
	{
		host = new Host();
		Activity unity = host.launch(null);
		host.run(() -> PushNotifacationManager.InitPushManager(unity));
	}

	@After
	public void stop()
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		ANRHandler.getInstance().uninstall();
	}

	private void add(String name, int seconds)
	{
		HashMap<String, String> push = new HashMap<>();
		push.put("name", name);
		push.put("title", "Title " + name);
		push.put("body", "Body " + name);
		push.put("time", String.valueOf(seconds));
		host.run(() -> PushNotifacationManager.AddPush(push));
	}

	/** The names of the pushes whose alarms are set. */
	private List<String> scheduled()
	{
		List<String> names = new ArrayList<>();
		for(ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			names.add(shadowOf(alarm.operation).getSavedIntent().getData().getSchemeSpecificPart());
		}
		names.sort(null);
		return names;
	}

	private Notification shown()
	{
		List<Notification> all = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void pushShowsOnItsChannelThroughTheJobOnceTheUserHasLeft()
	{
		add("energy", 1);
		host.background();
		host.settle(8000);
		Notification notification = shown();
		assertEquals("Title energy", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("moba_push", notification.getChannelId());
	}

	@Test
	public void beforeAndroid8PushShowsThroughTheAlarmServiceAndItsTapRelaunchesWithItsName() throws Throwable
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		add("raid", 1);
		host.background();
		host.settle(2500);
		assertEquals("Body raid", shown().extras.getString(Notification.EXTRA_TEXT));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Its work done, Android destroys the service: its worker thread ends.
		ServiceController<PushNotifacationAlarmService> service = host.onMain(() -> Robolectric.buildService(PushNotifacationAlarmService.class).create());
		Thread worker = ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper").getThread();
		host.run(service::destroy);
		worker.join(2000);
		assertFalse(worker.isAlive());
		host.click();
		assertEquals("raid", host.onMain(PushNotifacationManager::GetLaunchNotification));
		assertTrue(host.onMain(PushNotifacationManager::GetLaunchExtras).contains("name=raid"));
	}

	@Test
	public void twoPushesDueWithinSecondsBothGetAJob()
	{
		// Android makes a receiver for each broadcast (Robolectric keeps one).
		for(String name : new String[] {"first", "second"})
		{
			Intent alarm = new Intent().putExtra("name", name).putExtra("title", "Title " + name).putExtra("body", "Body " + name);
			host.run(() -> new PushNotifacationJobReceiver().onReceive(host.app, alarm));
		}
		assertEquals(2, ((JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
	}

	@Test
	public void removeVeryclosedDropsOnlyThePushesDueWithinTheSeconds()
	{
		add("a", 10);
		add("b", 100);
		add("c", 120);
		add("d", 5000);
		host.run(() -> PushNotifacationManager.RemoveVeryclosedNotifacation(100));
		assertEquals(Arrays.asList("c", "d"), scheduled());
	}

	@Test
	public void removePushCancelsThatNameOnlyAndAddingANameAgainReplacesIt()
	{
		add("a", 10);
		add("a", 20);
		add("b", 30);
		assertEquals(Arrays.asList("a", "b"), scheduled());
		host.run(() -> PushNotifacationManager.RemovePush("a"));
		host.run(() -> PushNotifacationManager.RemovePush("unknown"));
		assertEquals(Arrays.asList("b"), scheduled());
	}

	@Test
	public void removeAllInALaterProcessCancelsTheEarlierProcessPushes()
	{
		add("a", 10);
		add("b", 5000);
		// A new process of the app: the singleton is made anew, the alarms stay set.
		ReflectionHelpers.setStaticField(PushNotification.class, "mInstance", null);
		host.run(() -> PushNotifacationManager.InitPushManager(host.activity(MobaGameUnityActivity.class)));
		host.run(PushNotifacationManager::RemoveAllPush);
		assertEquals(Arrays.asList(), scheduled());
	}

	private void tag(int tag, String... extras)
	{
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).putExtra("__ACTIVITY_TAG_", tag);
		for(int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra(extras[i], extras[i + 1]);
		}
		host.startActivity(intent);
		host.settle(300);
	}

	@Test
	public void pushTagsToTheMainActivityAddRemoveByNameAndRemoveAll()
	{
		tag(30001, "name", "arena", "title", "Arena", "body", "Open", "time", "500");
		tag(30001, "name", "raid", "title", "Raid", "body", "Boss", "time", "600");
		assertEquals(Arrays.asList("arena", "raid"), scheduled());
		tag(30002, "PushName", "arena");
		assertEquals(Arrays.asList("raid"), scheduled());
		tag(30003);
		assertEquals(Arrays.asList(), scheduled());
	}

	@Test
	public void remoteTokenAndMessageReachUnity() throws Throwable
	{
		FirebaseApp.clearInstancesForTest();
		host.run(() -> PushNotifacationManager.InitRemote("100000000001", "Push"));
		host.settle(300);
		String token = host.onMain(PushNotifacationManager::GetInstanceIdToken);
		assertTrue(token.length() > 20);
		assertTrue(host.unityMessages().contains("Push.OnFirebaseTokenRefreshed(" + token + ")"));
		host.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName())
				.putExtra("from", "100000000001").putExtra("gcm.notification.title", "Season 5").putExtra("hero", "valkyrie"));
		host.settle(300);
		String message = host.unityMessages().get(0);
		assertTrue(message, message.startsWith("Push.OnFirebaseMessageReceived({") && message.contains("\"title\":\"Season 5\"")
				&& message.contains("\"data\":{\"hero\":\"valkyrie\"}"));
	}
}
