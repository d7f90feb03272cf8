/*
 * Forwards a network-change notification to Unity by sending an empty-string message to a named
 * GameObject method. Instances are registered with NetworkStateReceiver.AddListener and are called
 * from its broadcast handling.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback{
	private static final String TAG = "NetworkStateChangedCallback";
	
	private String mGameObjectName = "";
	private String mMethodName = "";
	
	public NetworkStateChangedCallback(String gameObjectName, String methodName) {
		mGameObjectName = gameObjectName;
		mMethodName = methodName;
	}

	public String GetGameObjectName() { return mGameObjectName; }
	public String GetMethodName() { return mMethodName; }

	public void OnNotify() {
		// A null or empty object or method name makes OnNotify do nothing.
		if(mGameObjectName != null && !mGameObjectName.isEmpty() && mMethodName != null && !mMethodName.isEmpty()){
			if(Utile.isDebug()) {
				Utile.LogWarn(
						TAG,
						"OnNotify, gameObjectName: " + mGameObjectName +
								", methodName: " + mMethodName
				);
			}
			UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, "");
		}
	}
}
