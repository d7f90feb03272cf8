/*
 * A single callback that receives each message as a RemoteMessage.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Called by MyFirebaseMessagingService with each received message.
 */
public interface IFirebaseMessageReceivedCallback {
	void onNotify(RemoteMessage remoteMessage);
}
