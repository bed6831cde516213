/*
 * Tests the e-mail sign-in path through the app's real activities under Robolectric: signing in,
 * the refusals, password reset and sign-out. Each test first sets up accounts with AppRun.register
 * or AppRun.signIn. It then launches the app, taps through from the account-choice screen, and
 * checks the screens, toasts, dialogs and saved preferences that follow. Server state is read back
 * by posting to paths under SERVER. The helpers openLogin, type and dialogMessage are shared by
 * all the tests, and each call of type is one full sign-in attempt.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E-mail sign-in, its refusals, password reset and sign-out, as a user tries them from the start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Base of the server paths the tests post to directly, to read the recorded resets and to end
     * a session.
     */
    private static final String SERVER = "https://lb.talkservice.example:9002";

    @Before
    public void setUp() {
        // Runs before each test, ahead of every launch, register, signIn or post that the test
        // makes.
        AppRun.host();
    }

    /**
     * Launches the app afresh and follows the e-mail button on the account-choice screen, so the
     * test must have no signed-in account when it calls this.
     */
    private static LoginActivity openLogin() {
        ChooseAccountActivity choose = AppRun.runUntil(AppRun.launch().get(), ChooseAccountActivity.class);
        choose.findViewById(R.id.me_btn_login_email).performClick();
        return AppRun.runUntil(choose, LoginActivity.class);
    }

    /**
     * Overwrites both fields before the click, so an attempt never keeps text left over from an
     * earlier one on the same screen.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_pw)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Returns an empty string when no dialog has been shown yet or the latest one has no message
     * view, so callers can poll it before any dialog exists without a null check.
     */
    private static String dialogMessage() {
        Dialog shown = ShadowDialog.getLatestDialog();
        TextView message = shown == null ? null : shown.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void signInWithEmailOpensMainScreen() {
        // Registering makes the account known to the server, but the launch in openLogin still
        // reaches the account-choice screen, so sign-in must happen through the form.
        AppRun.register("lee@example.com", "secret12", "Lee");
        LoginActivity login = openLogin();
        type(login, "lee@example.com", "secret12");
        MainActivity main = AppRun.runUntil(login, MainActivity.class);
        assertEquals("Lee", Account.getSavedAccount(main).name);
        // The default false makes a missing key fail this check as well, so only a stored true
        // passes.
        assertEquals(true, Pref.load(main, "pref_key_bool_auto_login_enabled", false));
    }

    @Test
    public void wrongPasswordOrUnknownEmailIsRefused() {
        AppRun.register("kim@example.com", "secret12", "Kim");
        LoginActivity login = openLogin();
        String refused = login.getString(R.string.invalid_email_or_pw);
        // Two attempts on the same screen: a known e-mail with a wrong password, then an unknown
        // e-mail with the right password. Both must produce the same refusal text.
        for (String[] tried : new String[][] {{"kim@example.com", "wrong123"}, {"nobody@example.com", "secret12"}}) {
            // Clearing the toasts first stops the first attempt's refusal from meeting the wait
            // for the second.
            ShadowToast.reset();
            type(login, tried[0], tried[1]);
            AppRun.runUntil(login, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());
        }
        // Neither refused attempt may set the auto-login flag.
        assertEquals(false, Pref.load(login, "pref_key_bool_auto_login_enabled", false));
    }

    @Test
    public void emptyOrMalformedFieldIsRefusedBeforeAsking() {
        LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.edt_email);
        EditText password = login.findViewById(R.id.edt_pw);
        // A lone space is refused as an empty e-mail, not as a malformed one.
        type(login, " ", "secret12");
        assertEquals(login.getString(R.string.empty_email), String.valueOf(email.getError()));
        type(login, "not-an-email", "secret12");
        assertEquals(login.getString(R.string.invalid_email_type), String.valueOf(email.getError()));
        // Once the e-mail is valid, its earlier error is cleared and the password is the field
        // that gets flagged.
        type(login, "kim@example.com", " ");
        assertNull(email.getError());
        assertEquals(login.getString(R.string.empty_password), String.valueOf(password.getError()));
        // No refusal toast was shown, unlike the server-side refusals in the test above, so all
        // three cases stop on the form.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void findPasswordSendsResetForTypedEmail() {
        AppRun.register("forgot@example.com", "secret12", "Park");
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edt_email)).setText("forgot@example.com");
        // The e-mail typed on the sign-in screen carries over to the reset screen, as the
        // assertion below checks.
        login.findViewById(R.id.btn_forgot).performClick();
        FindPasswordActivity find = AppRun.runUntil(login, FindPasswordActivity.class);
        assertEquals("forgot@example.com", ((EditText) find.findViewById(R.id.edt_email)).getText().toString());
        find.findViewById(R.id.btn_reset).performClick();
        // Polls through dialogMessage, so checking before the dialog appears yields an empty
        // string instead of throwing.
        AppRun.idleUntil(() -> !dialogMessage().isEmpty());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(find.getString(R.string.password_reset_success),
                ((TextView) done.findViewById(R.id.message)).getText().toString());
        // The server's record of reset requests must now contain the e-mail.
        assertTrue(AppRun.post(SERVER + "/stub/resets", "").contains("forgot@example.com"));
        done.findViewById(R.id.positiveButton).performClick();
        // Confirming the success dialog closes the reset screen.
        assertTrue(find.isFinishing());
    }

    @Test
    public void findPasswordForUnknownEmailFails() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.edt_email)).setText("stranger@example.com");
        login.findViewById(R.id.btn_forgot).performClick();
        FindPasswordActivity find = AppRun.runUntil(login, FindPasswordActivity.class);
        find.findViewById(R.id.btn_reset).performClick();
        AppRun.idleUntil(() -> !dialogMessage().isEmpty());
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(find.getString(R.string.password_reset_failed),
                ((TextView) failed.findViewById(R.id.message)).getText().toString());
        failed.findViewById(R.id.positiveButton).performClick();
        // Unlike the success case, confirming the failure leaves the reset screen open, and no
        // reset is recorded for the e-mail.
        assertFalse(find.isFinishing());
        assertFalse(AppRun.post(SERVER + "/stub/resets", "").contains("stranger@example.com"));
    }

    @Test
    public void signOutFromMainScreenReturnsToSignInChoice() {
        // Because AppRun.signIn is used instead of register, the launch below goes straight to
        // MainActivity.
        AppRun.signIn("out@example.com", "secret12", "Out");
        MainActivity main = AppRun.runUntil(AppRun.launch().get(), MainActivity.class);
        main.findViewById(R.id.me_tab_option).performClick();
        // The logout view is polled for, since it is found only after the option tab has been
        // shown.
        AppRun.idleUntil(() -> main.findViewById(R.id.logout) != null);
        main.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.runUntil(main, ChooseAccountActivity.class);
        assertTrue(main.isFinishing());
        // The default true means this passes only if sign-out actually stored false.
        assertEquals(false, Pref.load(main, "pref_key_bool_auto_login_enabled", true));
        // The next start asks again how to sign in.
        assertFalse(AppRun.runUntil(AppRun.launch().get(), ChooseAccountActivity.class).isFinishing());
    }

    /** When a session has ended and signing in again is refused, the request ends in its error. */
    @Test
    public void endedSessionWithRefusedSignInEndsInError() {
        AppRun.signIn("kay@example.com", "secret12", "Kay");
        // Ends the session on the server while the app still holds the signed-in account.
        AppRun.post(SERVER + "/user/logout", "");
        // A screen that sends nothing else, so that this request is the only one to sign in again.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Stores a different password, Base64-encoded, in the preference the request reads, so the
        // sign-in that follows the ended session is refused.
        Pref.save(screen, "pref_key_str_account_pw", Base64.encodeToString("changed1".getBytes(), Base64.DEFAULT));
        // A one-element array, so the error listener can set it from inside the lambda.
        boolean[] failed = {false};
        ((TalkApp) screen.getApplication()).getRequestQueue().add(new AutoLoginRequest(screen, Request.Method.POST,
                SERVER + "/user/account", null, response -> { }, error -> failed[0] = true));
        // Passes only once the error listener has run; the response listener does nothing, so a
        // success would never end the wait.
        AppRun.runUntil(screen, () -> failed[0]);
    }
}
