/*
 * Captures the device screen through MediaProjection into an H.264 MediaCodec encoder and pushes
 * the encoded frames, with audio from AudioStream, to an RTMP URL via EasyRTMP. A bound client
 * calls startStreaming, which sizes the capture from the default display, configures the encoder
 * and its input Surface, then asks EasyRTMP to connect. Only when the connection callback reports
 * state 2 does startPush start a thread draining encoder output and create the virtual display
 * that draws into that Surface. stopStreaming ends the thread, stops audio and RTMP, then frees
 * encoder, Surface and virtual display. The static setters take effect at the next startStreaming.
 */
package com.privotix.unityplugin;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.easydarwin.easyrtmp.audio.AudioStream;
import org.easydarwin.easyrtmp.push.EasyRTMP;

public class StreamService extends Service {
    private final static String TAG = "StreamService";

    private final IBinder binder = new LocalBinder();
    private WindowManager wm;
    private MediaProjectionManager mMpmngr;
    private MediaProjection mMpj;

    private VirtualDisplay mVirtualDisplay;
    private MediaCodec mMediaCodec;
    private Surface mSurface;

    private int windowWidth;
    private int windowHeight;
    private int screenDensity;

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Volatile because stopPush clears it from another thread while the push loop polls it on each
     * pass to decide whether to keep running.
     */
    private volatile Thread mPushThread;
    private static AudioStream mAudioStream;
    /**
     * Reused for every frame sent to EasyRTMP; allocated on the push thread at width*height*1.5
     * bytes.
     */
    private byte[] mH264Buffer;

    /**
     * Time of the last requested sync frame; the push loop asks the encoder for a new key frame
     * once 3000 ms have passed since it.
     */
    private long timeStamp = System.currentTimeMillis();
    /**
     * Latest SPS/PPS output from the encoder, prepended to each key frame; key frames that arrive
     * while this is still null are not pushed.
     */
    private byte[] mPpsSps;
    private boolean mIsStreaming = false;

    static EasyRTMP mEasyRTMP;
    private static String mRTMPUrl = "";
    private static int mFPS = 30;//帧率
    private static int mBitrate = 1200 * 1000;//发射端码率
    private static int mIFrameInterval = 2;//关键帧间隔 seconds
    private static float mScreenScale = 1.0f;//screen zoom out scale

    /**
     * getService hands the bound client this same service instance, so it can call startStreaming
     * and stopStreaming directly.
     */
    public class LocalBinder extends Binder {
        StreamService getService() {
            return StreamService.this;
        }
    }

    @Override
    public void onCreate() {
        if (YouTubeApi.DEBUG) Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        if (YouTubeApi.DEBUG) Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (YouTubeApi.DEBUG) Log.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (YouTubeApi.DEBUG) Log.d(TAG, "onUnbind");
        // Returning false means onRebind is not called when a client binds again later.
        return false;
    }

    /**
     * Values outside 1..60 are ignored and the previous rate stays; configureMedia reads it at the
     * next startStreaming.
     */
    public static void setFPS(int fps) {
        if (fps > 0 && fps <= 60)
            mFPS = fps;
    }

    /**
     * Accepts 1..4000000 bits per second; anything else keeps the current value.
     */
    public static void setBitrate(int bitrate) {
        if (bitrate > 0 && bitrate <= 4000000)
            mBitrate = bitrate;
    }

    public static void setIFrameInterval(int seconds) {
        if (seconds > 0)
            mIFrameInterval = seconds;
    }

    /**
     * Zero or negative scales are ignored; values above 1 are accepted and enlarge the capture.
     */
    public static void setScreenScale(float scale) {
        if (scale <= 0) return;
        mScreenScale = scale;
    }

