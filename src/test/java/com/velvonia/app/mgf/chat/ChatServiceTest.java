/*
 * Checks how ChatService is brought into action outside the UI: a boot-completed broadcast must
 * start it, and a connectivity broadcast must make it fetch messages posted while it was offline
 * and raise a notification for them. Both tests sign Ann in first. The second creates a room and
 * sends from Bea's own session before the service starts.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.chat.manager.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void bootStartsTheChatService() {
        AppRun.signIn("ann9@example.com", "pw1111", "Ann");
        Application app = RuntimeEnvironment.getApplication();
        // Idles the main looper, then drains every service already started, so the service read
        // after the broadcast can only come from the boot handling.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the app started on its own start
        }
        // The broadcast is limited to the app's own package.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void networkBackFetchesWhatCameMeanwhile() {
        long bea = ChatRoomTest.userId(AppRun.register("bea10@example.com", "pw2222", "Bea"));
        long ann = AppRun.signIn("ann10@example.com", "pw1111", "Ann").userId;
        String beaSession = ChatRoomTest.chatSession("bea10@example.com", "pw2222");
        // Bea creates a STANDARD room with Ann directly on the server, taking roomId from the
        // reply, and sends before Ann's service runs, so the app can learn of the message only by
        // fetching.
        String roomId = com.google.gson.JsonParser.parseString(AppRun.post(
                "http://lb.chat-service.example:8500/chat2/room/create", "{\"session\":\"" + beaSession
                        + "\",\"fromId\":" + bea + ",\"roomType\":\"STANDARD\",\"userIds\":[" + ann + "]}"))
                .getAsJsonObject().get("roomId").getAsString();
        ChatListTest.sendAs(beaSession, bea, roomId, "While you were offline");

        AppRun.services(ChatService.class);
        Application app = RuntimeEnvironment.getApplication();
        // A bare CONNECTIVITY_ACTION with no extras; the wait then ends once a notification's
        // EXTRA_TEXT contains the offline message.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.idleUntil(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("While you were offline")) {
                    return true;
                }
            }
            return false;
        });
    }
}
