/*
 * Lets the user ask the server to send a password reset for an email address. onCreate fills the
 * email field from the "typedEmail" extra, and the reset button leads through onClick to
 * requestResetPassword. That method checks the field locally, then posts a JSON body holding the
 * email on the app-wide Volley queue. The reply is read as a JSON boolean: true shows a dialog
 * whose OK button closes the screen, anything else shows a failure dialog that leaves it open, and
 * a network error shows a toast.
 */
package com.velvonia.app.mgf.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.util.JsonStringRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends TalkActionBarActivity implements View.OnClickListener {
    private static final String URL_RESET_PW = "https://lb.talkservice.example:9002/resetpassword";
    private EditText mEdtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        findViewById(R.id.btn_reset).setOnClickListener(this);

        // LoginActivity fills this extra with whatever was typed on its screen, so the prefilled
        // text may be empty or invalid and is checked again before sending.
        Intent data = getIntent();
        if (data != null) {
            String typedEmail = data.getStringExtra("typedEmail");
            mEdtEmail.setText(typedEmail == null ? "" : typedEmail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                requestResetPassword();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still shows the bar, and the up arrow set
        // here arrives in onOptionsItemSelected as android.R.id.home.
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

    private void requestResetPassword() {
        String email = mEdtEmail.getText().toString();
        if (email.trim().isEmpty()) {
            mEdtEmail.setError(getString(R.string.empty_email));
            return;
        }

        if (!isValidEmail(email)) {
            mEdtEmail.setError(getString(R.string.invalid_email_type));
            return;
        }

        // The catch below only logs, so the request is still sent with whatever the object holds.
        JSONObject jso = new JSONObject();
        try {
            jso.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonStringRequest request = new JsonStringRequest(Request.Method.POST, URL_RESET_PW, jso.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The try also covers showCompletedDialog, which declares throws Exception, so a
                // failure to show either dialog is dropped silently along with parse errors.
                try {
                    Gson gson = new Gson();
                    // A bare true or false body parses directly, and an empty body yields null and
                    // takes the failure branch. A body that is not a boolean throws and is
                    // swallowed, so no dialog appears.
                    Boolean result = gson.fromJson(response, Boolean.class);
                    if (Boolean.TRUE.equals(result)) {
                        // Only this branch finishes the activity, and only after the user presses
                        // OK.
                        showCompletedDialog(getString(R.string.password_reset_success), new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        showCompletedDialog(getString(R.string.password_reset_failed), null);
                    }
                } catch (Exception e) {
                    // ignored..
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, including an HTTP error status, ends here with the same
                // toast, and the screen stays open for another try.
                Toast.makeText(FindPasswordActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Returns false for null or empty input without reaching the pattern. The same check appears
     * in LoginActivity.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * With setCancelable(false) only the OK button closes the dialog, so back or an outside tap
     * cannot skip dismissCallback; a null callback just dismisses.
     */
    private void showCompletedDialog(String completedInfo, final Runnable dismissCallback) throws Exception {
        new TalkDialog.Builder(this)
                .setTitle(R.string.info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (dismissCallback != null) {
                            dismissCallback.run();
                        }
                    }
                })
                .setCancelable(false)
                .setMessage(completedInfo)
                .show();
    }
}
