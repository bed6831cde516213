// Stand-in for the YouTube Android Player API (its jar is on no registry here; there is no YouTube service on this host): initialization always fails with SERVICE_MISSING.
package com.google.android.youtube.player;

/** Loads a video's thumbnail into a YouTubeThumbnailView. The stand-in never hands one out. */
public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    void release();

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason reason);
    }

    /** Why a thumbnail failed to load. No reason is ever reported here, since no loader exists. */
    enum ErrorReason {
    }
}
