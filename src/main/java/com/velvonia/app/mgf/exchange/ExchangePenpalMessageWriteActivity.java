package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Writes a letter to a penpal. Checking "ask for correction" sends it as type "RC", so the
 * receiver can correct it; otherwise it goes with the type it was opened with.
 */
public class ExchangePenpalMessageWriteActivity extends ToolbarActivity implements View.OnClickListener {
    private static final String TYPE_REQUEST_CORRECTION = "RC";
    private static final int TAG_REQUEST_POST = 1;

    private long mUserId;
    private String mMsgType;

    private TextView mReceiver;
    private EditText mTitle;
    private EditText mMessage;
    private CheckBox mAskCorrection;
    private Button mSend;
    private ProgressBar mPostProgress;
    private boolean isUploading = false;

    public ExchangePenpalMessageWriteActivity() {
        super(R.string.letter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.exchange_activity_penpal_message_write);

        mUserId = getIntent().getLongExtra("userId", -1);
        mMsgType = getIntent().getStringExtra("msgType");
        if (mMsgType == null) {
            mMsgType = "NM";
        }
        if (mUserId == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mReceiver = (TextView) findViewById(R.id.exchange_write_receiver);
        mTitle = (EditText) findViewById(R.id.exchange_write_title);
        mMessage = (EditText) findViewById(R.id.exchange_write_message);
        mAskCorrection = (CheckBox) findViewById(R.id.exchange_write_ask_correction);
        mSend = (Button) findViewById(R.id.exchange_btn_send);
        mPostProgress = (ProgressBar) findViewById(R.id.exchange_progress_post);
        mPostProgress.setVisibility(View.GONE);

        mReceiver.setText(getIntent().getStringExtra("userName"));
        mSend.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        if (isUploading) {
            askCancelUploading();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exchange_btn_send) {
            checkPenalty();
        }
    }

    /**
     * The send button is hidden while the upload runs, so only one letter goes out per tap.
     */
    private void setPosting(boolean posting) {
        mSend.setVisibility(posting ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(posting ? View.VISIBLE : View.GONE);
        isUploading = posting;
    }

    private void checkPenalty() {
        if (TextUtils.isEmpty(mTitle.getText().toString().trim())
                || TextUtils.isEmpty(mMessage.getText().toString().trim())) {
            Toast.makeText(this, R.string.input_content, Toast.LENGTH_LONG).show();
            return;
        }
        setPosting(true);

        PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
            @Override
            public void run() {
                if (PenaltyChecker.possible) {
                    sendMessage();
                } else {
                    setPosting(false);
                    Toast.makeText(ExchangePenpalMessageWriteActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void sendMessage() {
        String msgType = mAskCorrection.isChecked() ? TYPE_REQUEST_CORRECTION : mMsgType;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        ContentType type = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
        builder.addTextBody("msg", mMessage.getText().toString().trim(), type);
        builder.addTextBody("toUserId", String.valueOf(mUserId), type);
        builder.addTextBody("title", mTitle.getText().toString().trim(), type);
        builder.addTextBody("msgType", msgType, type);

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                ExchangePenpalMessageCorrectionActivity.URL_MESSAGE_WRITE, builder.build(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setPosting(false);
                if ("true".equals(response)) {
                    Toast.makeText(ExchangePenpalMessageWriteActivity.this, R.string.completed, Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ExchangePenpalMessageWriteActivity.this, R.string.send_failed, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setPosting(false);
                Toast.makeText(ExchangePenpalMessageWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mPostProgress.setMax((int) request.getContentLength());
        request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
            @Override
            public void onContentSent(int contentLength, int totalSentLength) {
                mPostProgress.setProgress(contentLength);
            }
        });

        request.setTag(TAG_REQUEST_POST);
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void askCancelUploading() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.ask_cancel_upload);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A cancelled request calls neither listener, so the screen is reset here.
                ((TalkApp) getApplication()).getRequestQueue().cancelAll(TAG_REQUEST_POST);
                mPostProgress.setProgress(0);
                setPosting(false);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMessage != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
        }
    }
}
