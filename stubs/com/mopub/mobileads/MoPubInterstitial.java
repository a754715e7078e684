/*
 * Stand-in for com.mopub.mobileads.MoPubInterstitial (MoPub ads SDK, not rebuilt). load() always
 * answers "no fill" (on the main looper, as an ad network answers later); only a test's own call
 * to markLoadedForTest() makes an ad ready, and dismissForTest() plays the user closing it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /** A shown ad is used up: it is not ready again until another one loads. */
    public void show() {
        if (isReady()) {
            ready = false;
            if (listener != null) {
                listener.onInterstitialShown(this);
            }
        }
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Test only: an ad arrives (the only way an ad becomes ready). */
    public void markLoadedForTest() {
        ready = true;
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    /** Test only: the user closes the shown ad. */
    public void dismissForTest() {
        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }
}
