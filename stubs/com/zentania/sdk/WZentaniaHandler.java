/*
 * Stand-in for com.zentania.sdk.WZentaniaHandler (the maker's floating bubble SDK, not rebuilt).
 * A wrapper over a main-looper Handler whose queue holds this wrapper's posts only.
 */
package com.zentania.sdk;

import android.os.Handler;
import android.os.Looper;

public class WZentaniaHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Drops this handler's pending posts, then posts r after delayMillis. */
    public void clearAndPost(Runnable r, long delayMillis) {
        removeAllPostsFromQueue();
        handler.postDelayed(r, delayMillis);
    }

    public void removeAllPostsFromQueue() {
        handler.removeCallbacksAndMessages(null);
    }
}
