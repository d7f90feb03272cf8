/*
 * Receives platform location updates. Status and provider changes are only logged.
 * onLocationChanged sends latitude|longitude to the Unity target stored in LBSManager, only while
 * _bGetLocation is still false. It then unregisters LBSManager.m_LocationListener so that updates
 * stop after the first fix.
 */
package com.privotix.unityplugin;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

class LocationUpdateListener implements LocationListener
{
	/**
	 * The task passed in when this listener was created.
	 */
	final LocationPostTask owner;

	LocationUpdateListener(LocationPostTask owner)
	{
		this.owner = owner;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		if(Utile.isDebug())
		{
			Utile.LogWarn(LBSManager.TAG, "RegiestLocationListenner,LocationListener, onStatusChanged: arg0 :"+provider+",arg1 :"+status+",arg2 :"+extras);
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		if(Utile.isDebug())
		{
			Utile.LogWarn(LBSManager.TAG, "RegiestLocationListenner,LocationListener, onProviderEnabled :"+provider);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		if(Utile.isDebug())
		{
			Utile.LogWarn(LBSManager.TAG, "RegiestLocationListenner,LocationListener, onProviderDisabled :"+provider);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if(Utile.isDebug())
		{
			Utile.LogWarn(LBSManager.TAG, "RegiestLocationListenner,LocationListener, onLocationChanged : latitude = " + location.getLatitude() + "  longitude = " + location.getLongitude());
		}
		// Stays empty when location is null, so Unity gets an empty string.
		String res = "";
		if (location != null)
		{
			res = String.valueOf(location.getLatitude()) + "|" + String.valueOf(location.getLongitude());
		}
		if (!LBSManager._bGetLocation)
		{
			UnityPlayer.UnitySendMessage(LBSManager.UnityGameObjectName, LBSManager.UnityFunctionName, res);
			LBSManager._bGetLocation = true;
		}
		// Removal runs even when the fix was already reported, so a late update still ends the
		// subscription.
		if (LBSManager.m_LocationManager != null)
		{
			LBSManager.m_LocationManager.removeUpdates(LBSManager.m_LocationListener);
		}
	}
}
