package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privotix.unityplugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PermissionTest
{
	private static final String CAMERA = "android.permission.CAMERA";
	private static final String AUDIO = "android.permission.RECORD_AUDIO";
	private static final String OBJ = "PermissionManagerPlugin.";
	private final Host host = new Host();
	private Activity unity;

	@Before
	public void launch()
	{
		unity = host.launch(null);
	}

	@After
	public void rationaleOff()
	{
		PermissionManager.SetShowRationale(false);
	}

	@Test
	public void firstMissingPermissionIsAskedEachTime()
	{
		request(CAMERA + ";" + AUDIO);
		host.permissions(true);
		request(CAMERA + ";" + AUDIO);
		host.permissions(false);
		// Denied before: without SetShowRationale it is asked again at once.
		request(CAMERA + ";" + AUDIO);
		host.permissions(true);
		request(CAMERA + ";" + AUDIO);
		request("");
		assertEquals(asList(OBJ + "RequestSuccess(" + CAMERA + "|0)", OBJ + "RequestFailed(" + AUDIO + "|-1)",
				OBJ + "RequestSuccess(" + AUDIO + "|0)", OBJ + "RequestSuccess(" + CAMERA + "|0;" + AUDIO + "|0)",
				OBJ + "RequestFailed(|-1)"), host.unityMessages());
	}

	@Test
	public void rationaleIsLeftToTheGameWhenEnabled()
	{
		request(AUDIO);
		host.permissions(false);
		PermissionManager.SetShowRationale(true);
		host.hostLines();
		request(AUDIO);
		assertEquals(Collections.emptyList(), host.hostLines());
		host.run(() -> PermissionManager.RequestPermissionsAfterShowRationale(unity, AUDIO));
		host.permissions(true);
		assertEquals(asList(OBJ + "RequestFailed(" + AUDIO + "|-1)", OBJ + "ShowRationale(" + AUDIO + "|-1)",
				OBJ + "RequestSuccess(" + AUDIO + "|0)"), host.unityMessages());
	}

	@Test
	public void resultsReportTheFirstDenialOnly()
	{
		host.run(() -> {
			PermissionManager.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{0});
			PermissionManager.onRequestPermissionsResult(10001, new String[]{CAMERA, AUDIO, "x"}, new int[]{0, -1, -1});
			PermissionManager.onRequestPermissionsResult(10001, null, null);
			PermissionManager.onRequestPermissionsResult(10001, new String[0], new int[0]);
		});
		assertEquals(asList(OBJ + "RequestFailed(" + AUDIO + "|-1)", OBJ + "RequestFailed()", OBJ + "RequestFailed()"),
				host.unityMessages());
	}

	private void request(String permissions)
	{
		host.run(() -> PermissionManager.RequestUserPermissions(unity, permissions));
		host.settle(100);
	}
}
