/*
 * Exercises the correction market: writing a post, correcting another user's post sentence by
 * sentence, and rating, reporting and choosing the best correction on one's own post. Accounts and
 * posts are set up over HTTP first. The main screen's correction tab is then driven, and results
 * are checked both on screen and through further HTTP calls. tab and list locate the market's tab
 * fragments and their inner lists, post registers a post with fixed terms, and detailList finds
 * the list of the post a detail screen opened on.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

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
public class CorrectionMarketTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    static ExchangePracticeTabContentFragment tab(MainActivity main, int position) {
        // The fragment in the main container is the market, and its child fragments are its tabs.
        Fragment market = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : market.getChildFragmentManager().getFragments()) {
            // A tab matches on its tabPosition argument, and only once its view exists, so callers
            // poll until this returns non-null.
            if (f instanceof ExchangePracticeTabContentFragment && f.getArguments().getInt("tabPosition") == position
                    && f.getView() != null) {
                return (ExchangePracticeTabContentFragment) f;
            }
        }
        return null;
    }

    static ListView list(Fragment f) {
        // The rows live in the pull-to-refresh wrapper's inner ListView.
        return ((PullToRefreshListView) f.getView().findViewById(R.id.list)).getRefreshableView();
    }

    @Test
    public void shortPostIsRefusedAndAPostWrittenIsListedForMeAndForOthers() throws Exception {
        AppRun.register("cm1b@example.com", "secret1", "Bora");
        AppRun.signIn("cm1@example.com", "secret1", "Mina");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_correction).performClick();
        AppRun.idleUntil(() -> tab(main, 0) != null);

        tab(main, 0).getView().findViewById(R.id.fab).performClick();
        ExchangeWritePostActivity write = AppRun.runUntil(main, ExchangeWritePostActivity.class);
        EditText sentence = write.findViewById(R.id.edt_sentence);
        sentence.setText("Too short.");
        // A post of only this short sentence is refused: the toast must be the character-length
        // message, and the write screen must stay open.
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.correct_request_character_length),
                Ex.toast());
        assertTrue(!write.isFinishing());

        sentence.setText("Yesterday I goes to the market with my friend.");
        write.findViewById(R.id.btn_post).performClick();
        Ex.finished(write);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        ExchangePracticeTabContentFragment mine = tab(main, 1);
        // Tab 1's list is refreshed explicitly so the new post is fetched, then polled until the
        // post shows.
        mine.refreshListView(true, false, null);
        AppRun.idleUntil(() -> Ex.rows(list(mine)).contains("Yesterday I goes to the market"));

        Ex.as("cm1b@example.com");
        // The open request list, read after the account change, must carry the full sentence
        // posted above.
        String open = AppRun.post(Ex.HOST + "/le/correction/openpost/request/list", "{\"page\":0}");
        assertTrue(open, open.contains("Yesterday I goes to the market with my friend."));
    }

    static String post(String... sentences) {
        // Every post offers 10 points and allows 3 corrections; the earn-point text checked in the
        // tests is formatted from that same 10.
        StringBuilder b = new StringBuilder("{\"point\":10,\"correctionAllow\":3,\"sentList\":[");
        for (int i = 0; i < sentences.length; i++) {
            // A comma goes before every entry but the first, so two sentences give [{...},{...}].
            // Sentences are pasted in unescaped, so they must contain no double quote or
            // backslash.
            b.append(i == 0 ? "" : ",").append("{\"native\":\"\",\"practice\":\"").append(sentences[i]).append("\"}");
        }
        return AppRun.post(Ex.HOST + "/le/post/registration", b.append("]}").toString());
    }

    /** The page of the post the detail screen was opened on, once its list has an adapter. */
    static ListView detailList(ExchangePracticeDetailActivity detail) {
        ListView[] list = new ListView[1];
        AppRun.idleUntil(() -> {
            for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
                // Only the page fragment whose itemId argument equals the screen's itemId extra is
                // taken; a missing extra reads as -1.
                if (f instanceof ExchangePracticePostDetailFragment && f.getView() != null && f.getArguments()
                        .getLong("itemId") == detail.getIntent().getLongExtra("itemId", -1)) {
                    list[0] = f.getView().findViewById(R.id.list);
                }
            }
            // The list counts as ready only once it has an adapter, because callers build rows
            // from it straight away.
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    @Test
    public void anothersPostIsOpenedAndCorrectedSentenceBySentence() throws Exception {
        long bora = Ex.id(AppRun.register("cm2b@example.com", "secret1", "Bora"));
        Ex.points(bora, 10);
        post("Yesterday I goes to school.", "It were very fun for me.");
        AppRun.signIn("cm2@example.com", "secret1", "Mina");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_correction).performClick();
        AppRun.idleUntil(() -> tab(main, 0) != null && Ex.rows(list(tab(main, 0))).contains("I goes to school."));
        // This is the reward text expected on the list row and on the detail header, built from
        // the 10 points that post() offers.
        String earn = RuntimeEnvironment.getApplication().getString(R.string.do_correction_earn_point, "10");
        assertTrue(Ex.rows(list(tab(main, 0))).contains(earn));
        Ex.tapRow(list(tab(main, 0)), "I goes to school.");
        ExchangePracticeDetailActivity detail = AppRun.runUntil(main, ExchangePracticeDetailActivity.class);
        ListView page = detailList(detail);
        // The header is built from adapter position 0 as a fresh view, then polled until its
        // correct button shows and the writer's name appears.
        View header = page.getAdapter().getView(0, null, page);
        AppRun.idleUntil(() -> header.findViewById(R.id.btn_my_correct).getVisibility() == View.VISIBLE
                && Ex.texts(header).contains("Bora"));
        assertTrue(Ex.texts(header).contains(earn));

        header.findViewById(R.id.btn_my_correct).performClick();
        ProofreadWriteActivity write = AppRun.runUntil(detail, ProofreadWriteActivity.class);
        ViewGroup sentences = write.findViewById(R.id.exchange_proofreading_box);
        AppRun.idleUntil(() -> sentences.getChildCount() == 2);
        // Nothing corrected yet: nothing is sent.
        write.findViewById(R.id.exchange_btn_post).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.input_content), Ex.toast());

        View second = sentences.getChildAt(1);
        // Tapping the source text of the second of the two sentences opens its correction box,
        // which then gets the corrected text.
        second.findViewById(R.id.source_sentence).performClick();
        ((EditText) second.findViewById(R.id.edit_proofreading)).setText("It was very fun for me.");
        write.findViewById(R.id.exchange_btn_post).performClick();
        write.findViewById(R.id.exchange_btn_post).performClick();
        Ex.back(detail, write);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        // The post now shows my correction, to me and to its writer.
        AppRun.idleUntil(() -> Ex.rows(page).contains("Mina"));
        Ex.as("cm2b@example.com");
        // The writer's view of the post is fetched by the code from the detail screen's itemId
        // extra, and it must hold the corrector's name and corrected sentence.
        String byUser = AppRun.post(Ex.HOST + "/le/post/view/byuser", "{\"postCd\":" + detail.getIntent()
                .getLongExtra("itemId", 0) + "}");
        assertTrue(byUser, byUser.contains("Mina") && byUser.contains("very fun for me."));
    }

    @Test
    public void correctionsOnMyPostAreMarkedReportedAndTheBestEarnsMyPoints() throws Exception {
        long me = AppRun.signIn("cm3@example.com", "secret1", "Mina").userId;
        Ex.points(me, 10);
        post("My friend and me goes to the park every sunday.");
        // The post code comes from stripping every non-digit from the response, which works only
        // while the response holds a single code; for example, a body whose only digits are 42
        // gives 42.
        String postCd = AppRun.post(Ex.HOST + "/le/practice/mypractice/allcd", "{}").replaceAll("[^0-9]", "");
        AppRun.register("cm3b@example.com", "secret1", "Bora");
        // Two other accounts each send a correction for sentence seqNo 0, giving the detail screen
        // two corrections to act on.
        AppRun.post(Ex.HOST + "/le/correction/registration", "{\"postCd\":" + postCd
                + ",\"correctSentList\":[{\"seqNo\":0,\"correction\":\"My friend and I go to the park.\"}]}");
        AppRun.register("cm3c@example.com", "secret1", "Chul");
        AppRun.post(Ex.HOST + "/le/correction/registration", "{\"postCd\":" + postCd
                + ",\"correctSentList\":[{\"seqNo\":0,\"correction\":\"Me and my friend goes.\"}]}");
        Ex.as("cm3@example.com");

        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_correction).performClick();
        AppRun.idleUntil(() -> tab(main, 1) != null && Ex.rows(list(tab(main, 1))).contains("every sunday"));
        Ex.tapRow(list(tab(main, 1)), "every sunday");
        ExchangePracticeDetailActivity detail = AppRun.runUntil(main, ExchangePracticeDetailActivity.class);
        ListView page = detailList(detail);
        AppRun.idleUntil(() -> Ex.rows(page).contains("Bora") && Ex.rows(page).contains("Chul"));

        // Bad on Chul's; a like on the same one is then refused; a like on Bora's counts.
        Ex.row(page, "Chul").findViewById(R.id.bad).performClick();
        // The bad count on that correction must read 1 before a like is tried on the same
        // correction.
        AppRun.idleUntil(() -> "1".equals(((Button) Ex.row(page, "Chul").findViewById(R.id.bad)).getText().toString()));
        Ex.row(page, "Chul").findViewById(R.id.good).performClick();
        Ex.row(page, "Bora").findViewById(R.id.good).performClick();
        AppRun.idleUntil(() -> "1".equals(((Button) Ex.row(page, "Bora").findViewById(R.id.good)).getText().toString()));
        // The refused like leaves that correction's good count at 0, and the server totals agree:
        // one good and one bad.
        assertEquals("0", ((Button) Ex.row(page, "Chul").findViewById(R.id.good)).getText().toString());
        String byUser = AppRun.post(Ex.HOST + "/le/post/view/byuser", "{\"postCd\":" + postCd + "}");
        assertTrue(byUser, byUser.contains("\"goodCnt\":1") && byUser.contains("\"badCnt\":1"));

        // A report counts once.
        String reported = RuntimeEnvironment.getApplication().getString(R.string.report_success);
        String again = RuntimeEnvironment.getApplication().getString(R.string.already_reported);
        Ex.row(page, "Chul").findViewById(R.id.report).performClick();
        Ex.ok();
        // The first report must show the success text, and the second must show the
        // already-reported text.
        AppRun.idleUntil(() -> reported.equals(Ex.toast()));
        Ex.row(page, "Chul").findViewById(R.id.report).performClick();
        Ex.ok();
        AppRun.idleUntil(() -> again.equals(Ex.toast()));

        Ex.row(page, "Bora").findViewById(R.id.set_as_best).performClick();
        Ex.ok();
        // The best button turns selected once the choice is saved. The chosen corrector's points
        // are then polled until they reach the 10 the post offered.
        AppRun.idleUntil(() -> Ex.row(page, "Bora").findViewById(R.id.set_as_best).isSelected());
        Ex.as("cm3b@example.com");
        AppRun.idleUntil(() -> "10".equals(AppRun.post(Ex.HOST + "/user/point", "{}")));
    }
}
