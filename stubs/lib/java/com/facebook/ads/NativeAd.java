// Stand-in for Facebook Audience Network, which no registry here serves with its dependencies: an ad never fills.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * A native ad that never fills: loadAd posts onError(this, AdError.NO_FILL) on the main looper to
 * the listener set at that time. The asset getters return null because nothing is ever loaded.
 */
public class NativeAd implements Ad {
    /** Which media the SDK caches before onAdLoaded. */
    public enum MediaCacheFlag {
        ALL
    }

    /** An image asset (icon or cover) of a loaded ad. */
    public static class Image {
    }

    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public void setMediaViewAutoplay(boolean autoplay) {
    }

    /** No ad, so there are no clicks or impressions to track. */
    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    /** There is never an image to show; the ImageView is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
