package com.velvonia.app.mgf.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Changes the account's email. The new address is saved as unverified, and the caller re-reads the
 * saved account on RESULT_OK.
 */
public class EmailChangeActivity extends ToolbarActivity implements View.OnClickListener {

    private static final String URL_UPDATE = "https://lb.photoshare.example:9002/user/update";

    private EditText mNewEmail;
    private View mBtnChange;
    private Account mAccount;

    public EmailChangeActivity() {
        super(R.string.me_change_email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.me_activity_email_change);

        mAccount = Account.getSavedAccount(this);
        ((TextView) findViewById(R.id.email)).setText(mAccount.email);
        mNewEmail = (EditText) findViewById(R.id.edt_email);
        mBtnChange = findViewById(R.id.me_btn_change_email);
        mBtnChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = mNewEmail.getText().toString().trim();
        mNewEmail.setError(null);
        if (email.isEmpty()) {
            mNewEmail.setError(getString(R.string.empty_email));
            return;
        }
        if (!LoginActivity.isValidEmail(email)) {
            mNewEmail.setError(getString(R.string.invalid_email_type));
            return;
        }
        if (email.equalsIgnoreCase(mAccount.email)) {
            finish();
            return;
        }
        requestChange(email);
    }

    private void requestChange(final String email) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("email", email, ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8));

        mBtnChange.setEnabled(false);
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_UPDATE, builder.build(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mBtnChange.setEnabled(true);
                if ("EMAIL_EXIST".equals(response)) {
                    mNewEmail.setError(getString(R.string.already_exist_email));
                    return;
                }
                if (TextUtils.isEmpty(response) || !Account.saveAccount(EmailChangeActivity.this, response)) {
                    Toast.makeText(EmailChangeActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    return;
                }
                Pref.save(EmailChangeActivity.this, "pref_key_str_account_email", email);
                // A new address starts unverified.
                Pref.save(EmailChangeActivity.this, "pref_key_bool__" + email, false);
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mBtnChange.setEnabled(true);
                Toast.makeText(EmailChangeActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
