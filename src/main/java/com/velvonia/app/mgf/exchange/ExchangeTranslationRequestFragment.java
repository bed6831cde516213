/*
 * Shows a pull-to-refresh list of translation requests for the account's practice language, loaded
 * from the server page by page. Creation wires the adapter and footer, fetches the language list,
 * then loads page 0 and hands the languages to the adapter. refreshListView serves the first load,
 * pull-to-refresh, end-of-list appends and the report refresh, reading and advancing the shared
 * page counter; page 0 replaces the items and later pages add to them. The floating button opens
 * the write screen and a tap opens the detail screen, both started through the parent fragment,
 * and listRefresh patches one item's count in place.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.velvonia.app.mgf.adapter.ExchangeTranslationRequestAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeRequestSummary;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTranslationRequestFragment extends Fragment implements View.OnClickListener, ExchangeTranslationRequestAdapter.OnReportClickedListener {
    private static final String URL_TRANSLATION_REQUEST_LIST = "https://lb.service.example:9002/le/translation/request/list";
    /**
     * Request codes are used with the parent fragment's startActivityForResult, so the results
     * arrive at the parent.
     */
    public static final int REQ_CODE_WRITE_TRANSLATE = 1;
    public static final int REQ_CODE_WRITE_TRANSLATE_REQUEST = 0;
    public static final int REQ_CODE_DETAIL = 2;
    private Context mContext;
    private PullToRefreshListView mListView;
    private ProgressBar mProgress;
    private TalkApp mApp;
    private Account mAccount;
    private TextView mInfoTextView;
    private ExchangeTranslationRequestAdapter adapter;
    private List<LanguagesResource> mLangList;
    private ProgressBar mListEndProgress;
    /**
     * Next page number to request, advanced on each send and stepped back on failure.
     */
    private int page = 0;
    private FloatingActionButton mFab;
    private ShowHideOnScroll mShowHideOnScroll;

    public ExchangeTranslationRequestFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exchange_tranlation_request, null);
        mListView = (PullToRefreshListView) v.findViewById(R.id.list);
        adapter = new ExchangeTranslationRequestAdapter(mContext);
        adapter.setOnReportClickedListener(this);
        adapter.setFragment(this);
        adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long id, int position) {
                mListEndProgress.setVisibility(View.VISIBLE);
                // Both flags false continue from the current page unless a pull-to-refresh is in
                // progress; the callback hides the footer on success or failure.
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        mListEndProgress.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        });
        // The adapter starts empty; responses fill it through setItems or addItems.
        mListView.setAdapter(adapter);
        mApp = (TalkApp) mContext.getApplicationContext();
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mAccount = Account.getSavedAccount(mContext);
        mInfoTextView = (TextView) v.findViewById(R.id.info_text);
        initListView();
        setLangList(new Runnable() {
            @Override
            public void run() {
                // The language list reaches the adapter only after the first page's request has
                // completed, whether it succeeded or failed.
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        adapter.setLanguageList(mLangList);
                    }
                });
            }
        });

        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mShowHideOnScroll = new ShowHideOnScroll(mFab);
        // Touch events on the inner list drive hiding and showing of the floating button while
        // scrolling.
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWritePostActivity();
            }
        });

        mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the button hidden, it is brought back; one failed
                // attempt is retried once, and a second exception propagates.
                if (scrollState == SCROLL_STATE_IDLE && !mFab.isShown()) {
                    try {
                        mShowHideOnScroll.onScrollDown();
                    } catch (Exception e) {
                        mShowHideOnScroll.onScrollDown();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initListView() {
        mListEndProgress = new ProgressBar(mContext);
        // The footer goes on the inner ListView, whose positions the click listener also uses.
        mListView.getRefreshableView().addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-to-refresh starts over at page 0, and the callback ends the refresh
                // animation on success or failure.
                page = 0;
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
                // Positions come from the inner list, so header positions are accounted for;
                // tapping the footer progress gives a null item.
                ExchangeRequestSummary item = (ExchangeRequestSummary)mListView.getRefreshableView().getItemAtPosition(i);
                if (item == null) {
                    return;
                }
                intent.putExtra("translationReqCd", item.translationReqCd);
                getParentFragment().startActivityForResult(intent, REQ_CODE_DETAIL);
            }
        });
    }

    private void setEmptyInfoText(boolean isEmpty) {
        if (!isEmpty) {
            mInfoTextView.setVisibility(View.GONE);
            return;
        }
        mInfoTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText(R.string.empty_translation_post);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * The loading state stays until the first refreshListView response handler hides it.
     */
    private void setLangList(final Runnable callback) {
        setLoading(true);
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource>list) {
                ExchangeTranslationRequestFragment.this.mLangList = list;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * withClearSearchOption shows the full-screen progress and restarts at page 0. dismiss without
     * it only hides the progress and sends nothing. callback runs on a successful response,
     * before the items are parsed, and also when the request fails.
     */
    public synchronized void refreshListView(boolean withClearSearchOption, boolean dismiss, final Runnable callback) {
        if (withClearSearchOption) {
            setLoading(true);
        }
        if (dismiss && !withClearSearchOption) {
            setLoading(false);
            return;
        }
        JSONObject params = new JSONObject();
        // A pull-to-refresh in progress also restarts at page 0, even when called without
        // withClearSearchOption.
        if (mListView.isRefreshing() || withClearSearchOption) {
            page = 0;
        }
        // Keeps the page this request is for, since page has moved on by the time the response
        // arrives: page 3 gives argPage 3 and leaves page at 4.
        final int argPage = page;
        try {
            // The account is read fresh on every request, so a changed practice language applies
            // to the next load.
            params.put("practiceLang", Account.getSavedAccount(mContext).practiceLang);
            params.put("page", page++);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TRANSLATION_REQUEST_LIST, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                if (callback != null) {
                    callback.run();
                }
                Type listType = new TypeToken<List<ExchangeRequestSummary>>() {
                }.getType();
                List<ExchangeRequestSummary> items = new Gson().fromJson(response, listType);
                // The empty text shows only when page 0 has nothing; an empty later page keeps the
                // items already shown.
                setEmptyInfoText(argPage == 0 && (items == null || items.isEmpty()));
                if (argPage == 0) {
                    // A failed load takes the adapter off the list, so page 0 puts it back.
                    mListView.setAdapter(adapter);
                }
                if (items == null || items.isEmpty()) {
                    if (argPage == 0) {
                        adapter.setItems(new ArrayList<ExchangeRequestSummary>());
                    }
                    // An empty page clears the adapter's has-more flag, and for page 0 also
                    // empties the items.
                    adapter.setHasMoreItemsEnd(false);
                    return;
                }
                if (argPage == 0) {
                    adapter.setItems(items);
                } else {
                    adapter.addItems(items);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                // The adapter is detached here and reattached by the next page-0 response.
                mListView.setAdapter(null);
                // Steps back so a retry asks for the same page: a failed request for page 2 moves
                // page from 3 back to 2.
                page--;
                if (callback != null) {
                    callback.run();
                }
            }
        });

        mApp.getRequestQueue().add(request);
    }

    private void setLoading(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        // The info text is always hidden while the state changes; setEmptyInfoText decides it
        // again after a response.
        mInfoTextView.setVisibility(View.GONE);
    }

    private void startWritePostActivity() {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
        // Started from the parent fragment under request code 0, so the parent receives the
        // result.
        getParentFragment().startActivityForResult(intent, REQ_CODE_WRITE_TRANSLATE_REQUEST);
    }

    public void listRefresh(Long translationReqCd, Long responseCnt) {
        // A negative code only shows an error toast; otherwise the first item with an equal code
        // gets the new count and is redrawn, and no match changes nothing.
        if (translationReqCd > -1) {
            for (ExchangeRequestSummary summary : adapter.getItems()) {
                if (summary.translationReqCd.equals(translationReqCd)) {
                    summary.translationCnt = responseCnt;
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void OnReportClicked(ExchangeRequestSummary item) {
        page = 0;
        refreshListView(true, false, null);
    }
}
