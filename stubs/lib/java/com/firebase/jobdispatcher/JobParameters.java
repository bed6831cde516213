// Small replacement for Firebase JobDispatcher (not served by any registry here), written from the app's calls.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** One job run: its tag and its extras. */
public class JobParameters {
    private final String tag;
    private final Bundle extras;

    public JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getTag() {
        return tag;
    }

    /** Never null. */
    public Bundle getExtras() {
        return extras;
    }
}
