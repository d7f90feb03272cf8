// Stand-in for UniWebView's Android plug-in activity (not served): the Unity player activity the
// game's own activity extends. Creating it makes it the engine's current activity.
package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only sets currentActivity; Unity's activity also creates its player.
        UnityPlayer.currentActivity = this;
    }
}
