package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.Log;

/**
 * Plain analytics stand-in: no analytics SDK is linked, so events are only checked against the
 * Firebase naming rules and written to the local log. Nothing is sent anywhere.
 */
public class FbAnalyticsUtil {
    private static final String TAG = "FbAnalyticsUtil";
    private static final int MAX_EVENT_NAME_LENGTH = 40;

    private static FbAnalyticsUtil sInstance;

    private Context mContext;

    public static synchronized FbAnalyticsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new FbAnalyticsUtil();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The prefix ("PUSH : " or "PAGE : ") and name become one event name of letters, digits and
     * underscores, e.g. "PAGE : UserStoryFragment" gives "PAGE_UserStoryFragment".
     */
    public void logEvent(String prefix, String name) {
        if (mContext == null) {
            return;
        }
        String event = (prefix + name).replaceAll("[^A-Za-z0-9_]+", "_");
        if (event.length() > MAX_EVENT_NAME_LENGTH) {
            event = event.substring(0, MAX_EVENT_NAME_LENGTH);
        }
        Log.d(TAG, "event " + event);
    }
}
