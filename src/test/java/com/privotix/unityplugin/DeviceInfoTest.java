/*
 * Checks AndroidUtile's device queries: memory, disk and CPU, battery state, volume,
 * notifications, package size and network state. Each test launches an activity and drains its
 * Unity messages. Queries go through on to run on the main thread, and broadcasts are sent from it
 * with a short settle after. Battery values come from the sticky ACTION_BATTERY_CHANGED intent
 * that battery() posts; AndroidUtile reads it directly, and its registered receiver also gets it.
 * Answers to Unity are read back as 'object.method(argument)' messages.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.privotix.unityplugin.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DeviceInfoTest
{
	private final Host host = new Host();
	private Activity activity;

	@Before
	public void launch()
	{
		activity = host.launch(null);
		host.unityMessages();
	}

	private <T> T on(Callable<T> call) throws Throwable
	{
		return host.onMain(call);
	}

	private void battery(int level, int status)
	{
		// Scale 100 makes the level a percentage. The temperature is in tenths of a degree, so 357
		// comes back as 35.7.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 357);
		// Sticky, so later reads and a receiver registered afterwards both see the last state; 20
		// ms lets the receiver's message arrive.
		host.run(() -> host.app.sendStickyBroadcast(intent));
		host.settle(20);
	}

	@Test
	public void memoryDiskAndCpuAnswerInMegabytesAndNames() throws Throwable
	{
		assertEquals(3072L, (long) on(() -> AndroidUtile.GetTotalMemory(activity)));
		assertEquals(1024L, (long) on(() -> AndroidUtile.GetFreeMemory(activity)));
		// The dump gives the same figures in MB.
		assertTrue(on(() -> AndroidUtile.DumpDeviceMemoryInfo(activity)).contains("total: 3072 MB, available: 1024 MB"));
		assertEquals(12288L, AndroidUtile.GetFreeDiskSpace());
		assertEquals(32768L, AndroidUtile.GetTotalDiskSpace());
		// The CPU's name (or ""), never the core index of /proc/cpuinfo's "processor : 0" lines.
		String cpu = AndroidUtile.GetCPU(activity);
		assertFalse(cpu, cpu.matches("\\d+"));
		// The process's own memory: in MB, and in the dump in kB.
		assertTrue(on(() -> AndroidUtile.GetMemory(activity)) > 0);
		// The dump reports total PSS as a positive whole number of kB.
		assertTrue(on(() -> AndroidUtile.DumpProcessMemoryInfo(activity)).matches("(?s).*total pss: [1-9]\\d* kB.*"));
	}

	@Test
	public void batteryIsReadFromTheStickyIntentAndTheReceiverSendsOnlyChanges() throws Throwable
	{
		battery(76, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(76, (int) on(() -> AndroidUtile.GetBatteryLevel(activity)));
		assertEquals(35.7f, on(() -> AndroidUtile.GetDeviceTemperature(activity)), 0.001f);
		assertTrue(on(() -> AndroidUtile.GetBatteryChargingState(activity)));
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		// A full battery still counts as charging, while discharging, next, does not.
		assertTrue(on(() -> AndroidUtile.GetBatteryChargingState(activity)));
		battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(on(() -> AndroidUtile.GetBatteryChargingState(activity)));

		// A fresh process: no receiver yet, nothing cached.
		ReflectionHelpers.setStaticField(AndroidUtile.class, "mPowerConnectionReceiver", null);
		ReflectionHelpers.setStaticField(AndroidUtile.class, "tempBatteryLevel", 100);
		ReflectionHelpers.setStaticField(AndroidUtile.class, "tempBatteryStatus", BatteryManager.BATTERY_STATUS_UNKNOWN);
		// The receiver's first message comes from the sticky 90/discharging intent left above, and
		// it is read together with the first event's messages.
		host.run(() -> AndroidUtile.OnRegiesterBatteryInfoReceiver(activity, "Battery"));
		// Pairs of level and status, where status 2 is charging and 3 is discharging.
		int[][] events = {{88, 3}, {85, 3}, {85, 2}, {83, 2}, {22, 2}, {21, 2}, {21, 2}, {20, 2}};
		List<String> sent = new ArrayList<>();
		for(int[] event : events)
		{
			battery(event[0], event[1]);
			for(String message : host.unityMessages())
			{
				// Turns each JSON message into level/status.
				sent.add(message.replaceAll(".*\"status\":\"(\\d)\",\"level\":\"(\\d+)\".*", "$2/$1"));
			}
		}
		// Sent: the state at registering (the sticky broadcast), a charging change, a move of 5 or more,
		// and landing on 21 or 20.
		assertEquals(asList("90/3", "85/3", "85/2", "22/2", "21/2", "20/2"), sent);
	}

	@Test
	public void volumeNotificationsAndPackageSize() throws Throwable
	{
		// The volume is a percentage of the stream's steps: 50 reads back as 8/15, so 7.5 of 15
		// steps is rounded up.
		host.run(() -> AndroidUtile.ChangeSoundVolume(activity, 4, 50));
		assertEquals(8 / 15f, on(() -> AndroidUtile.GetSoundVolume(activity, 4)), 0.0001f);
		// 140 is above 100 and ends at the top step, 1.
		host.run(() -> AndroidUtile.ChangeSoundVolume(activity, 4, 140));
		assertEquals(1f, on(() -> AndroidUtile.GetSoundVolume(activity, 4)), 0.0001f);
		// Stream type 9 returns -0.01 instead of a volume.
		assertEquals(-0.01f, on(() -> AndroidUtile.GetSoundVolume(activity, 9)), 0.0001f);

		// Notifications count as enabled until the manager says otherwise.
		assertTrue(on(() -> AndroidUtile.GetNotificationStatus(activity)));
		shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		assertFalse(on(() -> AndroidUtile.GetNotificationStatus(activity)));

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.tools";
		PackageStats stats = new PackageStats(info.packageName);
		// Sizes are set in bytes: 5, 120 and 300 MB, plus 1.5 MB of external data.
		stats.cacheSize = 5L << 20;
		stats.dataSize = 120L << 20;
		stats.codeSize = 300L << 20;
		stats.externalDataSize = (3L << 20) / 2;
		shadowOf(host.app.getPackageManager()).addPackage(info, stats);
		host.run(() -> AndroidUtile.GetPackageTotalSize(activity, "com.example.tools", "Settings"));
		host.settle(50);
		// The answer lists the sizes in MB, separated by '|'. The 1.5 MB becomes 2, and the sizes
		// left unset give 0.
		assertEquals(asList("Settings.OnReceivePkgSize(5|120|300|0|2|0)"), host.unityMessages());
		host.run(() -> AndroidUtile.GetPackageTotalSize(activity, "com.example.none", "Settings"));
		host.settle(50);
		// A package the manager does not know gets an empty answer.
		assertEquals(asList("Settings.OnReceivePkgSize()"), host.unityMessages());
	}

	@Test
	public void networkChangesReachEachRegisteredCallbackOnce() throws Throwable
	{
		org.robolectric.shadows.ShadowConnectivityManager connectivity =
				shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.clearAllNetworks();
		// One connected Wi-Fi network, so the Wi-Fi check is true and the mobile one false.
		connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.run(() -> AndroidUtile.RegisterNetworkStateChangedCallback(activity, "Net", "OnChanged"));
		// The same object and method registered twice still get one message for each change.
		host.run(() -> AndroidUtile.RegisterNetworkStateChangedCallback(activity, "Net", "OnChanged"));
		host.run(() -> activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		host.settle(50);
		assertEquals(asList("Net.OnChanged()"), host.unityMessages());
		assertTrue(AndroidUtile.IsWIFIConnected());
		assertFalse(AndroidUtile.IsMobileConnected());

		host.run(() -> AndroidUtile.UnRegisterNetworkStateChangedCallback(activity, "Net", "OnChanged"));
		host.run(() -> activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		host.settle(50);
		// Once unregistered, a change sends nothing.
		assertEquals(asList(), host.unityMessages());
	}
}
