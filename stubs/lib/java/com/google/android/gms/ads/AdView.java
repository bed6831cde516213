// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

/** A banner view that stays empty: loadAd posts onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main looper. */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pause() {
    }

    public void resume() {
    }

    /** After destroy no further callbacks are delivered. */
    public void destroy() {
        destroyed = true;
    }
}
