// Stand-in for Google Analytics (play-services-analytics), whose implementation no registry here serves: nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

/** The per-process analytics instance; hands out trackers that send nothing. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource (an xml resource id) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
