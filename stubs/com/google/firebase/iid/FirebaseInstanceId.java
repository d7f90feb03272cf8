// Stand-in for Firebase Instance ID (not served: the real one needs the Play services host for a
// token). getToken answers one token made on first use and kept for the app install (in the
// application's SharedPreferences); a new token is announced to the app's instance-id service
// with the action com.google.firebase.INSTANCE_ID_EVENT. Without an initialised FirebaseApp the
// token is null.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        Context context;
        try {
            context = FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException noApp) {
            Log.w(TAG, "getToken: FirebaseApp is not initialized");
            return null;
        }
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            // The token is made locally from random bytes, whereas the real one is issued by
            // Firebase's servers and may be null on a first call while it is being fetched.
            token = random(8) + ":" + random(105);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        Log.i(TAG, "new token: " + token);
        Intent refresh = new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH);
        refresh.setPackage(context.getPackageName());
        try {
            context.startService(refresh);
        } catch (RuntimeException e) {
            Log.w(TAG, "token refresh not delivered: " + e);
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
