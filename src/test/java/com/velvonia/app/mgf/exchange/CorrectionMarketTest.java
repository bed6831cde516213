package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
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
        Fragment market = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : market.getChildFragmentManager().getFragments()) {
            if (f instanceof ExchangePracticeTabContentFragment && f.getArguments().getInt("tabPosition") == position
                    && f.getView() != null) {
                return (ExchangePracticeTabContentFragment) f;
            }
        }
        return null;
    }

    static ListView list(Fragment f) {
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
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.correct_request_character_length),
                Ex.toast());
        assertTrue(!write.isFinishing());

        sentence.setText("Yesterday I goes to the market with my friend.");
        write.findViewById(R.id.btn_post).performClick();
        Ex.finished(write);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        ExchangePracticeTabContentFragment mine = tab(main, 1);
        mine.refreshListView(true, false, null);
        AppRun.idleUntil(() -> Ex.rows(list(mine)).contains("Yesterday I goes to the market"));

        Ex.as("cm1b@example.com");
        String open = AppRun.post(Ex.HOST + "/le/correction/openpost/request/list", "{\"page\":0}");
        assertTrue(open, open.contains("Yesterday I goes to the market with my friend."));
    }
}
