/*
 * Application subclass that, when the process is created, calls Utile.checkAppReplacingState with
 * itself and true.
 */
package com.privotix.unityplugin;

import android.app.Application;

public class MobaApplication extends Application
{
	private static final String TAG = "MobaApplication";
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Utile.checkAppReplacingState(this, true);
	}
}
