// Stand-in for the YouTube Android Player API (its jar is on no registry here; there is no YouTube service on this host): initialization always fails with SERVICE_MISSING.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Why a player or thumbnail view could not be initialized. */
public enum YouTubeInitializationResult {
    /** The YouTube service is not installed; the only result the stand-in gives. */
    SERVICE_MISSING;

    /** False: the user cannot install the service from here. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A plain dialog naming the error (no recovery action), for callers that show one anyway. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
