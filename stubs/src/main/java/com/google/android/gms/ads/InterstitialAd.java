// Plain stand-in for the Google Mobile Ads SDK, which is not served by any registry. It never
// fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Full-screen ad. In this stand-in nothing is ever loaded, so show() does nothing.
 */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }
}
