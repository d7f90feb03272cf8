/*
 * Checks that ExceptionHandlerManager catches an exception thrown on a background thread, saves a
 * report and tells Unity through the name set with SetCallback. The setup runs on the main thread
 * and must finish before the raising thread starts. The report is then read back once with
 * GetUncaughtException(true), which also deletes it.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CrashTest
{
	private final Host host = new Host();

	@Test
	public void raiseOnAThreadIsSavedAndReported() throws Throwable
	{
		Activity unity = host.launch(null);
		host.run(() -> {
			// The handler is one a process: drop a report an earlier test left.
			ExceptionHandlerManager.GetUncaughtException(true);
			ExceptionHandlerManager.SetCallback("Old", "OnUncaughtException");
			// A null name keeps the one set before.
			ExceptionHandlerManager.SetCallback("CrashReporter", null);
			ExceptionHandlerManager.Install(unity);
		});
		// Raise throws on this thread, which is named UnityMain so the report's thread line can be
		// matched.
		Thread engine = new Thread(ExceptionHandlerManager::Raise, "UnityMain");
		engine.start();
		engine.join(5000);
		// The join waits at most 5 s for the thread to die; the settle gives the handler's Unity
		// message time to arrive.
		host.settle(500);
		assertEquals(asList("CrashReporter.OnUncaughtException()"), host.unityMessages());
		String report = host.onMain(() -> ExceptionHandlerManager.GetUncaughtException(true));
		assertTrue(report.contains("exception at thread: Thread[UnityMain"));
		assertTrue(report.contains("java.lang.NullPointerException: java-oops"));
		// The earlier true read deleted the report, so a later read finds none.
		assertEquals("", host.onMain(() -> ExceptionHandlerManager.GetUncaughtException(false)));
	}
}
