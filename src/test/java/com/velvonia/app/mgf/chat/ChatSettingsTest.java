/*
 * Checks that app-wide chat settings, reached from the chat tab's option menu, are saved to the
 * settings server and shown again when the screen reopens. openSettings returns only after the
 * progress view stops being visible, so the assertions read the values the screen loaded.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    static ChatSettingsActivity openSettings(MainActivity main) {
        ChatListTest.chatTab(main);
        main.findViewById(R.id.btn_option).performClick();
        main.findViewById(R.id.setting_settings).performClick();
        ChatSettingsActivity settings = AppRun.runUntil(main, ChatSettingsActivity.class);
        AppRun.idleUntil(() -> settings.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return settings;
    }

    @Test
    public void chatSettingsAreSavedAndReadBack() {
        AppRun.signIn("ann6@example.com", "pw1111", "Ann");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatSettingsActivity settings = openSettings(main);
        // New-chat alerts start at "all" for a new account.
        assertTrue(settings.findViewById(R.id.newchat_all).isSelected());
        settings.findViewById(R.id.newchat_none).performClick();
        settings.findViewById(R.id.notification_off).performClick();
        // Polls the settings server until pushChatNewMsg reads "N", so the choices are saved
        // before the screen is left.
        AppRun.idleUntil(() -> AppRun.post("https://api.settings-host.example:9002/user/setup/view", "{}")
                .contains("\"pushChatNewMsg\":\"N\""));
        ChatListTest.leave(settings);

        // The reopened screen must show both choices, with "all" cleared.
        ChatSettingsActivity again = openSettings(main);
        assertTrue(again.findViewById(R.id.newchat_none).isSelected());
        assertFalse(again.findViewById(R.id.newchat_all).isSelected());
        assertTrue(again.findViewById(R.id.notification_off).isSelected());
    }
}
