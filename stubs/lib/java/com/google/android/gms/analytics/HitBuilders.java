// Stand-in for Google Analytics (play-services-analytics), whose implementation no registry here serves: nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders of hit parameter maps for Tracker.send. */
public class HitBuilders {
    private HitBuilders() {
    }

    /** A screen-view hit: a map holding only the hit type. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
