package com.privotix.unityplugin;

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
public class LaunchTest
{
	@Test
	public void launcherHandsOverToUnityActivityWithTag400()
	{
		Host host = new Host();
		Activity unity = host.launch(null);
		assertTrue(unity instanceof MobaGameUnityActivity);
		assertEquals(400, Utile.GetBuddleTag(unity));
		assertTrue(host.hostLines().contains("host: created .MobaGameUnityActivity tag 400"));
	}
}
