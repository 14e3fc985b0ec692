/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: just the members that
 * Wid_Main calls. It loads and shows no ad and makes no network request.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    /** Hands the callback a loaded ad at once. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Never fails and calls back before load returns; the SDK loads over the network and may
        // report a failure.
        callback.onAdLoaded(new InterstitialAd());
    }

    /** Shows nothing. */
    public void show(Activity activity) {
    }
}
