package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privotix.unityplugin.host.Device;
import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LocationTest
{
	private Host host;
	private Device device;
	private Activity unity;

	@Before
	public void start()
	{
		host = new Host();
		unity = host.launch(null);
		device = new Device(host);
		LBSManager.SetLBSManager("Loc", "On");
		host.unityMessages();
	}

	private List<String> get(boolean lastKnown)
	{
		host.run(() -> LBSManager.GetLocation(unity, lastKnown));
		host.settle(300);
		return host.unityMessages();
	}

	@Test
	public void lastKnownFixAnswersAtOnceThenAListenerAnswersOnce()
	{
		device.fix("gps", 31.2304, 121.4737);
		assertEquals(asList("Loc.On(31.2304|121.4737)"), get(true));
		// network is preferred and has no fix yet: a listener waits for one
		device.provider("network", true);
		assertEquals(emptyList(), get(true));
		device.fix("network", 48.8566, 2.3522);
		device.fix("network", 48.857, 2.353);
		assertEquals(asList("Loc.On(48.8566|2.3522)"), host.unityMessages());
	}

	@Test
	public void noProviderAnswersEmptyOrNoProvider()
	{
		device.provider("gps", false);
		device.provider("passive", false);
		assertEquals(asList("Loc.On()"), get(true));
		device.provider("passive", true);
		assertEquals(asList("Loc.On(NoProvider)"), get(true));
	}

	@Test
	public void liveRequestIgnoresTheLastKnownFix()
	{
		device.fix("gps", 1.5, 2.5);
		assertEquals(emptyList(), get(false));
		device.fix("gps", 3.5, 4.5);
		assertEquals(asList("Loc.On(3.5|4.5)"), host.unityMessages());
	}
}
