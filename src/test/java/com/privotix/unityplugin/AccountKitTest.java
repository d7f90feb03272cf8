/*
 * Robolectric tests that open the account-kit dialog through EntryPoint.ShowAccountKit, call its
 * UnityNative JavaScript bridge through Device, and check the messages sent to Unity, the host's
 * log lines and whether the dialog still shows. Each test gets a fresh Host and Device from start.
 * show opens the dialog and drains what opening produced, so later assertions see only what
 * follows.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrevo.Accountkit.EntryPoint;
import com.lanrevo.Accountkit.KitUnityJavaScriptNative;
import com.privotix.unityplugin.host.Device;
import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AccountKitTest
{
	/**
	 * What Unity gets when the dialog closes; a page result sends it right after its own message.
	 */
	private static final String CLOSE = "Kit.OnReceivedMessage(UnityNative://OnClose)";
	private Host host;
	private Device device;

	@Before
	public void start()
	{
		host = new Host();
		host.launch(null);
		device = new Device(host);
	}

	private void show(String lang)
	{
		host.run(() -> EntryPoint.ShowAccountKit("Kit", "https://127.0.0.1/kit.html", "p=1", lang, "7", "dev"));
		host.settle(100);
		// Reading both queues here discards their contents, so each test's checks start empty.
		host.unityMessages();
		host.hostLines();
	}

	private List<String> js(String method, String... args) throws Throwable
	{
		// Calls the bridge method by name and returns only the Unity messages that call caused.
		device.js("UnityNative." + method, asList(args));
		return host.unityMessages();
	}

	@Test
	public void pageResultReachesUnityAndClosesTheDialog() throws Throwable
	{
		show("en");
		device.pageLoaded();
		assertEquals(asList("host: page https://127.0.0.1/kit.html loaded; the web view then loads " +
				"javascript:LoadPage(\"p=1\",\"en\",\"7\",\"dev\");"), host.hostLines());
		// The language passed to show comes back through the bridge.
		assertEquals("en", device.js("UnityNative.GetNativeLanguage", emptyList()));
		assertEquals(asList("Kit.OnReceivedMessage(UnityNative://OnPageResult?pagename=login&resultcode=0&userid=7" +
				"&usersession=s&username=Ann)", CLOSE), js("OnPageResult", "login",
				"{\"pagename\":\"login\",\"resultcode\":\"0\",\"userid\":\"7\",\"usersession\":\"s\",\"username\":\"Ann\"}"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingFieldsAreEmptyAndABadResultIsAnError() throws Throwable
	{
		show("zh");
		// An empty JSON object still sends every field, each with an empty value.
		assertEquals(asList("Kit.OnReceivedMessage(UnityNative://OnPageResult?pagename=&resultcode=&userid=&usersession=" +
				"&username=)", CLOSE), js("OnPageResult", "login", "{}"));
		show("en");
		// Text that is not JSON gives a single error naming ClassCastException and no close, so
		// the dialog stays open.
		List<String> error = js("OnPageResult", "login", "not json");
		assertEquals(1, error.size());
		assertTrue(error.get(0).startsWith("Kit.OnReceivedError(java.lang.ClassCastException"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void linksOpenOutsideAndCloseIsSentOnce() throws Throwable
	{
		show("en");
		// OpenWeb sends nothing to Unity; the host's line shows a VIEW intent started outside the
		// app.
		assertEquals(emptyList(), js("OpenWeb", "https://127.0.0.1/terms.html"));
		assertTrue(host.hostLines().get(0).startsWith("host: started outside the app: Intent { act=android.intent.action.VIEW dat=https://127.0.0.1/"));
		assertEquals(asList(CLOSE), js("OnClose"));
		// A second OnClose sends nothing, so Unity hears of the close once.
		assertEquals(emptyList(), js("OnClose"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCloseRightAfterAPageResultClosesTheDialog()
	{
		show("en");
		KitUnityJavaScriptNative page = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "m_kKitUnityJavaScriptNative");
		// both before the main thread runs the close that the result made
		host.run(() -> {
			page.OnPageResult("login", "{\"pagename\":\"login\",\"resultcode\":\"0\"}");
			page.OnClose();
		});
		host.settle(100);
		// Even with OnClose arriving while the result's own close is still pending, the dialog
		// ends closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
