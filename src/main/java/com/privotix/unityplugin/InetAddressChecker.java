/*
 * Checks on a background thread whether a host can be reached and reports the outcome once per
 * check. The host part of the address is resolved and probed with InetAddress.isReachable; if that
 * fails, isOnline makes an HTTP request to the full address while the device has a connected
 * network. Each probe gets half of the timeout. OnCheckResult hands the reachability to the Java
 * callback if one is set, or else sends a JSON string to a named Unity game object method. Set the
 * Unity names or the callback before calling check(), because the worker thread reads them when it
 * finishes.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InetAddressChecker
{
	private static final String TAG = "InetAddressChecker";
	
	private Context mContext = null;
	
	private InetAddress mInetAddress = null;
	
	private String mAddress = "";
	
	private int mTimeout = 3000;
	
	private Thread mThread = null;
	
	private String mGameObjectName = "";
	
	private String mGameObjectMethodName = "";
	
	private InetAddressCheckerCallback mInetAddressCheckerCallback = null;
	
	/**
	 * The timeout is capped at 4500 ms but has no lower bound, so each half-timeout probe gets at
	 * most 2250 ms.
	 */
	public InetAddressChecker(Context context, String address, int timeout)
	{
		mContext = context;
		mAddress = address;
		mTimeout = timeout;
		
		if(mTimeout > 4500)
		{
			mTimeout = 4500;
		}
	}
	
	public void SetUnityGameObjectName(String name)
	{
		mGameObjectName = name;
	}
	
	public void SetUnityGameObjectMethodName(String name)
	{
		mGameObjectMethodName = name;
	}
	
	/**
	 * A null callback is ignored and any earlier callback stays in place.
	 */
	public void SetJavaCallback(InetAddressCheckerCallback cb)
	{
		if(cb != null)
		{
			mInetAddressCheckerCallback = cb;
		}
	}
	
	/**
	 * Returns without doing anything when the address is null or empty, or while an earlier
	 * check's thread has not yet cleared mThread.
	 */
	public void check()
	{
		if(mAddress == null || mAddress.isEmpty() || mThread != null)
		{
			return;
		}
		
		mThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				}
				catch(Throwable e)
				{
					if(Utile.isDebug())
					{
						Utile.LogWarn(TAG, "check, setThreadPriority Throwable: " + e.toString());
					}
				}
				
				try
				{
					// Strip scheme, path and port to get the bare host name
					mInetAddress = InetAddress.getByName(mAddress.replace("http://", "").replace("https://", "").replaceFirst("/.*", "").replaceFirst("^([^:]*):\\d*$", "$1"));
					String info = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";
					// With the 4500 ms cap this waits up to 2250 ms; a negative timeout makes
					// isReachable throw, and the catch below reports it as a failed check.
					boolean isReachable = mInetAddress.isReachable(mTimeout / 2);
					
					if(!isReachable)
					{
						// Falls back to an HTTP request, since the reachability probe can fail for
						// hosts that still serve requests.
						isReachable = isOnline();
					}
					if(isReachable)
					{
						if(Utile.isDebug())
						{
							Utile.LogDebug(TAG, "check: " + info + ", Reachable: " + isReachable);
						}
					}
					else
					{
						if(Utile.isDebug())
						{
							Utile.LogWarn(TAG, "check: " + info + ", Reachable: " + isReachable);
						}
					}
					
					// A true first argument only means that the lookup and probe finished without
					// throwing, whatever the reachability.
					OnCheckResult(true, "", isReachable);
				}
				catch(Throwable e)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "check, address: " + mAddress + ", Throwable: " + e.toString());
					}
					
					OnCheckResult(false, e.toString(), false);
				}
				
				// This runs after the result is delivered, so a check() called from inside the
				// callback returns early.
				mThread = null;
			}
		};
		mThread.setName(TAG);
		mThread.start();
	}
	
	/**
	 * Returns true only when an active network is connected and a GET to mAddress answers 200; any
	 * other code, exception or missing network gives false.
	 */
	boolean isOnline()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			
			if(netInfo != null && netInfo.isConnected())
			{
				HttpURLConnection urlc = null;
				try
				{
					URL url = new URL(mAddress);
					urlc = (HttpURLConnection) url.openConnection();
					
					// A timeout of 0 or 1 halves to 0, which URLConnection treats as no timeout.
					urlc.setConnectTimeout(mTimeout / 2);
					urlc.setReadTimeout(mTimeout / 2);
					urlc.connect();
					
					int responseCode = urlc.getResponseCode();
					
					if(Utile.isDebug())
					{
						Utile.LogDebug(TAG, "isOnline, address: " + mAddress + ", responseCode: " + responseCode);
					}
					
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						urlc.disconnect();
						return true;
					}
					urlc.disconnect();
				}
				catch(MalformedURLException e)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				}
				catch(IOException e)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				}
				catch(Throwable e)
				{
					if(Utile.isDebug())
					{
						Utile.LogError(TAG, "isOnline, address: " + mAddress + ", error: " + e.toString());
					}
				}
				finally
				{
					// Also after a failed connect or read.
					if(urlc != null)
					{
						urlc.disconnect();
					}
				}
			}
		}
		catch(Throwable e)
		{
			if(Utile.isDebug())
			{
				Utile.LogError(TAG, "isOnline, address: " + mAddress + ", Throwable: " + e.toString());
			}
		}
		return false;
	}
	
	/**
	 * Host fields are added only if the lookup succeeded, so a failed lookup produces JSON without
	 * hostAddress and hostName.
	 */
	void OnCheckResult(boolean checkResult, String errorMsg, boolean isReachable)
	{
		final Map<String, String> jsonMap = new HashMap<String, String>();
		
		if(mInetAddress != null)
		{
			try
			{
				jsonMap.put("hostAddress", mInetAddress.getHostAddress());
				jsonMap.put("hostName", mInetAddress.getHostName());
			}
			catch(Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", ad, Throwable: " + e.toString());
				}
			}
		}
		if(mInetAddressCheckerCallback != null)
		{
			// The callback receives only the reachability; checkResult and errorMsg go only into
			// the Unity JSON.
			mInetAddressCheckerCallback.onNotify(isReachable);
			// Cleared after one use, so a later check on the same instance reports through the
			// Unity path.
			mInetAddressCheckerCallback = null;
		}
		else
		{
			try
			{
				jsonMap.put("result", checkResult ? "true" : "false");
				jsonMap.put("errorMsg", errorMsg);
				jsonMap.put("isReachable", isReachable ? "true" : "false");
			}
			catch(Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", result, Throwable: " + e.toString());
				}
			}
			
			String msg = "";
			
			try
			{
				JSONObject jsonObj = new JSONObject(jsonMap);
				msg = jsonObj.toString();
			}
			catch(Throwable e)
			{
				if(Utile.isDebug())
				{
					Utile.LogError(TAG, "OnCheckResult, address: " + mAddress + ", json, Throwable: " + e.toString());
				}
			}
			
			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "OnCheckResult, address: " + mAddress + ", msg: " + msg);
			}
			// Without both Unity names the result is only logged and then dropped.
			if(mGameObjectName != null && !mGameObjectName.isEmpty() && mGameObjectMethodName != null && !mGameObjectMethodName.isEmpty())
			{
				UnityPlayer.UnitySendMessage(mGameObjectName, mGameObjectMethodName, msg);
			}
		}
	}
	
	public interface InetAddressCheckerCallback
	{
		void onNotify(boolean bResult);
	}
}
