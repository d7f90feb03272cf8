/*
 * Tracks whether Wi-Fi, mobile and VPN connections are up and tells registered listeners whenever
 * a connectivity broadcast arrives. All state lives in static fields, so every receiver instance
 * writes the same flags and notifies the same listener list. The getters return whatever the last
 * handled broadcast computed. Each onReceive clears the flags, recomputes them from
 * ConnectivityManager, and then runs the listeners in registration order.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkStateReceiver";

	public static interface IStateChangedCallback {
		void OnNotify();
	}
	
	/**
	 * All three flags read false until the first broadcast has been handled.
	 */
	private static boolean mIsWIFIConnected = false;
	private static boolean mIsMobileConnected = false;
	private static boolean mIsVPNConnected = false;

	/**
	 * AddListener keeps this list free of nulls and duplicates; entries stay until RemoveListener
	 * takes them out.
	 */
	private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new ArrayList<IStateChangedCallback>();

	public static boolean isWIFIConnected() {
		return mIsWIFIConnected;
	}
	public static boolean isMobileConnected() {
		return mIsMobileConnected;
	}
	public static boolean isVPNConnected() {
		return mIsVPNConnected;
	}

	public static void AddListener(IStateChangedCallback callback) {
		if(callback != null && !mNetWorkStateChangedCallbackList.contains(callback)) {
			mNetWorkStateChangedCallbackList.add(callback);
		}
	}

	public static void RemoveListener(IStateChangedCallback callback) {
		if(callback != null && mNetWorkStateChangedCallbackList.contains(callback)) {
			mNetWorkStateChangedCallbackList.remove(callback);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing first means a type not found connected in this pass reads false, even if it was
		// true after the previous broadcast.
		mIsWIFIConnected = false;
		mIsMobileConnected = false;
		mIsVPNConnected = false;
		try {
			// Before Lollipop, one NetworkInfo is queried per fixed type. From Lollipop on, every
			// network is walked, so with two Wi-Fi networks up the Wi-Fi flag is simply set twice.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null && info.isConnected()) {
					mIsWIFIConnected = true;
					if (Utile.isDebug()) {
						Utile.LogWarn(
								TAG,
								"onReceive, WIFI: " + info.toString() + " is connected"
						);
					}
				}
				info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.isConnected()) {
					mIsMobileConnected = true;
					if (Utile.isDebug()) {
						Utile.LogWarn(
								TAG,
								"onReceive, Mobile: " + info.toString() + " is connected"
						);
					}
				}
				info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_VPN);
				if (info != null && info.isConnected()) {
					mIsVPNConnected = true;
					if (Utile.isDebug()) {
						Utile.LogWarn(
								TAG,
								"onReceive, VPN: " + info.toString() + " is connected"
						);
					}
				}
			} else {
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Network[] networks = connMgr.getAllNetworks();
				for (int i = 0; i < networks.length; i++) {
					NetworkInfo info = connMgr.getNetworkInfo(networks[i]);
					if (info != null && info.isConnected()) {
						int type = info.getType();
						String typeString = info.toString();
						// A connected network of any other type leaves all three flags unchanged.
						if (type == ConnectivityManager.TYPE_WIFI) {
							mIsWIFIConnected = true;
							if (Utile.isDebug()) {
								Utile.LogWarn(
										TAG,
										"onReceive, WIFI: " + typeString + " is connected"
								);
							}
						} else if (type == ConnectivityManager.TYPE_MOBILE) {
							mIsMobileConnected = true;
							if (Utile.isDebug()) {
								Utile.LogWarn(
										TAG,
										"onReceive, Mobile: " + typeString + " is connected"
								);
							}
						} else if (type == ConnectivityManager.TYPE_VPN) {
							mIsVPNConnected = true;
							if (Utile.isDebug()) {
								Utile.LogWarn(
										TAG,
										"onReceive, VPN: " + typeString + " is connected"
								);
							}
						}
					}
				}
			}
			
			// Any throwable, including one from a listener, is swallowed here. Listeners after the
			// one that threw are not notified. An exception earlier in the try skips notification
			// entirely, leaving the flags as far as they got.
			OnStateChanged();
		} catch(Throwable throwable) {
		}
	}
	
	private void OnStateChanged() {
		for(int i = 0; i < mNetWorkStateChangedCallbackList.size(); ++i) {
			IStateChangedCallback callback = mNetWorkStateChangedCallbackList.get(i);
			if(callback != null) {
				callback.OnNotify();
			}
		}
	}
}
