/*
 * On a worker thread, posts a LocationPostTask to the main looper. Then, if no location has been
 * sent yet, it checks that a fixed remote address can be reached and, on success, starts a
 * GoogleLocationUtil request aimed at the same Unity target.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;

class LocationRegistrationRunnable implements Runnable
{
	@Override
	public void run()
	{
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());

		LocationPostTask postTask = new LocationPostTask(this);

		mainThreadHandler.post(postTask);
		if (!LBSManager._bGetLocation && LBSManager.mActivity != null)
		{
			InetAddressChecker ac = new InetAddressChecker(LBSManager.mActivity, "https://play.google.com", 4500);
			ac.SetJavaCallback(new InetAddressChecker.InetAddressCheckerCallback()
			{
				@Override
				public void onNotify(boolean bResult)
				{
					if(bResult)
					{
						GoogleLocationUtil.InitGoogleLocation(LBSManager.mActivity, LBSManager.UnityGameObjectName, LBSManager.UnityFunctionName);
						GoogleLocationUtil.requestLocation();
					}
				}
			});
			ac.check();
		}
	}
}
