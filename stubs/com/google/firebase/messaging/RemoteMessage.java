/*
 * Stand-in for the Firebase messaging client's RemoteMessage, made from a push intent's extras:
 * "gcm.notification.title" and "gcm.notification.body" form the notification block (null when the
 * push has neither); every other extra is data, as text.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String title = null;
        String body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                if (key.equals(NOTIFICATION_PREFIX + "title")) {
                    title = value;
                } else if (key.equals(NOTIFICATION_PREFIX + "body")) {
                    body = value;
                } else {
                    data.put(key, value);
                }
            }
        }
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
