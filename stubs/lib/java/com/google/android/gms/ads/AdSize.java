// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad never fills.
package com.google.android.gms.ads;

/** An ad's size in dp. */
public final class AdSize {
    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
