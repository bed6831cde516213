/*
 * Tests the translation market tab of the main screen, which shows open requests on one child page
 * and my requests and translations on another. The first test translates another user's request,
 * posts a request of my own for 10 points, lets the other account translate it, picks that
 * translation as best and deletes the request, checking screens, result extras and point balances
 * as it goes. The second test checks the three ways a new request is refused. The helpers find
 * pages by their fragment class among the market's child fragments and return null until a page
 * has a view, so they can be polled as wait conditions.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationMarketTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // The market is whatever fragment sits in R.id.container, and its pages are that
        // fragment's children.
        Fragment market = main.getSupportFragmentManager().findFragmentById(R.id.container);
        if (market == null) {
            return null;
        }
        for (Fragment f : market.getChildFragmentManager().getFragments()) {
            // A page counts only once it has a view, so a created page that has not been laid out
            // is not returned yet.
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    static MainActivity market() {
        MainActivity main = AppRun.main();
        // Both pages must have views before market returns, because requests and mine read them
        // without null checks.
        main.findViewById(R.id.navi_translate).performClick();
        AppRun.idleUntil(() -> page(main, ExchangeTranslationRequestFragment.class) != null
                && page(main, ExchangeTranslationMyFragment.class) != null);
        return main;
    }

    static ListView requests(MainActivity main) {
        return ((PullToRefreshListView) page(main, ExchangeTranslationRequestFragment.class).getView()
                .findViewById(R.id.list)).getRefreshableView();
    }

    /** The rows of my requests and translations, each with its body view. */
    static View mine(MainActivity main, String text) {
        // Every child of every group is built through the adapter, passing isLastChild true only
        // for the group's last child, and the first child view whose texts hold the text is
        // returned; null means no match.
        ExpandableListView list = page(main, ExchangeTranslationMyFragment.class).getView().findViewById(R.id.list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View v = a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list);
                if (Ex.texts(v).contains(text)) {
                    return v;
                }
            }
        }
        return null;
    }

    static String newRequest(String text) {
        // The text is spliced into the JSON as it is, so it must not hold quotes or backslashes;
        // the request asks for en to ko and offers 10 points.
        return AppRun.post(Ex.HOST + "/le/translation/request/registration", "{\"nativeLang\":\"en\","
                + "\"practiceLang\":\"ko\",\"point\":10,\"reqContentType\":\"T\",\"reqContent\":\"" + text + "\"}");
    }

    @Test
    public void othersRequestIsTranslatedAndMyRequestGetsABestTranslationThenIsDeleted() throws Exception {
        // The request is posted right after that account is registered and credited 10 points, so
        // it is that account's request.
        long bora = Ex.id(AppRun.register("tm1b@example.com", "secret1", "Bora"));
        Ex.points(bora, 10);
        newRequest("Where is the station?");
        long me = AppRun.signIn("tm1@example.com", "secret1", "Mina").userId;
        Ex.points(me, 10);
        MainActivity main = market();

        // Another's open request: open it and translate it.
        ListView open = requests(main);
        AppRun.idleUntil(() -> Ex.rows(open).contains("Where is the station?"));
        Ex.tapRow(open, "Where is the station?");
        ExchangeTranslationRequestDetailActivity detail =
                AppRun.runUntil(main, ExchangeTranslationRequestDetailActivity.class);
        ListView translations = detail.findViewById(R.id.exchange_list);
        // The detail list's first adapter row is its header, which shows the request text and the
        // translate button.
        View head = translations.getAdapter().getView(0, null, translations);
        View translate = head.findViewById(R.id.exchange_btn_translate);
        TextView asked = head.findViewById(R.id.exchange_req_content);
        AppRun.idleUntil(() -> "Where is the station?".equals(asked.getText().toString()));
        assertEquals(View.VISIBLE, translate.getVisibility());
        translate.performClick();
        ExchangeWriteRequestActivity write = AppRun.runUntil(detail, ExchangeWriteRequestActivity.class);
        AppRun.idleUntil(() -> "Where is the station?".equals(
                ((TextView) write.findViewById(R.id.content)).getText().toString()));
        ((EditText) write.findViewById(R.id.edt_comment)).setText("역은 어디에 있어요?");
        write.findViewById(R.id.btn_post).performClick();
        // Ex.back gives the writing screen's result to the detail screen, which then lists my
        // translation, hides the button and reports commentCnt 1.
        Ex.back(detail, write);
        AppRun.idleUntil(() -> Ex.rows(translations).contains("역은 어디에 있어요?"));
        assertEquals(View.GONE, translate.getVisibility());
        assertEquals(1, shadowOf(detail).getResultIntent().getLongExtra("commentCnt", -1));

        // My own request: written for my 10 points, listed as mine, not among the open ones.
        page(main, ExchangeTranslationRequestFragment.class).getView().findViewById(R.id.fab).performClick();
        ExchangeTranslationRequestWriteActivity ask =
                AppRun.runUntil(main, ExchangeTranslationRequestWriteActivity.class);
        AppRun.idleUntil(() -> ask.findViewById(R.id.exchange_box).isShown());
        ((EditText) ask.findViewById(R.id.exchange_edt_content)).setText("Nice to meet you");
        ask.findViewById(R.id.exchange_btn_post).performClick();
        Ex.back(main, ask);
        AppRun.idleUntil(() -> mine(main, "Nice to meet you") != null && mine(main, "역은 어디에 있어요?") != null);
        assertFalse(Ex.rows(open).contains("Nice to meet you"));
        // My 10 points were credited and the new request offers 10, so my balance drops from 10 to
        // 0.
        assertEquals("0", AppRun.post(Ex.HOST + "/user/point", "{}"));

        // Bora translates it; I pick Bora's as the best, and Bora earns my points.
        Ex.as("tm1b@example.com");
        // The new request's code comes from the result of my request form and is used to post the
        // other account's translation on the server.
        long reqCd = shadowOf(ask).getResultIntent().getLongExtra("translationReqCd", -1);
        AppRun.post(Ex.HOST + "/le/translation/request/trans/registration",
                "{\"translationReqCd\":" + reqCd + ",\"content\":\"만나서 반가워요\"}");
        Ex.as("tm1@example.com");
        mine(main, "Nice to meet you").findViewById(R.id.body).performClick();
        ExchangeTranslationRequestDetailActivity mineDetail =
                AppRun.runUntil(main, ExchangeTranslationRequestDetailActivity.class);
        ListView answers = mineDetail.findViewById(R.id.exchange_list);
        AppRun.idleUntil(() -> Ex.rows(answers).contains("만나서 반가워요"));
        // The translate button stays hidden on my own request.
        assertEquals(View.GONE, answers.getAdapter().getView(0, null, answers)
                .findViewById(R.id.exchange_btn_translate).getVisibility());
        Ex.row(answers, "만나서 반가워요").findViewById(R.id.set_as_best).performClick();
        Ex.ok();
        // Picking best asks for confirmation; the row's button then reads as selected.
        AppRun.idleUntil(() -> Ex.row(answers, "만나서 반가워요").findViewById(R.id.set_as_best).isSelected());
        Ex.as("tm1b@example.com");
        // The other account got 10 points, offered all 10 on its own request, and earns my 10
        // here: 10, then 0, then 10.
        AppRun.idleUntil(() -> "10".equals(AppRun.post(Ex.HOST + "/user/point", "{}")));

        // Deleting it takes it off my list.
        Ex.as("tm1@example.com");
        // Deleting from the menu asks for confirmation and finishes with
        // RESULT_CODE_REQUEST_DELETED. My list then loses the request but keeps my translation,
        // and the server's list with searchOption R is empty.
        shadowOf(mineDetail).clickMenuItem(R.id.action_delete_post);
        Ex.ok();
        Ex.back(main, mineDetail);
        assertEquals(ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED,
                shadowOf(mineDetail).getResultCode());
        AppRun.idleUntil(() -> mine(main, "Nice to meet you") == null && mine(main, "역은 어디에 있어요?") != null);
        assertTrue(AppRun.post(Ex.HOST + "/le/translation/mylist", "{\"page\":0,\"searchOption\":\"R\"}").equals("[]"));
    }

    @Test
    public void requestWithoutTextOrWithOneLanguageOrBeyondMyPointsIsRefused() throws Exception {
        AppRun.signIn("tm2@example.com", "secret1", "Mina");
        MainActivity main = market();
        page(main, ExchangeTranslationRequestFragment.class).getView().findViewById(R.id.fab).performClick();
        ExchangeTranslationRequestWriteActivity ask =
                AppRun.runUntil(main, ExchangeTranslationRequestWriteActivity.class);
        AppRun.idleUntil(() -> ask.findViewById(R.id.exchange_box).isShown());
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();

        ask.findViewById(R.id.exchange_btn_post).performClick();
        // Posting with no text gives the input_content toast.
        assertEquals(app.getString(R.string.input_content), Ex.toast());

        ((EditText) ask.findViewById(R.id.exchange_edt_content)).setText("See you tomorrow");
        android.widget.Spinner from = ask.findViewById(R.id.exchange_spinner_lang_from);
        android.widget.Spinner to = ask.findViewById(R.id.exchange_spinner_lang_to);
        // The practice language's position is saved so it can be put back after setting both
        // spinners to the same language.
        int practice = to.getSelectedItemPosition();
        to.setSelection(from.getSelectedItemPosition());
        ask.findViewById(R.id.exchange_btn_post).performClick();
        assertEquals(app.getString(R.string.same_language), Ex.toast());

        // 10 points offered, none on hand: the store is offered instead, and nothing is posted.
        to.setSelection(practice);
        ask.findViewById(R.id.exchange_btn_post).performClick();
        // With the languages fixed, the lack of points is shown in a dialog whose texts hold
        // not_enough_points_earn_point; the screen stays open and my list on the server stays
        // empty.
        AppRun.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && Ex.texts(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.not_enough_points_earn_point)));
        assertFalse(ask.isFinishing());
        assertEquals("[]", AppRun.post(Ex.HOST + "/le/translation/mylist", "{\"page\":0,\"searchOption\":\"\"}"));
    }
}
