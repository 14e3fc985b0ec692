/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: just the members that
 * Wid_Main calls. It loads and shows no ad and makes no network request.
 */
package com.google.android.gms.ads.interstitial;

/**
 * Lacks onAdFailedToLoad, which the SDK's callback also has.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
