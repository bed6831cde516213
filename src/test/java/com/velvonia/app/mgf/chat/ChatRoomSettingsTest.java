/*
 * Exercises the per-room settings screen reached from an open chat room, run through Robolectric
 * against the hosted app. Each test registers Bea, signs in Ann, starts ChatService and opens a
 * conversation before touching settings, and openRoomSettings is the shared way in from the room's
 * options menu. One test checks that the favourite toggle survives closing and reopening the
 * screen, and that a non-member who taps the email option gets a membership dialog instead of the
 * email screen. The other makes Ann a member first and checks the mail intent that the email
 * screen builds.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.membership.PremiumTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomSettingsTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Clicks the room's options-menu item with id Menu.FIRST + 7, then waits until the settings
     * activity has been started from that room; the room must already be showing.
     */
    static ChatRoomSettingsActivity openRoomSettings(ChatMessageActivityV2 room) {
        shadowOf(room).clickMenuItem(android.view.Menu.FIRST + 7);
        return AppRun.runUntil(room, ChatRoomSettingsActivity.class);
    }

    @Test
    public void favouriteIsSavedAndEmailNeedsMembership() {
        // Only Bea's id is kept from her registration; Ann is the account the app runs as, and
        // Bea's own chat session lets her side of the conversation be driven from outside the app.
        long bea = ChatRoomTest.userId(AppRun.register("bea8@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann8@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea8@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatMessageActivityV2 room = ChatListTest.talk(main, bea, beaSession, "Nice to meet you");

        ChatRoomSettingsActivity settings = openRoomSettings(room);
        // Favourite starts unselected for a new room, so the check on the reopened screen shows
        // the click was stored and is not just a default.
        assertFalse(settings.findViewById(R.id.setting_favorite).isSelected());
        settings.findViewById(R.id.setting_favorite).performClick();
        // Ann is not a member here, so the email box must raise a dialog holding the premium
        // button.
        settings.findViewById(R.id.box_send_message_for_email).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_premium) != null);
        Intent started;
        // Drains every activity started from settings and fails if any was EmailSenderActivity, so
        // the email screen was not opened at all, not merely queued behind another start.
        while ((started = shadowOf(settings).getNextStartedActivity()) != null) {
            assertFalse(EmailSenderActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        ShadowDialog.getLatestDialog().dismiss();
        // Back press finishes settings with a result; Robolectric does not pass that result to the
        // room by itself, so the test delivers it with the code and intent that settings set.
        settings.onBackPressed();
        shadowOf(room).receiveResult(new Intent(room, ChatRoomSettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ChatListTest.leave(settings);

        // A second visit to the same room must show favourite selected, read back from what the
        // first visit saved.
        ChatRoomSettingsActivity again = openRoomSettings(room);
        assertTrue(again.findViewById(R.id.setting_favorite).isSelected());
    }

    @Test
    public void memberEmailsTheConversation() {
        long bea = ChatRoomTest.userId(AppRun.register("bea-mail@example.com", "pw2222", "Bea"));
        Account ann = AppRun.signIn("ann-mail@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea-mail@example.com", "pw2222");
        AppRun.services(ChatService.class);
        // Ann becomes a member before the room opens, so the email box leads straight to
        // EmailSenderActivity.
        PremiumTest.becomeMember(AppRun.main(), ann.userId);
        ChatMessageActivityV2 room = ChatListTest.talk(AppRun.main(), bea, beaSession, "See you soon");

        ChatRoomSettingsActivity settings = openRoomSettings(room);
        settings.findViewById(R.id.box_send_message_for_email).performClick();
        EmailSenderActivity sender = AppRun.runUntil(settings, EmailSenderActivity.class);
        sender.findViewById(R.id.chat_email_send).performClick();
        // The mail must be an ACTION_SENDTO intent addressed only to Ann's own address.
        Intent mail = AppRun.nextStarted(sender);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"ann-mail@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each message is one "name: text" line, with Ann's greeting before Bea's reply, which is
        // the last line; the body is the failure message, so a mismatch shows the whole text.
        assertTrue(text, text.contains("Ann: Hi Bea\n") && text.endsWith("Bea: See you soon\n"));
    }
}
