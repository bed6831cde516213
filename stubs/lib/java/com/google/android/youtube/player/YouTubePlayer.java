// Stand-in for the YouTube Android Player API (its jar is on no registry here; there is no YouTube service on this host): initialization always fails with SERVICE_MISSING.
package com.google.android.youtube.player;

/** A YouTube player. The stand-in never creates one, since initialization always fails. */
public interface YouTubePlayer {
    void loadVideo(String videoId);

    /** A view that can be initialized into a player. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
