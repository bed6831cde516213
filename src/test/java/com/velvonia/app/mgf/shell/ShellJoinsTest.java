package com.velvonia.app.mgf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TranslatorActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.EarnPoint;
import com.velvonia.app.mgf.fcm.FcmRequestActivity;
import com.velvonia.app.mgf.fcm.FcmUtilActivity;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShellJoinsTest {
    private static final String STUB = "http://lb.talk-server.example:9001/stub/";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * The drawer's earn-point item opens its screen with the balance and the server's current prices,
     * the translator item opens the translator; the section and its highlight stay. Every call the
     * shell makes on the way has an answer.
     */
    @Test
    public void drawerScreensShowServerPricesAndShellCallsAreAnswered() {
        Account me = AppRun.signIn("earn@example.com", "secret1", "Earn");
        AppRun.post(STUB + "points", "userId=" + me.userId + "&points=1200");
        AppRun.post(STUB + "pointcode", "pointCd=A220&value=1500");
        try {
            MainActivity main = AppRun.main();
            AppRun.idleUntil(() -> Points.getRecommendFriend(main) == 1500);

            main.findViewById(R.id.navi_earn_point).performClick();
            EarnPointActivity earn = AppRun.runUntil(main, EarnPointActivity.class);
            TextView balance = earn.findViewById(R.id.my_point);
            AppRun.idleUntil(() -> balance.getText().toString().endsWith(" 1,200"));
            ListView list = earn.findViewById(R.id.list);
            assertEquals("1,500 points", ((EarnPoint) list.getAdapter().getItem(0)).point);
            assertTrue(main.findViewById(R.id.navi_profile).isSelected());
            assertFalse(main.findViewById(R.id.navi_earn_point).isSelected());

            shadowOf(main).clearNextStartedActivities();
            main.findViewById(R.id.navi_translator).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(TranslatorActivity.class.getName(), started.getComponent().getClassName());
            // The translator opens from the account's own language to the one it practises.
            TranslatorActivity translator = Robolectric.buildActivity(TranslatorActivity.class, started).setup().get();
            TextView target = translator.findViewById(R.id.translator_target_lang);
            AppRun.idleUntil(() -> "Korean".equals(target.getText().toString()));
            assertEquals("English", ((TextView) translator.findViewById(R.id.translator_src_lang)).getText().toString());
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewMyPageFragment);
            assertTrue(main.findViewById(R.id.navi_profile).isSelected());
        } finally {
            AppRun.post(STUB + "pointcode", "pointCd=A220&value=1000");
        }
        String missed = AppRun.post(STUB + "missed", "");
        for (String path : new String[] {"/point/code/list", "/user/point", "/userProfile/", "/userbackground/",
                "/ad-list", "/notice/", "/gcm", "/sticker/", "/gift/", "/translate/languages"}) {
            assertFalse(missed, missed.contains("\"" + path));
        }
    }

    /** The drawer's profile header opens the profile screen with the account's own values. */
    @Test
    public void drawerProfileHeaderOpensProfile() {
        AppRun.register("header@example.com", "secret1", "Hedda");
        // The purposes chosen at sign-up on the phone.
        AppRun.post("https://api.example:9002/user/update", "purpose=M,L");
        AppRun.signIn("header@example.com", "secret1", "Hedda");
        MainActivity main = AppRun.main();
        TextView name = main.findViewById(R.id.name);
        AppRun.idleUntil(() -> "Hedda".equals(name.getText().toString()));
        main.findViewById(R.id.btn_profile).performClick();
        ProfileActivity profile = AppRun.runUntil(main, ProfileActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Hedda", ((EditText) profile.findViewById(R.id.edt_name)).getText().toString());
    }

    /**
     * The drawer's header: a profile missing some of its fields shows how complete it is (four fields
     * count, 20% each from a base of 20%) with the percentage in red; a complete one shows no notice.
     * The premium badge shows for members only.
     */
    @Test
    public void drawerHeaderShowsProfileCompletenessAndPremiumBadge() {
        // A new account has its practice language but no tags, introduction or greeting.
        AppRun.signIn("pct@example.com", "secret1", "Pct");
        MainActivity main = AppRun.main();
        TextView info = main.findViewById(R.id.profile_info);
        AppRun.idleUntil(() -> info.getText().length() > 0);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("40% of your profile is complete.", info.getText().toString());
        Spanned text = (Spanned) info.getText();
        ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("40%", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString());
        assertEquals(View.GONE, main.findViewById(R.id.badge_premium).getVisibility());

        AppRun.post("https://api.example:9002/user/update", "introduce=Cook&greeting=Hi&tags=food");
        AppRun.signIn("pct@example.com", "secret1", "Pct");
        Account member = Account.getSavedAccount(main);
        member.membershipYn = "Y";
        Account.saveAccount(main, new Gson().toJson(member));
        MainActivity again = AppRun.main();
        ((DrawerLayout) again.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        TextView name = again.findViewById(R.id.name);
        AppRun.idleUntil(() -> "Pct".equals(name.getText().toString()));
        assertEquals(View.GONE, again.findViewById(R.id.profile_info).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.badge_premium).getVisibility());
        // A membership without an end date shows none.
        assertEquals(View.GONE, again.findViewById(R.id.premium_date).getVisibility());
    }

    /**
     * Push registration at the main screen's start: without Google Play services (none here) the app
     * says so, and once the user backs out both push screens close unregistered.
     */
    @Test
    public void pushRegistrationWithoutPlayServicesEndsUnregistered() {
        AppRun.signIn("fcm@example.com", "secret1", "Fcm");
        MainActivity main = AppRun.main();
        FcmRequestActivity request = AppRun.runUntil(main, FcmRequestActivity.class);
        ShadowActivity.IntentForResult next = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(FcmRequestActivity.REQUEST_CODE_REGISTER_FCM, next.requestCode);
        FcmUtilActivity util = Robolectric.buildActivity(FcmUtilActivity.class, next.intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("Google Play services"));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(util.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(util).getResultCode());
        shadowOf(request).receiveResult(next.intent, shadowOf(util).getResultCode(), shadowOf(util).getResultIntent());
        assertTrue(request.isFinishing());

        assertEquals("", Pref.load(main, "pref_key_str_fcm_reg_id", ""));
        assertEquals("false", AppRun.post("https://lb.chat.example:9002/gcm/status", ""));
    }
}
