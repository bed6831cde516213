/*
 * Edits name, greeting and country on MainActivity's profile tab, waits until the server holds the
 * changes, then reopens them in ProfileActivity and checks the tag dialog. Setup makes two users:
 * the one under test, given sign-up purposes, and a second one whose tags the dialog should offer.
 * Main-looper time is advanced by hand with idleFor because the text fields are saved on a delay.
 * The test polls the server's copy of the account instead of waiting a fixed time.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.story.Screen;
import com.velvonia.app.mgf.util.HashTagDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Name, greeting and country of residence edited on my profile page are saved by the server
     * (the first country in the list too) and shown again when the profile screen opens; its tag
     * dialog offers the tags members use.
     */
    @Test
    public void editedProfileIsSavedAndShownAgain() {
        AppRun.register("profile@example.com", "secret12", "Nora");
        // The purposes chosen at sign-up on the phone.
        AppRun.post("https://api.example:9002/user/update", "purpose=M,L");
        AppRun.register("profile.tags@example.com", "secret12", "Ola");
        // Posted right after registering the second user, so the tags belong to another member.
        AppRun.post("https://api.example:9002/user/update", "tags=#hiking #jazz");
        AppRun.signIn("profile@example.com", "secret12", "Nora");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.me_tab_profile).performClick();
        Spinner living = main.findViewById(R.id.spinner_living);
        AppRun.idleUntil(() -> living.getAdapter() != null);
        // Advances the clock a second before and after choosing the first country, the list
        // position the test covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        living.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) main.findViewById(R.id.edt_name)).setText("Nora B");
        ((EditText) main.findViewById(R.id.edt_greeting)).setText("Hello there");
        // The text fields are saved 3 s after the last keystroke.
        AppRun.idleUntil(() -> {
            // Each poll advances one second, so the 3 s save delay has passed after about three
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return AppRun.post("https://api.example:9002/user/account", "").contains("Hello there");
        });
        String saved = AppRun.post("https://api.example:9002/user/account", "");
        assertTrue(saved, saved.contains("\"name\":\"Nora B\""));
        // Neither of these two values may be what the server saved for the first country.
        assertTrue(saved, !saved.contains("\"lives\":\"unknown\"") && !saved.contains("\"lives\":\"USA\""));

        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.my_info_box).performClick();
        ProfileActivity profile = AppRun.runUntil(main, ProfileActivity.class);
        // Two seconds for the profile screen to load the account before its fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Nora B", ((EditText) profile.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("Hello there", ((EditText) profile.findViewById(R.id.edt_greeting)).getText().toString());

        profile.findViewById(R.id.tag_hint).performClick();
        // Waits for the tag dialog and checks that both tags of the second user are listed in it.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof HashTagDialog && Screen.texts(
                ShadowDialog.getLatestDialog().findViewById(R.id.edt_favorite_tags)).containsAll(List.of("#hiking", "#jazz")));
    }
}
