package com.velvonia.app.mgf.util.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the YouTube player screens. A failed player initialization shows the service's recovery
 * dialog when the user can fix it (for example by installing or updating YouTube), otherwise a
 * toast naming the error. When the user comes back from that recovery, the player is initialized
 * again. Subclasses give the player view and handle onInitializationSuccess.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {

    /** Request code of the recovery dialog; must differ from the subclasses' own codes (50). */
    private static final int RECOVERY_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
            YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Toast.makeText(this, getString(R.string.error_player) + " (" + errorReason + ")",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization after the user performed the recovery action.
            getYouTubePlayerProvider().initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
        }
    }

    /** The view (a YouTubePlayerView) this screen plays in. */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
