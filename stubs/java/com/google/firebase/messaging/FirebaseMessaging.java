/*
 * Stand-in for Firebase Cloud Messaging's client. It keeps the topics this installation has
 * subscribed to; with no push server here, every subscription completes at once.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Task.completed();
    }

    /** The topics subscribed so far, as the push side would see them. */
    public synchronized Set<String> topics() {
        return new LinkedHashSet<>(topics);
    }
}
