/*
 * Records gameplay clips on Android through one shared instance that holds the settings, the
 * screen-capture grant and at most one recording. TictacInit must succeed before TictacStart,
 * which either records at once or asks for the grant and lets onScreenCaptureResult start the
 * recording when the activity result arrives. TictacCapture only stores a span in milliseconds
 * from the recording's start. TictacFinish stops the recorder, then cutClip copies that span (or
 * the whole working file is renamed), writeCover draws the cover, and the span is reset.
 * mWrittenFiles gathers every file a session wrote so TictacCancel can remove them, and the public
 * methods, the grant result and the projection's stop callback all lock the same monitor.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.privotix.unityplugin.images2mp4.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Gameplay clip recorder behind AndroidUtile.Tictac*. The screen is recorded through a
 * MediaProjection grant (a VirtualDisplay feeding a MediaRecorder) into a working file in the
 * save path. Capture marks the last seconds of play; Finish cuts that span out of the working file
 * (from the key frame at or before its start) into savePath/fileName and draws a cover beside it.
 * Every bridge method logs its errors and never throws to the caller.
 */
public class Tictac {
	private static final String TAG = "Tictac";

	/** Request code of the screen-capture grant, answered through onActivityResult. */
	public static final int REQUEST_CODE_SCREEN_CAPTURE = 8901;

	/**
	 * Fixed name in savePath, so each startRecording replaces the last working file; fileName must
	 * differ from it, or TictacFinish deletes the recording as the output before cutting it.
	 */
	private static final String WORKING_FILE_NAME = "tictac_working.mp4";
	private static final String COVER_EXTENSION = ".jpg";
	private static final String VIRTUAL_DISPLAY_NAME = "Tictac";

	private static final int VIDEO_FRAME_RATE = 30;
	/**
	 * Passed to MediaRecorder as bits per second: 6 * 1024 * 1024 is 6,291,456.
	 */
	private static final int VIDEO_BIT_RATE = 6 * 1024 * 1024;
	/**
	 * Capacity of the one buffer cutClip reuses for every sample, so any single encoded sample
	 * must fit in 1 MiB.
	 */
	private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;
	/**
	 * Connect and read timeouts of download, in milliseconds, 15 s each.
	 */
	private static final int DOWNLOAD_TIMEOUT = 15000;

	// Cover layout: the avatar sits inside its frame, the badge on the frame's lower right corner,
	// the nickname under the frame and the flag under the nickname.
	private static final int COVER_WIDTH = 512;
	/**
	 * On the 512 x 640 cover the frame is 320 x 320 centred at x = 256, the avatar 240 x 240 set
	 * 40 px inside it, the badge 96 x 96 reaching 16 px past the frame's right and bottom edges,
	 * and the flag 96 x 64 also centred at x = 256.
	 */
	private static final int COVER_HEIGHT = 640;
	private static final Rect COVER_FRAME_RECT = new Rect(96, 48, 416, 368);
	private static final Rect COVER_AVATAR_RECT = new Rect(136, 88, 376, 328);
	private static final Rect COVER_BADGE_RECT = new Rect(336, 288, 432, 384);
	private static final int COVER_NICKNAME_BASELINE = 456;
	private static final float COVER_NICKNAME_SIZE = 44.0f;
	private static final Rect COVER_FLAG_RECT = new Rect(208, 504, 304, 568);
	/**
	 * JPEG quality on the 0-100 scale of Bitmap.compress.
	 */
	private static final int COVER_JPEG_QUALITY = 90;

	/**
	 * Made lazily by getInstance; settings, grant and file list then live as long as the process.
	 */
	private static Tictac mInstance = null;

	/**
	 * Gates every log line of this class; set by SetDebug, separate from Utile's flag.
	 */
	private boolean mDebug = false;

	// Settings kept by TictacInit.
	private boolean mIsReady = false;
	/**
	 * Never null after TictacInit: null arguments become "", which the init checks then reject for
	 * savePath and fileName.
	 */
	private String mSavePath = "";
	private String mFileName = "";
	private boolean mRecordAudio = false;
	private String mAvatarPath = "";
	private String mAvatarFramePath = "";
	private String mNationalFlagPath = "";
	private String mBadgePath = "";
	private String mUserNickname = "";
	/**
	 * The URL TictacDownLoad falls back to when it is given none.
	 */
	private String mSharedLibraryUrl = "";

