/*
 * Stand-in for com.mopub.mobileads.MoPubErrorCode (MoPub ads SDK, not rebuilt). Only the "no fill"
 * answer that the MoPubInterstitial stand-in gives.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
