package com.velvonia.app.mgf.membership;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static TextView openPremium(MainActivity main, int shown) {
        main.findViewById(R.id.navi_premium).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        AppRun.idleUntil(() -> main.findViewById(shown) != null
                && ((TextView) main.findViewById(shown)).getText().length() > 0);
        return main.findViewById(shown);
    }

    private static Dialog monthlyOptions(MainActivity main) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        main.findViewById(R.id.btn_monthly).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The signed-in account becomes a member as a user does: given points, it buys a month of premium. */
    public static void becomeMember(MainActivity main, long userId) {
        AppRun.post("http://lb.talk-server.example:9001/stub/points", "userId=" + userId + "&points=3500");
        openPremium(main, R.id.monthly_price);
        // The balance loads beside the prices: the options show it once it has come.
        AppRun.idleUntil(() -> {
            Dialog options = monthlyOptions(main);
            options.dismiss();
            return ((TextView) options.findViewById(R.id.my_point)).getText().toString().contains("3500");
        });
        monthlyOptions(main).findViewById(R.id.btn_point).performClick();
        AppRun.idleUntil(() -> "Y".equals(Account.getSavedAccount(RuntimeEnvironment.getApplication()).membershipYn));
    }

    /**
     * Premium by card is not granted (billing answers unpaid); with too few points the code's dialog
     * shows; with enough points a month of premium is bought and shown, paid from the balance.
     */
    @Test
    public void premiumByCardRefusedByPointsGranted() {
        Account me = AppRun.signIn("premium@example.com", "secret12", "Pam");
        MainActivity main = AppRun.main();
        openPremium(main, R.id.monthly_price);

        monthlyOptions(main).findViewById(R.id.btn_inapp).performClick();
        assertEquals("{\"membershipYn\":\"N\"}", AppRun.post("https://api.example:9002/user/membership/info", ""));

        monthlyOptions(main).findViewById(R.id.btn_point).performClick();
        assertEquals(main.getString(R.string.not_enough_points_earn_point),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        becomeMember(main, me.userId);
        TextView term = openPremium(main, R.id.expiry_date);
        assertEquals(main.getString(R.string.premium_monthly), term.getText().toString());
        assertEquals("500", AppRun.post("https://api.example:9002/user/point", ""));
    }
}
