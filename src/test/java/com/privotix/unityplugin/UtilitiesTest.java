/*
 * Robolectric tests of the plug-in's static helpers in AndroidUtile, MobaGameUnityActivity and
 * TracRoute. Each test goes through a Host that launches the activity, runs calls on the main
 * thread and collects the messages those helpers send to Unity. Helpers that answer from their own
 * threads are checked by polling those messages with await, which sorts them, so expected lists
 * are written in sorted order rather than call order. Local HTTP, HTTPS and socket servers play
 * the remote peers. Any JVM-wide setting a test changes, such as the default SSL factory or the
 * proxy properties, is put back in a finally block.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.privotix.unityplugin.host.Host;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UtilitiesTest
{
	/**
	 * A fresh folder for each test, deleted afterwards by JUnit; the HTTPS keystore and the video
	 * clips are made in it.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Host host = new Host();
	private Activity activity;

	@Before
	public void launch()
	{
		activity = host.launch(null);
		// The messages read right after launching are dropped, so nothing sent during launch is
		// counted by a later await.
		host.unityMessages();
	}

	private <T> T on(Callable<T> call) throws Throwable
	{
		// Runs the call on the main thread through the host and hands back its result, for helpers
		// that return a value.
		return host.onMain(call);
	}

	/** The Unity messages that came within 15 s, until there are count, sorted (threads answer in any order). */
	private List<String> await(int count)
	{
		List<String> got = new ArrayList<>();
		// At most 150 rounds of 100 ms, about 15 s. The loop ends early once count messages are
		// in, but one round can bring several, so the list may exceed count. If time runs out it
		// holds fewer, and the caller's size check fails.
		for(int i = 0; i < 150 && got.size() < count; ++i)
		{
			host.settle(100);
			got.addAll(host.unityMessages());
		}
		// Sorting removes thread order from the result: for example Trace.OnTraceFinished() sorts
		// before Trace.OnTraceRtInfo(...) because F precedes R, which is why the finish message is
		// expected first.
		Collections.sort(got);
		return got;
	}

	@Test
	public void clipboardMailBrowserAndWakeLock()
	{
		host.run(() -> AndroidUtile.CopyTextToClipboard(activity, "invite 7K2QX"));
		host.settle(20);
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite 7K2QX", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		host.run(() -> AndroidUtile.sendEmail("support@example.com", "shop broken", activity));
		// getNextStartedActivity takes the earliest started intent not yet read, so the mail
		// intent must be checked before the browser one.
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("shop broken", mail.getStringExtra(Intent.EXTRA_TEXT));
		host.run(() -> AndroidUtile.OpenBrowser(activity, "https://example.com/news", "com.android.chrome", "com.android.chrome.Main"));
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals("https://example.com/news", browser.getDataString());
		// flattenToShortString drops the package from a class name that begins with it: package p
		// with class p.Main gives p/.Main.
		assertEquals("com.android.chrome/.Main", browser.getComponent().flattenToShortString());

		host.run(() -> AndroidUtile.WakeLock(activity));
		host.run(() -> AndroidUtile.WakeLock(activity));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Not counted: one UNLock releases it.
		AndroidUtile.UNLock();
		assertFalse(lock.isHeld());
	}

	@Test
	public void execAnswersOutputAndLogcatDumpsTheAppsLog() throws Throwable
	{
		host.run(() -> AndroidUtile.RuntimeExecAsync(activity, "echo ready", "Shell", "OnExec"));
		host.run(() -> AndroidUtile.RuntimeExecAsync(activity, "no-such-program-t2", "Shell", "OnFail"));
		// Output comes back with a newline after each line, so echo's single line gives ready\n. A
		// program that cannot start gives the callback no argument text. Sorted, OnExec comes
		// before OnFail.
		assertEquals(asList("Shell.OnExec(ready\n)", "Shell.OnFail()"), await(2));

		// A warning under tag Probe gives the dump a known line to look for.
		Utile.LogWarn("Probe", "fps dropped to 12");
		String dump = on(() -> AndroidUtile.GetLogcat(false, "report.txt"));
		// GetLogcat writes into ML-Logcats under the app's cache dir and returns the file's path.
		assertEquals(new File(host.app.getCacheDir(), "ML-Logcats/report.txt").getPath(), dump);
		String log = new String(Files.readAllBytes(new File(dump).toPath()), StandardCharsets.UTF_8);
		// The pattern wants the entry as a whole line that is not the first one: month-day, the
		// time with milliseconds, W, the tag, then the process id in parentheses, possibly
		// space-padded; (?s) lets .* cross newlines.
		assertTrue(log, log.matches("(?s).*\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} W/Probe\\( *\\d+\\): fps dropped to 12\n.*"));
		assertEquals(dump, on(() -> AndroidUtile.GetLogcat(true, "report.txt")));
	}

	@Test
	public void theGameAsServerGetsWhatItsClientWritesUntilClosed() throws Throwable
	{
		// One client socket a process.
		AndroidUtile.localSocket = new android.net.LocalSocket();
		// Set just above because the field is static and outlives a test. With a new unconnected
		// socket and no server under this name, both connect and write answer false.
		assertFalse(on(() -> AndroidUtile.ConnectLocalSocket("perfsdkmon-t2")));
		assertFalse(on(() -> AndroidUtile.writeLocalSocket("fps=60")));
		serveAndConnect("perfsdkmon-t2");
		assertTrue(on(() -> AndroidUtile.writeLocalSocket("fps=60")));
		byte[] read = new byte[6];
		// receiveSocket is the server side accepted by ConnectServerSocket. Reading exactly 6
		// bytes that equal the text shows nothing is written ahead of it.
		new java.io.DataInputStream(AndroidUtile.receiveSocket.getInputStream()).readFully(read);
		assertEquals("fps=60", new String(read, StandardCharsets.UTF_8));
		host.run(() -> AndroidUtile.closeLocalSocket(""));
		// After the close, writing answers false until a new connect succeeds.
		assertFalse(on(() -> AndroidUtile.writeLocalSocket("fps=59")));
		// Connecting again after the close.
		serveAndConnect("perfsdkmon-t2b");
		assertTrue(on(() -> AndroidUtile.writeLocalSocket("fps=59")));
		new java.io.DataInputStream(AndroidUtile.receiveSocket.getInputStream()).readFully(read);
		assertEquals("fps=59", new String(read, StandardCharsets.UTF_8));
	}

	/** The game as a local server on the engine's thread, and its own client connecting to it. */
	private void serveAndConnect(String name) throws Throwable
	{
		// A one-element array because the lambda cannot assign a local; the join below makes the
		// thread's write visible before accepted[0] is read.
		boolean[] accepted = new boolean[1];
		Thread server = new Thread(() -> accepted[0] = AndroidUtile.ConnectServerSocket(name));
		server.start();
		// The server thread may not be listening yet, so connecting is retried up to 50 times, 20
		// ms apart, for about 1 s.
		for(int tries = 0; tries < 50 && !on(() -> AndroidUtile.ConnectLocalSocket(name)); tries++)
		{
			Thread.sleep(20);
		}
		// If nothing is accepted, the join gives up after 2 s and the assertion fails instead of
		// the test hanging.
		server.join(2000);
		assertTrue(accepted[0]);
	}

	@Test
	public void httpVerifyAnswersTheBodyNotFollowingRedirectsAndEmptyOnErrors() throws Throwable
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every answer carries Location: /config, so a client that followed redirects would
			// get the config body for /moved.
			int code = path.equals("/config") ? 200 : path.equals("/moved") ? 302 : 404;
			// Bodies are encoded as ISO-8859-1, so é is a single byte and decodes right only when
			// the charsetName option names that charset.
			byte[] body = (code == 200 ? "café\r\nok" : code == 302 ? "moved" : "nope").getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Location", "/config");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			// Options are a JSON object of strings; the calls for /moved and /missing pass an
			// empty string and null to show both are accepted.
			host.run(() -> AndroidUtile.HttpVerify(activity, base + "/config", "{\"connectTimeout\":\"2000\",\"charsetName\":\"ISO-8859-1\"}", "Web", "OnConfig"));
			host.run(() -> AndroidUtile.HttpVerify(activity, base + "/moved", "", "Web", "OnMoved"));
			host.run(() -> AndroidUtile.HttpVerify(activity, base + "/missing", null, "Web", "OnMissing"));
			// Lines are rejoined with \n after each one, so café\r\nok becomes café\nok\n. The 302
			// gives its own body and the 404 an empty answer. The list is in sorted order, with
			// OnMissing before OnMoved.
			assertEquals(asList("Web.OnConfig(café\nok\n)", "Web.OnMissing()", "Web.OnMoved(moved\n)"), await(3));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void httpsVerifyChecksTheCertificateAgainstTheGivenHostName() throws Throwable
	{
		// A server certificate for game.local only, trusted by the device.
		File keys = new File(dir.getRoot(), "keys.p12");
		// Makes a self-signed RSA pair, valid for two days, named game.local in both CN and SAN,
		// in a PKCS12 store. keytool's error output is merged into its standard output.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "game", "-keyalg", "RSA",
				"-dname", "CN=game.local", "-ext", "SAN=dns:game.local", "-validity", "2").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as the client's trust store, so the self-signed certificate is
		// accepted.
		trust.init(store);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trust.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", exchange -> {
			byte[] body = "secure".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The default factory is JVM-wide, so HttpsVerify's connections pick it up; the old one is
		// restored in finally so later tests are not affected.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
		// The URL names the IP, so only the host name passed to HttpsVerify is checked against the
		// certificate: game.local matches and gets the body, while other.local does not and
		// answers empty.
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
		try
		{
			host.run(() -> AndroidUtile.HttpsVerify(activity, url, "game.local", null, "Web", "OnGame"));
			host.run(() -> AndroidUtile.HttpsVerify(activity, url, "other.local", null, "Web", "OnOther"));
			assertEquals(asList("Web.OnGame(secure\n)", "Web.OnOther()"), await(2));
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			server.stop(0);
		}
	}

	@Test
	public void reachabilityOfTheLocalHostStripsTheScheme() throws Throwable
	{
		// The scheme and the trailing slash are removed before the lookup, so hostAddress reports
		// the bare 127.0.0.1.
		host.run(() -> AndroidUtile.CheckInetAddressReachableAsync(activity, "http://127.0.0.1/", 9000, "Net", "OnReach"));
		List<String> got = await(1);
		assertTrue(got.toString(), got.get(0).startsWith("Net.OnReach({"));
		// The JSON sits between OnReach( and the closing parenthesis; its values are strings,
		// hence "true".
		JSONObject result = new JSONObject(got.get(0).substring("Net.OnReach(".length(), got.get(0).length() - 1));
		assertEquals("true", result.getString("result"));
		assertEquals("true", result.getString("isReachable"));
		assertEquals("127.0.0.1", result.getString("hostAddress"));
	}

	@Test
	public void traceRouteReportsEachHopThenFinishes()
	{
		host.run(() -> MobaGameUnityActivity.TraceRt("127.0.0.1", 3, "Trace"));
		// One trace at a time: this one is ignored.
		host.run(() -> MobaGameUnityActivity.TraceRt("127.0.0.1", 3, "Other"));
		// await stops once three messages are in, and the trace is then stopped so it cannot
		// outlive the test.
		List<String> got = await(3);
		host.run(() -> MobaGameUnityActivity.TraceStop(false));
		assertEquals(3, got.size());
		assertTrue(got.get(0), got.get(0).startsWith("Trace.OnTraceFinished()"));
		assertTrue(got.get(1), got.get(1).startsWith("Trace.OnTraceRtInfo(1 \t127.0.0.1 \t"));
		assertTrue(got.get(2), got.get(2).startsWith("Trace.OnTraceRtInfo(3 \t127.0.0.1 \t"));
	}

	@Test
	public void reachabilityOfAnAddressWithPortAndPathAndOfAServerThatNeverAnswers() throws Throwable
	{
		host.run(() -> AndroidUtile.CheckInetAddressReachableAsync(activity, "http://127.0.0.1:8080/status", 3000, "Net", "OnLocal"));
		List<String> got = await(1);
		JSONObject local = new JSONObject(got.get(0).substring("Net.OnLocal(".length(), got.get(0).length() - 1));
		assertEquals("true", local.getString("result"));
		assertEquals("127.0.0.1", local.getString("hostAddress"));

		// A documentation address nobody answers; its HTTP check reaches (through a proxy) a server that accepts and stays silent.
		try(java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			// The proxy properties are JVM-wide, so the HTTP check for the unanswered address goes
			// to the silent socket; they are cleared in finally.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			host.run(() -> AndroidUtile.CheckInetAddressReachableAsync(activity, "http://198.51.100.1/status", 3000, "Net", "OnSilent"));
			// The wait runs inside the try, so the socket stays open and the check meets silence
			// until its 3000 ms timeout, which gives isReachable false.
			got = await(1);
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(1, got.size());
		assertEquals("false", new JSONObject(got.get(0).substring("Net.OnSilent(".length(), got.get(0).length() - 1)).getString("isReachable"));
	}

	@Test
	public void aSecondTraceOfTheSameRouteStartsAgainAtHopOne()
	{
		// One TracRoute is reused for both runs, with its receiver set directly through
		// UnityMessageObj.
		TracRoute trace = new TracRoute();
		trace.UnityMessageObj = "Trace";
		for(int run = 0; run < 2; run++)
		{
			host.run(() -> trace.StartTrac("127.0.0.1", 3));
			List<String> got = await(3);
			assertEquals(got.toString(), 3, got.size());
			// Hop 1 appears second in sorted order in both runs, so the hop count starts again
			// instead of carrying over from the first run.
			assertTrue(got.get(1), got.get(1).startsWith("Trace.OnTraceRtInfo(1 \t127.0.0.1 \t"));
		}
		host.run(() -> trace.StopTrac(false));
	}

	@Test
	public void videosAreListedWithDurationsAndAddedToTheGallery() throws Throwable
	{
		File clips = dir.newFolder("clips");
		// Only match.mp4 gets metadata below. The empty file, the upper-case extension, the bare
		// .mp4 name and the JPEG are all kept out of the listing.
		for(String name : new String[] {"match.mp4", "empty.mp4", "upper.MP4", ".mp4", "shot.jpg"})
		{
			Files.write(new File(clips, name).toPath(), name.startsWith("empty") ? new byte[0] : new byte[] {1});
		}
		String match = new File(clips, "match.mp4").getPath();
		ShadowMediaMetadataRetriever.addMetadata(match, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
		ShadowMediaMetadataRetriever.addMetadata(match, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
		ShadowMediaMetadataRetriever.addMetadata(match, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
		ShadowMediaMetadataRetriever.addFrame(match, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Each listed clip is name|duration-in-ms&, so match.mp4 with duration 12345 gives
		// match.mp4|12345&. A folder that does not exist gives an empty string.
		assertEquals("match.mp4|12345&", on(() -> AndroidUtile.getVideoDuration(activity, clips.getPath())));
		assertEquals("", on(() -> AndroidUtile.getVideoDuration(activity, clips.getPath() + "/none")));

		// The media store of a device takes _data from an app that targets API 28 (Robolectric's fake one refuses it).
		ShadowContentResolver.registerProviderInternal("media", null);
		host.run(() -> AndroidUtile.updateVideo(activity, match, "video/mp4", null));
		// The thumbnail is written next to the clip as match.mp4.jpg and must not be empty.
		assertTrue(new File(match + ".jpg").length() > 0);
		String shot = new File(clips, "shot.jpg").getPath();
		host.run(() -> AndroidUtile.udpateMedia(activity, shot));
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
		// Insert statements keep call order: the video row first, then the image row.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
		ContentValues video = rows.get(0).getContentValues();
		assertEquals(match, video.getAsString(MediaStore.MediaColumns.DATA));
		// Duration, width and height are stored as numbers parsed from the retriever's strings.
		assertArrayEquals(new Long[] {12345L, 1280L, 720L}, new Long[] {video.getAsLong("duration"), video.getAsLong("width"), video.getAsLong("height")});
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(1).getUri());
		assertEquals(shot, rows.get(1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + shot, scan.getDataString());
	}

	@Test
	public void fabricFlagFileOnTheCardAndStatFs() throws Throwable
	{
		File flag = new File(Environment.getExternalStorageDirectory(), "FabricEnabled.dat");
		host.run(() -> AndroidUtile.SetFabricEnabled(activity, true));
		// Enabling writes eight bytes holding 1 in big-endian order.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 1}, Files.readAllBytes(flag.toPath()));
		assertTrue(on(() -> AndroidUtile.IsFabricEnabled(activity)));
		host.run(() -> AndroidUtile.SetFabricEnabled(activity, false));
		assertFalse(flag.exists());
		assertFalse(on(() -> AndroidUtile.IsFabricEnabled(activity)));
		// A flag holding 2 reads as disabled, so only the value 1 enables.
		Files.write(flag.toPath(), Utile.longToByteArray(2));
		assertFalse(on(() -> AndroidUtile.IsFabricEnabled(activity)));

		String card = Environment.getExternalStorageDirectory().getPath();
		assertEquals(card, AndroidUtile.GetSDPath());
		// Each StatFs answer is key:value pairs joined by |, and the data partition reports an
		// empty state.
		assertEquals("state:|path:/data|absolutePath:/data|availableBytes:12884901888|totalBytes:34359738368", AndroidUtile.GetDataStatFs());
		assertEquals("state:mounted|path:" + card + "|absolutePath:" + card + "|availableBytes:12884901888|totalBytes:34359738368",
				AndroidUtile.GetSDStatFs());
		// With the card removed, the path is empty and the SD answer holds only the state and an
		// empty throwable entry.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("", AndroidUtile.GetSDPath());
		assertEquals("state:removed|throwable:", AndroidUtile.GetSDStatFs());
	}
}
