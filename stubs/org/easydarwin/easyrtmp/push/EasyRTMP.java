// Stand-in for the EasyRTMP native RTMP pusher (not served; there is no native library here).
// The library checks its licence (the activation key of setKey) before it pushes; this stand-in
// keeps that check in force and never activates a key: initPush reports the connect failure (3)
// and pushes nothing, whatever the key. Only a test's own call, setActivatedForTest, may mark it
// activated, to test the push path behind the check. Behind it, initPush reports connecting (1)
// then connected (2) for an rtmp:// or rtmps:// address with a host, the error state (7) for
// anything else. Pushed frames are counted, not sent; frames pushed while bPause is set are
// dropped. stop() logs the totals under the tag "EasyRTMP".
package org.easydarwin.easyrtmp.push;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class EasyRTMP {
    private static final String TAG = "EasyRTMP";
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CONNECT_FAILED = 3;
    private static final int STATE_ERROR = 7;
    private static final int TYPE_VIDEO = 1;

    /** While set, pushed frames are dropped; the connection stays up. */
    public static volatile boolean bPause = false;
    private static String key;
    private static volatile boolean activatedByTest = false;

    public interface OnInitPusherCallback {
        void onCallback(int callbackType);
    }

    private String url;
    private boolean connected;
    private long videoFrames, videoBytes, audioFrames, audioBytes, dropped;

    /** This pusher needs no native library, so it is always available. */
    public static boolean isValidate() {
        return true;
    }

    public static void setKey(String activationKey) {
        key = activationKey;
        Log.i(TAG, "key set: " + (activationKey == null || activationKey.isEmpty() ? "(none)" : "yes"));
    }

    /** For tests only: marks the licence activated, or not. Nothing else activates it. */
    public static void setActivatedForTest(boolean activated) {
        activatedByTest = activated;
    }

    public void initPush(String address, Context context, OnInitPusherCallback callback) {
        if (!activatedByTest) {
            Log.e(TAG, "initPush: licence not activated" + (key == null || key.isEmpty() ? " (no key set)" : ""));
            report(callback, STATE_CONNECT_FAILED);
            return;
        }
        Uri uri = address == null ? null : Uri.parse(address);
        String scheme = uri == null ? null : uri.getScheme();
        boolean rtmp = scheme != null && (scheme.equalsIgnoreCase("rtmp") || scheme.equalsIgnoreCase("rtmps"))
                && uri.getHost() != null && !uri.getHost().isEmpty();
        if (!rtmp) {
            Log.e(TAG, "initPush: not an rtmp address: " + address);
            report(callback, STATE_ERROR);
            return;
        }
        synchronized (this) {
            url = address;
            videoFrames = videoBytes = audioFrames = audioBytes = dropped = 0;
        }
        Log.i(TAG, "initPush: " + address + (key == null ? " (no key set)" : ""));
        report(callback, STATE_CONNECTING);
        // No connection is opened, so any host passes, even one with no RTMP server behind it,
        // while the native pusher connects to the address before it reports connected.
        synchronized (this) {
            connected = true;
        }
        report(callback, STATE_CONNECTED);
    }

    /** Takes one frame (type 1 video, 2 audio); ignored when not connected or out of bounds. */
    public synchronized void push(byte[] data, int offset, int length, long timestamp, int type) {
        if (!connected || data == null || offset < 0 || length <= 0 || offset + length > data.length) {
            return;
        }
        if (bPause) {
            dropped++;
        } else if (type == TYPE_VIDEO) {
            videoFrames++;
            videoBytes += length;
        } else {
            audioFrames++;
            audioBytes += length;
        }
    }

    public synchronized void stop() {
        if (!connected) {
            return;
        }
        connected = false;
        Log.i(TAG, "stop: " + url + ": " + videoFrames + " video frames (" + videoBytes + " bytes), "
                + audioFrames + " audio frames (" + audioBytes + " bytes), " + dropped + " dropped while paused");
    }

    private static void report(OnInitPusherCallback callback, int state) {
        if (callback != null) {
            callback.onCallback(state);
        }
    }
}