    /**
     * Must run after createEnvironment, since the encoder is sized from windowWidth and
     * windowHeight, and before startVirtualDisplay, which renders into the mSurface created here.
     */
    private void configureMedia() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, windowWidth, windowHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, mFPS);
        // In microseconds: at 30 fps, 1000000 / 30 = 33333, so a static screen still yields
        // frames.
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / mFPS);

        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            if (YouTubeApi.DEBUG) e.printStackTrace();
        }
        if (mMediaCodec != null) {
            // MediaCodec requires configure before createInputSurface, and createInputSurface
            // before start, for Surface input.
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mMediaCodec.createInputSurface();
            mMediaCodec.start();
        }
    }

    private void createEnvironment() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.densityDpi;

        // Compound assignment truncates the float product back to int: 1080 at scale 0.5 gives
        // 540, and 1081 also gives 540.
        windowWidth *= mScreenScale;
        windowHeight *= mScreenScale;
    }

    private void startVirtualDisplay() {
        if (mMpj == null) {
            // Builds the projection from the result code and Intent stored in ShareStream, then
            // clears both so that grant is consumed by this one projection.
            mMpj = mMpmngr.getMediaProjection(ShareStream.mResultCode, ShareStream.mResultIntent);
            ShareStream.mResultCode = 0;
            ShareStream.mResultIntent = null;
        }

        try {
            // Mirrors the screen into mSurface, the encoder's input, so each frame drawn there is
            // encoded; a failure is only logged and leaves mVirtualDisplay unset.
            mVirtualDisplay = mMpj.createVirtualDisplay("record_screen", windowWidth, windowHeight,
                    screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR |
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION |
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
        } catch (Throwable e) {
            if (YouTubeApi.DEBUG) Log.e(TAG, "startVirtualDisplay, error: " + e.toString());
        }
    }

    public void startStreaming(String url) {
        if (YouTubeApi.DEBUG) Log.d(TAG, "startStreaming: " + url);
        mRTMPUrl = url;
        showForegroundNotification();
        mMpmngr = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
        // Order matters: capture size first, then encoder and Surface, then the pusher whose
        // callback starts the push that uses both.
        createEnvironment();
        configureMedia();
        mEasyRTMP = new EasyRTMP();
        // AudioStream gets the same EasyRTMP instance, so audio and video share one pusher;
        // recording itself starts on the push thread.
        mAudioStream = new AudioStream(mEasyRTMP);
        // Only state 2 starts pushing; every other state is at most logged, so a failed connection
        // leaves the encoder configured but idle until stopStreaming.
        EasyRTMP.OnInitPusherCallback callback = new EasyRTMP.OnInitPusherCallback() {
            @Override
            public void onCallback(int callbackType) {
                if (callbackType == 1) {
                    if (YouTubeApi.DEBUG) Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTING, ...");
                    return;
                } else if (callbackType == 2) {
                    if (YouTubeApi.DEBUG) Log.d(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_CONNECTED, startPush");
                    startPush();
                } else if (callbackType == 3 || callbackType == 4) {
                    if (YouTubeApi.DEBUG) Log.e(TAG, "OnInitPusherCallback, mEasyRTMP connected failed or abort: " + callbackType);
                } else if (callbackType == 5) {
                    // state 5 is ignored
                } else if (callbackType == 6) {
                    if (YouTubeApi.DEBUG) Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_DISCONNECTED");
                } else if (callbackType == 7) {
                    if (YouTubeApi.DEBUG) Log.e(TAG, "OnInitPusherCallback: EASY_RTMP_STATE_ERROR");
                } else {
                    if (YouTubeApi.DEBUG) Log.e(TAG, "OnInitPusherCallback: " + callbackType);
                }
            }
        };
        // isStreaming becomes true only through startPush, reached from the callback's state 2,
        // not from this method itself.
        mEasyRTMP.initPush(mRTMPUrl, getApplicationContext(), callback);
    }

    public void stopStreaming() {
        if (YouTubeApi.DEBUG) Log.d(TAG, "stopStreaming");
        // stopPush runs first so the push thread has exited before release stops and frees the
        // encoder it dequeues from.
        stopPush();
        release();
        // Clearing mMpj makes the next startVirtualDisplay build a new projection from
        // ShareStream.
        if (mMpj != null) {
            mMpj.stop();
            mMpj = null;
        }
        stopForeground(true);
    }

    public boolean isStreaming() {
        return mIsStreaming;
    }

    private void showForegroundNotification() {
    }

    private void startPush() {
        // The guard makes repeated state-2 callbacks start only one push thread and one virtual
        // display.
        if (mPushThread == null) {
            mPushThread = new Thread() {
                @Override
                public void run() {
                    if (YouTubeApi.DEBUG) Log.e(TAG, "startPush, windowWidth: " + windowWidth
                        + ", windowHeight: " + windowHeight);

                    mAudioStream.startRecord();
                    // For example 1080 x 1920 x 1.5 = 3110400 bytes.
                    mH264Buffer = new byte[(int) (windowWidth * windowHeight * 1.5)];
                    timeStamp = System.currentTimeMillis();

                    // Runs until stopPush sets mPushThread to null; each pass waits up to 10000
                    // microseconds for encoder output.
                    while (mPushThread != null) {
                        try {
                            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 10000);
                            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException ie) {
                                }
                            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                                if (YouTubeApi.DEBUG) Log.e(TAG, "encoder output format changed:: " + newFormat);
                            } else if (index >= 0) {
                                ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(index);
                                // Reads the NAL unit type from the byte after the 4-byte start
                                // code: 7 is SPS, 8 PPS, 5 an IDR key frame, anything else a
                                // non-key slice.
                                int type = outputBuffer.get(4) & 0x1F;
                                if (type == 7 || type == 8) {
                                    // SPS/PPS: kept to prepend to the next key frame
                                    byte[] outData = new byte[mBufferInfo.size];
                                    outputBuffer.get(outData);
                                    mPpsSps = outData;
                                } else if (type == 5) {
                                    if (mPpsSps != null) {
                                        // Sent as SPS/PPS followed by the frame: a 30-byte SPS/PPS
                                        // and a 20000-byte frame push 20030 bytes.
                                        System.arraycopy(mPpsSps, 0, mH264Buffer, 0, mPpsSps.length);
                                        outputBuffer.get(mH264Buffer, mPpsSps.length, mBufferInfo.size);
                                        mEasyRTMP.push(mH264Buffer, 0, mPpsSps.length + mBufferInfo.size, System.currentTimeMillis(), 1);
                                    }
                                } else {
                                    outputBuffer.get(mH264Buffer, 0, mBufferInfo.size);
                                    // At most once per 3000 ms, and only on Android M and later,
                                    // asks the encoder for a sync frame so key frames keep coming
                                    // between configured intervals.
                                    if (System.currentTimeMillis() - timeStamp >= 3000) {
                                        timeStamp = System.currentTimeMillis();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Bundle params = new Bundle();
                                            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                                            mMediaCodec.setParameters(params);
                                        }
                                    }
                                    mEasyRTMP.push(mH264Buffer, 0, mBufferInfo.size, System.currentTimeMillis(), 1);
                                }
                                // Each dequeued index is handed back so the encoder can reuse the
                                // slot; render is false since output goes to RTMP, not a display.
                                mMediaCodec.releaseOutputBuffer(index, false);
                            }
                        } catch (Throwable e) {
                            // Errors are logged and the loop continues rather than ending the
                            // thread.
                            if (YouTubeApi.DEBUG) Log.e("mMediaCodec", "dequeue buffer error: " + e.toString());
                        }
                    }
                }
            };
            mPushThread.start();
            // The virtual display is created only here, so encoding starts once the pusher reports
            // it is connected.
            startVirtualDisplay();
            mIsStreaming = true;
        }
    }

    private void stopPush() {
        // The local copy lets the field be cleared first, which ends the loop, and then the same
        // thread be joined.
        Thread thread = mPushThread;
        if (thread != null) {
            mPushThread = null;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // These statics are nulled so the next startStreaming creates fresh instances.
        if (mAudioStream != null) {
            mAudioStream.stop();
            mAudioStream = null;
        }

        if (mEasyRTMP != null) {
            mEasyRTMP.stop();
            mEasyRTMP = null;
        }
        mIsStreaming = false;
    }

    /**
     * The encoder is stopped before it and its input Surface are freed; the virtual display that
     * draws into that Surface is released last.
     */
    private void release() {
        if (YouTubeApi.DEBUG) Log.i(TAG, " release() ");

        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }
}
