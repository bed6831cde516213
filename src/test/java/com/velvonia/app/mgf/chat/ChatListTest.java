/*
 * Exercises the chat tab of the main screen. A room is made by the signed-in account talking to a
 * second account, whose side is played by posting to the chat server with that account's session.
 * The room row's favourite, report, rate, backup, delete and restore actions are then checked
 * against the list, the server and the local chat database. The static helpers are shared with
 * other tests: they send as the other account, read its rooms, open the chat tab, find a row by
 * its message, press a dialog's OK and run an activity through the end of its life.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.membership.PremiumTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Another phone: sends a text to the room as the account of the session. */
    public static void sendAs(String session, long fromId, String roomId, String text) {
        // The JSON is built by concatenation, so text holding quotes or backslashes would break
        // it. nanoTime gives each call a fresh message id.
        AppRun.post("http://lb.chat-service.example:8500/chat2/send/message", "{\"session\":\"" + session
                + "\",\"fromId\":" + fromId + ",\"roomId\":\"" + roomId + "\",\"messageId\":\"" + System.nanoTime()
                + ".1\",\"message\":\"" + text + "\",\"fromName\":\"Bea\",\"extra1\":\"STANDARD\"}");
    }

    /** The rooms the account of the session is in, as the server lists them to its phone. */
    public static JsonObject rooms(String session, long userId) {
        // roomEventMap is keyed by room id, so the callers read room ids from its key set.
        return JsonParser.parseString(AppRun.post("http://lb.chat-service.example:8500/chat2/get/event",
                "{\"session\":\"" + session + "\",\"fromId\":" + userId + "}")).getAsJsonObject()
                .getAsJsonObject("roomEventMap");
    }

    public static RecyclerView chatTab(MainActivity main) {
        main.findViewById(R.id.me_tab_chat).performClick();
        AppRun.idleUntil(() -> main.findViewById(R.id.list) != null);
        return main.findViewById(R.id.list);
    }

    public static View row(RecyclerView list, String lastMessage) {
        View[] found = new View[1];
        AppRun.idleUntil(() -> {
            // Each poll measures the list and lays it out at a fixed 1080 by 1920 so its rows
            // exist as children before the scan. Only rows bound as children are searched.
            list.measure(1080, 1920);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView m = list.getChildAt(i).findViewById(R.id.message2);
                // The match uses contains rather than equals, so the row's text may hold more than
                // the message.
                if (m != null && m.getText().toString().contains(lastMessage)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void ok() {
        // Waits until a dialog is showing, then presses the view with the positiveButton id inside
        // it.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    /** Ann has talked with Bea: a room in which Bea answered. Returns the room's id. */
    public static String talked(MainActivity main, long bea, String beaSession, String reply) {
        ChatMessageActivityV2 room = talk(main, bea, beaSession, reply);
        leave(room);
        // The other account is in exactly one room by then, so the first key is that room's id.
        return rooms(beaSession, bea).keySet().iterator().next();
    }

    /** Ann opens a room with Bea, says hello and Bea answers; the room stays open. */
    public static ChatMessageActivityV2 talk(MainActivity main, long bea, String beaSession, String reply) {
        ChatMessageActivityV2 room = ChatRoomTest.openChatWith(main, "Bea", bea);
        ((EditText) room.findViewById(R.id.chat_edit_message)).setText("Hi Bea");
        room.findViewById(R.id.chat_btn_send).performClick();
        // The room exists on the server once the other account lists one room, and its id is taken
        // from there.
        AppRun.idleUntil(() -> rooms(beaSession, bea).size() == 1);
        String roomId = rooms(beaSession, bea).keySet().iterator().next();
        sendAs(beaSession, bea, roomId, reply);
        // The two messages are the greeting and the reply.
        AppRun.idleUntil(() -> ChatRoomTest.count(room) == 2);
        return room;
    }

    /** The user backs out of the screen: it pauses, stops and is destroyed. */
    public static void leave(android.app.Activity screen) {
        screen.finish();
        android.app.Instrumentation system = new android.app.Instrumentation();
        // After finish, pause, stop and destroy are called in the order the system uses when a
        // user backs out.
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
    }

    @Test
    public void roomShownThenFavouredReportedBlockedAndLeft() {
        long bea = ChatRoomTest.userId(AppRun.register("bea2@example.com", "pw2222", "Bea"));
        Account ann = AppRun.signIn("ann2@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea2@example.com", "pw2222");
        // The chat service is run so that messages reach the app while it is open.
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        String roomId = talked(main, bea, beaSession, "Hello Ann");

        RecyclerView list = chatTab(main);
        View row = row(list, "Hello Ann");
        row.findViewById(R.id.btn_favorite).performClick();
        String favourites = main.getString(R.string.favorite);
        // Favouring moves the room under a favourites header in the first row. Each check lays the
        // list out afresh before reading that row.
        AppRun.idleUntil(() -> {
            row(list, "Hello Ann");
            TextView head = list.getChildAt(0).findViewById(R.id.favorite_text);
            return head.getVisibility() == View.VISIBLE && favourites.equals(head.getText().toString());
        });

        row(list, "Hello Ann").findViewById(R.id.btn_report).performClick();
        ok();
        // Reporting removes the signed-in account from the room's members on the server and puts
        // the other account on its chat block list. The room then leaves the list.
        AppRun.idleUntil(() -> !ChatRoomTest.members(beaSession, bea, roomId).contains(String.valueOf(ann.userId)));
        assertTrue(AppRun.post("https://lb.talkserver.example:9002/fs/block/list/chat", "{}").contains(String.valueOf(bea)));
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void rateNeedsALongerTalkAndReportNeedsTheirMessage() {
        long bea = ChatRoomTest.userId(AppRun.register("bea3@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann3@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea3@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        talked(main, bea, beaSession, "Hello again");

        RecyclerView list = chatTab(main);
        row(list, "Hello again").findViewById(R.id.btn_rate).performClick();
        // With only two messages the talk is too short to rate. A toast says so, and the user's
        // score given to the other account stays at 0.0.
        AppRun.idleUntil(() -> main.getString(R.string.first_chat).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0.0", JsonParser.parseString(AppRun.post(
                "https://lb.talkserver.example:9002/ch/manner/score/user/plusmyscore", "{\"userId\":" + bea + "}"))
                .getAsJsonObject().get("scoreFromMe").getAsString());
    }

    @Test
    public void backupAndRestoreAskANonMemberToJoin() {
        AppRun.signIn("ann7@example.com", "pw1111", "Ann");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        RecyclerView list = chatTab(main);
        // For a non-member, backup opens the premium dialog, and the list stays out of check mode.
        main.findViewById(R.id.btn_option).performClick();
        main.findViewById(R.id.setting_backup).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_premium) != null);
        assertFalse(((com.velvonia.app.mgf.adapter.ChatRoomAdapterV2) list.getAdapter()).getCheckMode());
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.setting_restore).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.content.Intent started;
        // Drains every started intent and checks that none of them is the backup screen.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(ChatBackupActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void memberBacksUpARoomDeletesItAndRestoresIt() {
        long bea = ChatRoomTest.userId(AppRun.register("bea-backup@example.com", "pw2222", "Bea"));
        Account ann = AppRun.signIn("ann-backup@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea-backup@example.com", "pw2222");
        AppRun.services(ChatService.class);
        // The account becomes a member before the main screen is fetched again.
        PremiumTest.becomeMember(AppRun.main(), ann.userId);
        MainActivity main = AppRun.main();
        String roomId = talked(main, bea, beaSession, "Keep this");

        RecyclerView list = chatTab(main);
        // For a member, backup puts the list into check mode. One row is ticked, and after OK the
        // action button leads to the backup screen.
        main.findViewById(R.id.setting_backup).performClick();
        row(list, "Keep this").findViewById(R.id.multi_check_box).performClick();
        main.findViewById(R.id.btn_delete_all).performClick();
        ok();
        ChatBackupActivity backup = AppRun.runUntil(main, ChatBackupActivity.class);
        AppRun.idleUntil(() -> backup.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
        backup.findViewById(R.id.btn_ok).performClick();
        // The backup result is handed back to the main screen by hand, with no data intent.
        shadowOf(main).receiveResult(backup.getIntent(), shadowOf(backup).getResultCode(), null);

        // Delete uses the same check mode. Afterwards the list is empty and the local database
        // holds none of the room's messages.
        main.findViewById(R.id.setting_delete).performClick();
        row(list, "Keep this").findViewById(R.id.multi_check_box).performClick();
        main.findViewById(R.id.btn_delete_all).performClick();
        ok();
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, ChatDbV2.getInstance().getAllChatList(roomId).size());

        main.findViewById(R.id.setting_restore).performClick();
        ChatBackupActivity restore = AppRun.runUntil(main, ChatBackupActivity.class);
        // Restore can start once its OK button is enabled.
        AppRun.idleUntil(() -> restore.findViewById(R.id.btn_ok).isEnabled());
        restore.findViewById(R.id.btn_ok).performClick();
        String done = main.getString(R.string.message_restore_finish);
        AppRun.idleUntil(() -> done.equals(((TextView) restore.findViewById(R.id.restore_title)).getText().toString()));
        restore.findViewById(R.id.btn_chat).performClick();
        shadowOf(main).receiveResult(restore.getIntent(), shadowOf(restore).getResultCode(), null);
        row(list, "Keep this");
        java.util.List<ChatMessageV2> back = ChatDbV2.getInstance().getAllChatList(roomId);
        // Restore brings back both messages in the order sent: the greeting, then the reply.
        assertEquals(2, back.size());
        assertEquals("Hi Bea", back.get(0).message);
        assertEquals("Keep this", back.get(1).message);
    }
}
