/*
 * Collects an email and password, signs in through SnsRequestActivity and then opens
 * SplashActivity. onCreate prefills the email from the saved preference and then from the "email"
 * extra, which wins when both exist. The login button first stores the typed email and a Base64
 * form of the password in preferences, then validates the fields and starts the login. The
 * listener maps known result strings to toasts; on success it saves the account, records the
 * account type and turns on auto login. The forgot button passes the typed email to
 * FindPasswordActivity.
 */
package com.velvonia.app.mgf.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.SplashActivity;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.util.Pref;
import com.google.common.base.Charsets;

public class LoginActivity extends TalkActionBarActivity implements View.OnClickListener {

    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent data = getIntent();

        mEmail = (EditText) findViewById(R.id.edt_email);
        mPassword = (EditText) findViewById(R.id.edt_pw);

        // With a saved email, focus moves to the password field. post defers requestFocus to a
        // later pass of the main thread, after the layout set up here has been applied.
        String email = (String) Pref.load(this, "pref_key_str_account_email", null);
        if (email != null) {
            mEmail = (EditText) findViewById(R.id.edt_email);
            mEmail.setText(email);
            mPassword = (EditText) findViewById(R.id.edt_pw);
            mPassword.post(new Runnable() {
                @Override
                public void run() {
                    mPassword.requestFocus();
                }
            });
        }

        // Applied after the saved email, so an email passed in the intent overrides the stored
        // one.
        if (data != null) {
            String email2 = data.getStringExtra("email");
            if (email2 != null) {
                mEmail.setText(email2);
            }
        }

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_forgot).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // saveAccountInfo runs before login's checks, so the preferences hold the typed
                // values even when a check then rejects them. SnsRequestActivity.login is not
                // handed either value directly.
                saveAccountInfo();
                login();
                break;

            case R.id.btn_forgot:
                Intent intent = new Intent(this, FindPasswordActivity.class);
                // Passes the current text even when it is empty or invalid; FindPasswordActivity
                // validates it before sending.
                intent.putExtra("typedEmail", mEmail.getText().toString());
                startActivity(intent);
                break;
        }
    }

    private void saveAccountInfo() {
        final String email = mEmail.getText().toString();
        final String pw = mPassword.getText().toString();
        Pref.save(this, "pref_key_str_account_email", email);
        // Base64.DEFAULT wraps lines and ends with a newline. For example, "pw" becomes UTF-8
        // bytes 0x70 0x77 and is stored as "cHc=\n".
        byte[] pw_bytes = pw.getBytes(Charsets.UTF_8);
        final String b64_pw = Base64.encodeToString(pw_bytes, Base64.DEFAULT);
        Pref.save(this, "pref_key_str_account_pw", b64_pw);
    }

    private void login() {
        final String email = mEmail.getText().toString();
        final String pw = mPassword.getText().toString();

        // Old errors are cleared first, so only the check that fails on this attempt shows an
        // error.
        mEmail.setError(null);
        mPassword.setError(null);

        if (email.trim().isEmpty()) {
            mEmail.setError(getString(R.string.empty_email));
            return;
        }

        if (!isValidEmail(email)) {
            mEmail.setError(getString(R.string.invalid_email_type));
            return;
        }

        // Only blank input is rejected here; no length or format rule applies to the password.
        if (pw.trim().isEmpty()) {
            mPassword.setError(getString(R.string.empty_password));
            return;
        }

        SnsRequestActivity.login(this, "A", new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String type, int snsId, int resultCode, String resultInfo) {
                // resultInfo is checked in order: an empty value shows an unknown error, each of
                // the three known codes only shows a toast, and any other value is passed to
                // Account.saveAccount.
                if (resultCode == RESULT_OK) {
                    if (TextUtils.isEmpty(resultInfo)) {
                        Toast.makeText(LoginActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (resultInfo.equals("BLACKLIST_DEVICE")) {
                        Toast.makeText(LoginActivity.this, R.string.black_listed_device, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ("NOT_REGISTERED".equals(resultInfo)) {
                        Toast.makeText(LoginActivity.this, R.string.invalid_email_or_pw, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ("NOT_ANYGRAM_MEMBER".equals(resultInfo)) {
                        Toast.makeText(LoginActivity.this, R.string.not_auth_user, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A false return stops before any preference changes, so the stored account
                    // type and auto login flag stay as they were.
                    if (!Account.saveAccount(LoginActivity.this, resultInfo)) {
                        Toast.makeText(LoginActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Pref.save(LoginActivity.this, "pref_key_str_account_type", type);
                    Pref.save(LoginActivity.this, "pref_key_bool_auto_login_enabled", true);

                    startMainActivity();
                } else {
                    // Any result code other than RESULT_OK shows the same wrong-credentials
                    // message.
                    Toast.makeText(LoginActivity.this, R.string.invalid_email_or_pw, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * SplashActivity is started before this screen finishes, and RESULT_OK tells a caller that
     * started this screen for a result that login succeeded.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, SplashActivity.class));
        setResult(RESULT_OK);
        finish();
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
