/*
 * Tests correcting another user's story from the story list, sentence by sentence. The story is
 * posted to the server as a second account, and the list is then opened as mine and searched among
 * the rows laid out on screen. Choosing correction from the row's options popup opens a correction
 * screen with one row per sentence. The test checks that an untouched post stays open, that a
 * single corrected sentence comes back as jsonComments in the result, and that the server then
 * lists the story as corrected.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoryCorrectionTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** The story row on screen that holds the text. */
    private static View shownRow(ListView list, String text) {
        // Only the list's child views are searched, that is, rows actually laid out, not every
        // adapter item. The method returns null rather than failing, so it can serve as a wait
        // condition.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ex.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void anotherUsersStoryIsCorrectedSentenceBySentence() throws Exception {
        AppRun.register("sc1b@example.com", "secret1", "Bora");
        AppRun.post(Ex.HOST + "/story/registration/return/storycd", "content=I has a cat. She like fish. We goes home. It are late.&typeCd=L");
        AppRun.signIn("sc1@example.com", "secret1", "Mina");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_story).performClick();
        // A one-element array lets the lambda hand back the list it found, because a lambda cannot
        // assign a local variable.
        ListView[] list = new ListView[1];
        // Waits until the container holds a StoryListFragment with a view and the story's row is
        // on screen.
        AppRun.idleUntil(() -> {
            android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
            if (!(f instanceof com.velvonia.app.mgf.story.StoryListFragment) || f.getView() == null) {
                return false;
            }
            PullToRefreshListView p = f.getView().findViewById(R.id.list);
            return shownRow(list[0] = p.getRefreshableView(), "I has a cat.") != null;
        });

        shownRow(list[0], "I has a cat.").findViewById(R.id.btn_options).performClick();
        // Pressing the row's options button opens a popup window, and its items are matched
        // against the correction string. There is no break, so every item with that text is
        // clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) menu.getContentView();
        String correction = RuntimeEnvironment.getApplication().getString(R.string.correction);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView
                    && correction.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                items.getChildAt(i).performClick();
            }
        }
        DoCorrectionActivity correct = AppRun.runUntil(main, DoCorrectionActivity.class);
        ViewGroup sentences = correct.findViewById(R.id.proofreading_box);
        // The four-sentence story gives four sentence rows, in order.
        assertEquals(4, sentences.getChildCount());
        assertEquals("I has a cat.",
                ((TextView) sentences.getChildAt(0).findViewById(R.id.source_sentence)).getText().toString());

        // Posting with nothing corrected sends nothing.
        correct.findViewById(R.id.btn_ok).performClick();
        // Runs the main looper's pending tasks so that any reaction to the press lands before the
        // not-finishing check.
        Ex.idle();
        assertTrue(!correct.isFinishing());

        // The last sentence is reached on a phone's screen too.
        View last = sentences.getChildAt(3);
        last.findViewById(R.id.source_sentence).performClick();
        ((EditText) last.findViewById(R.id.edit_proofreading)).setText("It is late.");
        correct.findViewById(R.id.btn_ok).performClick();
        // OK is pressed twice before the screen is expected to finish.
        correct.findViewById(R.id.btn_ok).performClick();
        Ex.finished(correct);
        assertEquals(Activity.RESULT_OK, shadowOf(correct).getResultCode());
        String comments = shadowOf(correct).getResultIntent().getStringExtra("jsonComments");
        // The first comment's content lists each original sentence on its own line, then the
        // changed sentence twice in the markup shown, once for the removed word and once for the
        // added one.
        assertEquals("I has a cat.\nShe like fish.\nWe goes home.\nIt <strike:are> late.\nIt <under:is> late.", com.google.gson.JsonParser
                .parseString(comments).getAsJsonArray().get(0).getAsJsonObject().get("content").getAsString());

        // The correction also lands on the correction market, as Bora's post corrected by me.
        AppRun.idleUntil(() -> {
            // Read through the server, the open correction list must carry the story's text with
            // correctYn "Y".
            String open = AppRun.post(Ex.HOST + "/le/correction/openpost/request/list", "{\"page\":0}");
            return open.contains("It are late.") && open.contains("\"correctYn\":\"Y\"");
        });
    }
}
