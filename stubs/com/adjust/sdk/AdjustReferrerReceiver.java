// Stand-in for Adjust's install referrer receiver (not served): reads the "referrer" extra of the
// install broadcast and records it as an attribution click, here as a log line under "Adjust".
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URLDecoder;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        String decoded = referrer;
        try {
            decoded = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception e) {
            Log.w(Adjust.TAG, "referrer not URL-encoded, kept as is: " + e);
        }
        Log.i(Adjust.TAG, "install referrer: " + decoded);
    }
}
