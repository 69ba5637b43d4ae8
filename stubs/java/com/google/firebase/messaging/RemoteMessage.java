/*
 * Stand-in for Firebase's RemoteMessage: an id, data pairs and an optional notification.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String title, body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }

    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /** Built by the push side; notification is null for a data-only message. */
    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = new HashMap<>(data);
        this.notification = notification;
    }

    public String getMessageId() { return messageId; }
    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }
}
