/*
 * Runs one screen stream at a time. start clears any earlier run, launches the capture request and
 * parks the caller's callback. onActivityResult stores the grant in the static fields and binds
 * the service, and the connection callback starts streaming, then polls until the service reports
 * streaming or the timeout passes. mStartCallback is the single pending-start slot shared by every
 * step, and answerStart empties it before calling out, so a start is answered at most once.
 * stopService undoes polling, streaming and binding, and serves both stop and every failure path.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Streams the screen to a live event's ingestion address through StreamService. start asks for the
 * screen-capture grant, whose answer the host hands to onActivityResult (through
 * FacebookManager.onActivityResult); with the grant it binds StreamService, starts streaming and
 * reports through the callback once the pusher is connected, or false when the grant is refused,
 * the service cannot be bound or the stream has not come up in time.
 */
public class ShareStream
{
    private static final String TAG = "ShareStream";

    /**
     * Must stay distinct from the other request codes the Unity activity hands on.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 5001;

    /**
     * How long the pusher may take to connect, and how often the service is asked meanwhile.
     */
    private static final long START_TIMEOUT_MS = 5000;
    /**
     * With these values the check runs at most about 50 times (5000 / 100) before giving up.
     */
    private static final long START_CHECK_MS = 100;

    /**
     * The screen-capture grant, set in onActivityResult and consumed (then cleared) by
     * StreamService when it creates its projection.
     */
    public static int mResultCode = 0;
    /**
     * When set here, mResultCode always holds Activity.RESULT_OK, because onActivityResult returns
     * earlier for any other result.
     */
    public static Intent mResultIntent = null;

    public interface OnStartPushCallback
    {
        void onStartPush(boolean bOk);
    }

    private final Activity mActivity;
    /**
     * Bound to the main looper, so the mCheckStarted polls run on the main thread whichever thread
     * called start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only logged by stop; start overwrites it after stopping, so stop's log names the outgoing
     * event.
     */
    private String mEventId = "";
    private String mIngestionAddress = "";
    /**
     * Set while a start waits for the grant, the binding or the connection; cleared when it is
     * answered.
     */
    private OnStartPushCallback mStartCallback = null;
    private StreamService mService = null;
    /**
     * True only after bindService returned true, so unbindService is never called for a failed
     * bind.
     */
    private boolean mBound = false;
    /**
     * Taken right after startStreaming returns, so time spent in the permission dialog does not
     * count toward the timeout.
     */
    private long mStartTime = 0;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if (Utile.isDebug()) Utile.LogDebug(TAG, "onServiceConnected: " + name);

