package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privotix.unityplugin.host.Host;
import com.qiniu.server.UploadServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class QiniuTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Host host;
	private Activity unity;
	private String upHost;
	private String token;
	private File small;

	@Before
	public void setUp() throws Exception
	{
		// A fresh process: the instance goes with the last test's activity and server.
		Field instance = QiniuManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		host = new Host();
		unity = host.launch(null);
		host.unityMessages();
		upHost = UploadServer.start(0, dir.newFolder().getPath(), "ak", "sk");
		token = UploadServer.uploadToken("bucket", (int) (System.currentTimeMillis() / 1000) + 3600);
		byte[] clip = new byte[16 * 1024];
		new Random(7).nextBytes(clip);
		small = dir.newFile();
		Files.write(small.toPath(), clip);
	}

	@After
	public void tearDown()
	{
		UploadServer.setBytesPerSecond(0);
		UploadServer.stop();
	}

	private static HashMap<String, String> map(String... pairs)
	{
		HashMap<String, String> map = new HashMap<>();
		for(int i = 0; i < pairs.length; i += 2)
		{
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private void init(String... callbacks)
	{
		host.run(() -> {
			QiniuManager.Init(unity, map("upHost", upHost, "putThreshhold", "67108864"));
			QiniuManager.RegisterCallback("Q", map(callbacks));
		});
	}

	private void upload(File file, String key, String token)
	{
		host.run(() -> QiniuManager.Upload(map("FilePath", file.getPath(), "Bucket", "bucket", "Token", token, "Key", key)));
	}

	/** Unity's messages up to the first "complete" one, within some 10 s. */
	private List<String> untilComplete()
	{
		List<String> got = new ArrayList<>();
		for(int i = 0; i < 100 && !(!got.isEmpty() && got.get(got.size() - 1).startsWith("Q.OnComplete(")); ++i)
		{
			host.settle(100);
			got.addAll(host.unityMessages());
		}
		return got;
	}

	@Test
	public void uploadSendsProgressThenCompleteWithKeyAndStoresTheFile() throws Exception
	{
		init("complete", "OnComplete", "progress", "OnProgress");
		upload(small, "k1", token);
		List<String> got = untilComplete();
		assertTrue(got.get(0).startsWith("Q.OnProgress("));
		assertTrue(got.get(got.size() - 1).startsWith("Q.OnComplete(complete, , key: k1, "));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(UploadServer.storedFile("k1").toPath()));
	}

	@Test
	public void aFileOverThePutThresholdGoesByTheResumableUploadAndIsStoredWhole() throws Exception
	{
		// 700 KB with the default threshold (512 KB) and chunk size (256 KB): mkblk, two bputs, mkfile.
		byte[] clip = new byte[700 * 1024];
		new Random(8).nextBytes(clip);
		File big = dir.newFile();
		Files.write(big.toPath(), clip);
		host.run(() -> {
			QiniuManager.Init(unity, map("upHost", upHost));
			QiniuManager.RegisterCallback("Q", map("complete", "OnComplete"));
		});
		upload(big, "k1", token);
		assertTrue(untilComplete().get(0).startsWith("Q.OnComplete(complete, , key: k1, "));
		assertArrayEquals(clip, Files.readAllBytes(UploadServer.storedFile("k1").toPath()));
	}

	@Test
	public void callsBeforeInitAreDropped() throws Exception
	{
		host.run(() -> {
			QiniuManager.RegisterCallback("Q", map("complete", "OnComplete"));
			QiniuManager.Upload(map("FilePath", small.getPath(), "Bucket", "bucket", "Token", token, "Key", "k1"));
		});
		host.settle(500);
		assertNull(UploadServer.storedFile("k1"));
		// Init makes uploads work, but the callbacks registered before it were not kept.
		host.run(() -> QiniuManager.Init(unity, map("upHost", upHost)));
		upload(small, "k2", token);
		for(int i = 0; i < 50 && UploadServer.storedFile("k2") == null; ++i)
		{
			host.settle(100);
		}
		assertNotNull(UploadServer.storedFile("k2"));
		host.settle(300);
		assertEquals(emptyList(), host.unityMessages());
	}

	@Test
	public void secondUploadWhileOneRunsIsIgnoredAndCancelEndsTheRunningOne() throws Exception
	{
		// Bigger than the socket buffers, and slow: it runs for half a minute.
		File big = dir.newFile();
		try(RandomAccessFile file = new RandomAccessFile(big, "rw"))
		{
			file.setLength(32 << 20);
		}
		init("complete", "OnComplete");
		UploadServer.setBytesPerSecond(1000000);
		upload(big, "k1", token);
		upload(small, "k2", token);
		host.settle(500);
		host.run(() -> QiniuManager.SetCancelled(true));
		assertEquals(asList("Q.OnComplete(cancelled)"), untilComplete());
		assertNull(UploadServer.storedFile("k2"));
		// The cancel is not left over for the next upload.
		upload(small, "k3", token);
		assertTrue(untilComplete().get(0).startsWith("Q.OnComplete(complete, , key: k3, "));
	}

	@Test
	public void aPutThatThrowsAndAServerThatIsDownBothFail()
	{
		init("complete", "OnComplete");
		UploadServer.stop();
		// The SDK throws on a token that is no base64; the next upload is still taken.
		upload(small, "k1", "ak:x:y");
		assertTrue(untilComplete().get(0).startsWith("Q.OnComplete(failed, , key: k1, result: java.lang.IllegalArgumentException"));
		upload(small, "k2", token);
		assertTrue(untilComplete().get(0).startsWith("Q.OnComplete(failed, , key: k2, result: ResponseInfo: "));
	}

	@Test
	public void uploadWithoutBucketTokenOrKeyIsDropped()
	{
		init("complete", "OnComplete");
		for(String missing : new String[] { "Bucket", "Token", "Key" })
		{
			HashMap<String, String> params = map("FilePath", small.getPath(), "Bucket", "bucket", "Token", token, "Key", "k1");
			params.remove(missing);
			host.run(() -> QiniuManager.Upload(params));
			host.settle(500);
		}
		assertEquals(emptyList(), host.unityMessages());
		assertNull(UploadServer.storedFile("k1"));
	}
}
