/*
 * Opens settings from MainActivity's option tab, turns the sound setting off, saves it through the
 * OK menu action and reopens settings to read it back, then withdraws the account through two
 * dialogs. openSettings waits until the progress view is hidden, so checkbox states are read after
 * the settings load. The withdrawal is checked against the server, whose sign-in path must then
 * answer NOT_REGISTERED.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.btn_option_setting).performClick();
        SettingsActivity settings = AppRun.runUntil(main, SettingsActivity.class);
        // The checkboxes hold the loaded values only once this progress view is hidden.
        AppRun.idleUntil(() -> settings.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return settings;
    }

    /** A setting turned off and saved is read back off; then the account is withdrawn. */
    @Test
    public void settingsSavedAreReadBackThenWithdraw() {
        AppRun.signIn("settings@example.com", "secret12", "Sam");
        MainActivity main = AppRun.main();
        SettingsActivity settings = openSettings(main);
        CheckBox sound = settings.findViewById(R.id.chk_sound);
        // Sound starts checked for this account, so unchecking it is a real change.
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        // Calls the options handler directly with a menu item carrying the OK action's id.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        AppRun.idleUntil(settings::isFinishing);

        SettingsActivity again = openSettings(main);
        assertFalse(((CheckBox) again.findViewById(R.id.chk_sound)).isChecked());

        again.findViewById(R.id.button_withdraw).performClick();
        // The first dialog confirms withdrawal; the next one asks for a reason.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.withdraw_reason)).setText("moving on");
        reason.findViewById(R.id.positiveButton).performClick();
        // Passes once the screen is closing and the server refuses the account's e-mail and
        // password as not registered.
        AppRun.idleUntil(() -> again.isFinishing() && "NOT_REGISTERED".equals(AppRun.post(
                "https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"settings@example.com\",\"password\":\"secret12\"}")));
    }
}
