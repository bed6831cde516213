/*
 * Covers stickers in a chat room: sending a free sticker, buying a paid pack with points, and a
 * purchase that is refused. mainLoaded runs the loading screens the main screen starts, so the
 * sticker packs are present. grid finds a pack's sticker grid by the category of its first item.
 * The tests read the outcomes back from the chat and talk services over HTTP.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.LoadActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.emoticon.StickerDetailActivity;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.Emoticon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** The main screen after its loading screen has fetched the sticker packs. */
    static MainActivity mainLoaded() throws Exception {
        MainActivity main = AppRun.main();
        Intent next;
        // getNextStartedActivity takes each started intent off the main screen's queue. Intents
        // for other activities are dropped, and the loop ends when the queue is empty.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (LoadActivity.class.getName().equals(next.getComponent().getClassName())) {
                Activity load = AppRun.open(next);
                // Each loading screen is driven until it finishes before the next queued intent is
                // read.
                AppRun.idleUntil(load::isFinishing);
            }
        }
        return main;
    }

    static GridView grid(View root, String categoryCd) {
        // Every view visited is measured and laid out as a full screen, so a matching grid already
        // has its item views when it is returned; the test relies on this for getChildAt(0).
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A grid matches only if it has items and its first item, read as an Emoticon, carries the
        // given categoryCd. Otherwise the search goes depth-first into the children.
        if (root instanceof GridView && ((GridView) root).getCount() > 0
                && categoryCd.equals(((Emoticon) ((GridView) root).getItemAtPosition(0)).categoryCd)) {
            return (GridView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView g = grid(((ViewGroup) root).getChildAt(i), categoryCd);
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    @Test
    public void stickerSentAndPackBoughtWithPoints() throws Exception {
        long bea = ChatRoomTest.userId(AppRun.register("bea11@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann11@example.com", "pw1111", "Ann");
        String beaSession = ChatRoomTest.chatSession("bea11@example.com", "pw2222");
        AppRun.services(ChatService.class);
        MainActivity main = mainLoaded();
        ChatMessageActivityV2 room = ChatRoomTest.openChatWith(main, "Bea", bea);
        room.findViewById(R.id.chat_btn_emoticon).performClick();
        View panel = room.findViewById(R.id.chat_emoticon_layout);
        GridView free = grid(panel, "STK0000001");
        // Taps the first sticker of the free pack; the poll below waits until the partner's
        // messages hold that sticker's code.
        free.performItemClick(free.getChildAt(0), 0, 0);
        AppRun.idleUntil(() -> AppRun.post("http://lb.chat-service.example:8500/chat2/get/message",
                "{\"session\":\"" + beaSession + "\",\"fromId\":" + bea + "}").contains("\"sticker\":\"STK000000101\""));

        // Stubs the user's points at 150 before the paid pack is opened.
        AppRun.post("https://lb.talkserver.example:9002/stub/points", "points=150");
        // The purchase starts from the first child of the third entry in this category bar, after
        // which the purchase box must show.
        ViewGroup categories = room.findViewById(R.id.category_container);
        ((ViewGroup) categories.getChildAt(2)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.purchase_box).getVisibility());
        room.findViewById(R.id.btn_purchase).performClick();
        StickerDetailActivity detail = AppRun.runUntil(room, StickerDetailActivity.class);
        // The buy button is polled until it is enabled, and the point text must then include the
        // 150 stubbed above.
        AppRun.idleUntil(() -> detail.findViewById(R.id.btn_purchase).isEnabled());
        assertTrue(((TextView) detail.findViewById(R.id.my_point)).getText().toString().contains("150"));
        detail.findViewById(R.id.btn_purchase).performClick();
        AppRun.idleUntil(detail::isFinishing);
        assertEquals("STK0000002", shadowOf(detail).getResultIntent().getStringExtra("categoryCd"));
        // The pack bought is listed at price 100 in the other test's assertion, so 150 minus 100
        // leaves the 50 expected here.
        assertEquals("50", AppRun.post("https://lb.talkserver.example:9002/user/point", "{}"));
    }

    @Test
    public void packCostingMoreThanThePointsIsNotBought() throws Exception {
        long bea = ChatRoomTest.userId(AppRun.register("bea12@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann12@example.com", "pw1111", "Ann");
        // No points are stubbed in this test before the same pack is opened and bought.
        AppRun.services(ChatService.class);
        MainActivity main = mainLoaded();
        ChatMessageActivityV2 room = ChatRoomTest.openChatWith(main, "Bea", bea);
        room.findViewById(R.id.chat_btn_emoticon).performClick();
        ViewGroup categories = room.findViewById(R.id.category_container);
        ((ViewGroup) categories.getChildAt(2)).getChildAt(0).performClick();
        room.findViewById(R.id.btn_purchase).performClick();
        StickerDetailActivity detail = AppRun.runUntil(room, StickerDetailActivity.class);
        AppRun.idleUntil(() -> detail.findViewById(R.id.btn_purchase).isEnabled());
        detail.findViewById(R.id.btn_purchase).performClick();
        // The refusal shows as a dialog while the detail screen stays open. Afterwards the pack
        // listing still reads purchaseYn N with price 100.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!detail.isFinishing());
        assertTrue(AppRun.post("https://lb.talkserver.example:9002/sticker/category/list", "{}")
                .contains("\"categoryCd\":\"STK0000002\",\"typeCd\":\"STK\",\"categoryNm\":\"Party pack\",\"stickerCnt\":2,"
                        + "\"price\":100,\"freeYn\":\"N\",\"purchaseYn\":\"N\""));
    }
}
