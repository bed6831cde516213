/*
 * Checks where the splash screen sends the user. With no saved sign-in it starts the account
 * choice, and with a saved one it reaches the main screen. A server-down or forced-version state
 * set on the host keeps the user on the splash. Both social sign-in buttons end with a cancel
 * notice. Every test starts from AppRun.host, and a test that sets a host state clears it again in
 * a finally block, so later tests see the default.
 */
package com.velvonia.app.mgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velvonia.app.mgf.me.ChooseAccountActivity;
import com.velvonia.app.mgf.util.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void firstStartShowsSignInChoice() {
        SplashActivity splash = AppRun.launch().get();
        // Only the target class of the intent the splash started is compared, not its extras.
        Intent next = AppRun.nextStarted(splash);
        assertEquals(ChooseAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSignInOpensMainScreen() throws Exception {
        // The sign-in is stored before launch so that the splash finds an account when it starts.
        AppRun.signIn("saved@example.com", "secret1", "Saved");
        MainActivity main = AppRun.runUntil(AppRun.launch().get(), MainActivity.class);
        assertEquals(false, main.isFinishing());
    }

    @Test
    public void serverDownShowsNoticeAndForcedVersionShowsUpdate() {
        AppRun.state("serverDown", "Back at 10:00 UTC");
        try {
            SplashActivity splash = AppRun.launch().get();
            View notice = splash.findViewById(R.id.server_down_noti);
            // The notice appears only after background work, so the test idles until it is visible
            // instead of asserting at once.
            AppRun.idleUntil(() -> notice.getVisibility() == View.VISIBLE);
            assertEquals(splash.getString(R.string.serverDown, "Back at 10:00 UTC"),
                    ((TextView) splash.findViewById(R.id.server_down_info)).getText().toString());
            assertEquals(View.GONE, splash.findViewById(R.id.splash_container).getVisibility());
        } finally {
            AppRun.state("serverDown", "");
        }
        AppRun.state("versionForced", "2");
        try {
            SplashActivity splash = AppRun.launch().get();
            View update = splash.findViewById(R.id.update_info_container);
            AppRun.idleUntil(() -> update.getVisibility() == View.VISIBLE);
            // While the update prompt is up, the splash starts no activity.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            AppRun.state("versionForced", "");
        }
    }

    @Test
    public void facebookAndGoogleSignInEndCancelled() {
        ChooseAccountActivity choose = AppRun.runUntil(AppRun.launch().get(), ChooseAccountActivity.class);
        String cancelled = choose.getString(R.string.login_canceled);
        // Both buttons run through the same loop. The toast is reset on each pass so the previous
        // button's cancel notice cannot satisfy the wait.
        for (int button : new int[] {R.id.me_btn_login_facebook, R.id.me_btn_login_google}) {
            ShadowToast.reset();
            choose.findViewById(button).performClick();
            AppRun.runUntil(choose, () -> {
                // A failed Google sign-in shows its error; closing it closes the sign-in screen.
                android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // ProgressDialog is left out so that a loading spinner is not taken for the error
                // dialog and dismissed.
                if (button == R.id.me_btn_login_google && error != null && error.isShowing()
                        && !(error instanceof android.app.ProgressDialog)) {
                    error.dismiss();
                }
                return cancelled.equals(ShadowToast.getTextOfLatestToast());
            });
            assertEquals(View.VISIBLE, choose.findViewById(R.id.me_login_buttons).getVisibility());
            // A cancelled sign-in must leave auto sign-in off; false is also what load returns
            // when the key is absent.
            assertEquals(false, Pref.load(choose, "pref_key_bool_auto_login_enabled", false));
        }
    }
}
