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

@RunWith(RobolectricTestRunner.class)
public class PenpalTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static ExchangePenpalFragment penpalTab(MainActivity main) {
        main.findViewById(R.id.me_tab_penpal).performClick();
        NewMyPageFragment page = (NewMyPageFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ExchangePenpalFragment f = (ExchangePenpalFragment) page.getChildFragmentManager()
                .findFragmentByTag("mypage_tab_4");
        AppRun.idleUntil(() -> f.mTabPenpal.getView() != null);
        return f;
    }

    private static ListView list(ExchangePenpalMessageTabContentFragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.list)).getRefreshableView();
    }

    @Test
    public void acceptedRequestBecomesAPartnerWhoGetsALetter() throws Exception {
        long me = AppRun.signIn("pen1@example.com", "secret1", "Mina").userId;
        AppRun.register("pen1b@example.com", "secret1", "Bora");
        AppRun.post(Ex.HOST + "/le/penpal/request/add", "userId=" + me);
        AppRun.register("pen1c@example.com", "secret1", "Chul");
        AppRun.post(Ex.HOST + "/le/penpal/request/add", "userId=" + me);
        Ex.as("pen1@example.com");

        MainActivity main = AppRun.main();
        ExchangePenpalFragment penpal = penpalTab(main);
        TextView banner = penpal.mTabPenpal.getView().findViewById(R.id.new_penpal_request);
        AppRun.idleUntil(() -> banner.isShown() && banner.getText().length() > 0);
        assertTrue(banner.getText().toString(), banner.getText().toString().contains("2"));

        penpal.mTabPenpal.getView().findViewById(R.id.new_penpal_request_box).performClick();
        ExchangePenpalRequestPopupActivity popup = AppRun.runUntil(main, ExchangePenpalRequestPopupActivity.class);
        ListView requests = popup.findViewById(R.id.list);
        AppRun.idleUntil(() -> Ex.rows(requests).contains("Chul"));
        View chul = rowOf(requests, "Chul");
        chul.findViewById(R.id.btn_reject).performClick();
        Ex.ok();
        AppRun.idleUntil(() -> !Ex.rows(requests).contains("Chul") && Ex.rows(requests).contains("Bora"));
        rowOf(requests, "Bora").findViewById(R.id.btn_accept_request).performClick();
        Ex.ok();
        AppRun.idleUntil(() -> popup.findViewById(R.id.info_text).isShown());
        popup.onBackPressed();
        assertEquals(0, shadowOf(popup).getResultIntent().getIntExtra("cnt", -1));

        penpal.mTabPenpal.refreshListView(true, false, null);
        ListView partners = list(penpal.mTabPenpal);
        AppRun.idleUntil(() -> Ex.rows(partners).contains("Bora"));
        assertFalse(Ex.rows(partners).contains("Chul"));

        Ex.tapRow(partners, "Bora");
        ExchangePenpalMessageWriteActivity write = AppRun.runUntil(main, ExchangePenpalMessageWriteActivity.class);
        assertEquals("Bora", ((TextView) write.findViewById(R.id.exchange_write_receiver)).getText().toString());
        ((EditText) write.findViewById(R.id.exchange_write_title)).setText("Hello from Seoul");
        ((EditText) write.findViewById(R.id.exchange_write_message)).setText("I am learning Korean. Please fix me.");
        ((CheckBox) write.findViewById(R.id.exchange_write_ask_correction)).setChecked(true);
        write.findViewById(R.id.exchange_btn_send).performClick();
        Ex.finished(write);
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());

        ListView sent = list(penpal.mTabSentMessage);
        penpal.mTabSentMessage.refreshListView(true, false, null);
        AppRun.idleUntil(() -> Ex.rows(sent).contains("Hello from Seoul"));

        // The partner's inbox holds the letter as a correction request.
        Ex.as("pen1b@example.com");
        String inbox = AppRun.post(Ex.HOST + "/fs/penpal/msg/receive/list", "{\"page\":0}");
        assertTrue(inbox, inbox.contains("\"title\":\"Hello from Seoul\"") && inbox.contains("\"msgType\":\"RC\""));
    }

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
}
