/*
 * Static bridge that Unity calls to open the account web dialog. ShowAccountKit first checks that
 * Unity's current activity exists and that the app holds the INTERNET permission, then builds and
 * shows a KitWebDialog on the UI thread with the caller's game object name, URL, parameters,
 * language and player identifiers.
 */
package com.lanrevo.Accountkit;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class EntryPoint
{
	public static String TAG 			    = "LanrevoKit";
	private static String INTERNET_PERMISSION = "android.permission.INTERNET";

	/**
	 * Returns true only when the activity is set and INTERNET is granted; each failing case logs a
	 * warning and returns false.
	 */
	private static boolean CheckPrerequest(){

		boolean bPrerequest = false;

		if(UnityPlayer.currentActivity == null){
			Log.w(TAG, "need call InitAccountKit first");
		}else{

			boolean bHasInternetPermission  = false;
			final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();

			bHasInternetPermission = (pm.checkPermission(INTERNET_PERMISSION, UnityPlayer.currentActivity.getPackageName()) == pm.PERMISSION_GRANTED);
			if(bHasInternetPermission == false)
				Log.w(TAG, "need add android.permission.INTERNET to manifest.xml");
			else
				bPrerequest = true;
		}
		return bPrerequest;
	}

	public static void ShowAccountKit(final String gameObjectName,
			final String sURL,
			final String sParam,
			final String sLang,
			final String sPlayerID,
			final String sPlayerDeviceID)
	{
		if(CheckPrerequest() == false)
		{
			return;
		}

		// Dialogs and their views must be created on the UI thread, not on the thread Unity calls
		// in on.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new KitWebDialog(gameObjectName,
												UnityPlayer.currentActivity,
												sURL,
												sParam,
												sLang,
												sPlayerID,
												sPlayerDeviceID);
				dialog.show();
			}
		});
	}
}
