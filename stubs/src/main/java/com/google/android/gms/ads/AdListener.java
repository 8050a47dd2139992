// Plain stand-in for the Google Mobile Ads SDK, which is not served by any registry. It never
// fills an ad.
package com.google.android.gms.ads;

/**
 * Receives ad load events; subclasses override what they need.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
