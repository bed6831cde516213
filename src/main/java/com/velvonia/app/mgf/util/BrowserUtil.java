package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class BrowserUtil {
    private static final String TAG = "BrowserUtil";

    /**
     * Hands the URL to whatever app views it. Nothing happens when no app can.
     */
    public static void openBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + url, e);
        }
    }
}
