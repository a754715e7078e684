/*
 * Logs events under the "Analytics" tag as "category | action | label" and passes activity resume
 * and pause on to the shared AppUtils hooks. One lazily created instance serves every caller.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Sends the app's events to the log and reports screen resume/pause to AppUtils.
 */
public class Analytics {

    private static Analytics instance;

    /**
     * The context argument is not used. The instance is created on the first call while holding
     * the class lock.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null);
    }

    public void sendEvent(String category, String action, String label) {
        Log.i("Analytics", category + " | " + action + (label != null ? " | " + label : ""));
    }

    public void activityResume(Activity activity) {
        SharedAppUtils.get().recordAppsFlyerAppResume(activity);
    }

    public void activityPause(Activity activity) {
        SharedAppUtils.get().recordAppsFlyerAppPause(activity);
    }
}
