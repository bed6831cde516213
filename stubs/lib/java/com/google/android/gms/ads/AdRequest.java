// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad never fills.
package com.google.android.gms.ads;

/** An ad request. The stand-in carries nothing; every load ends in ERROR_CODE_NO_FILL. */
public final class AdRequest {
    /** The ad server had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
