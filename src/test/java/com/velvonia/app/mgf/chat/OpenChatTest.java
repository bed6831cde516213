/*
 * Tests the open-chat board, a list of topic entries posted by users, through OpenChatActivity.
 * Other users are registered and put entries up through the server before Ann signs in. The board
 * then asks Ann for an entry of her own, and the test pages the list, taps entries, and edits and
 * deletes her entry, checking each step on the server. The second test swaps stub server routes so
 * the category list fails and the registration count is held back, restoring each route in a
 * finally block so later tests get the normal replies.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.OpenChatList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Another user signs up on their phone and puts an entry on the board. */
    static long onBoard(String email, String name, String topic, String gender) {
        // Registers with a shared password and posts an entry with category CUL, language en and
        // age 30, passing the gender flag through; only the new user id is returned.
        long id = ChatRoomTest.userId(AppRun.register(email, "pw3333", name));
        AppRun.post("https://api.chatserver.example:9002/ch/openchat/registration", "{\"topic\":\"" + topic
                + "\",\"categoryCd\":\"CUL\",\"languageCd\":\"en\",\"age\":\"30\",\"genderFlag\":\"" + gender + "\"}");
        return id;
    }

    static int position(ListView list, String topic) {
        // Holds the position the lambda finds, since a lambda cannot assign a local; the wait
        // repeats until an OpenChatList with exactly that topic is in the list.
        int[] at = {-1};
        AppRun.idleUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                // Positions are ListView positions, headers included, so they can go straight to
                // performItemClick.
                if (item instanceof OpenChatList && topic.equals(((OpenChatList) item).topic)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    static String myEntry() {
        // Returns Ann's own entry as the server reports it; an empty body is taken to mean she has
        // none.
        return AppRun.post("https://api.chatserver.example:9002/ch/openchat/setting/view", "{}");
    }

    @Test
    public void registerTalkEditAndDeleteOnTheBoard() throws Exception {
        onBoard("bea18@example.com", "Bea", "Movies in English", "A");
        onBoard("cid18@example.com", "Cid", "Men only", "M");
        AppRun.signIn("ann18@example.com", "pw1111", "Ann");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        OpenChatActivity board = AppRun.open(new Intent(main, OpenChatActivity.class));

        // Ann has no entry yet, so opening the board must bring up the registration form,
        // recognised by its topic field.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edt_topic) != null);
        Dialog form = ShadowDialog.getLatestDialog();
        // Submitting with no topic must be refused with the input_content toast before real values
        // are filled in.
        form.findViewById(R.id.positiveButton).performClick();
        assertEquals(board.getString(R.string.input_content), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edt_topic)).setText("Practice Korean with me");
        ((Spinner) form.findViewById(R.id.spinner_option_category)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_option_language)).setSelection(0);
        form.findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> board.getString(R.string.completed).equals(ShadowToast.getTextOfLatestToast()));
        // After the completed toast, 1.5 seconds more pass before the server is checked for the
        // entry.
        long settle = System.currentTimeMillis() + 1500;
        AppRun.idleUntil(() -> System.currentTimeMillis() > settle);
        assertTrue(myEntry().contains("Practice Korean with me"));
        assertTrue(AppRun.post("https://api.chatserver.example:9002/ch/openchat/list", "{\"languageCd\":\"en\"}")
                .contains("Practice Korean with me"));

        ListView list = ((PullToRefreshListView) board.findViewById(R.id.list)).getRefreshableView();
        int cid = position(list, "Men only");
        // Paging on from the last entry adds none again.
        HeaderViewListAdapter shown = (HeaderViewListAdapter) list.getAdapter();
        BaseLazyLoadAdapter<?> rows = (BaseLazyLoadAdapter<?>) shown.getWrappedAdapter();
        // The footer sits after the headers and all rows, at getHeadersCount() + getCount() in the
        // wrapping adapter; the wait ends when that view is GONE.
        rows.getView(rows.getCount() - 1, null, list);
        AppRun.idleUntil(() -> shown.getView(shown.getHeadersCount() + rows.getCount(), null, list)
                .getVisibility() == View.GONE);
        assertEquals(1, rows.getItems().stream().filter(o -> "Men only".equals(((OpenChatList) o).topic)).count());
        // Tapping Cid's "Men only" entry must show a toast containing the female string.
        list.performItemClick(list.getChildAt(0), cid, 0);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains(board.getString(R.string.female)));

        // Tapping Bea's entry must open a chat room whose jsonChatRoom extra names Bea.
        list.performItemClick(list.getChildAt(0), position(list, "Movies in English"), 0);
        ChatMessageActivityV2 room = AppRun.runUntil(board, ChatMessageActivityV2.class);
        assertTrue(room.getIntent().getStringExtra("jsonChatRoom").contains("Bea"));

        // The fab reopens the form for Ann's own entry, and the changed topic must reach the
        // server.
        board.findViewById(R.id.fab).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edt_topic)).setText("Korean and movies");
        edit.findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> myEntry().contains("Korean and movies"));
        board.findViewById(R.id.fab).performClick();
        // Delete is confirmed through ChatListTest.ok(), and the entry is gone once myEntry
        // returns an empty body.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_openchat).performClick();
        ChatListTest.ok();
        AppRun.idleUntil(() -> myEntry().isEmpty());
    }

    /**
     * When the category list fails, the board sets up with the built-in categories and still asks me
     * to register; a board closed before my entries are counted asks nothing.
     */
    @Test
    public void boardWithoutCategoriesAndBoardClosedEarly() throws Exception {
        AppRun.signIn("ann19@example.com", "pw1111", "Ann");
        AppRun.services(ChatService.class);
        MainActivity main = AppRun.main();
        // The category list route answers null while the board opens, and the board must still
        // show its fab and the registration form.
        StubServer.Route categories = StubServer.route("/agora/category/list", r -> null);
        try {
            OpenChatActivity board = AppRun.open(new Intent(main, OpenChatActivity.class));
            AppRun.idleUntil(() -> board.findViewById(R.id.fab).getVisibility() == View.VISIBLE
                    && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.edt_topic) != null);
        } finally {
            StubServer.route("/agora/category/list", categories);
        }

        Dialog shown = ShadowDialog.getLatestDialog();
        CountDownLatch answer = new CountDownLatch(1);
        boolean[] asked = {false};
        // The count route records that it was called, then blocks on the latch before answering
        // "0", so a board can be destroyed while its request is still in flight.
        StubServer.Route count = StubServer.route("/ch/openchat/registration/cnt", r -> {
            asked[0] = true;
            answer.await();
            return "0";
        });
        try {
            ActivityController<OpenChatActivity> closed = Robolectric.buildActivity(OpenChatActivity.class,
                    new Intent(main, OpenChatActivity.class)).setup();
            AppRun.idleUntil(() -> asked[0]);
            // The second board is destroyed before the answer is released; 1.5 seconds later the
            // latest dialog must still be the first board's form, so the late reply opened
            // nothing.
            closed.pause().stop().destroy();
            answer.countDown();
            long settle = System.currentTimeMillis() + 1500;
            AppRun.idleUntil(() -> System.currentTimeMillis() > settle);
            assertSame(shown, ShadowDialog.getLatestDialog());
        } finally {
            // Counting down again in finally frees the blocked route if an assertion failed before
            // the release; a count down on a latch already at zero has no effect.
            answer.countDown();
            StubServer.route("/ch/openchat/registration/cnt", count);
        }
    }
}
