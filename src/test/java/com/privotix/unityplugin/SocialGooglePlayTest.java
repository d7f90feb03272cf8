/*
 * Exercises the Google Play bridge against a host that fakes accounts, sign-in views and Unity
 * messaging. Because the bridge keeps static state, every test first runs Init and
 * InitSocialGooglePlay with object "GP" and logs out. The call helper runs work on the host, waits
 * for asynchronous replies and returns the Unity messages. answer delivers an activity result to
 * the pending request, and login chains Login with an OK answer. On sign-in, the token type,
 * email, account and token messages all arrive before OnSignInSucceeded.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.privotix.unityplugin.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SocialGooglePlayTest
{
	/**
	 * Client id given to Init; the id tokens issued after a login carry it as their aud claim.
	 */
	private static final String CLIENT = "1234-abc.apps.googleusercontent.com";
	private Host host;
	private Activity unity;

	@Before
	public void start()
	{
		host = new Host();
		unity = host.launch(null);
		// The bridge and the sign-in keep static state: init again and sign out, as a fresh game would find it.
		call(() -> {
			SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", CLIENT));
			SocialGooglePlay.InitSocialGooglePlay(unity, "GP");
			SocialGooglePlay.Logout();
			// Another test's share callback would also get every activity result.
			SocialShareManager.SetCallback("");
		});
	}

	@Test
	public void initGivesClientIdToTokensAndEmptyIdKeepsIt()
	{
		call(() -> {
			// An empty client id leaves the earlier CLIENT in place, while the object name does
			// change to "Other".
			SocialGooglePlay.Init(Collections.<String, Object>singletonMap("clientId", ""));
			SocialGooglePlay.InitSocialGooglePlay(unity, "Other");
		});
		host.account("ann@example.com", "com.google");
		List<String> got = login();
		// Index 4 is the success message, after the four token messages; index 3 holds the id
		// token.
		assertEquals("Other.OnSignInSucceeded()", got.get(4));
		assertTrue(claims(got.get(3)).contains("\"aud\":\"" + CLIENT + "\""));
	}

	@Test
	public void playServicesAreMissingOnThisDevice() throws Throwable
	{
		// onMain runs the check on the main thread and returns its result; the emulated device
		// reports no Play Services.
		assertFalse(host.onMain(SocialGooglePlay::isGooglePlayServicesAvailable));
	}

	@Test
	public void chooseAccountReportsNoAccountCancelAndPick()
	{
		host.account("ann@corp.example.com", "com.example.work");
		// The only account present is of a non-Google type.
		call(SocialGooglePlay::ChooseAccount);
		IntentForResult chooser = shadowOf(unity).peekNextStartedActivityForResult();
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
		// Only Google accounts count: backing out of a chooser with none to offer is no account.
		assertEquals(asList("GP.onChooseGooglePlayAccount(ERROR_NO_ACCOUNT)"), answer(0, null));
		host.account("ann@example.com", "com.google");
		call(SocialGooglePlay::ChooseAccount);
		assertEquals(asList("GP.onChooseGooglePlayAccount(USER CANCEL)"), answer(0, null));
		call(SocialGooglePlay::ChooseAccount);
		// -1 is RESULT_OK, and the picked intent names a Google account; success is sent with an
		// empty argument.
		assertEquals(asList("GP.onChooseGooglePlayAccount()"), answer(-1, picked("ann@example.com")));
	}

	@Test
	public void chooseAccountBeforeInitOnlyLogsErrorUninit() throws Exception
	{
		for(String name : new String[] {"mSocialGooglePlayHelper", "mUnityGameObject"})
		{
			Field field = SocialGooglePlay.class.getDeclaredField(name);
			field.setAccessible(true);
			// A null helper and a blank object name put the bridge back in its uninitialised
			// state; the @Before of the next test initialises it again.
			field.set(null, name.equals("mUnityGameObject") ? "" : null);
		}
		IntentForResult before = shadowOf(unity).peekNextStartedActivityForResult();
		// Debug is switched on so the error is logged; the finally switches it off again for the
		// other tests.
		Utile.SetDebug(true);
		try
		{
			assertEquals(emptyList(), call(SocialGooglePlay::ChooseAccount));
		}
		finally
		{
			Utile.SetDebug(false);
		}
		// The same newest start as before shows that no chooser was opened.
		assertSame(before, shadowOf(unity).peekNextStartedActivityForResult());
		assertTrue(ShadowLog.getLogsForTag("SocialGooglePlay").get(0).msg.endsWith("errorMsg: ERROR_UNINIT"));
	}

	@Test
	public void loginSignsInChosenAccountAndSendsTokensBeforeSuccess()
	{
		host.account("ann@example.com", "com.google");
		host.account("bob@example.com", "com.google");
		call(SocialGooglePlay::ChooseAccount);
		// The account picked here, not the first one listed, is the one that login then signs in.
		answer(-1, picked("bob@example.com"));
		List<String> got = login();
		assertEquals(5, got.size());
		assertEquals("GP.OnSetTokenType(idToken)", got.get(0));
		assertEquals("GP.OnSetEmail(bob@example.com)", got.get(1));
		// Only the prefix of the account message is checked.
		assertTrue(got.get(2).startsWith("GP.OnSetAccount(4/"));
		assertTrue(claims(got.get(3)).contains("\"email\":\"bob@example.com\""));
		assertEquals("GP.OnSignInSucceeded()", got.get(4));
	}

	@Test
	public void silentLoginIsRefusedBeforeALoginAndSucceedsAfter()
	{
		// With no earlier login, the silent path resets the token type to none and fails with
		// status 4.
		assertEquals(asList("GP.OnSetTokenType(none)", "GP.OnSignInFailed(4: SIGN_IN_REQUIRED)"),
				call(SocialGooglePlay::LoginWithoutToken));
		host.account("ann@example.com", "com.google");
		login();
		assertEquals(asList("GP.OnSetTokenType(idToken)", "GP.OnLightLoginSuccess()"), call(SocialGooglePlay::LoginWithoutToken));
	}

	@Test
	public void cancelledLoginResetsTokenTypeAndSendsReason()
	{
		host.account("ann@example.com", "com.google");
		login();
		call(SocialGooglePlay::Login);
		// Answering 0, which is RESULT_CANCELED, to the sign-in view gives status 12501 and resets
		// the token type.
		assertEquals(asList("GP.OnSetTokenType(none)", "GP.OnSignInFailed(12501: Sign in action cancelled)"), answer(0, null));
	}

	@Test
	public void logoutAndRevokeAccessEndTheSignIn()
	{
		host.account("ann@example.com", "com.google");
		for(Runnable end : new Runnable[] {SocialGooglePlay::Logout, SocialGooglePlay::RevokeAccess})
		{
			login();
			assertEquals(emptyList(), call(end));
			// get(1) skips the OnSetTokenType(none) message that comes first.
			assertEquals("GP.OnSignInFailed(4: SIGN_IN_REQUIRED)", call(SocialGooglePlay::LoginWithoutToken).get(1));
			// The games calls need a signed-in player: no view opens.
			IntentForResult before = shadowOf(unity).peekNextStartedActivityForResult();
			call(SocialGooglePlay::ShowAchievements);
			assertSame(before, shadowOf(unity).peekNextStartedActivityForResult());
		}
	}

	@Test
	public void submittedScoreShowsInLeaderboardView()
	{
		host.account("ann@example.com", "com.google");
		login();
		call(() -> {
			SocialGooglePlay.SubmitScore("CgkIboard", "15200");
			// "lots" is not a number, and the view still shows 15200, so an unparsable score does
			// not replace the stored one.
			SocialGooglePlay.SubmitScore("CgkIboard", "lots");
			SocialGooglePlay.ShowLeaderboard("CgkIboard");
		});
		IntentForResult view = shadowOf(unity).peekNextStartedActivityForResult();
		// 9002 is the request code the leaderboard view is started with.
		assertEquals(9002, view.requestCode);
		assertEquals("CgkIboard", view.intent.getStringExtra("leaderboardId"));
		assertEquals(15200L, view.intent.getLongExtra("score", 0));
		// Closing the view sends nothing to Unity.
		assertEquals(emptyList(), answer(0, null));
	}

	@Test
	public void unlockedAchievementShowsInAchievementsView()
	{
		host.account("ann@example.com", "com.google");
		login();
		call(() -> {
			SocialGooglePlay.UnlockAchievement("CgkIwin");
			SocialGooglePlay.ShowAchievements();
		});
		IntentForResult view = shadowOf(unity).peekNextStartedActivityForResult();
		// 9003 is the request code of the achievements view, which lists the ids unlocked so far.
		assertEquals(9003, view.requestCode);
		assertEquals(asList("CgkIwin"), view.intent.getStringArrayListExtra("unlocked"));
	}

	private List<String> call(Runnable work)
	{
		host.run(work);
		// Settling gives asynchronous sign-in work time to post its replies before the messages
		// are drained.
		host.settle(100);
		return host.unityMessages();
	}

	private List<String> answer(int code, Intent data)
	{
		host.result(code, data);
		return host.unityMessages();
	}

	/** Login, answered by going through the sign-in view. */
	private List<String> login()
	{
		call(SocialGooglePlay::Login);
		return answer(Activity.RESULT_OK, new Intent());
	}

	private static Intent picked(String name)
	{
		// Carries the same extras an account chooser returns: the account name and its type.
		return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
	}

	/** The claims of the id token in an "GP.OnSetToken(jwt)" message. */
	private static String claims(String message)
	{
		// Takes the text after the first parenthesis, splits the JWT at its dots and
		// base64url-decodes the middle part, which is the claims JSON. The closing parenthesis
		// falls in the signature part, so it does not disturb the decoding.
		return new String(Base64.getUrlDecoder().decode(message.substring(message.indexOf('(') + 1).split("\\.")[1]));
	}
}
