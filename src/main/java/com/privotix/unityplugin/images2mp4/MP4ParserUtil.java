/*
 * Checks a merge request and hands it to VideoComposer, turning any thrown error into a false
 * result.
 */
package com.privotix.unityplugin.images2mp4;

import com.privotix.unityplugin.Utile;

import java.util.ArrayList;

public class MP4ParserUtil {

    private static final String TAG = "MP4ParserUtil";

    /**
     * Null or empty arguments return false before any composer is made; join empties videoList
     * when it finishes.
     */
    public static boolean merge(String outputFilePath,
                                ArrayList<String> videoList){
            boolean result = false;
            if (outputFilePath == null
                    || outputFilePath.isEmpty()
                    || videoList == null
                    || videoList.isEmpty())
                return false;

            try {
                VideoComposer composer = new VideoComposer(videoList,outputFilePath);
                result = composer.join();
            } catch (Throwable e) {
                if (Utile.isDebug())
                    Utile.LogError(TAG, "merge, Throwable: " + e.toString());
            }

            return result;
    }
}
