// Stand-in for the Unity player (not served): the engine's current activity and its message
// channel to the game's scripts. Every message the plug-in sends is logged under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity the engine runs in; set by the Unity activity when it is created. */
    public static Activity currentActivity;

    /** Delivers a message to a method of a game object: here it is logged, one line a message. */
    public static void UnitySendMessage(String gameObject, String method, String text) {
        // Nothing reaches a script, while Unity calls the named method on the object.
        Log.i("Unity", gameObject + "." + method + "(" + text + ")");
    }
}
