package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.privotix.unityplugin.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LaunchTest
{
	private final Host host = new Host();

	@Test
	public void launcherHandsOverToUnityActivityWithTag400()
	{
		Activity unity = host.launch(null);
		assertTrue(unity instanceof MobaGameUnityActivity);
		assertEquals(400, Utile.GetBuddleTag(unity));
		assertTrue(host.hostLines().contains("host: created .MobaGameUnityActivity tag 400"));
	}

	@Test
	public void restartSends3000AndKillsBeforeMainGets2000()
	{
		Activity unity = host.launch(null);
		host.hostLines();
		host.run(() -> AndroidUtile.ReStart(unity, 0));
		host.settle(300);
		assertTrue(host.killed());
		assertEquals(asList("host: onNewIntent .MobaGameUnityActivity tag 3000",
				"host: the process was killed before starting .MobaGameMainActivity tag 2000"), host.hostLines());
	}

	@Test
	public void exitGameKills6000AndRefusesRestart()
	{
		Activity unity = host.launch(null);
		host.hostLines();
		host.run(() -> AndroidUtile.ExitGame(unity));
		host.settle(300);
		assertTrue(host.killed());
		assertEquals(asList("host: onNewIntent .MobaGameUnityActivity tag 6000",
				"host: the process was killed before starting .MobaGameMainActivity tag 600"), host.hostLines());
		assertFalse(Utile.canRestart(unity));
	}

	@Test
	public void runningMainHandsOverOn2000AndDiesOn600()
	{
		host.launch(null);
		host.hostLines();
		host.startActivity(tag(2000));
		host.settle(300);
		assertFalse(host.killed());
		assertEquals(asList("host: onNewIntent .MobaGameMainActivity tag 2000",
				"host: onNewIntent .MobaGameUnityActivity tag 400"), host.hostLines());
		host.startActivity(tag(600));
		host.settle(300);
		assertTrue(host.killed());
		MobaGameMainActivity main = host.activity(MobaGameMainActivity.class);
		assertEquals(-1, Utile.GetBuddleTag(main));
		assertFalse(Utile.canRestart(main));
	}

	@Test
	public void mainCreatedWith600DiesWithoutUnity()
	{
		host.startActivity(tag(600));
		host.settle(500);
		assertTrue(host.killed());
		assertNull(host.activity(MobaGameUnityActivity.class));
	}

	@Test
	public void crashedActivitiesStillGoThroughTheirLifecycle()
	{
		MobaGameUnityActivity unity = (MobaGameUnityActivity) host.launch(null);
		MobaGameMainActivity main = host.activity(MobaGameMainActivity.class);
		// A guarded callback of each failed: the error dialog is up.
		host.run(() -> {
			main.ShowErrorDialog();
			unity.ShowErrorDialog();
		});
		host.background();
		host.foreground();
		host.run(() -> {
			host.controller(MobaGameMainActivity.class).pause().stop().destroy();
			host.controller(MobaGameUnityActivity.class).pause().stop().destroy();
		});
		assertTrue(main.isDestroyed() && unity.isDestroyed());
	}

	private Intent tag(int tag)
	{
		return new Intent(host.app, MobaGameMainActivity.class).putExtra("__ACTIVITY_TAG_", tag);
	}
}
