/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: just the members that
 * Wid_Main calls. It loads and shows no ad and makes no network request.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Reports completion to the listener at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called before initialize returns; the SDK reports later on the main thread.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
