/*
 * Static entry points that wrap the ExceptionHandler singleton: they forward the debug flag,
 * install, uninstall and stored-exception queries to it. SetCallback registers a handler callback
 * that relays each notification to a Unity GameObject method through UnitySendMessage. The target
 * object and method names are kept in static fields that SetCallback writes and the callback
 * reads.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class ExceptionHandlerManager {
    private static final String TAG = "ExceptionHandlerManager";
    /**
     * Gates this class's logging, including logging inside the registered callback, and is also
     * pushed to the handler by SetDebug.
     */
    private static boolean mDebug = false;
    private static String mGameObjectName = "";
    private static String mGameObjectMethodName = "";

    public static void SetDebug(boolean debug) {
        mDebug = debug;

        ExceptionHandler.getInstance().setDebug(debug);
    }

    /**
     * A null argument keeps the name stored earlier, so either name can be updated alone. A new
     * callback object is registered on every call.
     */
    public static void SetCallback(String gameObjectName, String methodName) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        if (methodName != null) {
            mGameObjectMethodName = methodName;
        }

        if (mDebug) {
            Log.d(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", methodName: " + mGameObjectMethodName);
        }

        ExceptionHandler.getInstance().setCallback(new ExceptionHandler.HandleCallback() {
            @Override
            public void onNotify() {
                // The callback reads the static fields when it fires, not when it was registered,
                // so a later SetCallback retargets it.
                if (mDebug) {
                    Log.d(TAG,
                            "onNotify, UnitySendMessage, gameObjectName: " + mGameObjectName + ", methodName: " + mGameObjectMethodName);
                }

                // With an empty object or method name nothing is sent. Any Throwable from the send
                // is swallowed, so a failure never escapes the callback.
                try {
                    if (mGameObjectName != null && !mGameObjectName.isEmpty() && mGameObjectMethodName != null
                            && !mGameObjectMethodName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(mGameObjectName, mGameObjectMethodName, "");
                    }
                } catch (Throwable e) {
                    if (mDebug) {
                        Log.e(TAG, "onNotify, UnitySendMessage Throwable: " + e.toString());
                    }
                }
            }
        });
    }

    public static void Install(Context context) {
        ExceptionHandler.getInstance().install(context);
    }

    public static void Uninstall() {
        ExceptionHandler.getInstance().uninstall();
    }

    public static String GetUncaughtException(boolean isDelete) {
        return ExceptionHandler.getInstance().getUncaughtException(isDelete);
    }

    /**
     * Always throws, and nothing in this class catches the exception.
     */
    public static void Raise() {
        throw new NullPointerException("java-oops");
    }

    public static String GetStackInfo() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The frames are joined with no separator between them.
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            sb.append(stackTraceElement.toString());
        }

        return sb.toString();
    }
}
