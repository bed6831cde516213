/*
 * Drives the penpal tab of the main screen under Robolectric, seeding the server with posts to the
 * stub host and using Ex.as to choose whose side each later post takes. The first test has two
 * accounts ask to be penpals, rejects one and accepts the other in the request popup, then writes
 * a letter to the new partner and checks that it reaches the partner's inbox. The second makes two
 * accounts penpals without the UI, has the partner send a letter that asks for correction, and
 * corrects one of its sentences. The third searches for partners, narrows the search by gender and
 * sends a request. Each step waits for the screen's state before it taps, because lists and
 * dialogs fill in only after server replies.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.me.NewMyPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PenpalTest {

    @Before
    public void setUp() {
        // Runs before any account is registered or signed in, so each test starts from
        // AppRun.host() with its own accounts.
        AppRun.host();
    }

    /**
     * Opens my page's penpal tab and digs its fragment out as the child tagged "mypage_tab_4" of
     * the fragment in R.id.container; either cast throws if another fragment sits there.
     */
    private static ExchangePenpalFragment penpalTab(MainActivity main) {
        main.findViewById(R.id.me_tab_penpal).performClick();
        NewMyPageFragment page = (NewMyPageFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ExchangePenpalFragment f = (ExchangePenpalFragment) page.getChildFragmentManager()
                .findFragmentByTag("mypage_tab_4");
        // The method returns only after the partner tab has a view, so callers can find views
        // under mTabPenpal straight away.
        AppRun.idleUntil(() -> f.mTabPenpal.getView() != null);
        return f;
    }

    /**
     * The tab's list is a PullToRefreshListView wrapper, and the rows live in the ListView it
     * wraps, which is what Ex.rows and Ex.tapRow read; the tab's view must already exist.
     */
    private static ListView list(ExchangePenpalMessageTabContentFragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.list)).getRefreshableView();
    }

    @Test
    public void acceptedRequestBecomesAPartnerWhoGetsALetter() throws Exception {
        // Each request/add post comes right after the account that asks is registered, so two
        // requests are addressed to my userId; Ex.as then puts my account back before the screen
        // opens.
        long me = AppRun.signIn("pen1@example.com", "secret1", "Mina").userId;
        AppRun.register("pen1b@example.com", "secret1", "Bora");
        AppRun.post(Ex.HOST + "/le/penpal/request/add", "userId=" + me);
        AppRun.register("pen1c@example.com", "secret1", "Chul");
        AppRun.post(Ex.HOST + "/le/penpal/request/add", "userId=" + me);
        Ex.as("pen1@example.com");

        MainActivity main = AppRun.main();
        ExchangePenpalFragment penpal = penpalTab(main);
        TextView banner = penpal.mTabPenpal.getView().findViewById(R.id.new_penpal_request);
        // The banner is read only once it is shown with text, and it must mention 2, the two
        // pending requests.
        AppRun.idleUntil(() -> banner.isShown() && banner.getText().length() > 0);
        assertTrue(banner.getText().toString(), banner.getText().toString().contains("2"));

        // Tapping the banner box starts the request popup from the main activity, which runUntil
        // returns.
        penpal.mTabPenpal.getView().findViewById(R.id.new_penpal_request_box).performClick();
        ExchangePenpalRequestPopupActivity popup = AppRun.runUntil(main, ExchangePenpalRequestPopupActivity.class);
        ListView requests = popup.findViewById(R.id.list);
        AppRun.idleUntil(() -> Ex.rows(requests).contains("Chul"));
        // rowOf is used here rather than Ex.row, so rows are matched without skipping null items.
        View chul = rowOf(requests, "Chul");
        chul.findViewById(R.id.btn_reject).performClick();
        // Rejecting asks for confirmation; the next wait needs the rejected row gone while the
        // other is still listed, so an emptied list does not pass.
        Ex.ok();
        AppRun.idleUntil(() -> !Ex.rows(requests).contains("Chul") && Ex.rows(requests).contains("Bora"));
        rowOf(requests, "Bora").findViewById(R.id.btn_accept_request).performClick();
        Ex.ok();
        // After the last pending request is accepted, info_text is shown, and backing out returns
        // "cnt" 0, meaning no requests are left.
        AppRun.idleUntil(() -> popup.findViewById(R.id.info_text).isShown());
        popup.onBackPressed();
        assertEquals(0, shadowOf(popup).getResultIntent().getIntExtra("cnt", -1));

        // The partner tab is reloaded by hand, so the accepted account must appear and the
        // rejected one must not.
        penpal.mTabPenpal.refreshListView(true, false, null);
        ListView partners = list(penpal.mTabPenpal);
        AppRun.idleUntil(() -> Ex.rows(partners).contains("Bora"));
        assertFalse(Ex.rows(partners).contains("Chul"));

        Ex.tapRow(partners, "Bora");
        // Tapping the partner row starts the writing screen with the receiver already filled in
        // with the partner's name.
        ExchangePenpalMessageWriteActivity write = AppRun.runUntil(main, ExchangePenpalMessageWriteActivity.class);
        assertEquals("Bora", ((TextView) write.findViewById(R.id.exchange_write_receiver)).getText().toString());
        ((EditText) write.findViewById(R.id.exchange_write_title)).setText("Hello from Seoul");
        ((EditText) write.findViewById(R.id.exchange_write_message)).setText("I am learning Korean. Please fix me.");
        ((CheckBox) write.findViewById(R.id.exchange_write_ask_correction)).setChecked(true);
        // With the correction box ticked, sending finishes the screen with RESULT_OK.
        write.findViewById(R.id.exchange_btn_send).performClick();
        Ex.finished(write);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        // The sent tab is reloaded and must list the new title.
        ListView sent = list(penpal.mTabSentMessage);
        penpal.mTabSentMessage.refreshListView(true, false, null);
        AppRun.idleUntil(() -> Ex.rows(sent).contains("Hello from Seoul"));

        // The partner's inbox holds the letter as a correction request.
        Ex.as("pen1b@example.com");
        // Read from the partner's side, the inbox holds the title with msgType "RC", the type the
        // ticked correction box produced.
        String inbox = AppRun.post(Ex.HOST + "/fs/penpal/msg/receive/list", "{\"page\":0}");
        assertTrue(inbox, inbox.contains("\"title\":\"Hello from Seoul\"") && inbox.contains("\"msgType\":\"RC\""));
    }

    /**
     * Returns the first adapter row whose joined texts contain the text. Unlike Ex.row it does not
     * skip null items, and on failure it gives only the text it searched for, not the whole list.
     */
    private static View rowOf(ListView list, String text) {
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (Ex.texts(v).contains(text)) {
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Makes the two accounts penpals: the other asks, I accept. */
    private static void penpals(long me, String myEmail, String otherEmail) {
        // The request is posted as the other account, so it is addressed to me; accepting it as me
        // makes the two penpals.
        Ex.as(otherEmail);
        AppRun.post(Ex.HOST + "/le/penpal/request/add", "userId=" + me);
        Ex.as(myEmail);
        // With the greedy leading .*, the last idx in the response is the one captured; only one
        // request is pending here, so that is the one accepted.
        String idx = AppRun.post(Ex.HOST + "/le/penpal/request/list", "{}").replaceAll(".*\"idx\":(\\d+).*", "$1");
        AppRun.post(Ex.HOST + "/le/penpal/request/accept", "idx=" + idx);
    }

    @Test
    public void receivedLetterIsReadAndCorrectedSentenceBySentence() throws Exception {
        AppRun.register("pen2b@example.com", "secret1", "Bora");
        long me = AppRun.signIn("pen2@example.com", "secret1", "Mina").userId;
        penpals(me, "pen2@example.com", "pen2b@example.com");
        Ex.as("pen2b@example.com");
        // The letter is sent straight to the server as the partner, with msgType RC so that it
        // asks for correction.
        AppRun.post(Ex.HOST + "/fs/penpal/msg/send", "toUserId=" + me
                + "&title=My dog&msg=I has a dog. He run fast.&msgType=RC");
        Ex.as("pen2@example.com");

        MainActivity main = AppRun.main();
        ExchangePenpalFragment penpal = penpalTab(main);
        AppRun.idleUntil(() -> penpal.mTabInBox.getView() != null);
        // The inbox is reloaded explicitly once its view exists, and the letter's row is then
        // tapped to open it.
        penpal.mTabInBox.refreshListView(true, false, null);
        ListView inbox = list(penpal.mTabInBox);
        AppRun.idleUntil(() -> Ex.rows(inbox).contains("My dog"));
        Ex.tapRow(inbox, "My dog");
        ExchangePenpalMessageViewActivity letter = AppRun.runUntil(main, ExchangePenpalMessageViewActivity.class);
        TextView message = letter.findViewById(R.id.exchange_letter_message);
        AppRun.idleUntil(() -> message.getText().toString().contains("I has a dog. He run fast."));
        // Once the letter is shown, my receive list reports statusFlag "AR" for it, the state that
        // viewing it leaves.
        assertTrue(AppRun.post(Ex.HOST + "/fs/penpal/msg/receive/list", "{\"page\":0}").contains("\"statusFlag\":\"AR\""));

        // Sentences are tapped, as on a phone's touch screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The correction screen is started from the letter screen, so runUntil watches the letter,
        // not the main activity.
        letter.findViewById(R.id.exchange_btn_correct).performClick();
        ExchangePenpalMessageCorrectionActivity correct =
                AppRun.runUntil(letter, ExchangePenpalMessageCorrectionActivity.class);
        android.view.ViewGroup sentences = correct.findViewById(R.id.proofreading_box);
        // The two-sentence letter gives two rows in proofreading_box, one per sentence.
        AppRun.idleUntil(() -> sentences.getChildCount() == 2);
        // Neither a correction nor a comment: nothing is sent.
        correct.findViewById(R.id.btn_send).performClick();
        // Sending with no correction and no comment keeps the screen open.
        assertFalse(correct.isFinishing());
        View second = sentences.getChildAt(1);
        // Tapping a source sentence opens its edit field, which then takes the corrected text.
        second.findViewById(R.id.source_sentence).performClick();
        ((EditText) second.findViewById(R.id.edit_proofreading)).setText("He runs fast.");
        ((EditText) correct.findViewById(R.id.comment)).setText("Well written!");
        // Send is pressed twice before the screen is expected to finish.
        correct.findViewById(R.id.btn_send).performClick();
        correct.findViewById(R.id.btn_send).performClick();
        // Ex.back gives the correction's result to the letter screen, which then finishes with
        // isWrite true.
        Ex.back(letter, correct);
        Ex.finished(letter);
        assertTrue(shadowOf(letter).getResultIntent().getBooleanExtra("isWrite", false));

        // Bora gets the corrected letter with the comment.
        Ex.as("pen2b@example.com");
        // The newest item in the partner's list must be the corrected letter, msgType "DC".
        String bora = AppRun.post(Ex.HOST + "/fs/penpal/msg/receive/list", "{\"page\":0}");
        com.google.gson.JsonObject dc = com.google.gson.JsonParser.parseString(bora).getAsJsonArray().get(0)
                .getAsJsonObject();
        assertEquals("DC", dc.get("msgType").getAsString());
        // Its msg holds each original sentence on its own line, then the corrected second sentence
        // in the markup shown, a blank line, and the comment after its marker.
        assertEquals("I has a dog.\nHe run fast.\nHe run<under:s> fast.\n\n<img:s>Well written!",
                dc.get("msg").getAsString());
    }

    @Test
    public void partnersAreSearchedWithOptionsAndAskedToBePenpals() throws Exception {
        // Each row gives a name, gender and native language; all three practise en and register
        // straight on the sign-up host.
        for (String[] p : new String[][] {{"Jisoo", "F", "ko"}, {"Minho", "M", "ko"}, {"Tom", "M", "en"}}) {
            AppRun.post("https://api.signup.example:9002/user/registration", "email=pen3" + p[0]
                    + "@example.com&password=secret1&name=" + p[0] + "&gender=" + p[1]
                    + "&birthday=631152000000&nation=KOR&lives=KOR&nativeLang=" + p[2]
                    + "&practiceLang=en&practiceLevel=2&snsType=A&timeZone=Asia/Seoul");
        }
        // The search screen is opened from the floating button on the partner tab.
        AppRun.signIn("pen3@example.com", "secret1", "Mina");
        MainActivity main = AppRun.main();
        ExchangePenpalFragment penpal = penpalTab(main);
        penpal.mTabPenpal.getView().findViewById(R.id.fab).performClick();
        com.velvonia.app.mgf.me.PartnerSearchActivity search =
                AppRun.runUntil(main, com.velvonia.app.mgf.me.PartnerSearchActivity.class);
        ListView found = search.findViewById(R.id.list);
        // By default: people whose native language is the one I practise.
        AppRun.idleUntil(() -> Ex.rows(found).contains("Jisoo") && Ex.rows(found).contains("Minho"));
        // The account whose native language is en must not be among the default results.
        assertFalse(Ex.rows(found).contains("Tom"));

        // A phone reports a spinner's selection after laying it out, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        search.findViewById(R.id.me_btn_partner_options).performClick();
        PenpalSearchOptionsActivity options;
        try {
            // The property is cleared in finally, so it does not carry over to later tests even if
            // runUntil throws.
            options = AppRun.runUntil(search, PenpalSearchOptionsActivity.class);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        ((android.widget.RadioGroup) options.findViewById(R.id.gender_group)).check(R.id.gender_male);
        options.findViewById(R.id.btn_ok).performClick();
        Ex.back(search, options);
        AppRun.idleUntil(() -> !Ex.rows(found).contains("Jisoo") && Ex.rows(found).contains("Minho"));

        Ex.tapRow(found, "Minho");
        // Tapping a found partner asks for confirmation, and the toast that follows must be the
        // request_completed string.
        Ex.ok();
        String done = RuntimeEnvironment.getApplication().getString(R.string.request_completed);
        AppRun.idleUntil(() -> done.equals(Ex.toast()));
        // On the chosen partner's side, the pending request list must name me as the requester.
        Ex.as("pen3Minho@example.com");
        assertTrue(AppRun.post(Ex.HOST + "/le/penpal/request/list", "{}").contains("\"name\":\"Mina\""));
    }
}
