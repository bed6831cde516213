package com.velvonia.app.mgf.util.tedpermission.util;

import android.util.Log;

/**
 * Debug log: written only when the tag is enabled for debug logging
 * (adb shell setprop log.tag.TedPermission DEBUG).
 */
public class Dlog {
    private static final String TAG = "TedPermission";

    public static void e(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.e(TAG, message);
        }
    }
}
