/*
 * Exposes static entry points that Unity calls to share content, and routes them to the one
 * SocialShare instance. Callers set the context with Init, then call Setup to obtain the instance;
 * share calls made before Setup succeeds only log and return. ShareMultipleImage turns a
 * semicolon-separated string into a list of paths. onActivityResult packs each activity result
 * into JSON and sends it to the game object named by SetCallback. SetDebug switches debug logging
 * here and in SocialShare together.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialShareManager {
    private static final String TAG = "SocialShareManager";

    private static Context mContext = null;
    private static SocialShare mSocialShare = null;
    private static boolean mDebug = false;
    private static String mGameObjectName = "";

    /**
     * Set log
     * @param debug
     */
    public static void SetDebug(boolean debug) {
        mDebug = debug;
        // Also switches logging in SocialShare, which keeps its own separate flag.
        SocialShare.SetDebug(debug);
    }

    /**
     * Set Unity GameObject name to send message
     * @param unityCallbackObject
     */
    public static void SetCallback(String unityCallbackObject) {
        mGameObjectName = unityCallbackObject;
    }

    /**
     * Init Share Manager
     * @param context
     */
    public static void Init(Context context) {
        mContext = context;
    }

    /**
     * Setup instance
     */
    public static void Setup() {
        // Without a context, Setup leaves mSocialShare null, and every share call after it logs
        // and returns.
        if(mContext == null) {
            if(mDebug) Log.e(TAG, "Setup, context is null");
            return;
        }

        // Only the first successful Setup fetches the instance; later calls keep it, even after
        // Init has set a new context.
        if(mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(mContext);
        }
    }

    /**
     * Share text
     * @param dialog_title
     * @param title
     * @param text
     */
    public static void ShareText(String dialog_title, String title, String text) {
        if(mSocialShare == null) {
            if(mDebug) Log.e(TAG, "shareText, mSocialShare is null");
            return;
        }

        mSocialShare.shareText(dialog_title, title, text);
    }

    /**
     * Share single image
     * @param dialog_title
     * @param title
     * @param content
     * @param imagePath
     */
    public static void ShareSingleImage(String dialog_title, String title, String content, String imagePath) {
        if(mSocialShare == null) {
            if(mDebug) Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            return;
        }
        mSocialShare.shareSingleImage(dialog_title, title, content, imagePath);
    }

    /**
     * Share Multiple Image
     * @param dialog_title
     * @param title
     * @param content
     * @param params
     */
    public static void ShareMultipleImage(String dialog_title, String title, String content, Map<String, Object> params) {
        if(mSocialShare == null) {
            if(mDebug) Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            return;
        }

        // Stays null when params is null or the entry is missing, empty or not a String;
        // SocialShare then shares text only.
        List<String> imagePaths = null;

        if(params != null) {
            try {
                String datas = (String)params.get("ImagePaths");
                if(datas != null && !datas.isEmpty()) {
                    // Example: "a.png;;b.png" splits into a.png, an empty string and b.png, and
                    // the empty piece is dropped, giving two paths.
                    String[] arr_data = datas.split(";");
                    if(arr_data != null) {
                        imagePaths = new ArrayList<>();
                        for(int i=0; i<arr_data.length; ++i) {
                            String path = arr_data[i];
                            if(path != null && !path.isEmpty()) {
                                imagePaths.add(path);
                            }
                        }
                    }
                }
            } catch(Throwable e) {
                if(mDebug) Log.e(TAG, "shareMultipleImage, error: "+e.toString());
            }
        }

        mSocialShare.shareMultipleImage(dialog_title, title, content, imagePaths);
    }

    /**
     * Share video
     * @param dialog_title
     * @param title
     * @param content
     * @param videoPath
     */
    public static void ShareVideo(String dialog_title, String title, String content, String videoPath) {
        if(mSocialShare == null) {
            if(mDebug) Log.e(TAG, "ShareVideo, mSocialShare is null");
            return;
        }
        mSocialShare.shareVideo(dialog_title, title, content, videoPath);
    }

    /**
     * handle back data activity result
     * @param requestCode
     * @param responseCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent data) {
        if(mDebug) Log.d(TAG, "onActivityResult, requestCode: "+requestCode+", resultCode: "+responseCode+", data: "+data);

        if(mSocialShare != null) {
            mSocialShare.onActivityResult(requestCode, responseCode, data);
        }

        // Without a receiver name nothing is sent to Unity, though the result has already been
        // forwarded to SocialShare above.
        if(mGameObjectName == null || mGameObjectName.isEmpty()) return;
        // Every request code is reported, not only the share ones. Example: requestCode 35,
        // resultCode 0 and null data give JSON with requestCode 35, resultCode 0 and data ""; key
        // order in the string is not fixed because the map is a HashMap.
        Map<String, Object> results = new HashMap<>();
        results.put("requestCode", requestCode);
        results.put("resultCode", responseCode);
        if(data != null) results.put("data", data.toString());
        else results.put("data", "");

        // If building the JSON throws, msg stays empty and is still sent.
        String msg = "";
        try {
            JSONObject json = new JSONObject(results);
            msg = json.toString();
        } catch(Throwable e) {
            if(mDebug) Log.e(TAG, "onActivityResult, error: "+e.toString());
        }

        if(mDebug) Log.w(TAG, "onActivityResult, msg: "+msg);
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnShareResult", msg);
    }

}
