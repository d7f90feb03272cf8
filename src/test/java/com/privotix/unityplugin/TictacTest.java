/*
 * Tests the Tictac screen recorder through AndroidUtile. TictacInit checks its inputs and returns
 * a reason, or "" when ready. A pre-request or TictacStart asks for the screen-capture grant, and
 * TictacStart records into tictac_working.mp4 under the save path. TictacCapture marks a span of
 * the last seconds, and TictacFinish or TictacCancel end the recording. Outcomes are read from the
 * log lines tagged "Tictac", which is why setup turns debug on, while time is moved forward on
 * Robolectric's system clock.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Build;

import com.privotix.unityplugin.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TictacTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	private Activity unity;
	private File dir;
	private File working;
	private String avatar = "";

	@Before
	public void setUp() throws Exception
	{
		// Each test is a new game process: a fresh Tictac, no listener from an earlier one.
		ReflectionHelpers.setStaticField(Tictac.class, "mInstance", null);
		// Without clearing this static listener, an earlier test's Tictac would also receive this
		// test's activity results.
		ReflectionHelpers.setStaticField(MobaGameUnityActivity.class, "m_vkGameActivityEventListener", null);
		host = new Host();
		unity = host.launch(null);
		Utile.SetDebug(true);
		dir = new File(tmp.getRoot(), "clips/new");
		// record() writes bytes here, and finish and cancel then act on them as the recording.
		working = new File(dir, "tictac_working.mp4");
	}

	private String init(Activity activity, String savePath, String fileName, String url)
	{
		// The one-element array lets the lambda run on the host's thread hand back the returned
		// reason.
		String[] reason = new String[1];
		host.run(() -> reason[0] = AndroidUtile.TictacInit(activity, savePath, fileName, false,
				avatar, "", "", "", "Kestrel", url));
		return reason[0];
	}

	private void init()
	{
		assertEquals("", init(unity, dir.getPath(), "match.mp4", ""));
	}

	private void answer(boolean grant)
	{
		// A grant carries the host's capture intent; a refusal carries no data.
		host.result(grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? Host.screenCaptureGrant() : null);
	}

	private int logged(String text)
	{
		int count = 0;
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tictac"))
		{
			// Counts the lines that contain text, so a phrase logged twice counts as 2.
			count += item.msg.contains(text) ? 1 : 0;
		}
		return count;
	}

	/** The two numbers after text in each log line holding it, e.g. the span of "clip: 3000ms - 8000ms". */
	private List<Long> numbers(String text)
	{
		List<Long> numbers = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tictac"))
		{
			// Groups 1 and 2 are the first two digit runs after text, so "clip: 3000ms - 8000ms"
			// gives 3000 and 8000.
			Matcher matcher = Pattern.compile(text + "(\\d+)\\D+(\\d+)").matcher(item.msg);
			if(matcher.find())
			{
				numbers.add(Long.parseLong(matcher.group(1)));
				numbers.add(Long.parseLong(matcher.group(2)));
			}
		}
		return numbers;
	}

	/** Start with the grant held; the recorder's output is stood in for by a file. */
	private void record() throws Exception
	{
		run(() -> AndroidUtile.TictacPreRequestScreenCapturingPermission(unity));
		answer(true);
		run(() -> AndroidUtile.TictacStart(unity));
		// Writing after start gives finish and cancel a non-empty working file to act on.
		Files.write(working.toPath(), "recorded".getBytes());
	}

	private void run(Runnable call)
	{
		host.run(call);
	}

	@Test
	public void initIsReadyAndCreatesSavePath()
	{
		init();
		assertTrue(dir.isDirectory());
	}

	@Test
	public void initRefusesWithReasonAndStartThenDoesNothing() throws Exception
	{
		assertEquals("savePath is empty", init(unity, "", "match.mp4", ""));
		// A null fileName is refused in the same way as an empty one.
		assertEquals("fileName is empty", init(unity, dir.getPath(), null, ""));
		assertEquals("no activity", init(null, dir.getPath(), "match.mp4", ""));
		// A plain file where a directory must go makes the save path impossible to create.
		File blocker = tmp.newFile("blocker");
		assertEquals("savePath cannot be created: " + blocker + "/clips",
				init(unity, blocker + "/clips", "match.mp4", ""));
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static and shared by later tests, so it is restored in the finally.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try
		{
			assertEquals("screen capture needs Android 5.0 (API 21), this is API 19",
					init(unity, dir.getPath(), "match.mp4", ""));
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// With the media projection service removed, init reports that screen capture is
		// unavailable.
		Shadow.<ShadowContextImpl>extract(unity.getBaseContext()).removeSystemService(Context.MEDIA_PROJECTION_SERVICE);
		assertEquals("screen capture service is not available", init(unity, dir.getPath(), "match.mp4", ""));

		run(() -> AndroidUtile.TictacStart(unity));
		// After only failed inits, start logs "not initialized" and never asks for the grant.
		assertEquals(1, logged("not initialized"));
		assertEquals(0, logged("asked"));
	}

	@Test
	public void downLoadFetchesUrlOrSharedLibraryUrlIntoSavePath() throws Exception
	{
		// Port 0 picks a free loopback port. The handler echoes the request path as the body and
		// answers 404 for paths starting with /gone.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/gone") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The url given to init is downloaded too, and saved under its last path segment.
			assertEquals("", init(unity, dir.getPath(), "match.mp4", base + "/lib/libtictac.so"));
			// The empty URL starts no download, so three "download, url" lines are awaited below.
			run(() -> AndroidUtile.TictacDownLoad(unity, ""));
			run(() -> AndroidUtile.TictacDownLoad(unity, base + "/skins/frame.png"));
			run(() -> AndroidUtile.TictacDownLoad(unity, base + "/gone.png"));
			File library = new File(dir, "libtictac.so");
			File frame = new File(dir, "frame.png");
			// Downloads finish off the calling thread, so the loop polls up to 100 times, settling
			// 100 ms each time.
			for(int i = 0; i < 100 && logged("download, url") < 3; ++i)
			{
				host.settle(100);
			}
			assertEquals("/lib/libtictac.so", new String(Files.readAllBytes(library.toPath())));
			assertEquals("/skins/frame.png", new String(Files.readAllBytes(frame.toPath())));
			assertEquals(1, logged("gone.png, responseCode: 404"));
			assertFalse(new File(dir, "gone.png").exists());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void preRequestAsksForTheGrantAndTakesTheAnswer()
	{
		init();
		run(() -> AndroidUtile.TictacPreRequestScreenCapturingPermission(unity));
		answer(false);
		run(() -> AndroidUtile.TictacPreRequestScreenCapturingPermission(unity));
		answer(true);
		// Both answers are delivered to request 8901: 0 for the refusal and -1 for the grant.
		assertTrue(host.hostLines().containsAll(Arrays.asList(
				"host: result 0 for request 8901", "host: result -1 for request 8901")));
		// The listener is added once, so each answer is taken once.
		assertEquals(1, logged("screen capture refused"));
		assertEquals(1, logged("screen capture granted"));
		// A pre-request only asks for the grant and starts no recording.
		assertEquals(0, logged("startRecording"));
	}

	@Test
	public void startWithNoGrantAsksThenRecordsIntoTheWorkingFile()
	{
		init();
		run(() -> AndroidUtile.TictacStart(unity));
		// Start without a grant defers recording until the answer arrives.
		assertEquals(0, logged("startRecording"));
		answer(true);
		assertEquals(1, logged("file: " + working.getAbsolutePath()));
	}

	@Test
	public void grantIsKeptForTheNextRecordingAndARefusalDropsThePendingStart() throws Exception
	{
		init();
		run(() -> AndroidUtile.TictacStart(unity));
		answer(false);
		run(() -> AndroidUtile.TictacPreRequestScreenCapturingPermission(unity));
		answer(true);
		// The refusal dropped the pending start, so the later grant starts nothing.
		assertEquals(0, logged("startRecording"));
		run(() -> AndroidUtile.TictacStart(unity));
		run(() -> AndroidUtile.TictacFinish(unity));
		run(() -> AndroidUtile.TictacPreRequestScreenCapturingPermission(unity));
		run(() -> AndroidUtile.TictacStart(unity));
		assertEquals(2, logged("startRecording"));
		// Both asks came before the first grant; the pre-request and start after finish reuse that
		// grant without asking again.
		assertEquals(2, logged("asked"));
	}

	@Test
	public void captureMarksTheLastSeconds() throws Exception
	{
		init();
		record();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		run(() -> AndroidUtile.TictacCapture(unity, 5));
		// The main looper's own thread lets a few real milliseconds pass too.
		List<Long> clip = numbers("clip: ");
		// Capture 5 marks from 5000 ms before the current time up to it, about 8000 ms after
		// start.
		assertEquals(5000, clip.get(1) - clip.get(0));
		assertTrue(clip.get(1) >= 8000 && clip.get(1) < 8500);
	}

	@Test
	public void finishCutsTheMarkedSpanWritesTheCoverAndRemovesTheWorkingFile() throws Exception
	{
		avatar = tmp.newFile("avatar.png").getPath();
		new com.privotix.unityplugin.host.Device(host).image(avatar, 960, 960);
		init();
		record();
		// Robolectric's extractor gives one key frame, at 0, holding these bytes.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(working.getAbsolutePath()),
				MediaFormat.createVideoFormat("video/avc", 320, 240), "frames".getBytes());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		run(() -> AndroidUtile.TictacCapture(unity, 20));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		run(() -> AndroidUtile.TictacCapture(unity, 5));
		run(() -> AndroidUtile.TictacFinish(unity));
		// 20 s back from 8 s starts at 0; the later mark wins, cut from the key frame before its start.
		List<Long> clip = numbers("clip: ");
		// The first mark is clamped at 0, because 20 s back from 8 s would be negative.
		assertEquals(0, (long) clip.get(0));
		// The second mark runs about 7000 to 12000 ms; the cut logs it in microseconds, so each
		// clip value times 1000.
		assertEquals(Arrays.asList(clip.get(2) * 1000, clip.get(3) * 1000), numbers("span "));
		assertEquals(1, logged("key frame at 0us"));
		// The cut clip holds the extractor's sample bytes.
		assertTrue(new String(Files.readAllBytes(new File(dir, "match.mp4").toPath())).contains("frames"));
		BitmapFactory.Options cover = new BitmapFactory.Options();
		BitmapFactory.decodeFile(new File(dir, "match.jpg").getPath(), cover);
		// The cover is written as match.jpg beside the clip, 640 pixels high.
		assertEquals(640, cover.outHeight);
		// The avatar, scaled into its place: the host's picture is grey in its middle.
		int middle = BitmapFactory.decodeFile(new File(dir, "match.jpg").getPath()).getPixel(256, 208);
		// The tolerance of 16 absorbs JPEG loss in the grey middle of the avatar.
		assertEquals(127, Color.red(middle), 16);
		assertEquals(128, Color.blue(middle), 16);
		assertFalse(working.exists());
	}

	@Test
	public void finishWithNothingMarkedKeepsTheWholeRecording() throws Exception
	{
		init();
		record();
		run(() -> AndroidUtile.TictacFinish(unity));
		// With no mark, the output has the working file's bytes unchanged.
		assertEquals("recorded", new String(Files.readAllBytes(new File(dir, "match.mp4").toPath())));
		assertFalse(working.exists());
	}

	@Test
	public void cancelRemovesTheWorkingFile() throws Exception
	{
		init();
		record();
		run(() -> AndroidUtile.TictacCancel(unity));
		assertEquals(1, logged("stopRecording"));
		assertFalse(working.exists());
	}

	@Test
	public void cancelAfterFinishRemovesThatClipAndCoverButNotAnEarlierRecordings() throws Exception
	{
		init();
		record();
		run(() -> AndroidUtile.TictacFinish(unity));
		// A second init with a new file name reuses the same directory and working file.
		assertEquals("", init(unity, dir.getPath(), "second.mp4", ""));
		run(() -> AndroidUtile.TictacStart(unity));
		Files.write(working.toPath(), "second".getBytes());
		run(() -> AndroidUtile.TictacFinish(unity));
		assertTrue(new File(dir, "second.jpg").exists());
		run(() -> AndroidUtile.TictacCancel(unity));
		String[] left = dir.list();
		Arrays.sort(left);
		// Cancel after the second finish removed second.mp4 and second.jpg but left the first clip
		// and cover, and no working file remains.
		assertEquals("[match.jpg, match.mp4]", Arrays.toString(left));
	}
}
