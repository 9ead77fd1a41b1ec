// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging), which can't be had here:
// push messages come from Google's servers. A push message: its data map and its notification's
// title and body.
// Host's part (not in the real API): new RemoteMessage(data, title, body) builds the message a
// test delivers to FirebaseMessagingService.onMessageReceived; title and body null = no
// notification part.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = new HashMap<>(data);
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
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
