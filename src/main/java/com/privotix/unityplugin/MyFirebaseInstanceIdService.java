/*
 * Keeps a static copy-on-write list of token-refresh callbacks and calls them when Firebase
 * reports a new instance id token. getToken reads the current token on demand.
 */
package com.privotix.unityplugin;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseInstanceIdService";

    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new CopyOnWriteArrayList<IFirebaseTokenRefreshedCallback>();

    /**
     * Null and already registered callbacks are ignored, so each callback appears once.
     */
    public static void addListener(IFirebaseTokenRefreshedCallback callback)
    {
        if(callback != null && !mTokenRefreshedCallbackList.contains(callback))
        {
            mTokenRefreshedCallbackList.add(callback);

        }
    }

    public static void removeListener(IFirebaseTokenRefreshedCallback callback)
    {
        if(callback != null && mTokenRefreshedCallbackList.contains(callback))
        {
            mTokenRefreshedCallbackList.remove(callback);
        }
    }

    /**
     * Returns the value from FirebaseInstanceId as given, or an empty string if the call throws.
     */
    public static String getToken()
    {
        String token = "";
        try
        {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "getToken, Throwable: " + e.toString());
            }
        }
        return token;
    }

    /**
     * Callbacks receive no token, so each must call getToken to read the new one. A throwing
     * callback stops the ones after it.
     */
    public void onTokenRefresh()
    {
        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onTokenRefresh");
        }

        // A copy-on-write list: listeners may change on another thread while this runs.
        for(IFirebaseTokenRefreshedCallback callback : mTokenRefreshedCallbackList)
        {
            if(callback != null)
            {
                callback.onNotify();
            }
        }
    }
}
