/*
 * Static entry points called from Unity that drive live wallpaper creation, path lookup and system
 * wallpaper changes. Creation, cancelling and path queries go to the Wallpaper singleton, while
 * clearing and setting use Android's WallpaperManager and an intent directly. Creation results
 * return to Unity through UnitySendMessage on the game object stored by SetCallback, so
 * SetCallback must run before CreateLiveWallpaper for any message to reach Unity. The shared debug
 * flag gates all logging here.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public final class WallpaperManager {

    private final static String TAG="WallpaperManager";

    /**
     * SetDebug keeps this in step with the Wallpaper singleton's own debug flag.
     */
    private static boolean mDebug = false;
    /** Unity game object name for callback. */
    private static String mGameObjectName = "";

    public static void SetDebug(boolean isDebug)
    {
        mDebug = isDebug;
        Wallpaper.getInstance().setDebug(isDebug);
    }

    /**
     * A null name keeps the previous one, an empty string stops all messages to Unity, and
     * parametersJson is only logged.
     */
    public static void SetCallback(String gameObjectName,String parametersJson)
    {
        if(gameObjectName != null)
            mGameObjectName = gameObjectName;

        if(mDebug)
            Utile.LogDebug(TAG, "SetCallback, gameObjectName: "+mGameObjectName+", parametersJson: "+parametersJson);
    }

    /**
     * Runs on UnityPlayer.currentActivity; both callbacks read mGameObjectName when they fire, so
     * a SetCallback made after this call changes where later notifications go.
     */
    public static void CreateLiveWallpaper(String parametersJson)
    {
        if(mDebug)
            Utile.LogDebug(TAG, "CreateLiveWallpaper, parametersJson: "+parametersJson);

        Wallpaper.getInstance().createLiveWallpaper(UnityPlayer.currentActivity,
                parametersJson,
                new Wallpaper.ProgressCallback() {
                    @Override
                    public void onNotify(float progress) {
                        if (mDebug)
                            Utile.LogDebug(TAG, "CreateLiveWallpaper, ProgressCallback: " + progress);
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            // Progress reaches Unity as a string, so 0.5f arrives as "0.5".
                            UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLiveWallpaperProgress", String.valueOf(progress));
                        }
                    }
                },
                new Wallpaper.CompletedCallback() {
                    @Override
                    public void onNotify(boolean succeed,String errMsg) {
                        if(mDebug)
                            Utile.LogDebug(TAG, "CreateLiveWallpaper, CompletedCallback, succeeded: "+succeed+", errorMsg: "+errMsg);
                        if(mGameObjectName != null && !mGameObjectName.isEmpty()) {

                            // Only errMsg is passed to Unity; succeed appears only in the debug
                            // log.
                            UnityPlayer.UnitySendMessage(mGameObjectName, "OnCreateLiveWallpaperCompleted", errMsg);
                        }
                    }
                });
    }

    public static void Cancel()
    {
        if(mDebug)
            Utile.LogDebug(TAG, "Cancel");

        Wallpaper.getInstance().cancel();
    }

    public static String GetWallpaperFolderPath(Activity activity) {
        return Wallpaper.getInstance().getWallpaperFolderPath(activity);
    }

    public static String GetWallpaperVideoFilePath(Activity activity) {
        // Converts the File from Wallpaper into an absolute path string for Unity, as the cache
        // variant below does too.
        return Wallpaper.getInstance().getWallpaperVideoFile(activity).getAbsolutePath();
    }

    public static String GetWallpaperCacheFolderPath(Activity activity, String identity) {
        return Wallpaper.getInstance().getWallpaperCacheFolderPath(activity,identity);
    }

    public static String GetWallpaperVideoCacheFilePath(Activity activity, String identity) {
        return Wallpaper.getInstance().getWallpaperVideoCacheFile(activity, identity).getAbsolutePath();
    }

    public static boolean ClearWallpaper(Activity activity)
    {
        if(mDebug)
            Utile.LogDebug(TAG, "ClearWallpaper, activity: "+ activity);

        boolean result = false;
        // Any Throwable gives false instead of propagating to the Unity caller.
        try{
            android.app.WallpaperManager wallpaperManager = android.app.WallpaperManager.getInstance(activity);
            wallpaperManager.clear();
            result = true;
        }catch (Throwable e){
            if(mDebug)
                Utile.LogError(TAG, "ClearWallpaper, Throwable: "+e.toString());
            result = false;
        }
        return result;
    }

    public static boolean SetLiveWallpaper(Activity activity) {

        if(mDebug)
            Utile.LogDebug(TAG, "SetLiveWallpaper, activity: "+ activity);

        try{
            Intent intent = null;
            // Before API 16 the generic live wallpaper chooser opens; from API 16 the change
            // screen opens with MyVideoWallpaperService in this app's package preselected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                intent = new Intent(android.app.WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            } else {
                ComponentName component = new ComponentName(activity.getPackageName(), MyVideoWallpaperService.class.getName());
                intent = new Intent(android.app.WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(android.app.WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
            }
            // True means only that the screen was launched, not that the user applied the
            // wallpaper; a throw, such as no activity handling the intent, gives false.
            activity.startActivity(intent);
            return true;
        }catch (Throwable e){
            if(mDebug)
                Utile.LogError(TAG, "SetLiveWallpaper, Throwable: "+e.toString());
        }

        return false;
    }
}
