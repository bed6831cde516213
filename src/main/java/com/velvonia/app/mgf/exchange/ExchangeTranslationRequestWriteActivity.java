/*
 * Collects a translation request (languages, a typed text or a story picture, and an offered point
 * amount) and posts it after two checks. onCreate fills the content from the optional "summary"
 * extra, then hides the form until the language list arrives; an empty list closes the screen. A
 * tap on post runs checkInput, which validates the input and, for a positive offer, asks the
 * server for the balance. checkPenalty then consults PenaltyChecker, and postRequest sends the
 * request. setPosting(true) swaps the button for a spinner at the start of that chain, and each
 * branch shown here either swaps it back or closes the screen.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a translation request: a text, or with a story summary of type "image" the story's
 * picture, to be translated from one language into another for a point reward. A request made from
 * a story is linked to it, and the story's code comes back with the new request's code.
 */
public class ExchangeTranslationRequestWriteActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * Both endpoints are posted through AutoLoginRequest. The first answers with the user's point
     * balance as plain text, and the second answers with the new request's code.
     */
    private static final String URL_MY_POINT = "https://lb.service.example:9002/user/point";
    private static final String URL_TRANSLATION_REQUEST_WRITE = "https://lb.service.example:9002/le/translation/request/registration";
    /**
     * Values sent as reqContentType: T when typed text is requested, P when the story picture is.
     */
    private static final String TYPE_TEXT = "T";
    private static final String TYPE_PICTURE = "P";

    private ProgressBar mProgress;
    private View mBox;
    private Spinner mLangFrom;
    private Spinner mLangTo;
    private EditText mContent;
    private FadeInNetworkImageView mImage;
    private Spinner mPoint;
    private Button mBtnPost;
    private ProgressBar mPostProgress;

    /**
     * Language list in server order. Spinner positions index straight into it, so both spinners
     * and getSelectedLanguage depend on it staying the same once set. It is null until the fetch
     * succeeds, and checkInput ignores taps while it is null.
     */
    private List<LanguagesResource> mLangList;
    /**
     * Story the request is made from, parsed from the "summary" extra; it is null for a plain
     * request.
     */
    private StorySummary mSummary;
    private boolean mIsImage = false;
    /**
     * Last balance parsed from the server, or -1 before any. An unparsable reply leaves the
     * previous value in place. With no earlier value, a reply of "false" compares -1 against the
     * offer and shows the not-enough dialog.
     */
    private int mCurrentPoints = -1;

    public ExchangeTranslationRequestWriteActivity() {
        super(R.string.request_translation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.exchange_activity_translation_request_write);

        mProgress = (ProgressBar) findViewById(R.id.exchange_progress);
        mBox = findViewById(R.id.exchange_box);
        mLangFrom = (Spinner) findViewById(R.id.exchange_spinner_lang_from);
        mLangTo = (Spinner) findViewById(R.id.exchange_spinner_lang_to);
        mContent = (EditText) findViewById(R.id.exchange_edt_content);
        mImage = (FadeInNetworkImageView) findViewById(R.id.exchange_content_image);
        mImage.setDefaultImageResId(R.drawable.shape_image_default_gray);
        mImage.setErrorImageResId(R.drawable.ic_img_fail);
        mPoint = (Spinner) findViewById(R.id.exchange_spinner_point);
        mBtnPost = (Button) findViewById(R.id.exchange_btn_post);
        mPostProgress = (ProgressBar) findViewById(R.id.exchange_progress_post);
        mPostProgress.setVisibility(View.GONE);
        mBtnPost.setOnClickListener(this);

        // Offer amounts come from a string array resource, and checkInput parses the selected
        // entry as an integer.
        ArrayAdapter<CharSequence> pointAdapter = ArrayAdapter.createFromResource(this,
                R.array.exchange_translation_request_points, R.layout.simple_list_item_1);
        mPoint.setAdapter(pointAdapter);

        String jsonSummary = getIntent().getStringExtra("summary");
        if (jsonSummary != null) {
            mSummary = new Gson().fromJson(jsonSummary, StorySummary.class);
        }
        // The content is set up before the language fetch, but the form stays hidden by setLoading
        // until the list arrives.
        initContent();

        setLoading(true);
        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> list) {
                setLoading(false);
                // A null or empty list is treated as a network failure and the screen closes,
                // since the spinners cannot be filled without languages.
                if (list == null || list.isEmpty()) {
                    Toast.makeText(ExchangeTranslationRequestWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mLangList = list;
                initLanguages();
            }
        });
    }

    /**
     * A story of type "image" is requested by its picture; otherwise the story's text, or nothing,
     * fills the box.
     */
    private void initContent() {
        // A picture request needs all three: a summary, a "type" extra of "image", and a non-empty
        // picture name. Otherwise the text box is used, prefilled with the story's content when
        // there is any.
        mIsImage = mSummary != null && "image".equals(getIntent().getStringExtra("type"))
                && !TextUtils.isEmpty(mSummary.picNm);
        if (mIsImage) {
            String url;
            // A guestbook entry's picture is addressed by host user and guestbook code; a story's
            // picture is addressed by its author and story code.
            if (mSummary.guestBookCd != null) {
                url = String.format(GuestBookAdapter.FORMAT_URL_GUESTBOOK_IMAGE, mSummary.hostUserId, mSummary.guestBookCd, mSummary.picNm);
            } else {
                url = String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE, mSummary.userId, mSummary.storyCd, mSummary.picNm);
            }
            mImage.setImageUrl(url, ((TalkApp) getApplication()).getImageLoader());
            mImage.setVisibility(View.VISIBLE);
            mContent.setVisibility(View.GONE);
        } else {
            mImage.setVisibility(View.GONE);
            mContent.setVisibility(View.VISIBLE);
            if (mSummary != null && mSummary.content != null) {
                mContent.setText(mSummary.content);
            }
        }
    }

    /**
     * The request goes from the native language into the practice language unless the user picks
     * others.
     */
    private void initLanguages() {
        List<String> names = Lists.newArrayList();
        for (LanguagesResource resource : mLangList) {
            names.add(resource.getName());
        }
        mLangFrom.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, names));
        mLangTo.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, names));

        Account me = Account.getSavedAccount(this);
        // indexOfLanguage falls back to position 0, so an unknown or missing account language
        // selects the first entry.
        mLangFrom.setSelection(indexOfLanguage(me.nativeLang));
        mLangTo.setSelection(indexOfLanguage(me.practiceLang));
    }

    private int indexOfLanguage(String code) {
        for (int i = 0; i < mLangList.size(); i++) {
            // Codes match case-insensitively, and a null code matches nothing.
            if (mLangList.get(i).getLanguage().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exchange_btn_post) {
            // When Pref.isPossibleFunction refuses this action, Pref.showMessage is shown instead
            // and nothing is checked or posted.
            if (Pref.isPossibleFunction(this, 3)) {
                checkInput();
            } else {
                Pref.showMessage(this, 3);
            }
        }
    }

    /**
     * Hides the whole form while the language list loads.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mBox.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    private void setPosting(boolean posting) {
        mBtnPost.setVisibility(posting ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(posting ? View.VISIBLE : View.GONE);
    }

    /** A balance check or a post that fails on the network lets the user try again. */
    private final Response.ErrorListener mPostError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            setPosting(false);
            Toast.makeText(ExchangeTranslationRequestWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reads the code of the spinner's selected language. Positions line up with mLangList because
     * both adapters were built from it in order.
     */
    private String getSelectedLanguage(Spinner spinner) {
        return mLangList.get(spinner.getSelectedItemPosition()).getLanguage();
    }

    private void checkInput() {
        // Taps made before the languages arrive do nothing.
        if (mLangList == null) return;

        if (!mIsImage && TextUtils.isEmpty(mContent.getText().toString().trim())) {
            Toast.makeText(this, R.string.input_content, Toast.LENGTH_LONG).show();
            return;
        }
        // Comparing codes rather than display names catches the same language picked twice, such
        // as "en" to "en".
        if (getSelectedLanguage(mLangFrom).equals(getSelectedLanguage(mLangTo))) {
            Toast.makeText(this, R.string.same_language, Toast.LENGTH_LONG).show();
            return;
        }

        // From here the button is replaced by a spinner, which blocks repeated taps until a branch
        // resets it.
        setPosting(true);
        final int point = Integer.valueOf(mPoint.getSelectedItem().toString());
        // An offer of zero or less skips the balance request and goes straight to the penalty
        // check.
        if (point <= 0) {
            checkPenalty(point);
            return;
        }
        // The offered points must be on hand before the request is made.
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_MY_POINT, null,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A literal "false" means no balance.
                Integer current = response == null ? null : Ints.tryParse(response.trim());
                if (current != null) {
                    mCurrentPoints = current;
                }
                // Example: a balance reply of "120" with an offer of 100 proceeds, while an offer
                // of 150 shows the dialog and restores the button.
                if (mCurrentPoints < point) {
                    setPosting(false);
                    Points.showNotEnoughPointDialog(ExchangeTranslationRequestWriteActivity.this);
                } else {
                    checkPenalty(point);
                }
            }
        }, mPostError);
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Once PenaltyChecker.loadChatManner finishes for the saved user's id, its shared possible
     * flag decides the outcome. If set, the request is posted; otherwise the button comes back and
     * the deport message is shown.
     */
    private void checkPenalty(final int point) {
        PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
            @Override
            public void run() {
                if (PenaltyChecker.possible) {
                    postRequest(point);
                } else {
                    setPosting(false);
                    Toast.makeText(ExchangeTranslationRequestWriteActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The reply is the new request's code; anything else is a failed post.
     */
    private void postRequest(int point) {
        // Picture requests send only the picture name, not the typed text, and text requests send
        // the trimmed content.
        JSONObject params = new JSONObject();
        try {
            params.put("nativeLang", getSelectedLanguage(mLangFrom));
            params.put("practiceLang", getSelectedLanguage(mLangTo));
            params.put("point", point);
            if (mIsImage) {
                params.put("reqContentType", TYPE_PICTURE);
                params.put("picNm", mSummary.picNm);
            } else {
                params.put("reqContentType", TYPE_TEXT);
                params.put("reqContent", mContent.getText().toString().trim());
            }
            // In the request a guestbook code takes precedence over a story code, though both are
            // returned to the caller when present.
            if (mSummary != null) {
                if (mSummary.guestBookCd != null) {
                    params.put("guestBookCd", mSummary.guestBookCd);
                } else if (mSummary.storyCd != null) {
                    params.put("storyCd", mSummary.storyCd);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_TRANSLATION_REQUEST_WRITE,
                params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setPosting(false);
                // Any reply that is not a whole number, such as "false", counts as a failed post
                // and leaves the screen open for another try.
                Long translationReqCd = response == null ? null : Longs.tryParse(response.trim());
                if (translationReqCd == null) {
                    Toast.makeText(ExchangeTranslationRequestWriteActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(ExchangeTranslationRequestWriteActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                // The caller receives the new request code and, when the request came from a
                // summary, its story and guestbook codes, so it can link the request to them.
                Intent data = new Intent();
                data.putExtra("translationReqCd", translationReqCd.longValue());
                if (mSummary != null) {
                    if (mSummary.storyCd != null) {
                        data.putExtra("storyCd", mSummary.storyCd.longValue());
                    }
                    if (mSummary.guestBookCd != null) {
                        data.putExtra("guestBookCd", mSummary.guestBookCd.longValue());
                    }
                }
                setResult(RESULT_OK, data);
                finish();
            }
        }, mPostError);
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mContent != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
        }
    }
}
