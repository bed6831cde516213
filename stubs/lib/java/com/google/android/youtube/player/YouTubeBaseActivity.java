// Stand-in for the YouTube Android Player API (its jar is on no registry here; there is no YouTube service on this host): initialization always fails with SERVICE_MISSING.
package com.google.android.youtube.player;

import android.app.Activity;

/** Base activity for screens holding a YouTubePlayerView. With no player service there is nothing to manage. */
public class YouTubeBaseActivity extends Activity {
}
