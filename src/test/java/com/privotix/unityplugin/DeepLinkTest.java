/*
 * Follows a deep link from the launching intent to Unity and on to Adjust. The links live in
 * static fields of both activities, so each test starts by clearing them. getDeepLinkURI hands a
 * link to Unity once and then clears it, and AdjustHelper.AppWillOpenUrl reports each link as a
 * click only once. The adjust helper reads what the Adjust SDK logged, and open relaunches the app
 * with a link in a new intent.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DeepLinkTest
{
	private final Host host = new Host();

	@Before
	public void noLinkYet()
	{
		// The links are static: a fresh process has none.
		MobaGameUnityActivity.mDeepLinkUri = "";
		MobaGameUnityActivity.SetDeepLinkUrl("");
		MobaGameMainActivity.SetDeepLinkUrl("");
	}

	@Test
	public void linkReachesUnityOnceAndAdjustOnce() throws Throwable
	{
		host.launch("mygame://invite?code=42");
		assertEquals("mygame://invite?code=42", host.onMain(MobaGameUnityActivity::getDeepLinkURI));
		// The first read took the link, so the second returns empty.
		assertEquals("", host.onMain(MobaGameUnityActivity::getDeepLinkURI));
		host.run(AdjustHelper::AppWillOpenUrl);
		// Reporting the same link a second time logs nothing new.
		host.run(AdjustHelper::AppWillOpenUrl);
		assertEquals(asList("deep link click: mygame://invite?code=42"), adjust());
		assertEquals("", MobaGameMainActivity.GetDeepLinkUrl());
		assertEquals("", MobaGameUnityActivity.GetDeepLinkUrl());
	}

	@Test
	public void dataWinsOverExtraAndAdjustFallsBackToUnitysLink() throws Throwable
	{
		host.launch(null);
		open(new Intent().setData(Uri.parse("mygame://a")).putExtra("__DEEP_LINK_TAG_", "mygame://b"));
		// When the intent has both data and the extra, the data is the link used.
		assertEquals("mygame://a", host.onMain(MobaGameUnityActivity::getDeepLinkURI));
		host.run(AdjustHelper::AppWillOpenUrl);
		// No data: the main activity has no link, the Unity activity takes the extra.
		open(new Intent().putExtra("__DEEP_LINK_TAG_", "mygame://b"));
		assertEquals("mygame://b", host.onMain(MobaGameUnityActivity::getDeepLinkURI));
		host.run(AdjustHelper::AppWillOpenUrl);
		assertEquals(asList("deep link click: mygame://a", "deep link click: mygame://b"), adjust());
	}

	@Test
	public void installReferrerReachesAdjust()
	{
		// The referrer arrives URL-encoded, and Adjust must get it decoded, with %3D as = and %26
		// as &.
		host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring"));
		host.settle(300);
		assertEquals(asList("install referrer: utm_source=newsletter&utm_campaign=spring"), adjust());
	}

	private void open(Intent link)
	{
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The launcher intent carries the link's data and extras, as a link opened from outside
		// the app would.
		host.startActivity(launcher.setData(link.getData()).putExtras(link));
		host.settle(300);
	}

	private static List<String> adjust()
	{
		List<String> lines = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust"))
		{
			// Drops a trailing ' at ' and number, so lines compare by their content alone.
			lines.add(item.msg.replaceAll(" at \\d+$", ""));
		}
		return lines;
	}
}
