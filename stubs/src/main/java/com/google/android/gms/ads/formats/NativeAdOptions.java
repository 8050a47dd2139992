// Plain stand-in for the Google Mobile Ads SDK, which is not served by any registry. It never
// fills an ad.
package com.google.android.gms.ads.formats;

/**
 * Options for native ads; the stand-in keeps none of what the builder is given.
 */
public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static final class Builder {
        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
