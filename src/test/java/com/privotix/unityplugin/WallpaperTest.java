/*
 * Robolectric tests of WallpaperManager's live-wallpaper flow. Frames made by Device.image are
 * encoded into MP4 parts on worker threads, progress and one completion message go to the Unity
 * object Wp, and the wallpaper service plays the video. Each test launches through Host and points
 * the callback at Wp; create then polls the host's messages until the completion arrives. The
 * debug flag is static on WallpaperManager, so it is turned off after every test.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;

import com.privotix.unityplugin.host.Device;
import com.privotix.unityplugin.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class WallpaperTest
{
	/**
	 * Prefix of the message that ends every creation, whether it succeeds or fails; create stops
	 * polling on it.
	 */
	private static final String COMPLETED = "Wp.OnCreateLiveWallpaperCompleted(";
	private Host host;
	private Device device;
	private Activity unity;
	private String frames;

	@Before
	public void start()
	{
		host = new Host();
		unity = host.launch(null);
		device = new Device(host);
		WallpaperManager.SetCallback("Wp", "");
		// Frames go under the activity's cache dir, and create replaces the JSON placeholder
		// @frames with this path.
		frames = unity.getCacheDir() + "/frames";
		host.unityMessages();
	}

	@After
	public void stop()
	{
		WallpaperManager.SetDebug(false);
	}

	/** Creates from the frames and returns the messages up to the completion (20 s at most). */
	private List<String> create(String json)
	{
		host.run(() -> WallpaperManager.CreateLiveWallpaper(json.replace("@frames", frames)));
		List<String> messages = new ArrayList<>();
		// Up to 80 rounds of 250 ms, 20 s in all; polling stops as soon as the newest message is
		// the completion.
		for(int i = 0; i < 80 && (messages.isEmpty() || !messages.get(messages.size() - 1).startsWith(COMPLETED)); ++i)
		{
			host.settle(250);
			messages.addAll(host.unityMessages());
		}
		return messages;
	}

	@Test
	public void framesAreEncodedInTwoWholePartsWithProgressThenTheMergeCompletesOnce() throws Exception
	{
		for(int i = 1; i <= 6; ++i)
		{
			// wp0000 plus i gives wp00001 to wp00006, the same five-digit naming the next test
			// makes with %05d.
			device.image(frames + "/wp0000" + i + ".png", 36, 64);
		}
		WallpaperManager.SetDebug(true);
		List<String> messages = create("{\"FPS\":\"6\",\"width\":\"36\",\"height\":\"64\",\"fileType\":\"png\",\"frameCount\":\"6\"," +
				"\"folderPath\":\"@frames\",\"fileNamePrefix\":\"wp\",\"threadCount\":\"2\"}");
		// 6 scanning steps up to 0.25, then one per encoded frame up to 0.9
		assertEquals(13, messages.size());
		// Index 5 is the last of the six scanning steps and index 11 the sixth encoded frame,
		// leaving index 12 for the completion.
		assertEquals("Wp.OnCreateLiveWallpaperProgress(0.25)", messages.get(5));
		assertEquals("Wp.OnCreateLiveWallpaperProgress(0.9)", messages.get(11));
		// Robolectric's MediaExtractor finds no track in jcodec's parts, so the merge stops there
		String video = WallpaperManager.GetWallpaperVideoCacheFilePath(unity, "");
		assertEquals(COMPLETED + "Can not merge 2 videos into " + video + ")", messages.get(12));
		for(String part : new String[] { "1", "2" })
		{
			// Part n is the cache path with .mp4 replaced by n.mp4; bytes 4 to 7 of an MP4 hold
			// its first box type, ftyp.
			byte[] mp4 = Files.readAllBytes(new File(video.replace(".mp4", part + ".mp4")).toPath());
			assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
		}
		// With the merge failed, no final wallpaper video is made.
		assertFalse(new File(WallpaperManager.GetWallpaperVideoFilePath(unity)).exists());
	}

	@Test
	public void everyPartHasFramesAndTheMergeWaitsForAllParts() throws Exception
	{
		for(int i = 1; i <= 12; ++i)
		{
			device.image(frames + String.format("/wp%05d.png", i), 36, 64);
		}
		String video = WallpaperManager.GetWallpaperVideoCacheFilePath(unity, "");
		// three frames on the default four threads, with debug's preview copies
		WallpaperManager.SetDebug(true);
		List<String> three = create("{\"FPS\":\"6\",\"width\":\"36\",\"height\":\"64\",\"fileType\":\"png\",\"frameCount\":\"3\"," +
				"\"folderPath\":\"@frames\",\"fileNamePrefix\":\"wp\"}");
		// Three frames on four threads end with 3 parts, so no thread is given an empty part.
		assertEquals(COMPLETED + "Can not merge 3 videos into " + video + ")", three.get(three.size() - 1));
		// twelve parts of one frame each
		List<String> twelve = create("{\"FPS\":\"6\",\"width\":\"36\",\"height\":\"64\",\"fileType\":\"png\",\"frameCount\":\"12\"," +
				"\"folderPath\":\"@frames\",\"fileNamePrefix\":\"wp\",\"threadCount\":\"12\"}");
		assertEquals(COMPLETED + "Can not merge 12 videos into " + video + ")", twelve.get(twelve.size() - 1));
	}

	@Test
	public void badParametersOrNoFramesComplete()
	{
		// An unparsable JSON string makes parameters is null the first message, before any
		// progress.
		assertEquals(COMPLETED + "parameters is null)", create("{").get(0));
		assertEquals(COMPLETED + "fileNamePrefix is null or empty)", create("{\"FPS\":\"6\",\"width\":\"36\",\"height\":\"64\"," +
				"\"fileType\":\"png\",\"frameCount\":\"6\",\"folderPath\":\"@frames\"}").get(0));
		List<String> none = create("{\"FPS\":\"6\",\"width\":\"36\",\"height\":\"64\",\"fileType\":\"png\",\"frameCount\":\"2\"," +
				"\"folderPath\":\"@frames\",\"fileNamePrefix\":\"none\"}");
		assertEquals(COMPLETED + "can not create video from images)", none.get(none.size() - 1));
	}

	@Test
	public void liveWallpaperIsSetPlaysItsVideoAndIsCleared() throws Exception
	{
		host.run(() -> assertTrue(WallpaperManager.SetLiveWallpaper(unity)));
		Intent change = shadowOf(unity).getNextStartedActivity();
		assertEquals(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, change.getAction());
		assertEquals(new ComponentName(unity, MyVideoWallpaperService.class),
				change.getParcelableExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		device.wallpaper();
		// Without a video file, the engine makes no player.
		assertTrue(host.hostLines().contains("host: wallpaper engine made no player"));
		File video = new File(WallpaperManager.GetWallpaperVideoFilePath(unity));
		// Eight bytes forming an MP4 box header: size 8, type ftyp.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		device.wallpaper();
		// shown and hidden while preparing, then started once prepared
		assertTrue(host.hostLines().contains("host: wallpaper player STARTED, looping true"));
		assertTrue(WallpaperManager.ClearWallpaper(unity));
	}

	@Test
	public void aWallpaperShownWhileItsVideoIsPreparingPlaysOncePrepared() throws Exception
	{
		Files.write(new File(WallpaperManager.GetWallpaperVideoFilePath(unity)).toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		List<MediaPlayer> players = new ArrayList<>();
		// as on a device, preparing takes a while and a call in the wrong state is an error
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			// EMULATE makes calls in a wrong state raise errors, as on a device.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// Every source reports a 1000 ms duration and takes 300 ms to prepare, which the 500 ms
		// settle below outlasts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 300));
		device.wallpaper();
		host.settle(500);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}
}
