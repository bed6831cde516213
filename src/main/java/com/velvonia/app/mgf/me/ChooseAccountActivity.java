package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;

/**
 * Entry for a signed-out user: Facebook, Google or email login, or sign-up. An SNS account that is
 * not registered yet goes on to sign-up, which prefills the form from that SNS profile.
 */
public class ChooseAccountActivity extends Activity implements View.OnClickListener {

    private static final int REQ_LOGIN = 1;
    private static final int REQ_SIGN_UP = 2;

    private View mProgress;
    private View mButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_choose_account);

        mProgress = findViewById(R.id.progress);
        mButtons = findViewById(R.id.me_login_buttons);
        findViewById(R.id.me_btn_login_facebook).setOnClickListener(this);
        findViewById(R.id.me_btn_login_google).setOnClickListener(this);
        findViewById(R.id.me_btn_login_email).setOnClickListener(this);
        findViewById(R.id.me_btn_sign_up).setOnClickListener(this);
        setLoading(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.me_btn_login_facebook:
                snsLogin(SnsRequestActivity.SNS_TYPE_FACEBOOK);
                break;
            case R.id.me_btn_login_google:
                snsLogin(SnsRequestActivity.SNS_TYPE_GOOGLE);
                break;
            case R.id.me_btn_login_email:
                startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
                break;
            case R.id.me_btn_sign_up:
                signUp(SnsRequestActivity.SNS_TYPE_ANYGRAM);
                break;
        }
    }

    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mButtons.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    private void snsLogin(final String type) {
        setLoading(true);
        SnsRequestActivity.login(this, type, new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String snsType, int requestCode, int resultCode, String data) {
                setLoading(false);
                if (resultCode != RESULT_OK) {
                    Toast.makeText(ChooseAccountActivity.this, R.string.login_canceled, Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(data)) {
                    Toast.makeText(ChooseAccountActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    return;
                }
                if (SnsRequestActivity.RESPONSE_LOGIN_NOT_REGISTERED.equals(data)) {
                    signUp(type);
                    return;
                }
                if (SnsRequestActivity.RESPONSE_NOT_ANYGRAM_MEMBER.equals(data)) {
                    Toast.makeText(ChooseAccountActivity.this, R.string.not_auth_user, Toast.LENGTH_LONG).show();
                    return;
                }
                if ("BLACKLIST_DEVICE".equals(data)) {
                    Toast.makeText(ChooseAccountActivity.this, R.string.black_listed_device, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!Account.saveAccount(ChooseAccountActivity.this, data)) {
                    Toast.makeText(ChooseAccountActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    return;
                }
                Pref.save(ChooseAccountActivity.this, "pref_key_str_account_type", type);
                Pref.save(ChooseAccountActivity.this, "pref_key_bool_auto_login_enabled", true);

                Intent intent = new Intent(ChooseAccountActivity.this, MainActivity.class);
                intent.putExtra("passed_splash", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * SignUpActivity reads the account type to prefill the form from that SNS. After a withdrawal
     * the device waits until the stored drop time; the first sign-up after it is a rejoin.
     */
    private void signUp(String type) {
        long dropTime = (Long) Pref.load(this, "pref_key_long_drop_time", 0L);
        if (System.currentTimeMillis() < dropTime) {
            Toast.makeText(this, getString(R.string.me_rejoin_wait,
                    DateUtils.formatDateTime(this, dropTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean rejoined = (Boolean) Pref.load(this, "pref_key_bool_drop_flag", false);

        Pref.save(this, "pref_key_str_account_type", type);
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtra("default_tab", LocaleUtil.isKorean("KOR") ? OneSignUpFragment.TAB_POLICY : OneSignUpFragment.TAB_SIGNUP);
        intent.putExtra("rejoin", dropTime > 0 && !rejoined);
        startActivityForResult(intent, REQ_SIGN_UP);
    }

    /**
     * Login and sign-up open the app themselves and answer RESULT_OK; this screen is done then.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQ_LOGIN || requestCode == REQ_SIGN_UP) && resultCode == RESULT_OK) {
            finish();
        }
    }
}
