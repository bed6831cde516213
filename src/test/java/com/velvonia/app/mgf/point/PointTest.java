/*
 * Exercises the earn-points screen opened from the drawer. One test follows the in-app purchase
 * path and checks that the balance stays 0. The other opens the recommender screen, checks the
 * list of people who entered my code, then tries an unknown code, my own code and a friend's code,
 * checking the warnings, the confirmation dialog, my recommender list and the balance. Balances
 * are read straight from the point endpoint, and user ids are taken from registration answers to
 * build "MGF" codes.
 */
package com.velvonia.app.mgf.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.me.RecommendActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PointTest {

    /**
     * An empty post to this endpoint answers the signed-in account's balance as plain text, such
     * as "0" or "2000".
     */
    private static final String POINT = "https://api.example:9002/user/point";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Pulls the digits after "userId": out of a registration answer; for
     * {"userId":42,"name":"Kai"} it returns 42. If the pattern is absent, the text comes back
     * unchanged and parseLong throws NumberFormatException. The greedy leading .* makes the last
     * userId win if several are present.
     */
    private static long idOf(String account) {
        return Long.parseLong(account.replaceAll(".*\"userId\":(\\d+).*", "$1"));
    }

    private static EarnPointActivity earn(MainActivity main) {
        main.findViewById(R.id.navi_earn_point).performClick();
        return AppRun.runUntil(main, EarnPointActivity.class);
    }

    /**
     * Builds the row view from the adapter and clicks it, passing the position as the row id too.
     * On the earn screen, row 3 leads to buying points and row 0 to recommender codes.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Point packs are listed, but the store answers unpaid: no points are added. */
    @Test
    public void buyPointsIsNotPaid() {
        AppRun.signIn("points.buy@example.com", "secret12", "Bo");
        MainActivity main = AppRun.main();
        EarnPointActivity earn = earn(main);
        tapRow(earn.findViewById(R.id.list), 3);
        InAppPointActivity buy = AppRun.runUntil(earn, InAppPointActivity.class);
        ListView packs = buy.findViewById(R.id.list);
        // The adapter is null until the pack list loads, so that check comes first; two packs are
        // expected.
        AppRun.idleUntil(() -> packs.getAdapter() != null && packs.getAdapter().getCount() == 2);
        tapRow(packs, 0);
        // The progress view hiding marks the end of the purchase attempt, and only then is the
        // balance read.
        AppRun.idleUntil(() -> buy.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertEquals("0", AppRun.post(POINT, ""));
        assertTrue(((TextView) buy.findViewById(R.id.my_point)).getText().toString().endsWith(" 0"));
    }

    /**
     * A recommender code earns points: an unknown code and my own are refused on the screen; a
     * friend's code pays both of us, shows the friend as my recommender, and a second code is refused.
     * Someone who entered my code earlier earned me points too and is listed once, the next page empty.
     */
    @Test
    public void recommenderCodeEarnsPoints() {
        long kai = idOf(AppRun.register("points.kai@example.com", "secret12", "Kai"));
        long me = idOf(AppRun.register("points.me@example.com", "secret12", "Lu"));
        AppRun.register("points.mo@example.com", "secret12", "Mo");
        // My code, "MGF" followed by my id, is posted as a recommendation before Lu signs in. This
        // sets up the earlier entry of my code that the list below shows.
        AppRun.post("https://api.service.example:9002/user/recommend", "{\"recommendNum\":\"MGF" + me + "\"}");
        AppRun.signIn("points.me@example.com", "secret12", "Lu");
        MainActivity main = AppRun.main();
        EarnPointActivity earn = earn(main);
        tapRow(earn.findViewById(R.id.list), 0);
        RecommendActivity recommend = AppRun.runUntil(earn, RecommendActivity.class);
        EditText code = recommend.findViewById(R.id.edit_recommend_code);
        TextView warning = recommend.findViewById(R.id.warning_text);
        AppRun.idleUntil(() -> code.getVisibility() == View.VISIBLE);
        ListView others = recommend.findViewById(R.id.list);
        ListAdapter rows = ((HeaderViewListAdapter) others.getAdapter()).getWrappedAdapter();
        // Waits for the list of people who entered my code, then renders row 0 and the row after
        // the last wrapped row. That extra row going GONE shows the next page came back empty, so
        // the count stays 1.
        AppRun.idleUntil(() -> rows.getCount() > 0);
        rows.getView(0, null, others);
        AppRun.idleUntil(() -> others.getAdapter().getView(rows.getCount(), null, others).getVisibility() == View.GONE);
        assertEquals(1, rows.getCount());

        // An unknown code brings the invalid-code warning, and my own code then brings the
        // self-recommend warning.
        code.setText("MGF999999");
        recommend.findViewById(R.id.send_code).performClick();
        AppRun.idleUntil(() -> recommend.getString(R.string.invalid_recommend_code).equals(warning.getText().toString()));
        code.setText("MGF" + me);
        recommend.findViewById(R.id.send_code).performClick();
        AppRun.idleUntil(() -> recommend.getString(R.string.self_recommend_code).equals(warning.getText().toString()));

        // Resetting first keeps getLatestDialog null until the confirmation for Kai's code opens,
        // so the wait cannot pick up an older dialog.
        ShadowDialog.reset();
        code.setText("MGF" + kai);
        recommend.findViewById(R.id.send_code).performClick();
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Kai", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ListView mine = recommend.findViewById(R.id.recommend_list);
        // After confirming, my recommender list holds Kai and the code field is hidden, so no
        // second code can be typed on screen.
        AppRun.idleUntil(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1
                && code.getVisibility() == View.GONE);
        // The balance of 2000 covers the reward for entering Kai's code and the reward for the
        // earlier entry of my code.
        assertEquals("2000", AppRun.post(POINT, ""));
        assertEquals("false2", AppRun.post("https://api.service.example:9002/user/recommend/user",
                "{\"recommendNum\":\"MGF" + kai + "\"}"));
    }
}
