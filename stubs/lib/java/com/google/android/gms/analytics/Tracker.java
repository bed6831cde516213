// Stand-in for Google Analytics (play-services-analytics), whose implementation no registry here serves: nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

/** Keeps the screen name; send drops the hit. */
public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends nothing. */
    public void send(Map<String, String> hit) {
    }
}
