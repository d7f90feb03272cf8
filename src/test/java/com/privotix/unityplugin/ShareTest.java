/*
 * Checks the share bridge end to end: Init and Setup prepare it, a share call starts a chooser
 * wrapping a send intent, and the chooser's activity result comes back to Unity as an
 * OnShareResult message with a JSON body. The shared helper runs one share on the host and returns
 * the chooser's inner intent. This lets the image, multi-image, video and text fallback forms be
 * asserted one after another on one activity.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.privotix.unityplugin.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ShareTest
{
	private Host host;
	private Activity unity;

	@Before
	public void start()
	{
		// a fresh process: no share instance kept from an earlier activity
		ReflectionHelpers.setStaticField(SocialShare.class, "mSocialShare", null);
		// Both static instances are cleared, since either could still hold an activity from an
		// earlier test.
		ReflectionHelpers.setStaticField(SocialShareManager.class, "mSocialShare", null);
		// FileProvider keeps its path strategies in a static cache, and clearing it makes them be
		// built again for this test's files directory.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		host = new Host();
		unity = host.launch(null);
		SocialShareManager.SetCallback("Share");
	}

	/** What the chooser the share starts offers; the chooser is left unanswered. */
	private Intent shared(Runnable share)
	{
		host.run(share);
		// getNext removes the started intent, so each call to shared reads the chooser started by
		// its own share, in order.
		Intent chooser = shadowOf(unity).getNextStartedActivityForResult().intent;
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharedTextAndItsResultReachUnity() throws Exception
	{
		host.run(() -> SocialShareManager.Init(unity));
		host.run(SocialShareManager::Setup);
		host.run(() -> SocialShareManager.ShareText("Share", "Hello", "Come play"));
		// peek leaves the chooser queued, so the host.result below still answers that pending
		// request.
		Intent send = shadowOf(unity).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
		// Drains the messages from starting the share, so the list below holds only those caused
		// by the result.
		host.unityMessages();
		host.result(Activity.RESULT_OK, null);
		List<String> messages = host.unityMessages();
		assertEquals(1, messages.size());
		String message = messages.get(0);
		assertEquals("Share.OnShareResult(", message.substring(0, message.indexOf('{')));
		// The JSON runs from the first brace up to the closing parenthesis, which the length minus
		// one drops.
		JSONObject result = new JSONObject(message.substring(message.indexOf('{'), message.length() - 1));
		assertEquals(35, result.getInt("requestCode"));
		// The result carries request code 35 and RESULT_OK, which is -1. data is empty because the
		// answer came with no intent.
		assertEquals(-1, result.getInt("resultCode"));
		assertEquals("", result.getString("data"));
	}

	@Test
	public void shareBeforeSetupStartsNothing()
	{
		host.run(() -> SocialShareManager.Init(unity));
		host.run(() -> SocialShareManager.ShareText("Share", "Hello", "Come play"));
		// the newest start is still the launch's, no chooser
		assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(unity).peekNextStartedActivityForResult().intent.getAction()));
	}

	@Test
	public void filesPickTheSendFormAndEmptyPathsAreSkipped()
	{
		host.run(() -> SocialShareManager.Init(unity));
		host.run(SocialShareManager::Setup);
		String files = unity.getFilesDir().getAbsolutePath();
		Intent image = shared(() -> SocialShareManager.ShareSingleImage("", "", "", files + "/a.png"));
		assertEquals("image/*", image.getType());
		assertEquals("content://com.privotix.unityplugin.fileprovider/files/a.png",
				String.valueOf(image.<Uri>getParcelableExtra(Intent.EXTRA_STREAM)));
		// Blank subject arguments still produce "Subject" in the send intent.
		assertEquals("Subject", image.getStringExtra(Intent.EXTRA_SUBJECT));
		// outside every FileProvider root: no uri, a text share
		Intent outside = shared(() -> SocialShareManager.ShareSingleImage("", "", "", "/proc/x.png"));
		assertEquals("text/plain", outside.getType());
		assertNull(outside.getParcelableExtra(Intent.EXTRA_STREAM));
		HashMap<String, Object> params = new HashMap<>();
		// Empty entries between and after the semicolons are dropped, so this value gives two
		// streams.
		params.put("ImagePaths", files + "/a.png;;" + files + "/b.jpg;");
		Intent images = shared(() -> SocialShareManager.ShareMultipleImage("", "", "", params));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
		assertEquals(2, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// A non-string ImagePaths value gives no streams, so the share falls back to plain text.
		params.put("ImagePaths", 7);
		assertEquals("text/plain", shared(() -> SocialShareManager.ShareMultipleImage("", "", "", params)).getType());
		Intent video = shared(() -> SocialShareManager.ShareVideo("", "", "", files + "/clip.mp4"));
		assertEquals("video/*", video.getType());
	}
}
