/*
 * Tests the daily-pick tab of the correction market. Two days' topics are stubbed, and another
 * account registers three practice sentences; the signed-in user then browses the days, writes a
 * sentence and switches the practice language. daily creates each topic and returns the code the
 * registrations refer to, and dailyPick finds the tab's fragment once its view exists. Every check
 * reads the same header and list, so the steps depend on their order: latest day, back one day,
 * forward again, write, then change language.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TabView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyPickTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static String daily(String date, String theme) {
        // Sent as a form body, where + decodes to a space, so A+trip+you+remember is shown as A
        // trip you remember. The response text is used as the topic's code in the later JSON.
        return AppRun.post(Ex.HOST + "/stub/dailypick", "dateOfTheme=" + date + "&theme=" + theme);
    }

    @Test
    public void topicsOfTwoDaysAndASentenceWrittenIsListedWithOthers() throws Exception {
        String first = daily("20260101", "Your+favourite+food");
        String second = daily("20260102", "A+trip+you+remember");
        AppRun.register("dp1b@example.com", "secret1", "Bora");
        // Two sentences go to the later topic, one in ko and one in en, and one ko sentence goes
        // to the earlier topic, so each later check can tell day and language apart.
        AppRun.post(Ex.HOST + "/le/dailypick/practice/registration",
                "{\"dailyPickCd\":" + second + ",\"practiceLang\":\"ko\",\"content\":\"Bora's sentence\"}");
        AppRun.post(Ex.HOST + "/le/dailypick/practice/registration",
                "{\"dailyPickCd\":" + first + ",\"practiceLang\":\"ko\",\"content\":\"About food\"}");
        AppRun.post(Ex.HOST + "/le/dailypick/practice/registration",
                "{\"dailyPickCd\":" + second + ",\"practiceLang\":\"en\",\"content\":\"Written in English\"}");
        AppRun.signIn("dp1@example.com", "secret1", "Mina");

        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_correction).performClick();
        AppRun.idleUntil(() -> CorrectionMarketTest.tab(main, 0) != null);
        // The market is the fragment in the main container; the tab at index 2 of its tab bar is
        // the one where the daily-pick fragment appears.
        Fragment market = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((TabView) market.getView().findViewById(R.id.tabview)).getTab(2).performClick();
        ExchangePracticeDailypickFragment[] pick = new ExchangePracticeDailypickFragment[1];
        // The assignment inside the condition stores the found fragment in an array cell, which
        // the lambda can write but a local variable it cannot.
        AppRun.idleUntil(() -> (pick[0] = dailyPick(market)) != null);
        ListView list = pick[0].getView().findViewById(R.id.list);
        // The header holding the topic, the arrows and the write box is built from adapter
        // position 0 and kept for the rest of the test.
        View header = list.getAdapter().getView(0, null, list);
        TextView topic = header.findViewById(R.id.content);

        // Today is the last day published: its topic and the others' sentences in my practice language.
        AppRun.idleUntil(() -> Ex.rows(list).contains("Bora's sentence"));
        assertEquals("A trip you remember", topic.getText().toString());
        // No right arrow is shown while the last published day is on screen.
        assertEquals(View.GONE, header.findViewById(R.id.daily_btn_right).getVisibility());

        header.findViewById(R.id.daily_btn_left).performClick();
        AppRun.idleUntil(() -> Ex.rows(list).contains("About food"));
        assertEquals("Your favourite food", topic.getText().toString());
        // The earlier day is the first one published, so its left arrow is hidden as well.
        assertEquals(View.GONE, header.findViewById(R.id.daily_btn_left).getVisibility());

        header.findViewById(R.id.daily_btn_right).performClick();
        AppRun.idleUntil(() -> "A trip you remember".equals(topic.getText().toString())
                && header.getVisibility() == View.VISIBLE);
        ((EditText) header.findViewById(R.id.edt_content)).setText("I went to Busan by train.");
        header.findViewById(R.id.btn_write).performClick();
        AppRun.idleUntil(() -> Ex.rows(list).contains("I went to Busan by train."));
        assertTrue(Ex.rows(list).contains("Bora's sentence"));
        // One sentence a day: the write box is gone for this topic.
        assertEquals(View.GONE, header.findViewById(R.id.btn_write).getVisibility());
        // The earlier day's sentence and the English sentence both stay off this list.
        assertFalse(Ex.rows(list).contains("About food") || Ex.rows(list).contains("Written in English"));

        // The sentences are listed per language.
        android.widget.Spinner lang = header.findViewById(R.id.spinner_lang_native);
        // Picks the English entry by its shown name; since the loop has no break, the last
        // matching item would win.
        for (int i = 0; i < lang.getCount(); i++) {
            if ("English".equals(lang.getItemAtPosition(i))) {
                lang.setSelection(i);
            }
        }
        AppRun.idleUntil(() -> Ex.rows(list).contains("Written in English"));
        // Once English is chosen, the ko sentence written by the other account is no longer
        // listed.
        assertFalse(Ex.rows(list).contains("Bora's sentence"));
    }

    /**
     * Returns the first child fragment of the market that is the daily-pick page and has a view;
     * until then it returns null, so callers poll.
     */
    static ExchangePracticeDailypickFragment dailyPick(Fragment market) {
        for (Fragment f : market.getChildFragmentManager().getFragments()) {
            if (f instanceof ExchangePracticeDailypickFragment && f.getView() != null) {
                return (ExchangePracticeDailypickFragment) f;
            }
        }
        return null;
    }
}
