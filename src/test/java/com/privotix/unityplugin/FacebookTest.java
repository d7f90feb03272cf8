/*
 * Drives FacebookManager through the Facebook SDK, a local Graph API and the EasyRTMP pusher:
 * login, Graph requests, share and request dialogs, app events and live video. Every answer
 * reaches Unity under the name set with SetFacebookCallback, as 'FB.OnX(argument)', with an empty
 * argument for success. Dialogs and the screen-capture grant open another activity, which the
 * helpers finish with a result code; other calls are answered after a short settle. The usual
 * order is init, then signIn, then InitStream and CreateLive before StartLive.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.LocalGraph;
import com.facebook.login.LoginManager;
import com.privotix.unityplugin.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.easydarwin.easyrtmp.push.EasyRTMP;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FacebookTest
{
	private static final String URL = "https://example.com/kestrel";
	private Host host;
	private Activity unity;

	@Before
	public void setUp()
	{
		// A fresh process: no Facebook instance, stream, name, live state or pause; the SDK not started, nobody signed in,
		for(String field : new String[] { "staticFacebook", "shareStream", "mGameObjectName" })
		{
			ReflectionHelpers.setStaticField(FacebookManager.class, field, null);
		}
		ReflectionHelpers.setStaticField(FacebookManager.class, "mCurrentLiveState", 0);
		EasyRTMP.bPause = false;
		EasyRTMP.setActivatedForTest(false);
		ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", null);
		ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
		// and a Graph API that knows nothing yet
		ReflectionHelpers.setStaticField(LocalGraph.class, "testUserId", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(LocalGraph.class, "nodes").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(LocalGraph.class, "tokens").clear();
		host = new Host();
		unity = host.launch(null);
		host.unityMessages();
	}

	private List<String> call(Runnable calls)
	{
		// Runs the calls on the main thread, gives their callbacks 100 ms and returns the Unity
		// messages they produced.
		host.run(calls);
		host.settle(100);
		return host.unityMessages();
	}

	/** The call starts the Facebook app's screen, which the user completes (-1) or cancels (0). */
	private List<String> dialog(Runnable call, int code)
	{
		host.run(call);
		// An OK result carries an empty intent, while a cancel carries none.
		host.result(code, code == Activity.RESULT_OK ? new Intent() : null);
		return host.unityMessages();
	}

	private <T> T main(Callable<T> work) throws Throwable
	{
		return host.onMain(work);
	}

	private static HashMap<String, String> map(String... pairs)
	{
		HashMap<String, String> map = new HashMap<>();
		// The pairs are key then value; an odd count fails on the last key.
		for(int i = 0; i < pairs.length; i += 2)
		{
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private void init()
	{
		host.run(() -> {
			// The permission list mixes ', ' and ';' as separators; login sends it on as one
			// comma-separated list.
			FacebookManager.InitFacebook(unity, "1234567890123", "public_profile, email;user_friends");
			// Set after InitFacebook so that ShareFacebook also answers under it, which
			// shareFacebookAnswersOnlyUnderANameSetAfterInitFacebook depends on.
			FacebookManager.SetFacebookCallback("FB");
		});
	}

	private void signIn()
	{
		// -1 is Activity.RESULT_OK, and a completed login answers with an empty argument.
		assertEquals(asList("FB.OnFacebookLogin()"), dialog(FacebookManager::FacebookLogin, -1));
	}

	private String event(String key) throws Throwable
	{
		return main(() -> FacebookManager.GetEventDataValue(key));
	}

	/** Signed in, the stream ready and a live video made. */
	private void live() throws Throwable
	{
		init();
		signIn();
		// InitStream returns 0 when the stream is ready.
		assertEquals(0, (int) main(() -> FacebookManager.InitStream(unity)));
		assertEquals(asList("FB.OnCreateLive()"), call(() -> FacebookManager.CreateLive("Ranked match", "Kestrel in mid lane")));
	}

	private List<String> startLive(int code)
	{
		host.run(FacebookManager::StartLive);
		// An OK result carries Host.screenCaptureGrant() as the consent data, while a cancel
		// carries nothing.
		host.result(code, code == Activity.RESULT_OK ? Host.screenCaptureGrant() : null);
		return host.unityMessages();
	}

	@Test
	public void loginAsksTheListedPermissionsThenGivesTheUsersValuesUntilLogout() throws Throwable
	{
		init();
		host.run(FacebookManager::FacebookLogin);
		// The login screen's scope extra holds the permissions, split and then joined by commas.
		assertEquals("public_profile,email,user_friends", shadowOf(unity).peekNextStartedActivityForResult().intent.getStringExtra("scope"));
		host.result(Activity.RESULT_CANCELED, null);
		assertEquals(asList("FB.OnFacebookLogin(login cancelled)"), host.unityMessages());
		// Before login every value is empty.
		assertEquals("", main(() -> FacebookManager.GetFaceBookValue("id")));
		signIn();
		String id = main(() -> FacebookManager.GetFaceBookValue("id"));
		// The local Graph API gives the signed-in user a 15-digit id.
		assertTrue(id.matches("\\d{15}"));
		assertEquals("Local Test User", main(() -> FacebookManager.GetFaceBookValue("name")));
		assertTrue(main(() -> FacebookManager.GetFaceBookValue("token")).startsWith("EAA"));
		// '64;48' is width;height, and both go into the picture URL below.
		host.run(() -> FacebookManager.SetFacebookPicture("64;48"));
		assertEquals("https://graph.facebook.com/" + id + "/picture?width=64&height=48", main(() -> FacebookManager.GetFaceBookValue("picture")));
		assertEquals(asList("FB.OnFacebookLogout()"), call(FacebookManager::FacebookLogout));
		assertEquals("", main(() -> FacebookManager.GetFaceBookValue("name")));
	}

	@Test
	public void graphRequestsAnswerTheResponseOrTheError() throws Throwable
	{
		init();
		signIn();
		String id = main(() -> FacebookManager.GetFaceBookValue("id"));
		// A method the Graph API lacks is refused at once; the others are answered when the Graph API responds.
		assertEquals(asList("FB.OnSendGraphRequest(java.lang.IllegalArgumentException: No enum constant com.facebook.HttpMethod.PATCH)",
				"FB.OnSendGraphRequest({\"id\":\"" + id + "\",\"name\":\"Local Test User\"})",
				"FB.OnSendGraphRequest(Unknown path components: /achievements)"), call(() -> {
			// The method name is matched without regard to case, so "get" works.
			FacebookManager.SendGraphRequest("get", "me", map("fields", "id,name"));
			// An unknown edge comes back as the Graph API's error text.
			FacebookManager.SendGraphRequest("GET", "me/achievements", map());
			// PATCH is called last but answered first, because HttpMethod.valueOf refuses it
			// before the other two responses arrive.
			FacebookManager.SendGraphRequest("PATCH", "me", map());
		}));
	}

	@Test
	public void dialogsAnswerEmptyWhenCompletedAndCancelledWhenNot() throws Exception
	{
		init();
		signIn();
		// The image shares read a real 64 by 48 PNG from the app's files folder.
		File png = new File(host.app.getFilesDir(), "victory.png");
		try(FileOutputStream out = new FileOutputStream(png))
		{
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(asList("FB.OnFacebookLike()"), dialog(() -> FacebookManager.FacebookLike("Kestrel", "A MOBA", URL), -1));
		assertEquals(asList("FB.OnShare()"), dialog(() -> FacebookManager.Share(map("url", URL, "text", "I won")), -1));
		// 0 is RESULT_CANCELED, and cancelled dialogs answer 'cancelled'.
		assertEquals(asList("FB.OnShare(cancelled)"), dialog(() -> FacebookManager.Share(map("imagePath", png.getPath(), "text", "Victory")), 0));
		assertEquals(asList("FB.OnSendToMessage()"), dialog(() -> FacebookManager.SendToMessage(map("imagePath", png.getPath())), -1));
		assertEquals(asList("FB.OnInviteFriends()"), dialog(() -> FacebookManager.InviteFriends(URL, URL + ".png"), -1));
		assertEquals(asList("FB.OnInviteFriendsWithPromotionDetails(cancelled)"),
				dialog(() -> FacebookManager.InviteFriendsWithPromotionDetails(URL, URL + ".png", "Free hero", "KESTREL7"), 0));
	}

	@Test
	public void gameRequestsAnswerTheirNewRequestId()
	{
		init();
		signIn();
		// Each completed request answers with the new request's 15-digit id.
		List<String> sent = dialog(() -> FacebookManager.SendGameRequest(map("message", "Join my team", "to", "1;2")), -1);
		sent.addAll(dialog(() -> FacebookManager.AskHelp(URL, URL + ".png"), -1));
		assertTrue(sent.get(0), sent.get(0).matches("FB\\.OnSendGameRequest\\(\\d{15}\\)"));
		assertTrue(sent.get(1), sent.get(1).matches("FB\\.OnAskHelp\\(\\d{15}\\)"));
		// Stripping the non-digits leaves the two ids, which must differ.
		assertNotEquals(sent.get(0).replaceAll("\\D", ""), sent.get(1).replaceAll("\\D", ""));
		assertEquals(asList("FB.OnAskHelp(cancelled)"), dialog(() -> FacebookManager.AskHelp(URL, URL + ".png"), 0));
	}

	@Test
	public void nothingToShowIsAnsweredAsAnErrorAtOnce()
	{
		init();
		signIn();
		// Drains the host's lines, so the check at the end covers only the three calls below.
		host.hostLines();
		List<String> answers = call(() -> {
			FacebookManager.Share(map("text", "nothing"));
			FacebookManager.SendToMessage(map("imagePath", "/no/such.png"));
			FacebookManager.SendGameRequest(map("title", "no message"));
		});
		assertEquals(asList("FB.OnShare(java.lang.IllegalArgumentException: nothing to share: no url and no imagePath)",
				"FB.OnSendToMessage(java.lang.IllegalArgumentException: cannot read image: /no/such.png)"), answers.subList(0, 2));
		// This failure comes from the SDK, so only its exception type is fixed.
		assertTrue(answers.get(2), answers.get(2).startsWith("FB.OnSendGameRequest(com.facebook.FacebookException: "));
		assertFalse(host.hostLines().toString().contains("katana"));
	}

	@Test
	public void logEventSendsTheNamedEventWithItsParameters()
	{
		init();
		assertEquals(asList("FB.OnLogEvent()", "FB.OnLogEvent(no eventName)"), call(() -> {
			// An event is answered with an empty argument, or with 'no eventName' when that key is
			// missing.
			FacebookManager.LogEvent(map("eventName", "level_up", "level", "7"));
			FacebookManager.LogEvent(map("level", "8"));
		}));
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("AppEventsLogger");
		assertEquals(1, sent.size());
		// The logged event carries the app id, the event name and the other parameters; eventName
		// itself is not among them.
		assertTrue(sent.get(0).msg, sent.get(0).msg.matches("app 1234567890123 event level_up .*\\{level=7}.*"));
	}

	@Test
	public void liveVideoIsCreatedStreamedAndStopped() throws Throwable
	{
		live();
		// Behind the pusher's licence check.
		EasyRTMP.setActivatedForTest(true);
		host.run(() -> {
			FacebookManager.InitEasyRTMP("local-test-key");
			FacebookManager.setFPS(24);
			FacebookManager.setBitrate(800000);
			FacebookManager.setIFrameInterval(3);
			FacebookManager.setScreenScale(0.5f);
		});
		String id = event("id");
		assertTrue(id.matches("\\d{15}"));
		assertEquals("Ranked match", event("title"));
		assertEquals("Kestrel in mid lane", event("description"));
		// The ingestion address points at the local RTMP server, on a path built from FB- and the
		// live id.
		assertTrue(event("ingestionAddress").startsWith("rtmp://127.0.0.1:1935/rtmp/FB-" + id + "-"));
		assertTrue(event("watchUri").matches("https://www\\.facebook\\.com/\\d{15}/videos/\\d{15}/"));
		assertTrue(event("thumbUri").matches("https://graph\\.facebook\\.com/\\d{15}/picture"));
		// Keys are case-sensitive: ID is not id.
		assertEquals("", event("ID"));
		// 0 is the state with no stream, and a granted start moves it to 2.
		assertEquals(0, (int) main(FacebookManager::GetLiveState));
		assertEquals(asList("FB.OnStartLive()"), startLive(Activity.RESULT_OK));
		assertEquals(2, (int) main(FacebookManager::GetLiveState));
		assertTrue(main(FacebookManager::IsStreaming));
		assertEquals(asList("FB.OnStopLive()"), call(FacebookManager::StopLive));
		assertEquals(0, (int) main(FacebookManager::GetLiveState));
		assertFalse(main(FacebookManager::IsStreaming));
		// Stopping clears the ingestion address.
		assertEquals("", event("ingestionAddress"));
		// The live video has ended on Facebook.
		assertEquals(asList("FB.OnSendGraphRequest({\"id\":\"" + id + "\",\"status\":\"VOD\"})"),
				call(() -> FacebookManager.SendGraphRequest("GET", id, map("fields", "status"))));
	}

	@Test
	public void pauseHidesTheStreamUntilResumeOrASuccessfulStart() throws Throwable
	{
		live();
		EasyRTMP.setActivatedForTest(true);
		host.run(FacebookManager::PauseLive);
		// A pause made before the start is dropped when the start succeeds.
		assertEquals(asList("FB.OnStartLive()"), startLive(Activity.RESULT_OK));
		assertTrue(main(FacebookManager::IsStreaming));
		host.run(FacebookManager::PauseLive);
		assertFalse(main(FacebookManager::IsStreaming));
		// Pausing hides the stream without leaving the live state.
		assertEquals(2, (int) main(FacebookManager::GetLiveState));
		host.run(FacebookManager::ResumeLive);
		assertTrue(main(FacebookManager::IsStreaming));
		call(FacebookManager::StopLive);
	}

	@Test
	public void aRefusedGrantOrLicenceAStopWhileAskingOrAPushThatFailsAnswersStartFailed() throws Throwable
	{
		live();
		// The pusher refuses its licence, whatever the key: the stream never comes up.
		host.run(() -> FacebookManager.InitEasyRTMP("local-test-key"));
		// With the licence refused, the granted start answers nothing at first.
		assertEquals(emptyList(), startLive(Activity.RESULT_OK));
		// Within 5.5 s the push gives up and the failure is answered.
		host.settle(5500);
		assertEquals(asList("FB.OnStartLive(ERROR_START_STREAM_FAILED)"), host.unityMessages());
		assertFalse(main(FacebookManager::IsStreaming));
		EasyRTMP.setActivatedForTest(true);
		// A refused grant fails at once.
		assertEquals(asList("FB.OnStartLive(ERROR_START_STREAM_FAILED)"), startLive(Activity.RESULT_CANCELED));
		// StartLive is left waiting for its grant when StopLive comes, so the stop answers first
		// and then the pending start fails.
		host.run(FacebookManager::StartLive);
		assertEquals(asList("FB.OnStopLive()", "FB.OnStartLive(ERROR_START_STREAM_FAILED)"), call(FacebookManager::StopLive));
		// Stopped, the event has no ingestion address left: the pusher cannot connect and the start gives up.
		assertEquals(emptyList(), startLive(Activity.RESULT_OK));
		host.settle(5500);
		assertEquals(asList("FB.OnStartLive(ERROR_START_STREAM_FAILED)"), host.unityMessages());
		// The failed start leaves the live state at 0.
		assertEquals(0, (int) main(FacebookManager::GetLiveState));
		assertFalse(main(FacebookManager::IsStreaming));
	}

	@Test
	public void callsBeforeInitOrLoginAnswerTheirErrors() throws Throwable
	{
		host.run(() -> FacebookManager.SetFacebookCallback("FB"));
		// Before InitFacebook, StartLive and FacebookLogin answer nothing; only CreateLive reports
		// the missing init.
		assertEquals(asList("FB.OnCreateLive(not init facebook)"), call(() -> {
			FacebookManager.StartLive();
			FacebookManager.FacebookLogin();
			FacebookManager.CreateLive("Ranked match", "");
		}));
		init();
		// After init but before login, StartLive fails because InitStream was never called, and
		// the calls that need an account answer ERROR_NO_ACCOUNT.
		assertEquals(asList("FB.OnStartLive(ERROR_UNINIT)", "FB.OnCreateLive(ERROR_NO_ACCOUNT)", "FB.OnSendGraphRequest(ERROR_NO_ACCOUNT)",
				"FB.OnSendGameRequest(ERROR_NO_ACCOUNT)", "FB.OnAskHelp(ERROR_NO_ACCOUNT)"), call(() -> {
			FacebookManager.StartLive();
			FacebookManager.CreateLive("Ranked match", "");
			FacebookManager.SendGraphRequest("GET", "me", map());
			FacebookManager.SendGameRequest(map("message", "Join"));
			FacebookManager.AskHelp(URL, URL);
		}));
		// No live video was made, so its data is empty.
		assertEquals("", event("id"));
	}

	@Test
	public void shareFacebookAnswersOnlyUnderANameSetAfterInitFacebook()
	{
		host.run(() -> {
			// Here the name is set before InitFacebook, the reverse of init().
			FacebookManager.SetFacebookCallback("FB");
			FacebookManager.InitFacebook(unity, "1234567890123", "public_profile");
		});
		// FacebookManager's own answers use the name; ShareFacebook has none yet.
		assertEquals(asList("FB.OnCreateLive(ERROR_NO_ACCOUNT)"), call(() -> {
			// After init() this call answers, as logEventSendsTheNamedEventWithItsParameters
			// shows; here it answers nothing.
			FacebookManager.LogEvent(map("eventName", "level_up"));
			FacebookManager.CreateLive("Ranked match", "");
		}));
	}

	@Test
	public void aLoginTheSdkRefusesIsAnsweredAsFailed()
	{
		// No app id: the SDK does not start, and its login throws.
		host.run(() -> {
			FacebookManager.InitFacebook(unity, "", "public_profile");
			FacebookManager.SetFacebookCallback("FB");
		});
		// The refusal is answered once, with the SDK's exception and its message.
		List<String> answers = call(FacebookManager::FacebookLogin);
		assertEquals(1, answers.size());
		assertTrue(answers.get(0), answers.get(0).startsWith("FB.OnFacebookLogin(com.facebook.FacebookException: "));
	}
}
