package com.velvonia.app.mgf.util.youtube;

import android.content.Context;

/**
 * YouTube API key holder. The tree has no real key, so this hands out a placeholder.
 */
public class DeveloperKey {
    private static final String PLACEHOLDER_KEY = "YOUTUBE_API_KEY_PLACEHOLDER";

    private static DeveloperKey sInstance;

    public static synchronized DeveloperKey getInstance() {
        if (sInstance == null) {
            sInstance = new DeveloperKey();
        }
        return sInstance;
    }

    public String getDeveloperKey(Context context) {
        return PLACEHOLDER_KEY;
    }
}
