// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad never fills.
package com.google.android.gms.ads;

/** Ad event callbacks; all do nothing unless overridden. Here only onAdFailedToLoad is ever called. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
