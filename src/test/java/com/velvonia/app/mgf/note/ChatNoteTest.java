/*
 * Follows a chat message into the notes store and back into chat. Ann, who already has one note,
 * gets a message from Bea and saves it through the row's long-press popup. She then opens the
 * notes screen from the room's menu, sorts, searches, favours the note and sends it. Each step is
 * confirmed by querying the notes server directly through notes(), and the chat service is polled
 * to confirm the sent text reached Bea's conversation. The notes screen's result is delivered to
 * the room by hand.
 */
package com.velvonia.app.mgf.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.ChatListTest;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.chat.ChatRoomTest;
import com.velvonia.app.mgf.chat.Screens;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.ChatNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatNoteTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Posts a JSON query for page 0 to the note list endpoint and parses the answer as an array.
     * As used here, an empty search with favourites false returns every note, and favourites true
     * returns only favoured ones.
     */
    static JsonArray notes(String search, boolean favourites) {
        return JsonParser.parseString(AppRun.post("https://notes.example:9002/ch/note/list", "{\"searchText\":\""
                + search + "\",\"favoriteSearchYn\":\"" + (favourites ? "Y" : "N") + "\",\"page\":0}")).getAsJsonArray();
    }

    @Test
    public void messageSavedToNotesThenFoundFavouredAndSent() {
        long bea = ChatRoomTest.userId(AppRun.register("bea13@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann13@example.com", "pw1111", "Ann");
        // This note is added before the chat opens, and the size check and the favour sort later
        // count on it as the second note.
        AppRun.post("https://notes.example:9002/ch/note/add", "oriText=See you soon");
        String beaSession = ChatRoomTest.chatSession("bea13@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatMessageActivityV2 room = ChatListTest.talk(main, bea, beaSession, "Good morning friend");
        ListView messages = room.findViewById(R.id.chat_message_list);
        Screens.row(messages, "Good morning friend").performLongClick();
        Screens.popupItem(room.getString(R.string.add_to_note));
        // The two notes are the one added earlier plus the saved message, and the list answers
        // with the saved message first.
        AppRun.idleUntil(() -> notes("", false).size() == 2);
        assertEquals("Good morning friend", notes("", false).get(0).getAsJsonObject().get("oriText").getAsString());

        // Menu.FIRST + 5 is the room's menu item that starts ChatNoteActivity, as the wait on the
        // next line relies on.
        shadowOf(room).clickMenuItem(Menu.FIRST + 5);
        ChatNoteActivity noteScreen = AppRun.runUntil(room, ChatNoteActivity.class);
        ListView list = noteScreen.findViewById(R.id.note_list);
        View loading = noteScreen.findViewById(R.id.loading_progress);
        // The loading view goes GONE when a list load ends. Waiting on it before and after the
        // sort keeps the assertions from reading a list that is still filling.
        AppRun.idleUntil(() -> loading.getVisibility() == View.GONE);
        noteScreen.findViewById(R.id.favor_order).performClick();
        Screens.popupItem(noteScreen.getString(R.string.favor_descending));
        AppRun.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals("See you soon", ((ChatNote) list.getAdapter().getItem(0)).oriText);
        assertEquals("Good morning friend", ((ChatNote) list.getAdapter().getItem(1)).oriText);
        shadowOf(noteScreen).clickMenuItem(R.id.action_search);
        ((EditText) noteScreen.findViewById(R.id.search_word)).setText("nothing like it");
        noteScreen.findViewById(R.id.btn_search).performClick();
        // A search text that matches nothing shows the empty-text view instead of rows.
        AppRun.idleUntil(() -> noteScreen.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        ((EditText) noteScreen.findViewById(R.id.search_word)).setText("morning");
        noteScreen.findViewById(R.id.btn_search).performClick();
        View note = Screens.row(list, "Good morning friend");
        note.findViewById(R.id.btn_note_detail_favorite).performClick();
        // Favouring is checked on the server, where the favourites-only query must return exactly
        // one note.
        AppRun.idleUntil(() -> notes("", true).size() == 1);

        Screens.row(list, "Good morning friend").findViewById(R.id.note_send).performClick();
        // Sending a note finishes the notes screen. Its result is forwarded to the room below,
        // because Robolectric does not deliver it.
        AppRun.idleUntil(noteScreen::isFinishing);
        shadowOf(room).receiveResult(new android.content.Intent(room, ChatNoteActivity.class),
                shadowOf(noteScreen).getResultCode(), shadowOf(noteScreen).getResultIntent());
        // Reads the messages from Bea in her session on the chat service until the sent note's
        // text appears.
        AppRun.idleUntil(() -> AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + beaSession + "\",\"fromId\":" + bea + "}").contains("Good morning friend"));
        // One send raises the note's use count on the server to 1.
        assertTrue(notes("", false).get(0).getAsJsonObject().get("useCnt").getAsInt() == 1);
    }
}
