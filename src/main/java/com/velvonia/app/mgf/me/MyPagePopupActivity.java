/*
 * Shows a sliding popup list of either users hidden from the newsfeed or the senders of one gift,
 * chosen by the "type" extra. onCreate reads the extras, fetches the translation language list and
 * hands it to the adapter, and only then posts the first list request. Tapping an item's display
 * control posts an unhide request for that user and then reloads the list. Closing the slider ends
 * the activity with RESULT_OK and the adapter's item count. A flag set around each request makes
 * the slider's scroll checks answer false while loading.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.MyPageAdapter;
import com.velvonia.app.mgf.data.MyPageSummary;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives item clicks from the adapter; every click is handled as a request to unhide that user,
 * whatever mType is.
 */
public class MyPagePopupActivity extends Activity implements MyPageAdapter.OnDisplayClickedListener {

    /**
     * Values of the "type" extra; any other value, including the default 0, leaves the title
     * unchanged and makes refreshListView post to the gift sender URL.
     */
    public static final int TYPE_HIDDEN_NEWSFEED = 1;
    public static final int TYPE_GIFT_SENDER = 2;

    private static final String URL_NEWSFEED_HIDDEN_USER_LIST = "https://lb.chatservice.example:9002/mypage/newsfeed/user/hide/list";
    private static final String URL_NEWSFEED_HIDE_CANCEL = "https://lb.chatservice.example:9002/mypage/newsfeed/user/hide/delete";
    private static final String URL_GIFT_SENDER = "https://lb.chatservice.example:9002/mypage/gift/senduser/list";

    private VerticalSliderLayout mSlider;
    private ListView mListView;
    private TextView mInfoTextView;
    private ProgressBar mProgress;

    private int mType = 0;
    private String mGiftId;
    private MyPageAdapter mAdapter;
    private TalkApp mApp;
    private List<LanguagesResource> mLanguageList;

