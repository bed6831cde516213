/*
 * Shows one tab of exchange practice posts in a pull-to-refresh list, with the tab chosen by the
 * "tabPosition" argument, which picks the endpoint, the empty-list text and the detail screen's
 * post type. When the view is built, it first loads the translation language list if none is
 * cached and gives it to the adapter, then posts a page-numbered JSON request. A first-page
 * response replaces the items and later pages are appended. Nearing the list end loads the next
 * page, while pull-to-refresh and a report reload from page 0. Item taps and the floating button
 * start activities through the parent fragment, so this fragment must be nested in one.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangePracticeCorrectionAdapter;
import com.velvonia.app.mgf.data.ExchangePostSummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePracticeTabContentFragment extends Fragment implements View.OnClickListener,
        ExchangePracticeCorrectionAdapter.OnReportClickedListener {
    /**
     * Set in onAttach; refreshListView and the language callback return early when it is null.
     */
    private Context mContext;
    private TalkApp mApp;
    private PullToRefreshListView mListView;
    private ExchangePracticeCorrectionAdapter adapter;
    private ProgressBar mListEndProgress;
    private FloatingActionButton mFab;
    private ShowHideOnScroll mShowHideOnScroll;
    private ProgressBar mProgress;
    private TextView mInfoTextView;
    /**
     * Stays null until the language fetch answers; a null result after the fetch is treated as a
     * network failure.
     */
    private List<LanguagesResource> mLanguageList;
    /**
     * Overwritten from the arguments in onCreateView; only TAB_CORRECTION and TAB_MYPRACTICE are
     * handled by the switches below.
     */
    private int tabPosition = ExchangePracticeTabContentFragment.TAB_CORRECTION;
    /**
     * Next page number to send: incremented when a request is built, decremented on error, reset
     * to 0 by refreshes and reports. Example: page 0 is sent and becomes 1; if that request fails
     * it goes back to 0.
     */
    private int page = 0;

    public static final String CORRECTION_TYPE_CHAT = "C";
    public static final String CORRECTION_TYPE_STORY = "ST";
    public static final String CORRECTION_TYPE_STORY_COMMENT = "SC";
    public static final String CORRECTION_TYPE_AGORA_COMMENT = "TC";

    public static final int REQ_CODE_POST_DETAIL  = 1020;
    public static final int REQ_CODE_WRITE_POST = 1010;
    public static final int REQ_CODE_WRITE_CORRECTION = 1030;

    public static final int TAB_CORRECTION = 0;
    public static final int TAB_MYPRACTICE = 1;

    private static final String URL_CORRECTION_MY = "https://lb.service.example:9002/le/practice/mypractice/list";
    private static final String URL_CORRECTION_OPEN_POST = "https://lb.service.example:9002/le/correction/openpost/request/list";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exchange_practice, null);
        mListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mInfoTextView = (TextView) v.findViewById(R.id.info_text);
        mApp = (TalkApp) mContext.getApplicationContext();
        adapter = new ExchangePracticeCorrectionAdapter(mContext);
        adapter.setOnReportClickedListener(this);
        // The arguments bundle must exist; a missing key reads as 0, which is TAB_CORRECTION.
        tabPosition = getArguments().getInt("tabPosition");
        adapter.setFragment(this, tabPosition);
        // Only ids above 0 open the detail screen, using the adapter-supplied id as the post id.
        adapter.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                if (id > 0) {
                    intent.putExtra("itemId", id);
                    intent.putExtra("postType", tabPosition == TAB_CORRECTION ? "practice_req": "practice_me");
                    intent.putExtra("enableViewPager", true);
                    // Started from the parent fragment, so the result is delivered there with
                    // REQ_CODE_POST_DETAIL.
                    getParentFragment().startActivityForResult(intent, REQ_CODE_POST_DETAIL);
                }
            }
        });

        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mShowHideOnScroll = new ShowHideOnScroll(mFab);
        // Touches on the inner ListView drive the floating button's show and hide.
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWritePostActivity();
            }
        });
        mFab.setVisibility(View.VISIBLE);
        // Only the correction tab brings the button back once scrolling stops.
        if (tabPosition == TAB_CORRECTION) {
            mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        if (!mFab.isShown()) {
                            try {
                                mShowHideOnScroll.onScrollDown();
                            } catch (Exception e) {
                                // A second onScrollDown call is made only if the first throws.
                                mShowHideOnScroll.onScrollDown(); //2 times to make fab shown//workaround
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
        // Adds the footer before the adapter is attached, which older ListView versions require.
        initListView();
        mListView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initListView() {
        mListEndProgress = new ProgressBar(mContext);
        mListView.getRefreshableView().addFooterView(mListEndProgress);
        // 리스트의 끝에 도달하면 해당 프로그레스  바를 Visible 한다.  이 녀석이 움직이고 있으면 새로운 데이터를 가져온다고 판단.
        mListEndProgress.setVisibility(View.GONE);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh restarts from the first page; refreshListView also resets page
                // while the list is refreshing, and the callback ends the refresh animation.
                page = 0;
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                });
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                // The footer is added without data, so tapping it yields null and is ignored.
                final ExchangePostSummary item = (ExchangePostSummary) mListView.getRefreshableView().getItemAtPosition(position);
                if (item != null) {
                    intent.putExtra("itemId", item.postCd);
                    intent.putExtra("postType", tabPosition == TAB_CORRECTION ? "practice_req": "practice_me");
                    intent.putExtra("enableViewPager", true);
                    getParentFragment().startActivityForResult(intent, REQ_CODE_POST_DETAIL);
                }
            }
        });

        // The language list is kept on the fragment, so a rebuilt view skips the fetch and loads
        // posts at once.
        if (mLanguageList == null) {
            setLoading(true);
            loadLanguageInfo(new Runnable() {
                @Override
                public void run() {
                    // No views are touched once the context is gone.
                    if (mContext == null) {
                        return;
                    } else if (mLanguageList == null) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    } else {
                        adapter.setLanguageList(mLanguageList);
                        // progress true forces a request, page 0, and the spinner.
                        refreshListView(true, true, null);
                    }
                }
            });
        } else {
            adapter.setLanguageList(mLanguageList);
            refreshListView(true, true, null);
        }
    }

    private void setEmptyInfoText(boolean isEmpty) {
        if (!isEmpty) {
            mListView.setVisibility(View.VISIBLE);
            mInfoTextView.setVisibility(View.GONE);
            return;
        }

        mListView.setVisibility(View.GONE);
        mInfoTextView.setVisibility(View.VISIBLE);

        mInfoTextView.setText(null);
        // The message is chosen by tab after the list is hidden and the info text is shown.
        int infoText = 0;
        switch (tabPosition) {
            case TAB_CORRECTION:
                infoText = R.string.empty_post;
                break;
            case TAB_MYPRACTICE:
                infoText = R.string.empty_my_correction;
                break;
        }
        mInfoTextView.setText(infoText);
    }

    /**
     * Sends a request only when the tab has a URL and either idleRefresh is false or progress is
     * true; the call (false, true) just hides the spinner and never runs the callback. Otherwise
     * the callback runs once the response or error arrives.
     */
    public synchronized void refreshListView(boolean progress, boolean idleRefresh, final Runnable callback) {
        if (mContext == null) return;
        if (progress) {
            setLoading(true);
        }
        String url = null;
        switch (tabPosition) {
            case TAB_CORRECTION: url = URL_CORRECTION_OPEN_POST; break;
            case TAB_MYPRACTICE: url = URL_CORRECTION_MY; break;
        }
        // Re-registered on every call; nearing the end shows the footer spinner and fetches the
        // next page without resetting page, then hides the spinner.
        adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long itemId, int type) {
                mListEndProgress.setVisibility(View.VISIBLE);
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        mListEndProgress.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        });
        // Page-0 reloads happen for a pull-to-refresh or a spinner load; close-to-end calls keep
        // the current page.
        final boolean isRefresh = mListView.isRefreshing() || progress;
        if (isRefresh) {
            page = 0;
        }
        if (url != null && (!idleRefresh || progress)) {
            JSONObject json = new JSONObject();
            // Captured before the increment so the response knows whether it answered the first
            // page, even if page changes meanwhile.
            final int argPage = page;
            try {
                // Body is {"page": n}; the post-increment readies the next call.
                json.put("page", page++);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AutoLoginRequest request = new AutoLoginRequest(mContext,
                    Request.Method.POST,
                    url,
                    json.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Spinner and callback are handled before parsing, so they finish even
                            // for an empty page.
                            setLoading(false);
                            if (callback != null) {
                                callback.run();
                            }
                            Type type = new TypeToken<List<ExchangePostSummary>>() {
                            }.getType();
                            List<ExchangePostSummary> list = new Gson().fromJson(response, type);
                            // The empty message appears only when the first page is empty; an
                            // empty later page leaves the shown items.
                            setEmptyInfoText(argPage == 0 && (list == null || list.isEmpty()));
                            if (list != null && !list.isEmpty()) {
                                if (argPage == 0) {
                                    // Reattaching the adapter restores the list after an error
                                    // handler detached it.
                                    mListView.setAdapter(adapter);
                                    adapter.setItems(list);
                                } else {
                                    adapter.addItems(list);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                // An empty or null page calls setHasMoreItemsEnd(false) instead of
                                // changing the items.
                                adapter.setHasMoreItemsEnd(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoading(false);
                            if (callback != null) {
                                callback.run();
                            }
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            // The list is emptied on failure; the next successful first page
                            // reattaches the adapter.
                            mListView.setAdapter(null);
                            // Undoes the increment so a retry asks for the same page, e.g. page 3
                            // sent, page becomes 4, then back to 3.
                            page--;
                        }
                    });
            // Queued on the app's shared Volley queue, whose listeners run on the main thread, so
            // they may touch views.
            mApp.getRequestQueue().add(request);
        } else {
            setLoading(false);
        }
    }

    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Always hides the info text; setEmptyInfoText decides afterwards whether it shows.
        mInfoTextView.setVisibility(View.GONE);
    }

    private void startWritePostActivity() {
        Intent intent = new Intent(mContext, ExchangeWritePostActivity.class);
        this.getParentFragment().startActivityForResult(intent, REQ_CODE_WRITE_POST);
    }

    @Override
    public void onClick(View v) {

    }

    private void loadLanguageInfo(final Runnable callback) {
        // The device's language code is passed along with the fetch.
        String language = Locale.getDefault().getLanguage();
        TranslateExecutor.getLanguages(mContext, language, new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> resources) {
                // Stored as received, null included; the callback decides what a null means.
                mLanguageList = resources;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public int getCurrentTab() {
        return tabPosition;
    }

    @Override
    public void OnReportClicked(ExchangePostSummary item) {
        page = 0;
        refreshListView(true, false, null);
    }
}