	// The grant, kept for the next recording until the projection stops.
	private boolean mIsListenerAdded = false;
	/**
	 * The activity the grant was last asked from; onScreenCaptureResult uses it for the projection
	 * service and for the deferred start.
	 */
	private Activity mGrantActivity = null;
	/**
	 * Non-null while a grant is held; onStop of mProjectionCallback clears it, and the next
	 * TictacStart then asks again.
	 */
	private MediaProjection mMediaProjection = null;
	/**
	 * Set when TictacStart had to ask for the grant and consumed by onScreenCaptureResult;
	 * refusal, Finish and Cancel clear it so a late grant starts nothing.
	 */
	private boolean mIsStartPending = false;

	// The recording.
	private boolean mIsRecording = false;
	private MediaRecorder mMediaRecorder = null;
	private VirtualDisplay mVirtualDisplay = null;
	private File mWorkingFile = null;
	/**
	 * elapsedRealtime when the recorder started; clip bounds are millisecond offsets from it.
	 */
	private long mRecordStartTime = 0L;
	/**
	 * -1 means nothing marked, and TictacFinish then keeps the whole recording.
	 */
	private long mClipStartMs = -1L;
	private long mClipEndMs = -1L;
	/**
	 * Working file, output and cover of the current session; cleared only by startRecording (or
	 * its failure) and TictacCancel, so a Cancel after Finish still deletes the finished clip and
	 * its cover.
	 */
	private final List<File> mWrittenFiles = new ArrayList<File>();

