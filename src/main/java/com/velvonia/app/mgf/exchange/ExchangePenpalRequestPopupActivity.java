/*
 * Shows a slide-to-dismiss popup listing incoming penpal requests and lets the user accept or
 * reject each one. On creation it first fetches the translation language list, hands it to the
 * adapter, and only then loads the request list from the server. Accepting or rejecting goes
 * through a confirmation dialog, posts the request's idx, and then reloads the whole list. The
 * shared loading flag blocks the slider's scroll checks while a request is in flight. On close,
 * whether by slider or back button, the activity returns the adapter's remaining item count as
 * "cnt" with RESULT_OK.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.ExchangePenpalRequestAdapter;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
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
 * Registered as both the accept and reject listener of its own adapter, so clicks on list rows
 * come back to onPenpalAccept and onPenpalReject.
 */
public class ExchangePenpalRequestPopupActivity extends Activity implements ExchangePenpalRequestAdapter.OnAcceptClickedListener, ExchangePenpalRequestAdapter.OnRejectClickedListener {

    // ViewGroups
    private VerticalSliderLayout mSlider;
    private ListView mListView;

    // Views
    private TextView mInfoTextView;
    private TextView mPenpalRequestCount;

    private ProgressBar mProgress;


    // Objects
    private ExchangePenpalRequestAdapter mAdapter;
    /**
     * Application object whose request queue carries every network call made here.
     */
    private TalkApp mApp;

    // Variables
    private List<LanguagesResource> mLanguageList;

    // 로딩중인지 체크
    private boolean mIsLoading = false;