            try {
                // Any throw, from the binder cast or from startStreaming, lands in the catch,
                // which unbinds and answers false.
                mService = ((StreamService.LocalBinder) binder).getService();
                mService.startStreaming(mIngestionAddress);
                mStartTime = System.currentTimeMillis();
                // The first check runs inline, so a service already streaming answers true without
                // any delay.
                mCheckStarted.run();
            } catch (Throwable t) {
                if (Utile.isDebug()) Utile.LogError(TAG, "start streaming, error: " + t.toString());
                stopService();
                answerStart(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "onServiceDisconnected: " + name);

            // Only the reference is dropped. mBound stays true, so a later stopService still
            // unbinds, and a pending check sees null and answers false on its next run.
            mService = null;
        }
    };

    /**
     * Waits for the pusher to connect: StreamService streams only from its connected callback.
     */
    private final Runnable mCheckStarted = new Runnable()
    {
        @Override
        public void run()
        {
            // Once the start is answered or stopped, this stops the polling.
            if (mStartCallback == null)
                return;

            if (mService != null && mService.isStreaming())
            {
                answerStart(true);
            }
            else if (mService == null || System.currentTimeMillis() - mStartTime >= START_TIMEOUT_MS)
            {
                if (Utile.isDebug()) Utile.LogError(TAG, "start, stream not up: " + mIngestionAddress);
                stopService();
                answerStart(false);
            }
            else
            {
                mHandler.postDelayed(this, START_CHECK_MS);
            }
        }
    };

    public ShareStream(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Starts streaming to ingestionAddress, after a stream already running is stopped. A start
     * still waiting is answered false first.
     */
    public void start(String eventId, String ingestionAddress, OnStartPushCallback callback)
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "start, eventId: " + eventId + ", ingestionAddress: " + ingestionAddress);

        // The old callback is answered false before the new one is stored, so it never receives
        // this start's result.
        stop();

        mEventId = eventId;
        mIngestionAddress = ingestionAddress;
        mStartCallback = callback;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The answer arrives later through onActivityResult, and mStartCallback stays set
            // until then. A null manager or a failed launch lands in the catch and answers false
            // at once.
            mActivity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
        } catch (Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "start, screen capture request, error: " + t.toString());
            answerStart(false);
        }
    }

    /**
     * The answer to the screen-capture request; other request codes are not this class's.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE)
            return;

        if (Utile.isDebug()) Utile.LogDebug(TAG, "onActivityResult, screen capture, resultCode: " + resultCode);

        // With no start pending, for example after stop, the grant is neither stored nor used.
        if (mStartCallback == null)
        {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "onActivityResult, no start is waiting");
            return;
        }

        if (resultCode != Activity.RESULT_OK)
        {
            if (Utile.isDebug()) Utile.LogError(TAG, "onActivityResult, screen capture refused");
            answerStart(false);
            return;
        }

        // Stored before bindService, so the grant is in place by the time the service goes to use
        // it.
        mResultCode = resultCode;
        mResultIntent = data;
        try {
            // The flow continues in mConnection.onServiceConnected. A throw leaves mBound false,
            // which the check below handles.
            mBound = mActivity.bindService(new Intent(mActivity, StreamService.class), mConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            if (Utile.isDebug()) Utile.LogError(TAG, "onActivityResult, bindService, error: " + t.toString());
        }
        if (!mBound)
        {
            if (Utile.isDebug()) Utile.LogError(TAG, "onActivityResult, " + FacebookManager.ERROR_CONNECT_FAILED);
            answerStart(false);
        }
    }

    /**
     * Stops the stream and unbinds the service. A start still waiting is answered false.
     */
    public void stop()
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "stop, eventId: " + mEventId);

        // The stream goes down before a waiting caller hears false.
        stopService();
        if (mStartCallback != null)
        {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "stop, start not finished");
            answerStart(false);
        }
    }

    public boolean isStreaming()
    {
        // Turns false as soon as the service disconnects, since that clears mService.
        return mService != null && mService.isStreaming();
    }

    /**
     * Mutes the device microphone, which the stream's audio records.
     */
    public void setMicrophoneMute(boolean mute)
    {
        if (Utile.isDebug()) Utile.LogDebug(TAG, "setMicrophoneMute: " + mute);

        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // This is the device-wide microphone setting, and stop never resets it.
        audioManager.setMicrophoneMute(mute);
    }

    private void stopService()
    {
        // Removed first, so a queued check cannot run against a service being torn down.
        mHandler.removeCallbacks(mCheckStarted);
        if (mService != null)
        {
            try {
                mService.stopStreaming();
            } catch (Throwable t) {
                if (Utile.isDebug()) Utile.LogError(TAG, "stopStreaming, error: " + t.toString());
            }
            // Cleared even when stopStreaming threw.
            mService = null;
        }
        if (mBound)
        {
            // Reset before unbinding, so a throw from unbindService cannot cause a second unbind
            // later.
            mBound = false;
            try {
                mActivity.unbindService(mConnection);
            } catch (Throwable t) {
                if (Utile.isDebug()) Utile.LogError(TAG, "unbindService, error: " + t.toString());
            }
        }
    }

    private void answerStart(boolean bOk)
    {
        // The slot is cleared before the call, so a callback that calls start or stop again is not
        // answered twice and can park a new start.
        OnStartPushCallback callback = mStartCallback;
        mStartCallback = null;
        if (callback != null)
            callback.onStartPush(bOk);
    }
}
