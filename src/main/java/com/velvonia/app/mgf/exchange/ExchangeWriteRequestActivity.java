/*
 * Shows one translation request and lets a translation be posted for it. onCreate reads the
 * request code from the launching intent, then chains two async loads: the language list from
 * TranslateExecutor, then the request details from a POST, and only after both does initView fill
 * the views. Posting runs a penalty check before the write request. The counter mPostSeq lets a
 * cancel from the back-button dialog discard a penalty result that arrives late, and the write
 * request is tagged so the queue can cancel it. On success the activity returns RESULT_OK with the
 * code and the posted text.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeRequestSummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeWriteRequestActivity extends TalkActionBarActivity
        implements View.OnClickListener {
    public final static int REQ_TRANSLATION_WRITE_DETAIL = 100;

    private EditText mCommentText;
    private Button mBtnPost;
    private ProgressBar mPostProgress;
    private ProgressBar mProgress;
    private FadeInNetworkImageView image_content;
    private TextView mMsg;
    private LinearLayout mWritebox;

    /**
     * Tag set only on the write request, so cancelAll in askCancelUploading stops a pending post
     * but not the untagged view request.
     */
    private static final int TAG_REQUEST_POST = 1;

    private RequestQueue mRequestQueue;

    private Intent mData;
    private TextView mSelectLang;
    private TextView mRequestLang;
    /**
     * True from setPosting(true) until setPosting(false); onBackPressed reads it to decide whether
     * to ask before leaving.
     */
    private boolean mIsUploading = false;
    /**
     * Bumped on each post attempt and on each confirmed cancel; the penalty callback compares its
     * captured value against it. Example: an attempt captures 1, a cancel raises the counter to 2,
     * and the late callback sees 1 != 2 and returns.
     */
    private int mPostSeq = 0;

    private static final String URL_TRANSLATION_REQUEST_VIEW =
            "https://lb.api-host.example:9002/le/translation/request/view";
    private static final String URL_TRANSLATION_REQUEST_WRITE =
            "https://lb.api-host.example:9002/le/translation/request/trans/registration";
    private ImageLoader mImageLoader;
    /**
     * Boxed; -1 stands for a missing intent extra.
     */
    private Long mTranslationReqCd;
    private List<LanguagesResource> mLangList;
    private ExchangeRequestSummary summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exchange_write_request_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        mImageLoader = ((TalkApp)getApplication()).getImageLoader();
        mData = getIntent();

        // getLongExtra falls back to -1 when the extra is absent, and the comparison unboxes the
        // Long.
        mTranslationReqCd = mData.getLongExtra("translationReqCd", -1);
        // Finishing and returning here skips all view setup, so fields such as mCommentText stay
        // null.
        if (mTranslationReqCd == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mWritebox = (LinearLayout) findViewById(R.id.write_box);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        mMsg = (TextView) findViewById(R.id.content);
        image_content = (FadeInNetworkImageView) findViewById(R.id.content_image);
        image_content.setDefaultImageResId(R.drawable.shape_image_default_gray);
        image_content.setErrorImageResId(R.drawable.ic_img_fail);

        mPostProgress = (ProgressBar) findViewById(R.id.progress_post);
        mPostProgress.setVisibility(View.GONE);

        mBtnPost = (Button) findViewById(R.id.btn_post);
        mSelectLang = (TextView) findViewById(R.id.select_lang);
        mRequestLang = (TextView) findViewById(R.id.request_lang);
        mBtnPost.setOnClickListener(this);

        mRequestQueue = ((TalkApp) ExchangeWriteRequestActivity.this.getApplication()).getRequestQueue();
        mCommentText = (EditText) findViewById(R.id.edt_comment);

        // Load the language list first, then the request details, then fill the views.
        setLangList(new Runnable() {
            @Override
            public void run() {
                getViewInfo(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
            }
        });
    }


    /**
     * Needs both summary and mLangList to be set, which is why it runs only from the innermost
     * callback of the load chain. A request whose translationYn is "Y" hides the comment field,
     * the post button and the native-language label, so it can only be viewed. A content type of
     * "T" shows text; any other value is treated as an image.
     */
    private void initView(){
        if("Y".equals(summary.translationYn)){
            mBtnPost.setVisibility(View.GONE);
            mRequestLang.setVisibility(View.GONE);
            mCommentText.setVisibility(View.GONE);

        }


        if ("T".equals(summary.reqContentType)) {
            image_content.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
            mMsg.setText(summary.reqContent);
        } else {
            // Image path is built from the request's user id, request code and picture name.
            String url = String.format("https://media.api-host.example/translation/%s/%s/%s", summary.userId, summary.translationReqCd, summary.picNm);
            image_content.setImageUrl(url, mImageLoader);
            image_content.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        }

        // nativeLang goes in mRequestLang and practiceLang in mSelectLang, each turned into a
        // display name using the loaded list.
        mRequestLang.setText(TranslateExecutor.getDisplayNameByCode(mLangList, summary.nativeLang));
        mSelectLang.setText(TranslateExecutor.getDisplayNameByCode(mLangList, summary.practiceLang));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only sets up the action bar as a back-navigable bar with a title; no menu items are
        // inflated.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.translate);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishes directly, which skips onBackPressed and its prompt while a post is in progress.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_post) {
            // Pref decides whether function code 3 is allowed; when it is not, Pref shows its own
            // message for the same code.
            if (Pref.isPossibleFunction(this, 3)) {
                checkPenalty();
            } else {
                Pref.showMessage(this, 3);
            }
        }
    }

    /**
     * Posts the request code as JSON and parses the reply into summary. Only a successful response
     * runs the callback; on a network error the spinner is hidden but initView never runs, so
     * summary stays null.
     */
    private void getViewInfo(final Runnable callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("translationReqCd", mTranslationReqCd);
        } catch (JSONException e) {
            setLoading(false);
            e.printStackTrace();
        }
        AutoLoginRequest postRequest = new AutoLoginRequest(this,
                Request.Method.POST,
                URL_TRANSLATION_REQUEST_VIEW, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        // Gson maps the raw response body straight onto ExchangeRequestSummary
                        // fields.
                        summary = new Gson().fromJson(json, ExchangeRequestSummary.class);
                        setLoading(false);
                        if (callback != null) {
                            callback.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                    }
                }
        );
        ((TalkApp) getApplication()).getRequestQueue().add(postRequest);
    }

    /**
     * A blank or whitespace-only comment stops here with a toast and changes no state. Otherwise
     * the button is swapped for a spinner before the async penalty load, so a second tap cannot
     * start another attempt.
     */
    private void checkPenalty() {
        final String comment = mCommentText.getText().toString().trim();
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.input_story_practice, Toast.LENGTH_LONG).show();
            return;
        }
        setPosting(true);

        // Captured so the callback can tell whether it still belongs to the current attempt.
        final int seq = ++mPostSeq;
        Account acc = Account.getSavedAccount(this);
        PenaltyChecker.loadChatManner(this, acc.userId, new Runnable() {
            @Override
            public void run() {
                if (seq != mPostSeq) {
                    return;
                }
                // PenaltyChecker.possible is read only after loadChatManner has called back.
                if (PenaltyChecker.possible) {
                    postTranslation();
                } else {
                    setPosting(false);
                    Toast.makeText(ExchangeWriteRequestActivity.this, R.string.deport,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Reads the text field again at send time, so edits made during the penalty check are what
     * gets posted and returned.
     */
    private void postTranslation() {
        final String comment = mCommentText.getText().toString().trim();

        JSONObject json = new JSONObject();
        try {
            json.put("translationReqCd", mTranslationReqCd);
            json.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest postRequest = new AutoLoginRequest(this,
                Request.Method.POST,
                URL_TRANSLATION_REQUEST_WRITE, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setPosting(false);
                        // Boolean.valueOf(String) is true only for "true", ignoring case; any
                        // other body shows posting_failed and leaves the screen open for a retry.
                        Boolean ok = Boolean.valueOf(response);
                        if (ok != null && ok) {
                            Toast.makeText(ExchangeWriteRequestActivity.this,
                                    R.string.post_completed, Toast.LENGTH_LONG).show();

                            // Returns the request code and the posted text to the caller before
                            // closing.
                            Intent i = new Intent();
                            i.putExtra("translationReqCd", mTranslationReqCd);
                            i.putExtra("translate", comment);
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            Toast.makeText(ExchangeWriteRequestActivity.this,
                                    R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setPosting(false);
                        Toast.makeText(ExchangeWriteRequestActivity.this, R.string.network_unstable,
                                Toast.LENGTH_LONG).show();
                    }
                }
        );
        // Tagging is what lets askCancelUploading remove this request from the queue.
        postRequest.setTag(TAG_REQUEST_POST);
        ((TalkApp) getApplication()).getRequestQueue().add(postRequest);
    }

    /**
     * Swaps the post button and the post spinner and keeps mIsUploading in step with them.
     */
    private void setPosting(boolean b) {
        mBtnPost.setVisibility(b ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(b ? View.VISIBLE : View.GONE);
        mIsUploading = b;
    }

    @Override
    public void onBackPressed() {
        // While a post is pending, back opens a confirmation instead of closing.
        if (mIsUploading) {
            askCancelUploading();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Confirming bumps mPostSeq so that a pending penalty callback does nothing, cancels the
     * tagged write request, and restores the post button. Declining only closes the dialog.
     */
    private void askCancelUploading() {
        TalkDialog.Builder dialog = new TalkDialog.Builder(this);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.ask_cancel_upload);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPostSeq++;
                mRequestQueue.cancelAll(TAG_REQUEST_POST);
                mPostProgress.setProgress(0);
                setPosting(false);
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    /**
     * Swaps the page spinner and the write box. It is turned on in setLangList and off only when
     * getViewInfo gets a response or an error.
     */
    private void setLoading(boolean b) {
        mProgress.setVisibility(b ? View.VISIBLE : View.GONE);
        mWritebox.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches language names in the device's default language, stores the list, then runs the
     * callback, which here starts getViewInfo.
     */
    private void setLangList(final Runnable callback) {
        setLoading(true);
        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(),
                new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> list) {
                        mLangList = list;
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Checked because onCreate can finish early, before mCommentText is assigned.
        if (mCommentText != null) {
            // Hides the soft keyboard tied to the comment field's window whenever the activity
            // pauses.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
        }
    }

}
