/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: just the members that
 * Wid_Main calls. It loads and shows no ad and makes no network request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain view in the banner's place: it loads and shows nothing. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * No check here; the SDK throws if the size or unit id is unset.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
