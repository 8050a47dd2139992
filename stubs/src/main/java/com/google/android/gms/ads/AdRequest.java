// Plain stand-in for the Google Mobile Ads SDK, which is not served by any registry. It never
// fills an ad.
package com.google.android.gms.ads;

/**
 * An ad request; the stand-in keeps none of what the builder is given.
 */
public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
