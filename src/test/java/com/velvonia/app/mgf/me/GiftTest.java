/*
 * Checks buying a gift with points for another user from the gift shop, and seeing it afterwards
 * among the sent gifts. The shop is started with the extras a story page would pass. The first
 * attempt, with no points, shows the not-enough-points dialog. The test then credits points
 * through a stub endpoint, sends the gift with a comment, and checks the balance and the sent
 * list.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Taps the gift in a category row of the gift shop. */
    private static void tapGift(PointGiftActivity shop, int category, int gift) {
        // Rows are built from the adapters rather than from the laid-out list, so any category row
        // can be tapped whether or not it is on screen. category is the list index and gift is the
        // index in that row's grid.
        ListView list = shop.findViewById(R.id.list);
        View row = list.getAdapter().getView(category, null, list);
        GridView grid = row.findViewById(R.id.gift_grid);
        grid.getAdapter().getView(gift, null, grid).findViewById(R.id.image).performClick();
    }

    /**
     * A gift bought with points for another user: refused with the code's dialog while points are
     * short, then sent, paid from the balance and listed among my sent gifts.
     */
    @Test
    public void buyGiftWithPointsThenSeeItSent() {
        String gus = AppRun.register("gift.to@example.com", "secret12", "Gus");
        // The regex pulls the userId digits out of the register reply; if nothing matches, the
        // whole string stays and parseLong throws.
        long gusId = Long.parseLong(gus.replaceAll(".*\"userId\":(\\d+).*", "$1"));
        Account me = AppRun.signIn("gift.from@example.com", "secret12", "Pia");
        // As the story page of Gus starts the gift shop.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointGiftActivity.class)
                .putExtra("userGift", true).putExtra("userId", gusId).putExtra("userName", "Gus");
        // The extras mark a gift for a user and name its receiver, as a story page would when
        // starting the shop.
        PointGiftActivity shop = Robolectric.buildActivity(PointGiftActivity.class, intent).setup().get();
        ListView list = shop.findViewById(R.id.list);
        AppRun.idleUntil(() -> list.getAdapter().getCount() == 3);
        // Each category label shows its name followed by its gift count in parentheses.
        assertEquals("Daily gift(1)", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.gift_category)).getText().toString());
        assertEquals("Flower(2)", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.gift_category)).getText().toString());

        // Taps the first gift in the second category; with no points yet, the dialog shows the
        // not-enough-points text.
        tapGift(shop, 1, 0);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(shop.getString(R.string.not_enough_points_earn_point),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A stub endpoint credits 150 points to the signed-in user.
        AppRun.post("http://lb.talk-server.example:9001/stub/points", "userId=" + me.userId + "&points=150");
        // Clearing the record makes getLatestDialog null until a new dialog appears; otherwise the
        // wait below would end at once on the dismissed dialog.
        ShadowDialog.reset();
        tapGift(shop, 1, 0);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.gift_comment)).setText("for you");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Confirming with a comment sends the gift, and the shop finishes with RESULT_OK.
        AppRun.idleUntil(shop::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(shop).getResultCode());
        // The balance drops from 150 to 50, so the gift cost 100, which matches the 100p shown in
        // the sent list.
        assertEquals("50", AppRun.post("https://lb.talkapp.example:9002/user/point", ""));

        MainActivity main = AppRun.main();
        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.btn_option_gift).performClick();
        MyGiftActivity gifts = AppRun.runUntil(main, MyGiftActivity.class);
        // Switches to the sent tab, whose list should hold exactly this one gift.
        gifts.findViewById(R.id.gift_sub_send_tab).performClick();
        ListView sent = gifts.findViewById(R.id.list);
        AppRun.idleUntil(() -> sent.getAdapter().getCount() == 1);
        View row = sent.getAdapter().getView(0, null, sent);
        assertEquals("Gus", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().contains("for you"));
        assertEquals("100p", ((TextView) row.findViewById(R.id.point)).getText().toString());
    }
}