	/**
	 * Registered with MobaGameUnityActivity on the first request; it forwards only this class's
	 * request code.
	 */
	private final GameActivityEventListener mGameActivityEventListener = new GameActivityEventListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
				onScreenCaptureResult(resultCode, data);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		}
	};

	/**
	 * Runs on the main looper (see registerCallback) when the projection stops; only the grant is
	 * dropped, and a running MediaRecorder is not stopped here.
	 */
	private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			synchronized (Tictac.this) {
				if (mDebug) Utile.LogWarn(TAG, "MediaProjection onStop, the grant is dropped");
				mMediaProjection = null;
			}
		}
	};

	private Tictac() {
	}

	public static Tictac getInstance() {
		if (mInstance == null) {
			synchronized (Tictac.class) {
				if (mInstance == null) {
					mInstance = new Tictac();
				}
			}
		}
		return mInstance;
	}

	public void SetDebug(boolean debug) {
		mDebug = debug;
	}

	/**
	 * Keeps the settings and creates savePath. Returns "" when recording can go ahead, otherwise
	 * the reason.
	 */
	public synchronized String TictacInit(Activity currentActivity, String savePath, String fileName,
										  boolean recordAudio,
										  String avatarPath, String avatarFramePath,
										  String nationalFlagPath, String badgePath, String userNickname,
										  String sharedLibraryUrl) {
		// Cleared first, so a failed re-init also blocks TictacStart until a later init succeeds.
		mIsReady = false;
		mSavePath = savePath == null ? "" : savePath;
		mFileName = fileName == null ? "" : fileName;
		mRecordAudio = recordAudio;
		mAvatarPath = avatarPath == null ? "" : avatarPath;
		mAvatarFramePath = avatarFramePath == null ? "" : avatarFramePath;
		mNationalFlagPath = nationalFlagPath == null ? "" : nationalFlagPath;
		mBadgePath = badgePath == null ? "" : badgePath;
		mUserNickname = userNickname == null ? "" : userNickname;
		mSharedLibraryUrl = sharedLibraryUrl == null ? "" : sharedLibraryUrl;

		String reason = "";
		try {
			// The first failing check wins and its text is returned, e.g. "fileName is empty" when
			// only the name is missing.
			if (mSavePath.isEmpty()) {
				reason = "savePath is empty";
			} else if (mFileName.isEmpty()) {
				reason = "fileName is empty";
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				reason = "screen capture needs Android 5.0 (API 21), this is API " + Build.VERSION.SDK_INT;
			} else if (currentActivity == null) {
				reason = "no activity";
			} else if (currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) == null) {
				reason = "screen capture service is not available";
			} else {
				File saveDir = new File(mSavePath);
				// An existing directory passes; otherwise mkdirs must succeed.
				if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
					reason = "savePath cannot be created: " + mSavePath;
				}
			}
		} catch (Throwable e) {
			reason = "init error: " + e.toString();
		}

		// Ready exactly when every check passed and nothing threw.
		mIsReady = reason.isEmpty();
		if (mDebug) {
			if (mIsReady) {
				Utile.LogDebug(TAG, "TictacInit, ready, savePath: " + mSavePath + ", fileName: " + mFileName
						+ ", recordAudio: " + mRecordAudio);
			} else {
				Utile.LogWarn(TAG, "TictacInit, refused: " + reason);
			}
		}
		return reason;
	}

	/**
	 * Downloads url, or the shared library url when url is empty, into savePath under the URL's
	 * file name, on a worker thread.
	 */
	public void TictacDownLoad(Activity currentActivity, String url) {
		try {
			// Read without the lock and copied into finals, so the worker keeps these values even
			// if TictacInit runs again meanwhile.
			final String downloadUrl = (url == null || url.isEmpty()) ? mSharedLibraryUrl : url;
			final String savePath = mSavePath;
			if (downloadUrl == null || downloadUrl.isEmpty()) {
				if (mDebug) Utile.LogError(TAG, "TictacDownLoad, no url and no sharedLibraryUrl");
				return;
			}
			if (savePath == null || savePath.isEmpty()) {
				if (mDebug) Utile.LogError(TAG, "TictacDownLoad, savePath is empty, url: " + downloadUrl);
				return;
			}

			// download blocks on network and file I/O, so it runs on its own thread; nothing
			// reports completion back to the caller.
			Thread thread = new Thread() {
				@Override
				public void run() {
					download(downloadUrl, savePath);
				}
			};
			thread.setName("Tictac-DownLoad");
			thread.start();
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacDownLoad, Throwable: " + e.toString());
		}
	}

	/**
	 * Asks for the screen-capture grant. The answer comes back through onActivityResult of the
	 * Unity activity's listeners.
	 */
	public synchronized void TictacPreRequestScreenCapturingPermission(Activity currentActivity) {
		try {
			// A held grant is reused, so repeated calls show the system dialog once per grant.
			if (mMediaProjection != null) {
				if (mDebug) Utile.LogDebug(TAG, "TictacPreRequestScreenCapturingPermission, the grant is held");
				return;
			}
			requestScreenCapture(currentActivity);
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacPreRequestScreenCapturingPermission, Throwable: " + e.toString());
		}
	}

	/**
	 * Records the screen into the working file. With no grant held it asks first and starts when
	 * the grant arrives.
	 */
	public synchronized void TictacStart(Activity currentActivity) {
		try {
			if (mIsRecording) {
				if (mDebug) Utile.LogWarn(TAG, "TictacStart, already recording");
				return;
			}
			if (!mIsReady) {
				if (mDebug) Utile.LogError(TAG, "TictacStart, not initialized, call TictacInit first");
				return;
			}
			// Without a grant the start is deferred: onScreenCaptureResult calls startRecording if
			// the instance is still ready and not recording.
			if (mMediaProjection == null) {
				if (mDebug) Utile.LogDebug(TAG, "TictacStart, no grant held, asking for it first");
				mIsStartPending = true;
				requestScreenCapture(currentActivity);
				return;
			}
			startRecording(currentActivity);
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacStart, Throwable: " + e.toString());
		}
	}

	/**
	 * Marks the last prevSeconds up to now as the clip. A later mark replaces an earlier one.
	 */
	public synchronized void TictacCapture(Activity currentActivity, int prevSeconds) {
		try {
			if (!mIsRecording) {
				if (mDebug) Utile.LogWarn(TAG, "TictacCapture, not recording");
				return;
			}
			// Example: started at elapsedRealtime 100000, now 130000 and prevSeconds 10 give
			// 20000-30000 ms; prevSeconds 40 would start below 0 and is clamped to 0.
			long nowMs = SystemClock.elapsedRealtime() - mRecordStartTime;
			mClipEndMs = nowMs;
			mClipStartMs = Math.max(0L, nowMs - prevSeconds * 1000L);
			if (mDebug) Utile.LogDebug(TAG, "TictacCapture, prevSeconds: " + prevSeconds
					+ ", clip: " + mClipStartMs + "ms - " + mClipEndMs + "ms");
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacCapture, Throwable: " + e.toString());
		}
	}

	/**
	 * Stops, writes savePath/fileName (the marked span, or the whole recording when nothing was
	 * marked) and the cover beside it, and removes the working file.
	 */
	public synchronized void TictacFinish(Activity currentActivity) {
		try {
			// Cleared even when not recording, so a grant still pending does not start a recording
			// after Finish.
			mIsStartPending = false;
			if (!mIsRecording) {
				if (mDebug) Utile.LogWarn(TAG, "TictacFinish, not recording");
				return;
			}
			// Stopping first lets MediaRecorder finish the MP4 before it is read or renamed.
			stopRecording();

			File workingFile = mWorkingFile;
			File outputFile = new File(mSavePath, mFileName);
			// An older file of that name is removed, and the output is listed so TictacCancel can
			// delete it.
			Utile.DeleteFile(outputFile);
			mWrittenFiles.add(outputFile);

			if (mClipStartMs >= 0 && mClipEndMs >= 0) {
				if (mDebug) Utile.LogDebug(TAG, "TictacFinish, cutting " + mClipStartMs + "ms - " + mClipEndMs
						+ "ms into " + outputFile.getAbsolutePath());
				// Milliseconds become microseconds for MediaExtractor; the result is not checked,
				// so the cover and cleanup below run even when the cut wrote nothing.
				cutClip(workingFile.getAbsolutePath(), outputFile.getAbsolutePath(),
						mClipStartMs * 1000L, mClipEndMs * 1000L);
			} else {
				if (mDebug) Utile.LogDebug(TAG, "TictacFinish, nothing marked, keeping the whole recording as "
						+ outputFile.getAbsolutePath());
				if (!workingFile.renameTo(outputFile)) {
					if (mDebug) Utile.LogError(TAG, "TictacFinish, cannot move " + workingFile.getAbsolutePath()
							+ " to " + outputFile.getAbsolutePath() + ", exists: " + workingFile.exists());
				}
			}

			// e.g. fileName "clip.mp4" gives the cover "clip.jpg" in the same folder.
			File coverFile = new File(mSavePath, coverFileName(mFileName));
			mWrittenFiles.add(coverFile);
			writeCover(coverFile);

			// After a rename the working file is already gone, and DeleteFile still returns true.
			Utile.DeleteFile(workingFile);
			mWorkingFile = null;
			mClipStartMs = -1L;
			mClipEndMs = -1L;
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacFinish, Throwable: " + e.toString());
		}
	}

	/**
	 * Stops and removes all that this recording wrote.
	 */
	public synchronized void TictacCancel(Activity currentActivity) {
		try {
			mIsStartPending = false;
			if (mIsRecording) {
				stopRecording();
			}
			// Normally already listed by startRecording; the check keeps it from being listed
			// twice.
			if (mWorkingFile != null && !mWrittenFiles.contains(mWorkingFile)) {
				mWrittenFiles.add(mWorkingFile);
			}
			// Only files that exist are deleted; ones never written are skipped without a log
			// line.
			for (int i = 0; i < mWrittenFiles.size(); i++) {
				File file = mWrittenFiles.get(i);
				if (file.exists()) {
					boolean deleted = Utile.DeleteFile(file);
					if (mDebug) Utile.LogDebug(TAG, "TictacCancel, remove " + file.getAbsolutePath() + ": " + deleted);
				}
			}
			mWrittenFiles.clear();
			mWorkingFile = null;
			mClipStartMs = -1L;
			mClipEndMs = -1L;
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "TictacCancel, Throwable: " + e.toString());
		}
	}

	/**
	 * The early returns clear mIsStartPending, since no result will arrive to consume it.
	 */
	private void requestScreenCapture(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (mDebug) Utile.LogError(TAG, "requestScreenCapture, screen capture needs API 21, this is API "
					+ Build.VERSION.SDK_INT);
			mIsStartPending = false;
			return;
		}
		if (activity == null) {
			if (mDebug) Utile.LogError(TAG, "requestScreenCapture, no activity");
			mIsStartPending = false;
			return;
		}
		// Added once per process; the listener stays registered afterwards.
		if (!mIsListenerAdded) {
			MobaGameUnityActivity.AddGameActivityEventListener(mGameActivityEventListener);
			mIsListenerAdded = true;
		}
		// Replaced on every request, so the result is handled with the latest requesting activity.
		mGrantActivity = activity;
		MediaProjectionManager manager =
				(MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent intent = manager.createScreenCaptureIntent();
		activity.startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE);
		if (mDebug) Utile.LogDebug(TAG, "requestScreenCapture, asked, requestCode: " + REQUEST_CODE_SCREEN_CAPTURE);
	}

	private synchronized void onScreenCaptureResult(int resultCode, Intent data) {
		try {
			// A refusal arrives as a result code other than RESULT_OK; the pending start is
			// dropped and any grant already held is kept.
			if (resultCode != Activity.RESULT_OK || data == null) {
				if (mDebug) Utile.LogWarn(TAG, "onActivityResult, screen capture refused, resultCode: " + resultCode);
				mIsStartPending = false;
				return;
			}
			MediaProjectionManager manager =
					(MediaProjectionManager) mGrantActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			MediaProjection projection = manager.getMediaProjection(resultCode, data);
			if (projection == null) {
				if (mDebug) Utile.LogError(TAG, "onActivityResult, the grant holds no projection");
				mIsStartPending = false;
				return;
			}
			// A replaced projection loses the callback, so its later onStop cannot clear the new
			// one.
			if (mMediaProjection != null && mMediaProjection != projection) {
				mMediaProjection.unregisterCallback(mProjectionCallback);
			}
			mMediaProjection = projection;
			// The callback runs on the main looper and then waits for this same monitor.
			mMediaProjection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
			if (mDebug) Utile.LogDebug(TAG, "onActivityResult, screen capture granted");

			if (mIsStartPending) {
				mIsStartPending = false;
				// Checked again because TictacInit may have failed, or a recording started, while
				// the dialog was showing.
				if (mIsReady && !mIsRecording) {
					startRecording(mGrantActivity);
				}
			}
		} catch (Throwable e) {
			mIsStartPending = false;
			if (mDebug) Utile.LogError(TAG, "onActivityResult, Throwable: " + e.toString());
		}
	}

	private void startRecording(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the system bars, so the whole physical screen is captured.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Video encoders want even sizes.
		int width = metrics.widthPixels & ~1;
		// & ~1 clears the lowest bit: 1081 becomes 1080, and 2340 stays 2340.
		int height = metrics.heightPixels & ~1;
		int dpi = metrics.densityDpi;

		// A new session: the earlier file list and mark are forgotten, so Cancel no longer touches
		// an earlier clip.
		mWrittenFiles.clear();
		mClipStartMs = -1L;
		mClipEndMs = -1L;
		File workingFile = new File(mSavePath, WORKING_FILE_NAME);
		Utile.DeleteFile(workingFile);
		mWorkingFile = workingFile;
		mWrittenFiles.add(workingFile);

		MediaRecorder recorder = new MediaRecorder();
		VirtualDisplay virtualDisplay = null;
		try {
			// MediaRecorder needs its sources set before setOutputFormat and the encoders after
			// it, hence the two separate audio checks.
			if (mRecordAudio) {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(workingFile.getAbsolutePath());
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (mRecordAudio) {
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setVideoSize(width, height);
			recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
			recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
			// prepare must come before getSurface, since the recorder's input surface exists only
			// after it.
			recorder.prepare();

			// The mirror display renders the screen into the recorder's surface, so frames reach
			// the encoder once start runs.
			virtualDisplay = mMediaProjection.createVirtualDisplay(VIRTUAL_DISPLAY_NAME, width, height, dpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
			recorder.start();
		} catch (Throwable e) {
			// A failure at any step undoes them all: display, recorder, working file and list, and
			// mIsRecording stays false.
			if (mDebug) Utile.LogError(TAG, "startRecording, Throwable: " + e.toString());
			if (virtualDisplay != null) {
				virtualDisplay.release();
			}
			recorder.release();
			Utile.DeleteFile(workingFile);
			mWorkingFile = null;
			mWrittenFiles.clear();
			return;
		}

		// Fields are set only after start succeeded, so stopRecording never meets a half-built
		// recorder.
		mMediaRecorder = recorder;
		mVirtualDisplay = virtualDisplay;
		mRecordStartTime = SystemClock.elapsedRealtime();
		mIsRecording = true;
		if (mDebug) Utile.LogDebug(TAG, "startRecording, " + width + "x" + height + ", dpi: " + dpi
				+ ", recordAudio: " + mRecordAudio + ", file: " + workingFile.getAbsolutePath());
	}

	/**
	 * Stops the recorder and the virtual display. The projection (the grant) is kept.
	 */
	private void stopRecording() {
		// Cleared first, so the state reads not recording even if stop or release throws below.
		mIsRecording = false;
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (Throwable e) {
				// stop throws when no frame was recorded.
				if (mDebug) Utile.LogError(TAG, "stopRecording, MediaRecorder stop Throwable: " + e.toString());
			}
			try {
				mMediaRecorder.release();
			} catch (Throwable e) {
				if (mDebug) Utile.LogError(TAG, "stopRecording, MediaRecorder release Throwable: " + e.toString());
			}
			mMediaRecorder = null;
		}
		if (mVirtualDisplay != null) {
			try {
				mVirtualDisplay.release();
			} catch (Throwable e) {
				if (mDebug) Utile.LogError(TAG, "stopRecording, VirtualDisplay release Throwable: " + e.toString());
			}
			mVirtualDisplay = null;
		}
		if (mDebug) Utile.LogDebug(TAG, "stopRecording, recorded " + (SystemClock.elapsedRealtime() - mRecordStartTime) + "ms");
	}

	/**
	 * Copies the samples of inPath from the key frame at or before startUs up to endUs into
	 * outPath, without re-encoding. Output times start at 0 at that key frame.
	 */
	private boolean cutClip(String inPath, String outPath, long startUs, long endUs) {
		MediaExtractor videoExtractor = null;
		MediaExtractor audioExtractor = null;
		MediaMuxer muxer = null;
		boolean isMuxerStarted = false;
		boolean isWritten = false;
		int sampleCount = 0;
		try {
			// Two extractors on the same file, so video and audio can be interleaved.
			videoExtractor = new MediaExtractor();
			videoExtractor.setDataSource(inPath);
			int inVideoTrackIndex = selectTrack(videoExtractor, "video/");
			audioExtractor = new MediaExtractor();
			audioExtractor.setDataSource(inPath);
			int inAudioTrackIndex = selectTrack(audioExtractor, "audio/");
			// With neither track, no output file is created and false is returned.
			if (inVideoTrackIndex < 0 && inAudioTrackIndex < 0) {
				if (mDebug) Utile.LogError(TAG, "cutClip, no video or audio track in: " + inPath);
				return false;
			}

			Utile.DeleteFile(new File(outPath));
			muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int outVideoTrackIndex = -1;
			int outAudioTrackIndex = -1;
			// Both the audio seek target and the zero point of output times; stays startUs when
			// there is no video or no sample at the seek.
			long keyFrameUs = startUs;
			if (inVideoTrackIndex >= 0) {
				videoExtractor.selectTrack(inVideoTrackIndex);
				outVideoTrackIndex = muxer.addTrack(videoExtractor.getTrackFormat(inVideoTrackIndex));
				// Copied video must begin at a key frame to decode. Example: startUs 20,000,000
				// and a key frame at 19,500,000 give keyFrameUs 19,500,000, so the clip starts 0.5
				// s early.
				videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				long sampleTimeUs = videoExtractor.getSampleTime();
				if (sampleTimeUs >= 0) {
					keyFrameUs = Math.min(sampleTimeUs, startUs);
				}
			}
			if (inAudioTrackIndex >= 0) {
				audioExtractor.selectTrack(inAudioTrackIndex);
				outAudioTrackIndex = muxer.addTrack(audioExtractor.getTrackFormat(inAudioTrackIndex));
				// Audio is aligned to the video key frame, not to startUs, so both tracks cover
				// the same span.
				audioExtractor.seekTo(keyFrameUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}
			// Every track must be added before start; the muxer refuses addTrack afterwards.
			muxer.start();
			isMuxerStarted = true;
			if (mDebug) Utile.LogDebug(TAG, "cutClip, span " + startUs + "us - " + endUs + "us, key frame at " + keyFrameUs + "us");

			ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
			boolean isVideoDone = inVideoTrackIndex < 0;
			boolean isAudioDone = inAudioTrackIndex < 0;
			// Both clocks start at the key frame, so the first pass reads audio.
			long videoPresentationTimeUs = keyFrameUs;
			long audioPresentationTimeUs = keyFrameUs;
			while (!isVideoDone || !isAudioDone) {
				// As VideoComposer: video once audio runs more than 50 ms ahead of it, or when no
				// audio is left.
				boolean isVideo = (!isVideoDone && audioPresentationTimeUs - videoPresentationTimeUs > 50000) || isAudioDone;
				// e.g. video at 1,000,000 us and audio at 1,060,000 us: the gap of 60,000 exceeds
				// 50,000, so a video sample is read next.
				MediaExtractor extractor = isVideo ? videoExtractor : audioExtractor;
				buffer.clear();
				int chunkSize = extractor.readSampleData(buffer, 0);
				long sampleTimeUs = extractor.getSampleTime();
				// End of track, or the first sample past endUs, ends that track only; the other
				// goes on until it ends too.
				if (chunkSize < 0 || sampleTimeUs > endUs) {
					if (isVideo) {
						isVideoDone = true;
					} else {
						isAudioDone = true;
					}
					continue;
				}
				if (isVideo) {
					videoPresentationTimeUs = sampleTimeUs;
				} else {
					audioPresentationTimeUs = sampleTimeUs;
				}
				// Audio seeks may land a little before the key frame: those samples are dropped.
				if (sampleTimeUs >= keyFrameUs) {
					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					bufferInfo.offset = 0;
					bufferInfo.size = chunkSize;
					// Rebased so the key frame is written at 0: a sample at 20,000,000 with the
					// key frame at 19,500,000 is written at 500,000.
					bufferInfo.presentationTimeUs = sampleTimeUs - keyFrameUs;
					// The sync flag is carried over so the output keeps its key frames marked;
					// other samples keep flags 0.
					if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
						bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
					}
					// rewind sets the position to 0, matching bufferInfo.offset, before the muxer
					// reads the sample.
					buffer.rewind();
					muxer.writeSampleData(isVideo ? outVideoTrackIndex : outAudioTrackIndex, buffer, bufferInfo);
					sampleCount++;
				}
				// Also advances past dropped early audio; without it the loop would read the same
				// sample again.
				extractor.advance();
			}
			// Success means at least one sample was written; an empty span gives false.
			isWritten = sampleCount > 0;
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "cutClip, Throwable: " + e.toString());
		} finally {
			if (muxer != null) {
				try {
					// stop is legal only after start; a stop failure also marks the result as not
					// written.
					if (isMuxerStarted) {
						muxer.stop();
					}
				} catch (Throwable e) {
					isWritten = false;
					if (mDebug) Utile.LogError(TAG, "cutClip, Muxer stop Throwable: " + e.toString());
				}
				try {
					muxer.release();
				} catch (Throwable e) {
					if (mDebug) Utile.LogError(TAG, "cutClip, Muxer release Throwable: " + e.toString());
				}
			}
			if (videoExtractor != null) {
				videoExtractor.release();
			}
			if (audioExtractor != null) {
				audioExtractor.release();
			}
		}
		if (mDebug) Utile.LogDebug(TAG, "cutClip, " + sampleCount + " samples written to " + outPath + ": " + isWritten);
		return isWritten;
	}

	/**
	 * Returns the index of the first track whose MIME type starts with prefix, or -1.
	 */
	private int selectTrack(MediaExtractor extractor, String prefix) {
		// The first match wins, so with several tracks of one kind only the first is copied.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * fileName with its extension replaced by .jpg (or .jpg appended when it has none).
	 */
	private static String coverFileName(String fileName) {
		// dot > 0 keeps a leading-dot name whole: ".mp4" becomes ".mp4.jpg", and "clip" becomes
		// "clip.jpg".
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			return fileName.substring(0, dot) + COVER_EXTENSION;
		}
		return fileName + COVER_EXTENSION;
	}

	/**
	 * Draws the avatar inside its frame, the badge, the nickname and the flag on one bitmap and
	 * writes it as a JPEG. A missing picture is left out.
	 */
	private boolean writeCover(File coverFile) {
		Bitmap cover = null;
		OutputStream out = null;
		boolean isWritten = false;
		try {
			cover = Bitmap.createBitmap(COVER_WIDTH, COVER_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(cover);
			// Black shows wherever a picture is missing.
			canvas.drawColor(Color.BLACK);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			// Drawing order sets the layers: the frame covers the avatar's edges and the badge
			// sits over the frame.
			drawPicture(canvas, paint, mAvatarPath, COVER_AVATAR_RECT);
			drawPicture(canvas, paint, mAvatarFramePath, COVER_FRAME_RECT);
			drawPicture(canvas, paint, mBadgePath, COVER_BADGE_RECT);
			if (mUserNickname != null && !mUserNickname.isEmpty()) {
				Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setColor(Color.WHITE);
				textPaint.setTextAlign(Paint.Align.CENTER);
				textPaint.setTextSize(COVER_NICKNAME_SIZE);
				// A long nickname is drawn smaller so it fits the cover's width.
				float maxWidth = COVER_WIDTH - 32;
				float textWidth = textPaint.measureText(mUserNickname);
				if (textWidth > maxWidth) {
					// Example: maxWidth 480 and a measured 600 px give size 44 * 480 / 600 = 35.2;
					// width scales with size, so it then measures about 480.
					textPaint.setTextSize(COVER_NICKNAME_SIZE * maxWidth / textWidth);
				}
				// Centred alignment makes x the middle of the text, here x = 256.
				canvas.drawText(mUserNickname, COVER_WIDTH / 2.0f, COVER_NICKNAME_BASELINE, textPaint);
			}
			drawPicture(canvas, paint, mNationalFlagPath, COVER_FLAG_RECT);

			Utile.DeleteFile(coverFile);
			out = new FileOutputStream(coverFile);
			isWritten = cover.compress(Bitmap.CompressFormat.JPEG, COVER_JPEG_QUALITY, out);
			out.flush();
			if (mDebug) Utile.LogDebug(TAG, "writeCover, " + coverFile.getAbsolutePath() + ": " + isWritten);
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "writeCover, Throwable: " + e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
					if (mDebug) Utile.LogError(TAG, "writeCover, close Throwable: " + e.toString());
				}
			}
			if (cover != null) {
				// recycle frees the pixels at once instead of waiting for garbage collection.
				cover.recycle();
			}
		}
		return isWritten;
	}

	/**
	 * Decodes with BitmapUtil, sampled toward dst's size, then scales the whole picture into dst
	 * without keeping its aspect ratio.
	 */
	private void drawPicture(Canvas canvas, Paint paint, String path, Rect dst) {
		if (path == null || path.isEmpty()) {
			return;
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtil.decodeSampledBitmapFromFile(path, dst.width(), dst.height());
		} catch (Throwable e) {
			if (mDebug) Utile.LogWarn(TAG, "drawPicture, decode " + path + " Throwable: " + e.toString());
		}
		if (bitmap == null) {
			if (mDebug) Utile.LogWarn(TAG, "drawPicture, cannot decode: " + path);
			return;
		}
		canvas.drawBitmap(bitmap, null, dst, paint);
		bitmap.recycle();
	}

	private void download(String downloadUrl, String savePath) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		File targetFile = null;
		boolean isDone = false;
		try {
			URL url = new URL(downloadUrl);
			// The last path segment names the file, and an existing file of that name is
			// overwritten; a URL whose path is empty or just "/" gives no name and is skipped.
			String name = new File(url.getPath()).getName();
			if (name.isEmpty()) {
				if (mDebug) Utile.LogError(TAG, "download, no file name in url: " + downloadUrl);
				return;
			}
			File saveDir = new File(savePath);
			// The mkdirs result is not checked; a failure shows up when FileOutputStream opens.
			if (!saveDir.isDirectory()) {
				saveDir.mkdirs();
			}
			targetFile = new File(saveDir, name);

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(DOWNLOAD_TIMEOUT);
			connection.setReadTimeout(DOWNLOAD_TIMEOUT);
			// getResponseCode sends the request; anything but 200, a redirect not followed
			// included, ends the download here.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (mDebug) Utile.LogError(TAG, "download, url: " + downloadUrl + ", responseCode: " + responseCode);
				return;
			}

			in = connection.getInputStream();
			// The target is opened only after a 200, so a failed request leaves an existing file
			// of that name alone.
			out = new FileOutputStream(targetFile);
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
			}
			out.flush();
			isDone = true;
			if (mDebug) Utile.LogDebug(TAG, "download, url: " + downloadUrl + ", " + total + " bytes to "
					+ targetFile.getAbsolutePath());
		} catch (Throwable e) {
			if (mDebug) Utile.LogError(TAG, "download, url: " + downloadUrl + ", Throwable: " + e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Throwable e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			// A broken download leaves no partial file.
			if (!isDone && targetFile != null && out != null) {
				Utile.DeleteFile(targetFile);
			}
		}
	}
}
