/*
 * Static front end that forwards settings and listen calls to the ScreenshotListener instance and
 * relays its two callbacks to a named Unity GameObject through UnitySendMessage. SetCallback
 * stores that name, and until it is non-empty, messages are dropped; they are also dropped while
 * the app is not in the foreground.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

public final class ScreenshotManager 
{
	private static final String TAG = "ScreenshotManager";	

	/**
	 * Mirrors the listener's debug flag; SetDebug sets both.
	 */
	private static boolean mDebug = false;
    private static String mGameObjectName = "";
    
    public static void SetDebug(boolean debug)
    {
    	mDebug = debug;
    	ScreenshotListener.getInstance().setDebug(debug);
    }	
    
    /**
     * A null name keeps the previous one; parametersJson is only logged.
     */
    public static void SetCallback(String gameObjectName, String parametersJson)
    {
    	if (gameObjectName != null)
    	{
    		mGameObjectName = gameObjectName;
		}    	
    	
    	if (mDebug)
    	{
			Utile.LogDebug(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
		}
    }
    
    public static void AddKeyword(String keyword)
    {
    	ScreenshotListener.getInstance().addKeyword(keyword);
    }

    public static void RemoveKeyword(String keyword)
    {
    	ScreenshotListener.getInstance().removeKeyword(keyword);
    }
    
    public static void StartListen(String parametersJson)
    {
    	if (mDebug)
    	{
			Utile.LogDebug(TAG, "StartListen, parametersJson: " + parametersJson);
		}
    	
    	// UnityPlayer.currentActivity serves as the Context; if it is null the listener logs and
    	// returns without listening.
    	ScreenshotListener.getInstance().startListen(UnityPlayer.currentActivity, new ScreenshotListener.MediaContentChangedCallback()
    	{
			@Override
			public void onNotify(final String errorMsg) 
			{
		    	if (mDebug)
		    	{
					Utile.LogDebug(TAG, "startListen, MediaContentChangedCallback: " + errorMsg);
				}

		    	// Checked on each notification, so a change arriving while the app is in the
		    	// background sends nothing to Unity.
		    	final boolean isAppInForeground = Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName());
		    	if (!isAppInForeground)
		    	{
		    		return;
		    	}
		    	
				if ( mGameObjectName != null && 
					!mGameObjectName.isEmpty())
				{
					// OnMediaContentChanged gets an empty string after a successful read or the
					// error text after a failed query.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnMediaContentChanged", errorMsg);
				}
			}
		}, new ScreenshotListener.ScreenshotCallback()
    	{
			@Override
			public void onNotify(final String filePath) 
			{
		    	if (mDebug)
		    	{
					Utile.LogDebug(TAG, "startListen, ScreenshotCallback: " + filePath);
				}

		    	final boolean isAppInForeground = Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName());
		    	if (!isAppInForeground)
		    	{
		    		return;
		    	}
		    	
				if ( mGameObjectName != null && 
					!mGameObjectName.isEmpty())
				{
					// OnScreenshot receives the image's file path, which GetFilePath also returns
					// afterwards.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenshot", filePath);					
				}
			}
		});
    }

    public static void StopListen()
    {
    	if (mDebug)
    	{
			Utile.LogDebug(TAG, "StopListen");
		}
    	
    	ScreenshotListener.getInstance().stopListen();
    }    

    public static String GetFilePath()
    {
    	return ScreenshotListener.getInstance().getFilePath();    	
    }
    
    /**
     * Retries the last media change only if its query did not complete.
     */
    public static void Redo()
    {
    	ScreenshotListener.getInstance().redo();
    }
}
