/*
 * Two static hooks with fixed behaviour: IsStreaming always reports false, and onActivityResult
 * ignores its arguments and, unlike VKManager's, returns no answer.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * The YouTube live side. Nothing in this plug-in starts a YouTube stream, so it never streams and
 * has no activity result to take; FacebookManager asks it only so as not to stream twice.
 */
public class YouTubeStreamManager
{
    public static boolean IsStreaming()
    {
        return false;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
