/*
 * Gets one device location from the Google Play services fused location provider and sends it to a
 * Unity object as "latitude|longitude". InitGoogleLocation stores the Unity target and builds the
 * client and request. requestLocation connects, and onConnected then either uses the last known
 * location, when LBSManager._bGetLastKnownLocation is set, or registers for live updates. After a
 * fix the updates are removed and the client disconnected. LBSManager._bGetLocation is shared
 * state: while it is true, no further message is sent. stopUpdate and stopLocation need the client
 * built by InitGoogleLocation.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.unity3d.player.UnityPlayer;

public class GoogleLocationUtil {

	private static String TAG = "GoogleLocationUtil";
	private static Activity mActivity = null;
    private static GoogleApiClient mGoogleApiClient;
    private static LocationRequest mLocationRequest;	
	
    /**
     * Target of the Unity message; set by InitGoogleLocation and used by both send paths.
     */
    private static String UnityGameObjectName = "";
    private static String UnityFunctionName = "";
    
    
    public static void InitGoogleLocation(Activity activity, String gameobjectName, String functionName)
    {
    	mActivity = activity;
    	UnityGameObjectName = gameobjectName;
    	UnityFunctionName = functionName;
    	initGoogleApiClient(mActivity);
    	createLocationRequest();
    }
    
    /**
     * Only a missing Play services install is logged, and no connection failure reaches Unity.
     */
    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener= new GoogleApiClient.OnConnectionFailedListener() 
    {
		public void onConnectionFailed(ConnectionResult connectionResult) 
		{
			int errorCode = connectionResult.getErrorCode();
			if(errorCode == ConnectionResult.SERVICE_MISSING)
			{
				if(Utile.isDebug())
		    	{
		    		Utile.LogWarn(TAG,"Google Play Service is Missing");
		        }
			}
		}
    };
    
    
    private static GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() 
    {
		public void onConnected(Bundle bundle) 
		{
			if(Utile.isDebug())
	    	{
	    		Utile.LogWarn(TAG,"Google Play Service is Connected");
	        }
			
			// Connecting is the trigger: requestLocation only calls connect, and the location is
			// fetched from here.
			startLocationUpdate();
		}

		public void onConnectionSuspended(int reason) 
		{
		}
	};

    private static LocationListener locationListener = new LocationListener() 
    {
		public void onLocationChanged(Location location) 
		{
			if(Utile.isDebug())
	    	{
	    		Utile.LogWarn(TAG,"locationListener ,onLocationChanged ,Google location is: latitude = " + location.getLatitude() + "," + "longitude = " + location.getLongitude());
	    	}
			String result = "";
			if (location != null)
			{
				// Sent as "latitude|longitude", e.g. 48.85 and 2.35 give "48.85|2.35"; the result
				// is an empty string when location is null.
				result = String.valueOf(location.getLatitude()) + "|" +	String.valueOf(location.getLongitude());
			}
			// Shared flag in LBSManager: once a location has been sent, later fixes are dropped
			// while it stays true.
			if(!LBSManager._bGetLocation) 
			{
				
				UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, result);
				LBSManager._bGetLocation = true;
				
			}
			// Removing updates and then disconnecting makes each request yield a single fix.
			stopUpdate();
			stopLocation();
		}
	};
    
	
    private static void initGoogleApiClient(Activity context)
    {
		mGoogleApiClient = new GoogleApiClient.Builder(context)
		  .addOnConnectionFailedListener(connectionFailedListener)
	      .addConnectionCallbacks(connectionCallbacks)
	      .addApi(LocationServices.API)               
	      .build();
    }
    
    
	private static void createLocationRequest() 
	{
		mLocationRequest = LocationRequest.create();
		// Updates come every 2000 ms, never faster than every 1000 ms, at high accuracy.
		mLocationRequest.setInterval(2000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}
    
	private static void startLocationUpdate() 
	{
		if(mGoogleApiClient.isConnected())
		{
			// With the LBSManager flag set, a cached last location is used when present and no
			// updates are requested; without a cached location it falls through to live updates.
			if(LBSManager._bGetLastKnownLocation)
			{
				Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				if (location != null) 
				{
					if(Utile.isDebug())
			    	{
			    		Utile.LogWarn(TAG,"startLocationUpdate ,the Last Google location is: latitude = " + location.getLatitude() + "," + "longitude = " + location.getLongitude());
			    	}
					String result =  String.valueOf(location.getLatitude()) + "|" +	String.valueOf(location.getLongitude());
					if(!LBSManager._bGetLocation) 
					{
						
						UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, result);
						LBSManager._bGetLocation = true;
						
					}	
					// No updates were registered on this path, so disconnecting is enough.
					stopLocation();
					return;
				}
			}
			
			requestLocationUpdate();
		}
	}
    
   
	private static void requestLocationUpdate() 
	{
		if(mGoogleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
		}
	}
	
	/**
	 * Does nothing until InitGoogleLocation has run. While the client is connecting it only logs,
	 * since onConnected will start the fetch.
	 */
	public static void requestLocation() 
    {
		try
		{
			if(mGoogleApiClient != null && mLocationRequest != null && locationListener != null)
			{
				
				if(mGoogleApiClient.isConnected()) 
		    	{
		    		if(Utile.isDebug())
			    	{
			    		Utile.LogWarn(TAG,"Google Play Service is connected,request Location updates");
			    	}
		    		startLocationUpdate();
		    	}
				else if (mGoogleApiClient.isConnecting()) 
		    	{
		    		if(Utile.isDebug())
			    	{
			    		Utile.LogWarn(TAG,"Google Play Service is connecting,please try again later");
			    	}
		    	}
		        else 
		        {
		        	mGoogleApiClient.connect();
		        }
			}
		}
		catch(Exception e)
		{
			if(Utile.isDebug())
	    	{
	    		Utile.LogWarn(TAG,"requestLocation,Exception : " + e);
	    	}
		}
    }
	
	public static void stopUpdate() 
	{
		if(mGoogleApiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
		}
	}
	
	public static void stopLocation() 
	{
		try
		{
			if(mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
			{
				mGoogleApiClient.disconnect();
			}
		}
		catch(Exception e)
		{
			if(Utile.isDebug())
	    	{
	    		Utile.LogWarn(TAG,"stopLocation,Exception : " + e);
	    	}
		}
	}
	
    private static  boolean isConnected()
    {
    	if(mGoogleApiClient == null)
    	{
    		return false;
    	}
		return mGoogleApiClient.isConnected();
    }
}
