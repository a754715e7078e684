/*
 * Wraps two MoPub interstitial objects, a regular interstitial and a splash ad, both created in
 * the constructor with listeners that clear their loading flag when a load ends and report show,
 * dismiss and click events to Analytics. Callers start loads with loadInterstitialAd, check
 * readiness with isAdLoaded using type codes 1 and 2, display with showInterstitial or showSplash,
 * and get control back through the Runnable given to setOnInterstitialAdClose. destroy releases
 * both ads and drops the activity and callbacks, so it must be the last call.
 */
package com.zentania.newsflash.common;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
Ads Provider
Interstitial and splash ads provided by MoPub
*/
public class AdsProvider {

	/**
	 * Runs after the dismissal analytics event; while null, dismissal only logs the event.
	 */
	private Runnable interstitialCloseCallback;

	private Runnable splashCloseCallback;

	private MoPubInterstitial interstitialAd;

	private MoPubInterstitial splashAd;

	/**
	 * True from a load() call until the listener reports loaded or failed; together with
	 * lastInterstitialLoadTime it throttles loadInterstitialAd.
	 */
	private boolean interstitialLoading = false;

	private boolean splashLoading = false;

	private long lastInterstitialLoadTime;

	private Activity activity;

	private ApplicationContext appContext;


	//Methods

	public AdsProvider(Activity activity) {
		this.activity = activity;
		//Set Application Context
		appContext = ApplicationContext.get(this.activity);

		initInterstitial();
		initSplash();
	}


	/**
	 * Type 1 checks the interstitial and 2 the splash; any other value, or a null ad such as the
	 * interstitial after destroy, gives false.
	 */
	public boolean isAdLoaded(int type) {
		switch (type) {
			//Interstitial
			case 1:
				return interstitialAd != null && interstitialAd.isReady();
			//Splash
			case 2:
				return splashAd != null && splashAd.isReady();
		}

		return false;
	}


	/**
	 * Returns false without showing when the ad isn't ready, so the caller must continue on its
	 * own rather than wait for the close callback.
	 */
	public boolean showInterstitial() {
		if (isAdLoaded(1)) {
			interstitialAd.show();
			return true;
		}
		return false;
	}


	public boolean showSplash() {
		if (isAdLoaded(2)) {
			splashAd.show();
			return true;
		}
		return false;
	}


	private void initInterstitial() {
		interstitialAd = new MoPubInterstitial(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID");
		interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			@Override
			public void onInterstitialLoaded(MoPubInterstitial iFace) {
				//Loaded
				interstitialLoading = false;
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial iFace, MoPubErrorCode errorCode) {
				//Unable to load
				interstitialLoading = false;
				log("Failed loading Interstitial Ad. error code: " + errorCode);
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial iFace) {
				//Ad close. Proceed with the application code
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Dismissed Interstitial Ad");
				if (interstitialCloseCallback != null) {
					interstitialCloseCallback.run();
				}
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial iFace) {
				//Shown
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Shown Interstitial Ad");
			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial iFace) {
				//User clicked on this ad
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Clicked Interstitial Ad");
			}
		});
	}


	private void initSplash() {
		splashAd = new MoPubInterstitial(activity, "");
		splashAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
			@Override
			public void onInterstitialLoaded(MoPubInterstitial iFace) {
				//Loaded
				splashLoading = false;
			}

			@Override
			public void onInterstitialFailed(MoPubInterstitial iFace, MoPubErrorCode errorCode) {
				//Unable to load
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Failed Splash Loading",
															errorCode + "");
				splashLoading = false;
				log("Failed loading Splash Ad. error code: " + errorCode);
			}

			@Override
			public void onInterstitialDismissed(MoPubInterstitial iFace) {
				//Ad close. Proceed with the application code
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Dismissed Splash Ad");
				if (splashCloseCallback != null) {
					splashCloseCallback.run();
				}
			}

			@Override
			public void onInterstitialShown(MoPubInterstitial iFace) {
				//Shown
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Shown Splash Ad");
			}

			@Override
			public void onInterstitialClicked(MoPubInterstitial iFace) {
				//User clicked on this ad
				Analytics.getInstance(appContext).sendEvent("Ads",
															"Clicked Splash Ad");
			}
		});
	}


	/**
	 * Loads when no load is pending, or when the pending one began at least 10000 ms ago, so a
	 * load whose callback never arrives can't block retries. Example: a load starts at t=0 and is
	 * still pending, a call at t=4000 is skipped, and a call at t=10000 loads again and restarts
	 * the timer.
	 */
	public void loadInterstitialAd() {
		if (!interstitialLoading ||
			(System.currentTimeMillis() - lastInterstitialLoadTime) >= 10000 ) {
			interstitialAd.load();
			interstitialLoading = true;
			lastInterstitialLoadTime = System.currentTimeMillis();
		}
	}


	/**
	 * Replaces any earlier callback; passing null leaves dismissal with only the analytics event.
	 */
	public void setOnInterstitialAdClose(Runnable runnable) {
		interstitialCloseCallback = runnable;
	}


	public void destroy() {
		if (interstitialAd != null) {
			// The listener is cleared after destroy and the field nulled, so a later isAdLoaded(1)
			// or showInterstitial returns false.
			interstitialAd.destroy();
			interstitialAd.setInterstitialAdListener(null);
			interstitialAd = null;
		}

		if (splashAd != null) {
			splashAd.destroy();
		}

		// Releases the activity and callbacks this object holds.
		activity = null;
		interstitialCloseCallback = null;
		splashCloseCallback = null;
	}


	/**
	Write to Log
	*/
	private void log (String message) {
		Utils.d(message, AdsProvider.class.getSimpleName());
	}
}
