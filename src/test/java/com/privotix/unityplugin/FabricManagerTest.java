/*
 * Checks FabricManager's user fields, custom events and low-memory reports by reading back the
 * lines logged under the Crashlytics and Answers tags. logged returns a tag's lines from an index
 * on, so each step counts the lines already there and checks only what it adds. Low-memory reports
 * are switched by a static flag, which tearDown turns back on. tearDown also uninstalls the shared
 * ANR watchdog after each test.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.host.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FabricManagerTest
{
	private final Host host = new Host();

	/** What the crash-report service logged under the tag, from the line numbered from on. */
	private static List<String> logged(String tag, int from)
	{
		List<String> lines = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			lines.add(item.msg);
		}
		// from must not exceed the line count, or subList throws.
		return lines.subList(from, lines.size());
	}

	@After
	public void tearDown()
	{
		FabricManager.SetLowMemoryReportEnabled(true);
		ANRHandler.getInstance().uninstall();
	}

	@Test
	public void initUserFieldsEventsAndLowMemoryReports()
	{
		Activity activity = host.launch(null);
		host.run(() -> FabricManager.Init(activity));
		// The lines Init itself logged are counted here and skipped by the check below.
		int crashlytics = logged("Crashlytics", 0).size();
		host.run(() -> {
			FabricManager.SetUserIdentifier("u-1001");
			FabricManager.SetUserName("Alice");
			FabricManager.SetUserEmail("alice@example.com");
		});
		assertEquals(asList("user identifier: u-1001", "user name: Alice", "user email: alice@example.com"),
				logged("Crashlytics", crashlytics));

		int answers = logged("Answers", 0).size();
		HashMap<String, Object> parameters = new HashMap<>();
		parameters.put("level", "3");
		parameters.put("stars", 3);
		host.run(() -> FabricManager.CustomEvent("level_complete", parameters));
		// A value that is not text is left out; an event without a name is dropped.
		host.run(() -> FabricManager.CustomEvent("", parameters));
		assertEquals(asList("logCustom: {eventName:\"level_complete\", customAttributes:{level=3}}"), logged("Answers", answers));

		host.run(() -> FabricManager.OnLowMemory(activity, "Main"));
		// answers + 1 skips the level_complete line logged above, so only the low-memory event is
		// left.
		List<String> lowMemory = logged("Answers", answers + 1);
		assertEquals(1, lowMemory.size());
		assertTrue(lowMemory.get(0), lowMemory.get(0).startsWith("logCustom: {eventName:\"Main-onLowMemory\""));
		// The event carries the memory figures in MB: 3072 total and 1024 available.
		assertTrue(lowMemory.get(0), lowMemory.get(0).contains("totalMem=3072") && lowMemory.get(0).contains("availMem=1024"));
		FabricManager.SetLowMemoryReportEnabled(false);
		host.run(() -> FabricManager.OnLowMemory(activity, "Main"));
		// answers + 2 skips the low-memory line as well; with reports off, nothing new is logged.
		assertEquals(asList(), logged("Answers", answers + 2));
	}
}
