/*
 * Drives the screenshot listener through a host that fakes a device's media store and collects the
 * messages sent to Unity, and checks which inserted image rows are reported as screenshots. Each
 * test clears the listener singleton, sets "Shot" as the callback object, starts listening on the
 * host's thread and drains the start-up messages. The add helper inserts one media row and returns
 * only the messages that insert caused.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.privotix.unityplugin.host.Device;
import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ScreenshotTest
{
	private static final List<String> CHANGED = asList("Shot.OnMediaContentChanged()");
	private Host host;
	private Device device;
	private Activity unity;

	@Before
	public void start()
	{
		// Clearing the singleton keeps a listener registered by an earlier test in the same JVM
		// from answering this test's inserts.
		ReflectionHelpers.setStaticField(ScreenshotListener.class, "mInstance", null);
		host = new Host();
		unity = host.launch(null);
		device = new Device(host);
		ScreenshotManager.SetCallback("Shot", "");
		host.run(() -> ScreenshotManager.StartListen(""));
		// Drains the setup's messages, so the first add returns only its own.
		host.unityMessages();
	}

	private static String shot(String name)
	{
		return Environment.getExternalStorageDirectory() + "/Pictures/Screenshots/" + name;
	}

	private List<String> add(String path, String more) throws Exception
	{
		// more is placed raw inside the JSON object, so it must begin with a comma, for example
		// ",\"datetaken\":123".
		device.media("content://media/external/images/media", "{\"_data\":\"" + path + "\"" + more + "}");
		return host.unityMessages();
	}

	@Test
	public void newScreenshotRowIsReportedOnce() throws Exception
	{
		String path = shot("Screenshot_20240501-101500.png");
		assertEquals(asList("Shot.OnMediaContentChanged()", "Shot.OnScreenshot(" + path + ")"), add(path, ""));
		// The same path inserted again yields only the change notice, so one path is reported
		// once.
		assertEquals(CHANGED, add(path, ""));
		assertEquals(path, ScreenshotManager.GetFilePath());
	}

	@Test
	public void onlyFreshRowsWithAKeywordAreScreenshots() throws Exception
	{
		assertEquals(CHANGED, add("/sdcard/DCIM/Camera/IMG_2.jpg", ""));
		// A datetaken 11 seconds in the past keeps this row from counting, though its path is in
		// the screenshot folder.
		assertEquals(CHANGED, add(shot("Screenshot_old.png"), ",\"datetaken\":" + (System.currentTimeMillis() - 11000)));
		ScreenshotManager.AddKeyword("capture_");
		assertEquals(asList("Shot.OnMediaContentChanged()", "Shot.OnScreenshot(/sdcard/capture_2.png)"), add("/sdcard/capture_2.png", ""));
	}

	@Test
	public void nothingIsSentInTheBackgroundOrAfterStop() throws Exception
	{
		ActivityManager manager = (ActivityManager) unity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(unity.getPackageName(), 1, new String[0]);
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(manager).setProcesses(asList(app));
		// While the process is cached, not even the change notice reaches Unity.
		assertEquals(emptyList(), add(shot("Screenshot_1.png"), ""));
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(manager).setProcesses(asList(app));
		assertEquals(2, add(shot("Screenshot_2.png"), "").size());
		host.run(ScreenshotManager::StopListen);
		assertEquals(emptyList(), add(shot("Screenshot_3.png"), ""));
	}
}
