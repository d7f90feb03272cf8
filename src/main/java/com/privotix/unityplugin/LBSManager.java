/*
 * Static entry point that gets one location fix and sends it to Unity as a latitude|longitude
 * string, to the object and method set by SetLBSManager. GetLocation picks the network provider
 * over gps and answers at once from the last known location when allowed. Otherwise it starts
 * LocationRegistrationRunnable on a new thread. That runnable and LocationUpdateListener read the
 * static fields shown here. _bGetLocation lets only the first result of a request reach Unity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class LBSManager
{
	private static List<String> listProvider;
	static LocationManager m_LocationManager;
	static String provider;
	static String UnityGameObjectName = "";
	static String UnityFunctionName = "";
	static String TAG = "LBSManager";
	static LocationListener m_LocationListener = null;
	static Activity mActivity = null;
	public static boolean _bGetLocation = false;
	public static boolean _bGetLastKnownLocation = true;

	public static void SetLBSManager(String UnityObjectName, String UnityFuncName)
	{
		UnityGameObjectName = UnityObjectName;
		UnityFunctionName = UnityFuncName;
	}

	public static void GetLocation(Activity act, boolean bGetLastKnownLocation)
	{
		mActivity = act;
		// Cleared at the start of each request so that the first result of this request can be
		// delivered.
		_bGetLocation = false;
		_bGetLastKnownLocation = bGetLastKnownLocation;
		m_LocationManager = getLocationManager(mActivity.getApplicationContext());
		listProvider = m_LocationManager.getProviders(true);
		if (listProvider.size() == 0)
		{
			// With no enabled providers an empty string is sent; "NoProvider" below means
			// providers exist but neither network nor gps is among them.
			UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "");
		}
		else
		{
			if (listProvider.contains("network"))
			{
				provider = "network";
			}
			else if (listProvider.contains("gps"))
			{
				provider = "gps";
			}
			else
			{
				UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, "NoProvider");
				return;
			}
			if (provider != null)
			{
				if(Utile.isDebug())
				{
					Utile.LogWarn(TAG, "GetLocation, provider: " + provider);
				}
				if(bGetLastKnownLocation)
				{
					Location location = m_LocationManager.getLastKnownLocation(provider);
					// A null last location falls through to registering for live updates.
					if (location != null)
					{

						String res = String.valueOf(location.getLatitude()) + "|" + String.valueOf(location.getLongitude());
						if(Utile.isDebug())
						{
							Utile.LogWarn(TAG, "GetLocation, Location Result : " + res);
						}
						if (!_bGetLocation)
						{
							UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, res);
							_bGetLocation = true;
						}
						return;
					}
				}
			}
			// Also reached when bGetLastKnownLocation is false.
			RegiestLocationListenner();
		}
	}

	private static void RegiestLocationListenner()
	{
		Thread registrationThread = new Thread(new LocationRegistrationRunnable()); 
		registrationThread.start();
	}

	private static LocationManager getLocationManager(Context context)
	{
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
