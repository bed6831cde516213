/*
 * Shows the signed-in account's translation activity as an expandable list grouped by date, with a
 * header spinner choosing which kind of post to fetch. Creation first fetches the language list,
 * then builds the adapter and loads page 0, and nearing the end of the list appends the next page.
 * Each page is parsed with Gson and collected in mRawList, and splitRawList rebuilds the date
 * titles and per-date lists that the adapter draws. The page counter and mListGeneration are
 * shared by first-page and further-page loads, so a refresh restarts paging and makes older
 * further-page responses drop out.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangeTranslationMyAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeMySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Maps;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTranslationMyFragment extends Fragment {
    private static final String URL_TRANSLATION_MY_LIST = "https://lb.service.example:9002/le/translation/mylist";
    private static final int REQ_CODE_WRITE_TRANSLATE_REQUEST = 0;
    /**
     * The same letters are sent as searchOption by getCategoryCode, written there as string
     * literals.
     */
    public static final char TYPE_TRANSLATION =       'T'; // 번역 글
    public static final char TYPE_REQUEST_TRANSLATION =       'R'; // 요청 글

    private ExpandableListView mListView;
    private ProgressBar mProgress;
    private TextView mInfoTextView;

    private TextView mTitleInfo;
    private Spinner mCategory;

    private TalkApp mApp;
    private Account mAccount;
    /**
     * A Spinner reports its initial selection once after layout, so this flag swallows that call
     * instead of starting a second load on top of the one begun after the languages arrive.
     */
    boolean isFirstSelection = true;
    private Context mContext;
    /**
     * Date titles in the order they first appear; mChild maps each title to its items. The same
     * instances go to the adapter and are refilled in place by splitRawList.
     */
    private List<String> mTitle;
    private HashMap<String, List<ExchangeMySummary>> mChild;
    private ExchangeTranslationMyAdapter mAdapter;
    private List<LanguagesResource> mLangList;
    private View mHeaderView;
    /**
     * Every item loaded since the last page-0 refresh, in response order; further pages are added
     * here and the whole list is regrouped.
     */
    private List<ExchangeMySummary> mRawList;
    /**
     * Next page number to request; a refresh sends 0 and leaves it at 1.
     */
    private int page = 0;
    /**
     * Counts first-page loads, so a further-page response started before the latest refresh can
     * be told apart and ignored.
     */
    private int mListGeneration = 0;
    private ProgressBar mListEndProgress;

    public ExchangeTranslationMyFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before initHeaderView, which puts mAccount.name into the title.
        mAccount = Account.getSavedAccount(mContext);
        View v = inflater.inflate(R.layout.fragment_exchange_tranlation_my, null);
        mListView = (ExpandableListView) v.findViewById(R.id.list);

        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.header_my_translation, null);
        initHeaderView(mHeaderView);
        // The header is added before setAdapter is ever called, which older ListView versions
        // require.
        mListView.addHeaderView(mHeaderView);

        mApp = (TalkApp) mContext.getApplicationContext();

        mInfoTextView = (TextView) v.findViewById(R.id.info_text);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mChild = Maps.newHashMap();
        mTitle = Lists.newArrayList();
        // refreshListView uses mAdapter and mListEndProgress, which exist only after this callback
        // has run, because the adapter is built with the fetched language list.
        setLangList(new Runnable() {
            @Override
            public void run() {
                initListView();
                refreshListView();
            }
        });
        return v;
    }

    private void initHeaderView(View v) {
        mTitleInfo = (TextView) v.findViewById(R.id.name);
        mTitleInfo.setText(mContext.getString(R.string.translation_activity_history, mAccount.name));
        mCategory = (Spinner) v.findViewById(R.id.spinner_category);
        mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The initial position 0 already has its title from initHeaderView, so only later
                // user choices retitle and reload.
                if (isFirstSelection) {
                    isFirstSelection = false;
                } else {
                    setTitleInfo(position);
                    refreshListView();
                }
                // The spinner's child 0 is the view showing the current choice; it can be null
                // before the spinner is laid out.
                TextView selectedTextView = (TextView) adapterView.getChildAt(0);
                if (selectedTextView != null) {
                    selectedTextView.setTextSize(12);
                    selectedTextView.setTextColor(getResources().getColor(R.color.le_title));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initListView() {

        // Footer spinner shown only while a further page is in flight.
        mListEndProgress = new ProgressBar(mContext);
        mListView.addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);

        mAdapter = new ExchangeTranslationMyAdapter(mContext, mTitle, mChild, mLangList);
        mAdapter.setFragment(this);
        mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long id, int position) {
                //추가 데이터 해석하고 리스트에 저장
                ExchangeTranslationMyFragment.this.appendExtendList();
                return false;
            }
        });
    }

    /**
     * The loading state stays until a refreshListView response handler calls setLoading(false).
     */
    private void setLangList(final Runnable callback) {
        setLoading(true);
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource>list) {
                ExchangeTranslationMyFragment.this.mLangList = list;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Positions match the spinner entries; any other position leaves the title empty.
     */
    private void setTitleInfo(int position) {
        String text = "";
        switch (position) {
            case 0:
                text = mContext.getString(R.string.translation_activity_history, mAccount.name);
                break;
            case 1:
                text = mContext.getString(R.string.translation_request_activity_history, mAccount.name);
                break;
            case 2:
                text = mContext.getString(R.string.translation_my_activity_history, mAccount.name);
                break;
        }
        mTitleInfo.setText(text);
    }

    /**
     * Position 1 sends "R" and position 2 sends "T"; position 0 and any other position send an
     * empty searchOption.
     */
    private String getCategoryCode() {
        switch (mCategory.getSelectedItemPosition()) {
            case 1:
                return "R";
            case 2:
                return "T";
        }
        return "";
    }

    public synchronized void refreshListView() {

        setLoading(true);
        page = 0;
        // Bumping the generation makes any appendExtendList response still in flight compare
        // unequal and be discarded.
        mListGeneration++;
        mListEndProgress.setVisibility(View.GONE);
        // End-of-list loading stays off until page 0 has arrived with items.
        mAdapter.setHasMoreItemsEnd(false);
        JSONObject params = new JSONObject();
        try {
            // Post-increment sends page 0 and leaves page at 1 for the first append.
            params.put("page", page++);
            params.put("searchOption", getCategoryCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TRANSLATION_MY_LIST, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                List<ExchangeMySummary> list;
                try {
                    Type listType = new TypeToken<List<ExchangeMySummary>>() {
                    }.getType();
                    list = new Gson().fromJson(response, listType);
                } catch (Exception e) {
                    // An unparseable body leaves the previous list in place, already made visible
                    // by setLoading(false).
                    return;
                }
                // An empty page 0 shows empty groups and the info text, and has-more stays false
                // from the reset above.
                if (list == null || list.isEmpty()) {
                    //empty view set
                    mAdapter.refreshListBy(new ArrayList<String>(), new HashMap<String, List<ExchangeMySummary>>());
                    mListView.setAdapter(mAdapter);
                    setEmptyInfoText(true);
                    return;
                }
                setEmptyInfoText(false);
                // Page 0 replaces the accumulated list; later pages are added to this instance.
                mRawList = list;
                splitRawList(list);
                mAdapter.setHasMoreItemsEnd(true);
                mAdapter.refreshListBy(mTitle, mChild);
                mListView.setAdapter(mAdapter);
                // The list has at least one item here, so group 0 exists and is opened.
                mListView.expandGroup(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    private void appendExtendList() {
        mListEndProgress.setVisibility(View.VISIBLE);
        // Captured so the handlers can tell whether a refresh happened after this request was
        // sent.
        final int generation = mListGeneration;
        JSONObject params = new JSONObject();
        try {
            // Example: after a refresh page is 1, so the first append sends 1 and leaves page at
            // 2.
            params.put("page", page++);
            params.put("searchOption", getCategoryCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TRANSLATION_MY_LIST, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Example: an append sent at generation 3 returns after a spinner change raised it
                // to 4; it is dropped so a page from the old category never joins the new list.
                if (generation != mListGeneration) {
                    return;
                }
                mListEndProgress.setVisibility(View.GONE);
                List<ExchangeMySummary> list;
                try {
                    Type listType = new TypeToken<List<ExchangeMySummary>>() {
                    }.getType();
                    list = new Gson().fromJson(response, listType);
                } catch (Exception e) {
                    return;
                }
                if (list == null || list.isEmpty()) {
                    // An empty page returns without calling setHasMoreItemsEnd(true), unlike a
                    // non-empty one, and page keeps its advanced value.
                    return;
                }
                mRawList.addAll(list);
                // The whole list is regrouped because the new page's first item may share the date
                // of the last existing group.
                splitRawList(mRawList);
                mAdapter.refreshListBy(mTitle, mChild);
                mAdapter.setHasMoreItemsEnd(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (generation != mListGeneration) {
                    return;
                }
                mListEndProgress.setVisibility(View.GONE);
                // Steps back so a retry asks for the same page: a failed append of page 2 moves
                // page from 3 back to 2.
                page--;
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Groups consecutive items by their MEDIUM-style local date, with writeDtm taken as epoch
     * milliseconds; a new group starts only when the date differs from the last title. Example:
     * dates A, A, B give titles [A, B] holding 2 and 1 items.
     */
    private void splitRawList(List<ExchangeMySummary> list) {
        mTitle.clear();
        mChild.clear();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        for (ExchangeMySummary item : list) {
            String date = dateFormat.format(new Date(item.writeDtm));
            if (mTitle.isEmpty() || !(date.equals(mTitle.get(mTitle.size() - 1)))) {
                mTitle.add(date);
                List<ExchangeMySummary> summaryList = Lists.newArrayList();
                summaryList.add(item);
                mChild.put(date, summaryList);
            } else {
                mChild.get(date).add(item);
            }
        }
    }

    private void setLoading(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The parent must be an ExchangeTranslationFragment; the cast fails otherwise.
        ExchangeTranslationFragment parentFragment = (ExchangeTranslationFragment)getParentFragment();
        if(resultCode == Activity.RESULT_OK) {
            // A finished write request refreshes only the My tab.
            if (requestCode == REQ_CODE_WRITE_TRANSLATE_REQUEST) {
                parentFragment.doRefresh(ExchangeTranslationFragment.TAB_MY_TRANSLATION);
            }
        } else if(resultCode == 520
                || resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED) {
            parentFragment.doRefresh(ExchangeTranslationFragment.TAB_REQUEST_TRANSLATION);
            parentFragment.doRefresh(ExchangeTranslationFragment.TAB_MY_TRANSLATION);
        }
    }

    private void setEmptyInfoText(boolean isEmpty) {
        // Forced visible even when empty because the header with the category spinner lives inside
        // the list.
        mListView.setVisibility(View.VISIBLE);
        if (!isEmpty) {
            mInfoTextView.setVisibility(View.GONE);
            return;
        }
        mInfoTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText(R.string.empty_translation_my_post);
    }
}
