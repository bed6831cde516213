// Stand-in for Facebook Audience Network, which no registry here serves with its dependencies: an ad never fills.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/** The "AdChoices" corner mark. Empty here; it comes with RelativeLayout wrap-content params, which callers adjust. */
public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
}
