/*
 * Checks the main-thread watchdog and the main activity's start-up under Robolectric, with Host
 * launching the app and driving its main thread. The first test stalls the main thread past five
 * seconds and reads the stall record through FabricManager.GetUncaughtException, whose true
 * argument returns the record and deletes it. The second launches with debug logging on and looks
 * for the logged dex-load failure. Both tests leave process-wide state behind, so stop undoes it
 * after each one.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotix.unityplugin.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnrTest
{
	@After
	public void stop()
	{
		// ANRHandler.getInstance() hands out one shared instance, so an install made by a launch
		// would outlast the test unless it is removed here.
		ANRHandler.getInstance().uninstall();
		MobaGameMainActivity.SetDebug(false);
	}

	@Test
	public void mainThreadStuckPastFiveSecondsLeavesOneRecordThatFabricReturnsThenDeletes() throws Throwable
	{
		// The launch installs the watchdog afresh, with this test's app.
		ANRHandler.getInstance().uninstall();
		Host host = new Host();
		host.launch(null);
		// Two seconds is under the five-second limit, so no record exists yet and the read returns
		// empty.
		host.block(2000);
		assertEquals("", host.onMain(() -> FabricManager.GetUncaughtException(false)));
		// Seven more seconds makes a stall of about nine in all, well past the limit.
		host.block(7000);
		String record = host.onMain(() -> FabricManager.GetUncaughtException(false));
		// Written once when the stall passed 5 s, not again while it lasted.
		assertTrue(record, record.startsWith("ANR: main thread blocked for at least 5000 ms\n"));
		assertTrue(record, record.contains("device memory, total: 3072 MB") && record.contains("java.lang.Thread.sleep"));
		// The true read returns the same record and deletes it, so the read after it finds
		// nothing.
		assertEquals(record, host.onMain(() -> FabricManager.GetUncaughtException(true)));
		assertEquals("", host.onMain(() -> FabricManager.GetUncaughtException(false)));
	}

	@Test
	public void withTheDexAssetAbsentTheMainActivityLogsItAndStartsUnity()
	{
		MobaGameMainActivity.SetDebug(true);
		assertTrue(new Host().launch(null) instanceof MobaGameUnityActivity);
		assertTrue(ShadowLog.getLogsForTag("MobaGameMainActivity").stream().anyMatch(
				item -> item.msg.startsWith("onCreate, AddtionDexLoader Load Throwable: java.io.FileNotFoundException")));
	}
}
