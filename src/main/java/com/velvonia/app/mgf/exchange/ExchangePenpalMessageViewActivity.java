package com.velvonia.app.mgf.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.Locale;

/**
 * Shows one penpal letter. Loading it marks it read on the server. A received letter can be
 * answered or, when its writer asked for a correction, corrected; either one that completes closes
 * this screen with "isWrite" set.
 */
public class ExchangePenpalMessageViewActivity extends ToolbarActivity implements View.OnClickListener {
    private static final String URL_MESSAGE_VIEW = "https://api.penpal.example:9002/fs/penpal/msg/view";
    private static final String TYPE_REQUEST_CORRECTION = "RC";
    private static final int REQ_CODE_REPLY = 1;
    private static final int REQ_CODE_CORRECTION = 2;

    private long mMsgCd;
    private boolean mIsReceive;
    private ExchangePenpalSummary mSummary;

    private ProgressBar mProgress;
    private View mBox;
    private NetworkImageView mImage;
    private TextView mName;
    private TextView mDate;
    private TextView mTitle;
    private TextView mMessage;
    private Button mBtnReply;
    private Button mBtnCorrect;

    public ExchangePenpalMessageViewActivity() {
        super(R.string.letter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.exchange_activity_penpal_message_view);

        // The code may come as a null Long from a push link; it then reads as -1.
        mMsgCd = getIntent().getLongExtra("msgCd", -1);
        mIsReceive = getIntent().getBooleanExtra("isReceive", false);
        if (mMsgCd == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mProgress = (ProgressBar) findViewById(R.id.exchange_progress);
        mBox = findViewById(R.id.exchange_letter_box);
        mImage = (NetworkImageView) findViewById(R.id.exchange_letter_image);
        mImage.setDefaultImageResId(R.drawable.ic_profile_default);
        mImage.setErrorImageResId(R.drawable.ic_profile_default);
        mName = (TextView) findViewById(R.id.exchange_letter_name);
        mDate = (TextView) findViewById(R.id.exchange_letter_date);
        mTitle = (TextView) findViewById(R.id.exchange_letter_title);
        mMessage = (TextView) findViewById(R.id.exchange_letter_message);
        mBtnReply = (Button) findViewById(R.id.exchange_btn_reply);
        mBtnCorrect = (Button) findViewById(R.id.exchange_btn_correct);
        mBtnReply.setOnClickListener(this);
        mBtnCorrect.setOnClickListener(this);

        loadMessage();
    }

    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mBox.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void loadMessage() {
        setLoading(true);
        JSONObject params = new JSONObject();
        try {
            params.put("msgCd", mMsgCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_MESSAGE_VIEW,
                params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                ExchangePenpalSummary summary = null;
                try {
                    summary = new Gson().fromJson(response, ExchangePenpalSummary.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (summary == null || summary.msgCd == null) {
                    Toast.makeText(ExchangePenpalMessageViewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mSummary = summary;
                // The letter is now read, so the caller reloads its lists.
                setResult(RESULT_OK);
                bindMessage();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ExchangePenpalMessageViewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void bindMessage() {
        mImage.setImageUrl(String.format("https://images.example/userProfile/%s/photo_thumb", mSummary.userId),
                ((TalkApp) getApplication()).getImageLoader());
        findViewById(R.id.exchange_letter_from_label).setVisibility(mIsReceive ? View.VISIBLE : View.GONE);
        findViewById(R.id.exchange_letter_to_label).setVisibility(mIsReceive ? View.GONE : View.VISIBLE);
        mName.setText(mSummary.name);
        if (mSummary.nation != null) {
            mName.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(
                    mSummary.nation.toLowerCase(Locale.ROOT), "drawable", getPackageName()), 0, 0, 0);
        }
        if (mSummary.writeDtm != null) {
            mDate.setText(DateFormats.getRelativeTime(mSummary.writeDtm));
        }
        mTitle.setText(mSummary.title);
        // Corrections carry <strike:>, <under:> and <img:s> tags, which are drawn here.
        Emoticons.applyEmoticonInBackground(mMessage, mSummary.msg, false, null, this);

        mBtnReply.setVisibility(mIsReceive ? View.VISIBLE : View.GONE);
        boolean canCorrect = mIsReceive && TYPE_REQUEST_CORRECTION.equals(mSummary.msgType)
                && !"Y".equals(mSummary.correctionYn);
        mBtnCorrect.setVisibility(canCorrect ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (mSummary == null) return;

        if (v.getId() == R.id.exchange_btn_reply) {
            Intent intent = new Intent(this, ExchangePenpalMessageWriteActivity.class);
            intent.putExtra("userId", mSummary.userId.longValue());
            intent.putExtra("userName", mSummary.name);
            intent.putExtra("msgType", "NM");
            startActivityForResult(intent, REQ_CODE_REPLY);
        } else if (v.getId() == R.id.exchange_btn_correct) {
            Intent intent = new Intent(this, ExchangePenpalMessageCorrectionActivity.class);
            intent.putExtra("summary", new Gson().toJson(mSummary));
            startActivityForResult(intent, REQ_CODE_CORRECTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == REQ_CODE_REPLY || requestCode == REQ_CODE_CORRECTION)) {
            Intent result = new Intent();
            result.putExtra("isWrite", true);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
