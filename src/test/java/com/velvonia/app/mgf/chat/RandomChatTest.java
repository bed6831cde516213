/*
 * Checks random matching from the app's side. A second account first asks the chat service over
 * HTTP for a random partner or group. The app's random or group button is then tapped, and the
 * resulting room is checked through that account's room list and messages. beaWaits runs before
 * the button is tapped, and the chat service is started before matching.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Bea's phone asks for a random partner (or group) first. */
    static void beaWaits(String session, long bea, boolean group) {
        // The body is hand-built JSON: group is written as true or false into isMuc, and the tag
        // list is left empty.
        AppRun.post("http://lb.chat-service.example:8500/chat2/random/start",
                "{\"session\":\"" + session + "\",\"fromId\":" + bea + ",\"isMuc\":" + group + ",\"tags\":[]}");
    }

    static ChatMessageActivityV2 matched(MainActivity main, int button) {
        ChatListTest.chatTab(main);
        main.findViewById(button).performClick();
        // Waits for the chat room to start and then for its input box to become visible, which is
        // the state both tests treat as a finished match.
        ChatMessageActivityV2 room = AppRun.runUntil(main, ChatMessageActivityV2.class);
        AppRun.idleUntil(() -> room.findViewById(R.id.chat_input_box).getVisibility() == View.VISIBLE);
        return room;
    }

    @Test
    public void randomPartnerFoundAndTalkedTo() {
        long bea = ChatRoomTest.userId(AppRun.register("bea16@example.com", "pw2222", "Bea"));
        long ann = AppRun.signIn("ann16@example.com", "pw1111", "Ann").userId;
        String beaSession = ChatRoomTest.chatSession("bea16@example.com", "pw2222");
        beaWaits(beaSession, bea, false);
        AppRun.services(ChatService.class);
        ChatMessageActivityV2 room = matched(AppRun.main(), R.id.btn_random_chat);
        assertEquals(View.GONE, room.findViewById(R.id.chat_matching_box).getVisibility());

        JsonObject beaRooms = ChatListTest.rooms(beaSession, bea);
        // The partner account holds exactly one room after the match, so its first entry is taken
        // as the shared room.
        assertEquals(1, beaRooms.size());
        JsonObject shared = beaRooms.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("RANDOM", shared.get("roomType").getAsString());
        // This is a text check that the members JSON contains the signed-in user's id.
        assertTrue(shared.get("members").toString().contains(String.valueOf(ann)));
        ((EditText) room.findViewById(R.id.chat_edit_message)).setText("Hi stranger");
        room.findViewById(R.id.chat_btn_send).performClick();
        // Passes once the partner's message fetch contains the sent text, which shows that the
        // message reached the partner.
        AppRun.idleUntil(() -> AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + beaSession + "\",\"fromId\":" + bea + "}").contains("Hi stranger"));
    }

    @Test
    public void randomGroupJoined() {
        long bea = ChatRoomTest.userId(AppRun.register("bea17@example.com", "pw2222", "Bea"));
        long ann = AppRun.signIn("ann17@example.com", "pw1111", "Ann").userId;
        String beaSession = ChatRoomTest.chatSession("bea17@example.com", "pw2222");
        beaWaits(beaSession, bea, true);
        AppRun.services(ChatService.class);
        matched(AppRun.main(), R.id.btn_multi_chat);
        JsonObject group = ChatListTest.rooms(beaSession, bea).entrySet().iterator().next().getValue().getAsJsonObject();
        // Here the match comes from the group button, so the partner's room is marked isMuc and
        // also lists the signed-in user.
        assertTrue(group.get("isMuc").getAsBoolean());
        assertTrue(group.get("members").toString().contains(String.valueOf(ann)));
    }
}
