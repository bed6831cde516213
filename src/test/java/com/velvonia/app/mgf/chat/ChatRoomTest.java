/*
 * Tests the two-person chat room end to end: sending text, sending a gallery photo, dropping blank
 * input, and notifying about messages that arrive while the room is closed. Each test registers
 * Bea, signs in Ann as the app's account and starts ChatService before opening a room. What
 * reached Bea is checked from outside the app, either by an MQTT client subscribed to her
 * notification topic or by asking the chat server for messages with a session Bea got for herself.
 * What Ann sees is checked through the room's message list adapter, and the static helpers here
 * are shared with the other chat tests.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.chat.manager.ChatService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Another phone's chat session for the account, as the app gets one. */
    public static String chatSession(String email, String pw) {
        // Posts a sign-in body to the chat auth endpoint and returns the response body as the
        // session string; the email and password go into the JSON as written, with no escaping.
        return AppRun.post("http://chat.example:8500/auth/session/android",
                "{\"snsType\":\"A\",\"email\":\"" + email + "\",\"secretKey\":\"" + pw + "\"}");
    }

    public static long userId(String accountJson) {
        // Reads userId as a long from the account JSON that AppRun.register returns; a missing or
        // non-numeric field makes this throw.
        return JsonParser.parseString(accountJson).getAsJsonObject().get("userId").getAsLong();
    }

    public static ChatMessageActivityV2 openChatWith(MainActivity main, String name, long userId) {
        // Starts a STANDARD room with no extra data, then waits until ChatMessageActivityV2 has
        // been started from main.
        ChatMessageActivityV2.startChat(main, name, userId, ChatRoomV2.Type.STANDARD, null);
        return AppRun.runUntil(main, ChatMessageActivityV2.class);
    }

    public static int count(ChatMessageActivityV2 room) {
        // Counts through the list's adapter, so rows not laid out on screen still count.
        return ((ListView) room.findViewById(R.id.chat_message_list)).getAdapter().getCount();
    }

    @Test
    public void textSentIsStoredShownAndReachesTheOtherAccount() throws Exception {
        long bea = userId(AppRun.register("bea@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann@example.com", "pw1111", "Ann");
        // A copy-on-write list because the MQTT callback adds on the client's thread while the
        // test thread reads.
        List<String> beaGot = new CopyOnWriteArrayList<>();
        // A client on port 1884 of the local host subscribes to Bea's notification topic at QoS 1
        // before Ann's service starts, so a message sent right after is not missed.
        MqttClient beaPhone = new MqttClient("tcp://127.0.0.1:1884", "bea-phone", new MemoryPersistence());
        beaPhone.connect(new MqttConnectOptions());
        beaPhone.subscribe("/chat/notification/" + bea, 1, (t, m) -> beaGot.add(new String(m.getPayload(), "UTF-8")));

        AppRun.services(ChatService.class);
        ChatMessageActivityV2 room = openChatWith(AppRun.main(), "Bea", bea);
        ((EditText) room.findViewById(R.id.chat_edit_message)).setText("Hello Bea");
        room.findViewById(R.id.chat_btn_send).performClick();

        // Waits for the first payload, then requires it to start with "ag02" and carry the text;
        // the payload is the failure message.
        AppRun.idleUntil(() -> !beaGot.isEmpty());
        assertTrue(beaGot.get(0), beaGot.get(0).startsWith("ag02") && beaGot.get(0).contains("Hello Bea"));
        // The server must also have stored the message: fetching as Bea with an empty
        // lastMessageMap must give it as the first entry of messageList.
        String session = chatSession("bea@example.com", "pw2222");
        JsonObject got = JsonParser.parseString(AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + session + "\",\"fromId\":" + bea + ",\"lastMessageMap\":{}}")).getAsJsonObject();
        assertEquals("Hello Bea", got.getAsJsonArray("messageList").get(0).getAsJsonObject().get("message").getAsString());
        // Ann's own list must show the sent text as exactly one row.
        AppRun.idleUntil(() -> count(room) == 1);
        ListView list = room.findViewById(R.id.chat_message_list);
        assertEquals("Hello Bea", ((ChatMessageV2) list.getAdapter().getItem(0)).message);
        beaPhone.disconnect();
    }

    @Test
    public void photoFromTheGalleryReachesTheOtherAccountAsAnImage() throws Exception {
        long bea = userId(AppRun.register("bea19@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann19@example.com", "pw1111", "Ann");
        String beaSession = chatSession("bea19@example.com", "pw2222");
        AppRun.services(ChatService.class);
        ChatMessageActivityV2 room = openChatWith(AppRun.main(), "Bea", bea);
        room.findViewById(R.id.chat_btn_gallery).performClick();
        // The gallery button must start an activity for result; its intent is reused so
        // receiveResult answers that pending request.
        Intent gallery = shadowOf(room).getNextStartedActivityForResult().intent;
        File photo = new File(room.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 120 by 120 PNG written to the cache dir is the picked photo, and its file Uri
            // comes back as the result data.
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(room).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Polls the server as Bea until some message has type image, then waits for Ann's room to
        // show one row.
        AppRun.idleUntil(() -> AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + beaSession + "\",\"fromId\":" + bea + "}").contains("\"type\":\"image\""));
        AppRun.idleUntil(() -> count(room) == 1);
    }

    /** The members of the room as the server tells the account of the session. */
    public static String members(String session, long userId, String roomId) {
        // Picks the room out of the map that ChatListTest.rooms returns and gives its members as
        // raw JSON text, or "" when that account has no such room.
        JsonObject room = ChatListTest.rooms(session, userId).getAsJsonObject(roomId);
        return room == null ? "" : room.get("members").toString();
    }

    @Test
    public void blankMessageIsNotSent() {
        long bea = userId(AppRun.register("bea4@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann4@example.com", "pw1111", "Ann");
        String beaSession = chatSession("bea4@example.com", "pw2222");
        AppRun.services(ChatService.class);
        ChatMessageActivityV2 room = openChatWith(AppRun.main(), "Bea", bea);
        EditText edit = room.findViewById(R.id.chat_edit_message);
        // Whitespace-only text is sent first, then "after"; one row in the room and one message on
        // the server show the blank send was dropped.
        edit.setText("   ");
        room.findViewById(R.id.chat_btn_send).performClick();
        edit.setText("after");
        room.findViewById(R.id.chat_btn_send).performClick();
        AppRun.idleUntil(() -> count(room) == 1);
        // The room id is Bea's first listed room; only that it is non-empty is checked at the end.
        String roomId = ChatListTest.rooms(beaSession, bea).keySet().iterator().next();
        JsonObject got = JsonParser.parseString(AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + beaSession + "\",\"fromId\":" + bea + "}")).getAsJsonObject();
        assertEquals(1, got.getAsJsonArray("messageList").size());
        assertEquals("after", ((ChatMessageV2) ((ListView) room.findViewById(R.id.chat_message_list)).getAdapter()
                .getItem(0)).message);
        assertTrue(roomId.length() > 0);
    }

    @Test
    public void messageToAClosedRoomIsNotified() {
        long bea = userId(AppRun.register("bea5@example.com", "pw2222", "Bea"));
        long ann = AppRun.signIn("ann5@example.com", "pw1111", "Ann").userId;
        String beaSession = chatSession("bea5@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatListTest.talked(main, bea, beaSession, "first");
        String roomId = ChatListTest.rooms(beaSession, bea).keySet().iterator().next();
        for (int i = 1; i <= 10; i++) {
            ChatListTest.sendAs(beaSession, bea, roomId, i < 10 ? "line " + i : "Are you there?");
        }
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        AppRun.idleUntil(() -> {
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("Are you there?")) {
                    return true;
                }
            }
            return false;
        });
        // Once the notification shows, a further 1.5 seconds of wall time pass so remaining
        // messages can land in the local database before it is read.
        long settle = System.currentTimeMillis() + 1500;
        AppRun.idleUntil(() -> System.currentTimeMillis() > settle);
        List<ChatMessageV2> got = ChatDbV2.getInstance().getAllChatList(roomId);
        assertEquals(12, got.size());
        for (int i = 1; i < 10; i++) {
            assertEquals("line " + i, got.get(i + 1).message);
        }
        // Ann's badge for the room must equal the ten messages Bea sent.
        assertEquals(10, (int) ChatDbV2.getInstance().getChatRoom(roomId, ann).badge);
    }
}
