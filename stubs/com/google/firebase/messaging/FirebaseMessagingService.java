// Stand-in for Firebase's messaging service (not served): a Service that, started with the
// action com.google.firebase.MESSAGING_EVENT, builds a RemoteMessage from the intent's extras,
// hands it to onMessageReceived and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGE.equals(action)) {
            Bundle extras = intent.getExtras();
            // Every message comes here, including a notification message while the app is in the
            // background, which Firebase would show in the tray instead.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else {
            Log.w("FirebaseMessaging", "unknown service action: " + action);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
