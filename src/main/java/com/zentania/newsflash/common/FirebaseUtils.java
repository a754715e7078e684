package com.zentania.newsflash.common;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zentania.newsflash.Providers;

import java.util.Hashtable;

/**
 * Push: one topic per fixed provider.
 */
public class FirebaseUtils {

    /**
     * Subscribes to the topics of the selected fixed providers and unsubscribes from the others.
     */
    public static void updateFirebaseTopics(Context context) {
        Hashtable<String, Boolean> selected = Api.getInstance(ApplicationContext.get(context)).getSelectedFixedProviders();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        for (String providerId : Providers.providerIds) {
            if (selected.containsKey(providerId)) {
                messaging.subscribeToTopic(providerId);
            } else {
                messaging.unsubscribeFromTopic(providerId);
            }
        }
    }
}
