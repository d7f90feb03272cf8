/*
 * Static bridge that lets Unity script code drive the single CleanMaster instance and receive its
 * results through UnityPlayer.UnitySendMessage, sent to a named game object and method. Init must
 * run first; until then ConnectService and Clean only log and return. Each call captures its
 * target names in its own listener, so results go to whichever object and method that call named.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CleanMasterManager {
	private static final String TAG = "CleanMasterManager";
	private static boolean mDebug = false;
	private static CleanMaster mInstance = null;
	
	/**
	 * Also switches CleanMaster's logging, which has a flag of its own.
	 */
	public static void SetDebug(boolean debug) {
		mDebug = debug;
		CleanMaster.SetDebug(debug);
	}
	
	public static void Init(Activity activity) {
		mInstance = CleanMaster.getInstance(activity);
	}
	
	/**
	 * The Unity method receives the connection status as a decimal string, for example "2" once
	 * connected or "-1" after a binding error. A null or empty target name makes the call do
	 * nothing, and no reply comes while a connection is already in progress.
	 */
	public static void ConnectService(final String gameObjectName, final String methodName, final String jsonParameters) {
		if (gameObjectName == null || gameObjectName.isEmpty()) {
			if (mDebug) {
				Utile.LogError(TAG, "ConnectService, gameObjectName is null or empty");
			}
			return;
		}
		if (methodName == null || methodName.isEmpty()) {
			if (mDebug) {
				Utile.LogError(TAG, "ConnectService, methodName is null or empty");
			}
			return;
		}
		if (mDebug) {
			Utile.LogDebug(TAG, "ConnectService, gameObjectName: " + gameObjectName + ", methodName: " + methodName + ", jsonParameters: " + jsonParameters);
		}
		if (mInstance == null) {
			if (mDebug) {
				Utile.LogError(TAG, "ConnectService, mInstance is null");
			}
			return;
		}
		mInstance.connectService(jsonParameters, new CleanMaster.IConnectListener() {
			@Override
			public void onConnected(CleanMaster instance, int status) {
				if (gameObjectName == null || gameObjectName.isEmpty()) {
					return;
				}
				if (methodName == null || methodName.isEmpty()) {
					return;
				}
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "" + status);
			}
		});
	}
	
	/**
	 * Messages sent are "OnCleanStarted", "OnCleanInProgress|" plus the package, and
	 * "OnCleanFinished|" plus the code, so a clean requested before connecting arrives as
	 * "OnCleanFinished|-1". A request made while another clean runs gets no message at all.
	 */
	public static void Clean(final String gameObjectName, final String methodName, final String jsonParameters) {
		if (gameObjectName == null || gameObjectName.isEmpty()) {
			if (mDebug) {
				Utile.LogError(TAG, "Clean, gameObjectName is null or empty");
			}
			return;
		}
		if (methodName == null || methodName.isEmpty()) {
			if (mDebug) {
				Utile.LogError(TAG, "Clean, methodName is null or empty");
			}
			return;
		}
		if (mDebug) {
			Utile.LogDebug(TAG, "Clean, gameObjectName: " + gameObjectName + ", methodName: " + methodName + ", jsonParameters: " + jsonParameters);
		}
		if (mInstance == null) {
			if (mDebug) {
				Utile.LogError(TAG, "Clean, mInstance is null");
			}
			return;
		}
		mInstance.clean(jsonParameters, new CleanMaster.ICleanListener() {
			@Override
			public void onCleanStarted(CleanMaster instance) {
				if (gameObjectName == null || gameObjectName.isEmpty()) {
					return;
				}
				if (methodName == null || methodName.isEmpty()) {
					return;
				}
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanStarted");
			}
			@Override
			public void onCleanInProgress(CleanMaster instance, String pkg) {
				if (gameObjectName == null || gameObjectName.isEmpty()) {
					return;
				}
				if (methodName == null || methodName.isEmpty()) {
					return;
				}
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanInProgress|" + pkg);
			}
			@Override
			public void onCleanFinished(CleanMaster instance, int code) {
				if (gameObjectName == null || gameObjectName.isEmpty()) {
					return;
				}
				if (methodName == null || methodName.isEmpty()) {
					return;
				}
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "OnCleanFinished|" + code);
			}
		});
	}
}