    /**
     * Set by setLoading(true) and cleared by setLoading(false) when a response or error arrives;
     * both scroll checks return false while it is true.
     */
    private boolean mIsLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_penpal_request_popup);

        mSlider = (VerticalSliderLayout) findViewById(R.id.slider);
        mListView = (ListView) findViewById(R.id.list);
        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        Intent intent = getIntent();
        mType = intent.getIntExtra("type", 0);
        mGiftId = intent.getStringExtra("itemId");

        mApp = (TalkApp) getApplicationContext();

        // The listener is set here so adapter clicks reach onDisplayClicked.
        mAdapter = new MyPageAdapter(this, mType);
        mAdapter.setOnDisplayListener(this);

        if (TYPE_HIDDEN_NEWSFEED == mType) {
            ((TextView) findViewById(R.id.request_penapl)).setText(getString(R.string.hidden_user));
        } else if (TYPE_GIFT_SENDER == mType) {
            ((TextView) findViewById(R.id.request_penapl)).setText(getString(R.string.senders));
        }
        findViewById(R.id.request_penapl_count).setVisibility(View.GONE);

        mListView.setAdapter(mAdapter);

        // The first list request waits for the languages callback, so the adapter has its language
        // list before any items arrive; the list is requested only inside that callback.
        loadLanguageInfo(new Runnable() {
            @Override
            public void run() {
                mAdapter.setLanguageList(mLanguageList);
                refreshListView(true, null);
            }
        });

        initSlider();
    }

    private void initSlider() {
        mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {
            @Override
            public void onSliderClosed(VerticalSliderLayout layout) {
                Intent intent = new Intent();
                intent.putExtra("cnt", mAdapter.getCount());
                // "cnt" carries the number of items in the adapter when
                // the slider closes.
                MyPagePopupActivity.this.setResult(RESULT_OK, intent);
                MyPagePopupActivity.this.finish();
            }
        });

        mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
            @Override
            public boolean onSliderTouched(VerticalSliderLayout layout, int diffY) {
                // Movements of 10 or less in either direction are ignored and leave the slider's
                // fixed state as it was.
                if (Math.abs(diffY) > 10) {
                    // A positive diffY checks whether the list can scroll up, and a negative one
                    // whether it can scroll down. listCannotScroll is true only when the list
                    // cannot move further that way.
                    boolean listCannotScroll = (diffY > 0) ? !isListScrollUpAvailable() : !isListScrollDownAvailable();

                    // While the list can still move that way the slider is held fixed, so the drag
                    // scrolls the list instead of the slider.
                    layout.setSliderFixed(!listCannotScroll);

                    return listCannotScroll;
                } else
                    return false;
            }
        });
    }

    /**
     * Posts one list request and puts the result into the adapter. The callback runs once per
     * successful response, before the items are parsed, and not on error.
     */
    public synchronized void refreshListView(boolean showProgress, final Runnable callback) {

        JSONObject param = new JSONObject();

        try {
            // Only the gift list is filtered by a gift code; for the hidden-user list the body is
            // an empty JSON object.
            if (TYPE_GIFT_SENDER == mType) {
                param.put("giftCd", mGiftId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showProgress) {
            setLoading(true);
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                (TYPE_HIDDEN_NEWSFEED == mType) ? URL_NEWSFEED_HIDDEN_USER_LIST : URL_GIFT_SENDER,
                param.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);

                        if (callback != null) {
                            callback.run();
                        }

                        Type type = new TypeToken<List<MyPageSummary>>() {
                        }.getType();

                        List<MyPageSummary> itemList = new Gson().fromJson(response, type);

                        // Gson returns null for an empty body, which is handled like an empty
                        // array: the info text replaces the list.
                        setEmptyInfoText(itemList == null || itemList.isEmpty());

                        // An empty result does not clear the adapter, so items from an earlier
                        // load stay in it while the list is hidden; hideNewsfeedCancel works
                        // around this.
                        if (itemList == null || itemList.isEmpty()) {
                            // no more item
                            mAdapter.setHasMoreItemsEnd(false);
                        } else {
                            mAdapter.setItems(itemList);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(MyPagePopupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                mListView.setAdapter(null);
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Progress and list swap visibility; the empty-state text is always hidden here, and only
     * setEmptyInfoText shows it again.
     */
    private void setLoading(boolean loading) {
        mIsLoading = loading;

        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
    }

    /**
     * Shows the info text in place of the list when isEmpty is true and the list otherwise; the
     * text resource is set in both cases.
     */
    private void setEmptyInfoText(boolean isEmpty) {
        mInfoTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mInfoTextView.setText(R.string.empty_hidden_list);
    }


    /**
     * 차단 해제
     *
     * @param userId 사용자 아이디
     */
    @Override
    public void onDisplayClicked(long userId) {
        hideNewsfeedCancel(userId);
    }

    /**
     * 새피드 보이기
     *
     * @param userId 차단 함 유저 목록에서 제거
     */
    private void hideNewsfeedCancel(long userId) {

        // The progress stays up across both requests: the success path below calls
        // refreshListView, which shows it again and clears it on its own response.
        setLoading(true);

        JSONObject param = new JSONObject();

        try {
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_NEWSFEED_HIDE_CANCEL, param.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // With one item left, the reload will come back empty, and an empty load
                        // never replaces the adapter items, so they are cleared here first; for
                        // example, count 1 becomes an empty list, the reload shows the info text,
                        // and closing returns cnt 0.
                        if (mAdapter.getCount() == 1) {
                            mAdapter.setItems(new ArrayList<MyPageSummary>());
                        }
                        refreshListView(true, null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list is not reloaded, so the item stays and can be tapped again.
                setLoading(false);
                Toast.makeText(MyPagePopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        }
        );

        mApp.getRequestQueue().add(request);
    }

    /**
     * List를 위로 스크롤 할 수 있는지 검사
     *
     * @return Result
     */
    private boolean isListScrollUpAvailable() {
        // While loading, any drag beyond the threshold counts as reaching the edge, which releases
        // the slider.
        if (mIsLoading) {
            return false;
        }

        try {
            if (mListView.getCount() == 0) {
                return false;
            }

            // The list is at the top when the first adapter row is shown and its top edge is not
            // above the list; for example, position 0 with top -12 is partly scrolled out, so this
            // returns true.
            return !(mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0);
        } catch (Exception e) {
            // getChildAt can return null when no row is laid out yet; the resulting exception
            // lands here and counts as no room to scroll.
            return false;
        }
    }

    /**
     * List를 아래로 스크롤 할 수 있는지 검사
     *
     * @return Result
     */
    private boolean isListScrollDownAvailable() {
        if (mIsLoading) {
            return false;
        }

        try {
            if (mListView.getCount() == 0) {
                return false;
            }

            // The list is at the bottom when the last adapter row is shown and its bottom fits
            // within the list height; for example, height 800 with a last-child bottom of 812
            // still returns true.
            return !(mListView.getLastVisiblePosition() == mListView.getCount() - 1 &&
                    mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight());
        } catch (Exception e) {
            return false;
        }
    }

    private void loadLanguageInfo(final Runnable callback) {
        // Languages are requested for the device's language code, such as "en".
        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> languages) {
                // Stored in a field because the onCreate callback reads mLanguageList rather than
                // receiving the list as an argument.
                mLanguageList = languages;

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }
}
