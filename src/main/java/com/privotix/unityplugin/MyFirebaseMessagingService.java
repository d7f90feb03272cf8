/*
 * Receives Firebase Cloud Messaging events and forwards each received message to the callbacks in
 * a static copy-on-write list. Other code joins that list through addListener and leaves it
 * through removeListener. Message fields, data and notification are logged only when Utile.isDebug
 * is on, and deletions, sent messages and send errors are only logged. Listener calls run inside
 * the try in onMessageReceived, so a throw there is logged and not passed up to Firebase.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMessagingService";

    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new CopyOnWriteArrayList<IFirebaseMessageReceivedCallback>();

    /**
     * Null and duplicate callbacks are ignored, so a callback is notified at most once per
     * message.
     */
    public static void addListener(IFirebaseMessageReceivedCallback callback)
    {
        if(callback != null && !mFirebaseMessageReceivedCallbackList.contains(callback))
        {
            mFirebaseMessageReceivedCallbackList.add(callback);
        }
    }

    /**
     * Removing a callback that is not registered does nothing.
     */
    public static void removeListener(IFirebaseMessageReceivedCallback callback)
    {
        if(callback != null && mFirebaseMessageReceivedCallbackList.contains(callback))
        {
            mFirebaseMessageReceivedCallbackList.remove(callback);
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        if(Utile.isDebug())
        {
            // This header log sits outside the try below. Only the payload reading and the
            // listener calls are guarded.
            Utile.LogDebug(TAG, "onMessageReceived, messageType: " + remoteMessage.getMessageType()
                    + ", messageId: " + remoteMessage.getMessageId()
                    + ", sentTime: " + remoteMessage.getSentTime()
                    + ", from: " + remoteMessage.getFrom()
                    + ", to: " + remoteMessage.getTo()
                    + ", ttl: " + remoteMessage.getTtl());
        }
        try
        {
            Map<String, String> datas = remoteMessage.getData();
            if(datas != null && Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
            }

            // getNotification returns null for data-only messages, so only the data map is logged
            // then.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if(notification != null && Utile.isDebug())
            {
                String title = ", title: " + notification.getTitle();
                String body = ", body: " + notification.getBody();
                String icon = ", icon: " + notification.getIcon();
                String sound = ", sound: " + notification.getSound();
                String tag = ", tag: " + notification.getTag();
                String color = ", color: " + notification.getColor();
                String clickAction = ", clickAction: " + notification.getClickAction();
                String link = ", link: " + notification.getLink();
                Utile.LogDebug(TAG, "onMessageReceived, notification" + title + body + icon + sound + tag + color + clickAction + link);
            }

            // Listeners receive the whole RemoteMessage. A throw from one is caught below, so the
            // listeners after it miss this message.
            this.onMessageReceivedNotify(remoteMessage);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "onMessageReceived, Throwable: " + e.toString());
            }
        }
    }

    public void onDeletedMessages()
    {
        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onDeletedMessages");
        }
    }

    public void onMessageSent(String msgId)
    {
        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "onMessageSent, msgId: " + msgId);
        }
    }

    public void onSendError(String msgId, Exception exception)
    {
        if(Utile.isDebug())
        {
            // exception.toString is reached only when debugging is on.
            Utile.LogDebug(TAG, "onSendError, msgId: " + msgId + ", exception: " + exception.toString());
        }
    }

    private void onMessageReceivedNotify(RemoteMessage message)
    {
        // Callbacks are called in registration order. Null entries are skipped.
        // A copy-on-write list: listeners may change on another thread while this runs.
        for(IFirebaseMessageReceivedCallback callback : mFirebaseMessageReceivedCallbackList)
        {
            if(callback != null)
            {
                callback.onNotify(message);
            }
        }
    }
}
