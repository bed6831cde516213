// Stand-in for Facebook Audience Network, which no registry here serves with its dependencies: an ad never fills.
package com.facebook.ads;

/** Ad callbacks. Here only onError(ad, AdError.NO_FILL) is ever called. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
