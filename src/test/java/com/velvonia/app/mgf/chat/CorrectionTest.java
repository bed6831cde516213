/*
 * Tests actions on a single message row: correcting Bea's text, asking for a correction of Ann's
 * own text, and translating a message, which costs points. Screens.row finds a row by its text,
 * and long-press menu items are chosen by their string resource. Correction results are checked
 * both on an MQTT client subscribed to Bea's notification topic and on the row itself, while
 * translation is checked against a points endpoint whose balance the test sets.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    static AlertDialog shownAlert() {
        // Waits until the most recent AlertDialog exists and is showing, since it appears only
        // after the popup choice is handled.
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void correctionGivenAndAskedReachBea() throws Exception {
        long bea = ChatRoomTest.userId(AppRun.register("bea14@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann14@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea14@example.com", "pw2222");
        List<String> beaGot = new CopyOnWriteArrayList<>();
        MqttClient beaPhone = new MqttClient("tcp://127.0.0.1:1884", "bea14-phone", new MemoryPersistence());
        beaPhone.connect(new MqttConnectOptions());
        beaPhone.subscribe("/chat/notification/" + bea, 1, (t, m) -> beaGot.add(new String(m.getPayload(), "UTF-8")));
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatMessageActivityV2 room = ChatListTest.talk(main, bea, beaSession, "I has a cat");
        ListView messages = room.findViewById(R.id.chat_message_list);

        // A long press on Bea's row opens a popup, and its do_correction item leads to an alert
        // with a text field.
        Screens.row(messages, "I has a cat").performLongClick();
        Screens.popupItem(room.getString(R.string.do_correction));
        AlertDialog correct = shownAlert();
        // The field is found by walking the dialog's decor view, not by id.
        EditText input = findEdit(correct.getWindow().getDecorView());
        input.setText("I have a cat");
        correct.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bea must get a payload starting with "ag0403" that carries the corrected text, and Ann's
        // row for the original must then show the correction too.
        AppRun.idleUntil(() -> beaGot.stream().anyMatch(p -> p.startsWith("ag0403") && p.contains("I have a cat")));
        AppRun.idleUntil(() -> Screens.shows(Screens.row(messages, "I has a cat"), "I have a cat"));

        // Asking for a correction is done on Ann's own "Hi Bea" row and needs no text; Bea must
        // get an "ag0404" payload carrying it.
        Screens.row(messages, "Hi Bea").performLongClick();
        Screens.popupItem(room.getString(R.string.ask_correction));
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> beaGot.stream().anyMatch(p -> p.startsWith("ag0404") && p.contains("Hi Bea")));
        beaPhone.disconnect();
    }

    /**
     * Depth-first search in child order: returns the view itself if it is an EditText, else the
     * first one found below it, or null when the tree has none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void translationCostsPointsThatANewUserLacks() {
        long bea = ChatRoomTest.userId(AppRun.register("bea15@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann15@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea15@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        ChatMessageActivityV2 room = ChatListTest.talk(main, bea, beaSession, "Hola amiga");
        ListView messages = room.findViewById(R.id.chat_message_list);

        // A new account lacks the points, so the first tap must show the not_enough_points dialog
        // and leave the row untranslated.
        Screens.row(messages, "Hola amiga").findViewById(R.id.translate).performClick();
        String notEnough = room.getString(R.string.not_enough_points_earn_point);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), notEnough));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(!Screens.shows(Screens.row(messages, "Hola amiga"), "[en] Hola amiga"));

        // The balance is set to 5 through the stub points route; after one successful translation
        // it reads 3, so that translation took 2 points.
        AppRun.post("https://lb.talkserver.example:9002/stub/points", "points=5");
        Screens.row(messages, "Hola amiga").findViewById(R.id.translate).performClick();
        // The translated text is shown in the row as "[en] Hola amiga".
        AppRun.idleUntil(() -> Screens.shows(Screens.row(messages, "Hola amiga"), "[en] Hola amiga"));
        assertEquals("3", AppRun.post("https://lb.talkserver.example:9002/user/point", "{}"));
    }
}