    // URL
    private static final String URL_PENPAL_REQUEST_LIST = "https://lb.service.example:9002/le/penpal/request/list";
    private static final String URL_PENPAL_ACCEPT = "https://lb.service.example:9002/le/penpal/request/accept";
    private static final String URL_PENPAL_REJECT = "https://lb.service.example:9002/le/penpal/request/refuse";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_penpal_request_popup);

        // Init layouts
        mSlider = (VerticalSliderLayout) findViewById(R.id.slider);
        mListView = (ListView) findViewById(R.id.list);

        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mPenpalRequestCount = (TextView) findViewById(R.id.request_penapl_count);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        // Init instances
        mApp = (TalkApp) getApplicationContext();
        // The adapter stays empty until the request list arrives; getCount on it is still valid
        // for the result extra if the popup closes before then.
        mAdapter = new ExchangePenpalRequestAdapter(this);
        mAdapter.setOnPenpalAcceptListener(this);
        mAdapter.setOnPenpalRejectListener(this);

        // Set adapter
        mListView.setAdapter(mAdapter);

        // Load language information
        loadLanguageInfo(new Runnable() {
            @Override
            public void run() {
                mAdapter.setLanguageList(mLanguageList);
                refreshListView(true, null);
            }
        });

        // Initialize slider
        initSlider();
    }

    /**
     * Wires the slider so the popup closes only when a drag goes past the end of the list, and
     * otherwise lets the list scroll.
     */
    private void initSlider() {
        mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {
            @Override
            public void onSliderClosed(VerticalSliderLayout slider) {
                Intent data = new Intent();
                data.putExtra("cnt", mAdapter.getCount());
                setResult(RESULT_OK, data);

                finish();
            }
        });

        mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
            @Override
            public boolean onSliderTouched(VerticalSliderLayout slider, int distanceY) {
                // Moves of 10 pixels or less are ignored and return false, leaving the slider's
                // fixed state unchanged; for example, distanceY 25 with the list already at its
                // top unfixes the slider and returns true.
                if (Math.abs(distanceY) > 10) {
                    boolean isFixed = true;

                    if (distanceY > 0) {
                        // Drag up, close popup when the list can't scroll up

                        if (!isListScrollUpAvailable()) {
                            isFixed = false;
                        }
                    } else {
                        // Drag down, close popup when the list can't scroll down

                        if (!isListScrollDownAvailable()) {
                            isFixed = false;
                        }
                    }

                    slider.setSliderFixed(isFixed);

                    // True means the slider took the gesture, which happens exactly when it was
                    // unfixed above.
                    return !isFixed;
                }

                return false;
            }
        });
    }

    /**
     * POSTs with no body and refills the adapter from the JSON array in the reply; isShowProgress
     * false leaves the current list visible until the reply arrives.
     */
    public synchronized void refreshListView(boolean isShowProgress, final Runnable runnable) {
        if (isShowProgress) {
            setLoading(true);
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_PENPAL_REQUEST_LIST, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Must run before setEmptyInfoText below, because setLoading always hides the info
                // text.
                setLoading(false);

                if (runnable != null) {
                    // The callback runs before the reply is parsed, so it sees the adapter's
                    // previous contents.
                    runnable.run();
                }

                // parsing data
                Gson gson = new Gson();
                Type type = new TypeToken<List<ExchangePenpalSummary>>(){}.getType();
                List<ExchangePenpalSummary> summaryList = gson.fromJson(response, type);

                // 0개라면
                setEmptyInfoText(summaryList == null || summaryList.isEmpty());

                if (summaryList != null && !summaryList.isEmpty()) {
                    mPenpalRequestCount.setText("(" + summaryList.size() + ")");
                    mAdapter.setItems(summaryList);
                }
                else {
                    mPenpalRequestCount.setText("");
                    mAdapter.setHasMoreItemsEnd(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);

                Toast.makeText(ExchangePenpalRequestPopupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();

                // Clear list
                mListView.setAdapter(null);
            }
        });

        // Add request
        mApp.getRequestQueue().add(request);
    }


    /**
     * mIsLoading is read by the scroll checks, so the slider cannot close the popup while a
     * request is running.
     */
    private void setLoading(boolean isLoading) {
        mIsLoading = isLoading;
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        mInfoTextView.setVisibility(View.GONE);
    }

    /**
     * The info text and the list are shown as opposites: empty shows the message and hides the
     * list, and non-empty does the reverse.
     */
    private void setEmptyInfoText(boolean isEmpty) {
        mInfoTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mInfoTextView.setText(R.string.empty_penpal_request);
    }

    @Override
    public void onPenpalAccept(final long idx) {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(getString(R.string.ask_accept_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                penpalAccept(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Sends {"idx": idx} to the accept endpoint; a JSONException on put is only logged, and the
     * request is still sent.
     */
    private void penpalAccept(long idx) {
        setLoading(true);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("idx", idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_PENPAL_ACCEPT, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // With exactly one row left, the reload after this would return an empty list and
                // leave that row in place, so the adapter is emptied first.
                if (mAdapter.getCount() == 1) {
                    mAdapter.setItems(new ArrayList<ExchangePenpalSummary>());
                }

                refreshListView(true, null);
                Toast.makeText(ExchangePenpalRequestPopupActivity.this, R.string.accept_completed, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(ExchangePenpalRequestPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onPenpalReject(final long idx) {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(getString(R.string.ask_reject_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                penpalReject(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Mirrors penpalAccept against the refuse endpoint, with the same single-row clearing, but
     * shows no success toast.
     */
    public void penpalReject(long idx) {
        setLoading(true);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("idx", idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_PENPAL_REJECT, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mAdapter.getCount() == 1) {
                    mAdapter.setItems(new ArrayList<ExchangePenpalSummary>());
                }

                refreshListView(true, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(ExchangePenpalRequestPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();

            }
        });

        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        // Same result as the slider's close listener, so the caller gets "cnt" however the popup
        // is dismissed.
        Intent intent = new Intent();
        intent.putExtra("cnt", mAdapter.getCount());
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Returns true only when the list is scrolled away from its top, either by a first visible
     * position above 0 or by the first child's top being above the list's edge, for example -12.
     */
    private boolean isListScrollUpAvailable() {
        if (mIsLoading) return false;

        // Any exception, such as getChildAt returning null before layout, falls through to false,
        // which lets the slider take the drag.
        try {
            if (mListView.getCount() == 0) {
                // Empty list, nothing to scroll
                return false;
            }

            if (mListView.getFirstVisiblePosition() != 0 || mListView.getChildAt(0).getTop() < 0) {
                // Scroll up
                return true;
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        return false;
    }

    /**
     * Returns true while more content lies below, either because the last visible position is not
     * the final index or because the last child extends past the list; for example, with 5 items,
     * last visible index 4 and a child bottom of 820 in an 800-pixel list, it returns true.
     */
    private boolean isListScrollDownAvailable() {
        if (mIsLoading) return false;

        try {
            if (mListView.getCount() == 0) {
                // Empty list, nothing to scroll
                return false;
            }


            int totalItemCount = mListView.getCount();
            int lastVisibleItem = mListView.getLastVisiblePosition();

            if (lastVisibleItem != totalItemCount - 1 || mListView.getChildAt(mListView.getChildCount() - 1).getBottom() > mListView.getHeight()) {
                // Scroll down
                return true;
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        return false;
    }

    /**
     * Stores the fetched list in mLanguageList before running the callback, which reads that
     * field.
     */
    private void loadLanguageInfo(final Runnable runnable) {
        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> languages) {
                mLanguageList = languages;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }
}
