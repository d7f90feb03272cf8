// Stand-in for Firebase's RemoteMessage (not served): a message as delivered in the extras of a
// com.google.firebase.MESSAGING_EVENT intent. Fields: "from", "google.to", "collapse_key",
// "google.message_id" (or "message_id"), "message_type", "google.sent_time" (ms),
// "google.ttl" (s); the notification part is the "gcm.notification.*" keys (the *_loc_args ones a
// JSON array of strings); every other key not starting with "google." or "gcm." is a data pair.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String N = "gcm.notification.";
    private final Bundle extras;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        this.extras = new Bundle(extras);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    public String getMessageId() {
        String id = extras.getString("google.message_id");
        return id != null ? id : extras.getString("message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public long getSentTime() {
        return number(extras.get("google.sent_time"));
    }

    public int getTtl() {
        return (int) number(extras.get("google.ttl"));
    }

    /** The data pairs: every string extra that is not one of the message's own fields. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public synchronized Notification getNotification() {
        if (notification == null) {
            for (String key : extras.keySet()) {
                if (key.startsWith(N)) {
                    notification = new Notification(extras);
                    break;
                }
            }
        }
        return notification;
    }

    private static long number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public static class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        public String getTitle() {
            return extras.getString(N + "title");
        }

        public String getTitleLocalizationKey() {
            return extras.getString(N + "title_loc_key");
        }

        public String[] getTitleLocalizationArgs() {
            return args(N + "title_loc_args");
        }

        public String getBody() {
            return extras.getString(N + "body");
        }

        public String getBodyLocalizationKey() {
            return extras.getString(N + "body_loc_key");
        }

        public String[] getBodyLocalizationArgs() {
            return args(N + "body_loc_args");
        }

        public String getIcon() {
            return extras.getString(N + "icon");
        }

        public String getSound() {
            return extras.getString(N + "sound");
        }

        public String getTag() {
            return extras.getString(N + "tag");
        }

        public String getColor() {
            return extras.getString(N + "color");
        }

        public String getClickAction() {
            return extras.getString(N + "click_action");
        }

        public Uri getLink() {
            String link = extras.getString(N + "link");
            return link != null && !link.isEmpty() ? Uri.parse(link) : null;
        }

        private String[] args(String key) {
            String json = extras.getString(key);
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(json);
                String[] args = new String[array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.optString(i);
                }
                return args;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
