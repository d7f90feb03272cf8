/*
 * Static entry points that pass push-notification requests to the PushNotification singleton and
 * relay Firebase token refreshes and incoming messages to a Unity game object through
 * UnitySendMessage. InitRemote stores the game object's name in a static field and registers two
 * listeners. Each listener reads that field when it fires, so a later InitRemote call redirects
 * both, and a null or empty name suppresses sending. The Get methods return strings from the
 * singleton or the token service and log them in debug.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotifacationManager {
	
	final static String TAG = "PushNotifacationManager";
	/**
	 * Empty until InitRemote runs, so callbacks that fire before then send nothing to Unity.
	 */
	private static String mUnityGameObjectName = "";
	
	public static void InitPushManager(Activity activity) {
		PushNotification.getInstance().init(activity);
	}
	
	public static void InitRemote(String remoteId, String gameObjectName) {
		if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, remoteId: "+remoteId+", gameObjectName: "+gameObjectName);
		mUnityGameObjectName = gameObjectName;
		PushNotification.getInstance().initRemote(remoteId);
		//推送token更新
		IFirebaseTokenRefreshedCallback pushTokenRefreshedCallback = new IFirebaseTokenRefreshedCallback() {
			@Override
			public void onNotify() {
				// The token is fetched from the id service when notified rather than passed in; it
				// goes to the OnFirebaseTokenRefreshed method.
				String token = MyFirebaseInstanceIdService.getToken();	
				if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, onNotify, token:"+token);
				if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
					UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
				}
			}
		};
		MyFirebaseInstanceIdService.addListener(pushTokenRefreshedCallback);
		//推送消息接收
		IFirebaseMessageReceivedCallback firebaseMessageReceivedCallback = new IFirebaseMessageReceivedCallback() {
			@Override
			public void onNotify(RemoteMessage remoteMessage) {
				Map<String, Object> remoteMessageMap = new HashMap<String, Object> ();
				try {
					remoteMessageMap.put("from", remoteMessage.getFrom());
					remoteMessageMap.put("to", remoteMessage.getTo());
					remoteMessageMap.put("collapseKey", remoteMessage.getCollapseKey());
					remoteMessageMap.put("messageId", remoteMessage.getMessageId());
					remoteMessageMap.put("messageType", remoteMessage.getMessageType());
					// sentTime is a long and ttl an int; both reach the JSON as numbers.
					remoteMessageMap.put("sentTime", remoteMessage.getSentTime());
					remoteMessageMap.put("ttl", remoteMessage.getTtl());
					remoteMessageMap.put("data", remoteMessage.getData());
					// getNotification is null for data-only messages; getTitle then throws, the
					// catch logs it, and the map keeps the top-level fields already put but gets
					// no notification entry.
					RemoteMessage.Notification notification = remoteMessage.getNotification();
					Map<String, Object> notificationMap = new HashMap<String, Object> ();
					notificationMap.put("title", notification.getTitle());
					notificationMap.put("titleLocalizationKey", notification.getTitleLocalizationKey());
					notificationMap.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
					notificationMap.put("body", notification.getBody());
					notificationMap.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
					notificationMap.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
					notificationMap.put("icon", notification.getIcon());
					notificationMap.put("color", notification.getColor());
					notificationMap.put("sound", notification.getSound());
					notificationMap.put("tag", notification.getTag());
					notificationMap.put("clickAction", notification.getClickAction());
					// An absent link is sent as an empty string rather than null.
					String link = "";
					Uri linkAction = notification.getLink();
					if (linkAction != null) {
						link = linkAction.toString();
					}
					notificationMap.put("link", link);		
					remoteMessageMap.put("notification", notificationMap);
				} catch (Throwable e) {
					if (Utile.isDebug()) Utile.LogError(TAG, "InitRemote, onNotify, Throwable:"+e.toString());
				}
				
				if (Utile.isDebug()) Utile.LogDebug(TAG, "InitRemote, onNotify, remoteMessage:"+remoteMessageMap.toString());
				if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
					// If conversion fails, OnFirebaseMessageReceived is still called, with an
					// empty string.
					String strJson = "";
					try {
						// JSONObject turns the nested notification map and the data map into
						// nested JSON objects.
						JSONObject jsonObject = new JSONObject(remoteMessageMap);
						strJson = jsonObject.toString();
					} catch (Throwable e) {
						if (Utile.isDebug()) Utile.LogError(TAG, "InitRemote, onNotify, Throwable: "+e.toString());
					}
					UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseMessageReceived", strJson);
				}		
			}
		};
		MyFirebaseMessagingService.addListener(firebaseMessageReceivedCallback);
	}
	
	/**
	 * Forwards the caller's map unchanged to createPushNotifacation, where its keys are
	 * interpreted.
	 */
	public static void AddPush(HashMap<String, String> parameters) {
		PushNotification.getInstance().createPushNotifacation(parameters);
	}
	
	public static void RemovePush(String notifationName) {
		PushNotification.getInstance().removePushNotifacation(notifationName);
	}
	
	public static void RemoveAllPush() {
		PushNotification.getInstance().removeAllNotifacation();
	}
	
	public static void RemoveVeryclosedNotifacation(int second) {
		PushNotification.getInstance().removeTimecloseNotifacation(second);
	}
	
	public static String GetLaunchNotification() {
		String notification = PushNotification.getInstance().getLaunchNotification();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "GetLaunchNotification: "+notification);
		return notification;
	}
	
	public static String GetLaunchExtras() {
		String extras = PushNotification.getInstance().getLaunchExtras();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "GetLaunchExtras: "+extras);
		return extras;
	}
	
	public static String GetInstanceIdToken() {
		String instanceIdToken = MyFirebaseInstanceIdService.getToken();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "GetInstanceIdToken: "+instanceIdToken);
		return instanceIdToken;
	}
		
}
