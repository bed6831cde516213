/*
 * Checks the account management screens: changing the password, changing and verifying the e-mail,
 * and the refusals the e-mail change screen gives. Confirmation dialogs are answered with ok,
 * which presses the positive button of the latest dialog. Login posts at the end check what the
 * server now stores.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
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
public class AccountTest {

    /**
     * On success this endpoint replies with the account as JSON; for an unknown e-mail it replies
     * with the plain text NOT_REGISTERED.
     */
    private static final String LOGIN = "https://lb.talkservice.example:9002/user/login/anytalk";

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static void ok() {
        // Acts only on the most recent dialog, so each call needs a dialog to have been shown just
        // before.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    /** Password changed, e-mail verified, then changed: the server signs in with the new ones. */
    @Test
    public void changePasswordVerifyAndChangeEmail() {
        AppRun.signIn("account@example.com", "secret12", "Ada");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.btn_option_profile).performClick();
        AccountManagementActivity account = AppRun.runUntil(main, AccountManagementActivity.class);

        // The edited notice stays hidden until a change has been saved.
        assertEquals(View.GONE, account.findViewById(R.id.txt_account_edited).getVisibility());
        ((EditText) account.findViewById(R.id.edt_pw)).setText("newsecret1");
        ((EditText) account.findViewById(R.id.edt_pw_repeat)).setText("newsecret1");
        // Confirms through the dialog the screen shows; the notice appears once the server
        // answers.
        ok();
        AppRun.idleUntil(() -> account.findViewById(R.id.txt_account_edited).getVisibility() == View.VISIBLE);

        account.findViewById(R.id.change_email).performClick();
        EmailChangeActivity change = AppRun.runUntil(account, EmailChangeActivity.class);
        ((EditText) change.findViewById(R.id.edt_email)).setText("ada.new@example.com");
        change.findViewById(R.id.me_btn_change_email).performClick();
        AppRun.idleUntil(change::isFinishing);
        // Delivers the finished screen's OK result straight to the account screen, which then
        // shows the new e-mail and the check_email control.
        account.onActivityResult(400, Activity.RESULT_OK, null);
        assertEquals("ada.new@example.com", ((TextView) account.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.check_email).getVisibility());
        account.findViewById(R.id.check_email).performClick();
        ok();
        // Two dialogs are confirmed in turn; after that the e-mail counts as verified and the
        // check control hides.
        ok();
        assertEquals(View.GONE, account.findViewById(R.id.check_email).getVisibility());

        assertTrue(AppRun.post(LOGIN, "{\"email\":\"ada.new@example.com\",\"password\":\"newsecret1\"}")
                .contains("\"name\":\"Ada\""));
        // Both changes reached the server: the new e-mail and password sign in, and the old e-mail
        // is no longer registered.
        assertEquals("NOT_REGISTERED", AppRun.post(LOGIN, "{\"email\":\"account@example.com\",\"password\":\"newsecret1\"}"));
    }

    /** A new e-mail that is empty, malformed or another account's is refused on the screen. */
    @Test
    public void emailChangeRefusals() {
        AppRun.register("taken@example.com", "secret12", "Tom");
        AppRun.signIn("refuse@example.com", "secret12", "Rae");
        // The e-mail screen is built on its own, without going through the main screen.
        EmailChangeActivity change = Robolectric.buildActivity(EmailChangeActivity.class).setup().get();
        EditText email = change.findViewById(R.id.edt_email);
        View button = change.findViewById(R.id.me_btn_change_email);

        button.performClick();
        // Empty and malformed input are refused as soon as the button is clicked, with no wait.
        assertEquals(change.getString(R.string.empty_email), String.valueOf(email.getError()));
        email.setText("not-an-email");
        button.performClick();
        assertEquals(change.getString(R.string.invalid_email_type), String.valueOf(email.getError()));
        email.setText("taken@example.com");
        button.performClick();
        // Refusing an e-mail that is already taken needs a server answer, so the test waits for
        // the error first.
        AppRun.idleUntil(() -> email.getError() != null);
        assertEquals(change.getString(R.string.already_exist_email), String.valueOf(email.getError()));
        // After all three refusals, the saved account still holds the original e-mail.
        assertEquals("refuse@example.com", Account.getSavedAccount(RuntimeEnvironment.getApplication()).email);
    }
}
