/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The
 * real package is not on Maven Central and needs Google Play services and Google's servers. Keeps
 * the subscribed topics in a process-wide set; getSubscribedTopics() lets a test read them.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** A copy of the subscribed topics, in name order. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(topics));
    }
}
