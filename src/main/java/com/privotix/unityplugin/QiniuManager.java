/*
 * Routes calls to one shared ShareQiniu object through static methods. Init must run first: it
 * builds and configures the object once, and RegisterCallback, Upload and SetCancelled only log
 * and return while it is missing. Every method catches any Throwable and logs it only in debug
 * mode, so callers never see a failure.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import java.util.HashMap;

public class QiniuManager {
	static final String TAG = "QiniuManager";

	/**
	 * Null until Init builds it; a second Init leaves the first object and its developer info in
	 * place.
	 */
	private static ShareQiniu instance = null;
	
	public static void Init(Activity activity, HashMap<String, String> developerInfo) {
		try {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "Init");
			}
			if(null == instance) {
				// Assigned before configDeveloperInfo runs, so if configuring throws, the object
				// stays set and a later Init will not configure it again.
				instance = new ShareQiniu(activity);
				instance.configDeveloperInfo(developerInfo);
			}else {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "Init, Twice");
				}
			}
		} catch (Throwable exception) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "Init, Exception: " + exception.toString());
			}
		}
	}

	public static void RegisterCallback(String gameObjectName, HashMap<String, String> callbacks) {
		try {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "RegisterCallback, gameObjectName: " + gameObjectName);
			}
			if(null == instance){
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "RegisterCallback, Need Init ShareQiniu First");
				}
				return;
			}
			instance.registerCallback(gameObjectName, callbacks);
		} catch (Throwable exception) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "RegisterCallback, Exception: " + exception.toString());
			}
		}
	}

	public static void Upload(HashMap<String, String> uploadParams) {
		try {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "Upload");
			}
			if(null == instance){
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "Upload, Need Init ShareQiniu First");
				}
				return;
			}
			instance.upload(uploadParams);
		} catch (Throwable exception) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "Upload, Exception: " + exception.toString());
			}
		}
	}

	public static void SetCancelled(boolean cancelled) {
		try {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "SetCancelled: " + cancelled);
			}
			if(null == instance){
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "SetCancelled, Need Init ShareQiniu First");
				}
				return;
			}
			instance.setCancelled(cancelled);
		} catch (Throwable exception) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "SetCancelled, Exception: " + exception.toString());
			}
		}
	}
}
