/*
 * Shows public stories in a pull-to-refresh list, either as a paged feed or as one story when a
 * story code was set before the view is built. The feed first loads nation and language lists into
 * the adapter, then asks the server for the default tab, then restores saved search options and
 * requests page 0; each later page sends the write time of the last story received as a cursor.
 * Results from the write, detail, correction, translation and gift screens come back through
 * onActivityResult and patch matching items in the adapter's list in place, sometimes also
 * recording codes in the local story database. The fields mCurrentPage, mLastWriteDtm, mOptions
 * and isLoading are state shared between the load methods and the click, scroll and result
 * callbacks.
 */
package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySearchOptions;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.StoryTranslated;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestWriteActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for the adapter callbacks it sets and for the two tab buttons.
 * Every network call goes through the application's request queue and reports back on a listener.
 */
public class StoryListFragment extends MainFragment implements BaseLazyLoadAdapter.OnCloseToEndListener,
        View.OnClickListener, StorySummaryAdapter.OnCorrectionClickedListener,
        StorySummaryAdapter.OnTranslateClickedListener, StorySummaryAdapter.OnPenpalClickedListener,
        StorySummaryAdapter.OnCorrectionViewClickListener, StorySummaryAdapter.OnTranslationViewClickListener,
        AdapterView.OnItemSelectedListener, StorySummaryAdapter.OnStoryPopupViewClickListener,
        StorySummaryAdapter.OnDeletedPostListener {
    public static final String TYPE_RESULT = "result";
    public static final String URL_STORY_TAB = "https://lb.storyapp.example:9002/story/defaulttab";
    public static final String URL_STORY_LIST = "https://lb.storyapp.example:9002/story/tab/list/lastdtm";
    public static final String URL_STORY_CATEGORY = "https://lb.storyapp.example:9002/story/category/list";
    public static final String URL_STORY_VIEW = "https://lb.storyapp.example:9002/story/view";
    public static final String URL_STORY_CONTENT_CORRECTION = "https://lb.storyapp.example:9002/le/post/registration/story";
    public static final String URL_PENPAL_REQUEST = "https://lb.storyapp.example:9002/le/penpal/request/add";
    /**
     * Result code that a child screen returns after deleting a story; the story code travels in
     * the storyCode extra.
     */
    public static final int RESULT_CODE_STORY_DELETED = 100;
    public static final int RESULT_CODE_STORY_DATA_CHANGED = 102;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     * REQ_CODE_STORY_MODIFY and REQ_CODE_STORY_GIFT are never passed to startActivityForResult in
     * this class and are only matched there.
     */
    public static final int REQ_CODE_STORY_SEARCH_OPTIONS = 0;
    public static final int REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST = 2;
    public static final int REQ_CODE_STORY_MODIFY = 90;
    public static final int REQ_CODE_SHOW_POPUP_VIEW = 50;
    public static final int REQ_CODE_SHOW_CORRECTION_VIEW = 51;
    public static final int REQ_CODE_SHOW_TRANSLATION_VIEW = 52;
    public static final int REQ_CODE_SHOW_PHOTO_VIEW = 53;
    public static final int REQ_CODE_SHOW_YOUTUBE_VIEW = 54;
    public static final int REQ_CODE_DO_CORRECTION = 55;
    public static final int REQ_CODE_STORY_GIFT = 190;
    public static final int REQ_CODE_USER_GIFT = 191;
    /**
     * Index of the next page to request. It is reset to 0 before a fresh load, raised by one for
     * each non-empty response, and read by addNativeAd to space out ads.
     */
    private int mCurrentPage = 0;
    private Context mContext;
    private PullToRefreshListView mListView;       // 스토리를 보여주기 위한 listview
    private StorySummaryAdapter mStorySummaryAdapter;   // listview 를 위한 adapter
    /**
     * Current search options. They are restored from preferences at startup and replaced by the
     * options screen. The tab buttons and a new post change only the tab, and only in memory.
     */
    private StorySearchOptions mOptions;
    private ProgressBarDialog mProgDlg;
    private ProgressBar mProgress;
    private ProgressBar mFooterProgress;
    private StoryDb mStoryDb;
    private CommentDb mCommentDb;
    private FloatingActionButton mFab;
    private TextView mInfoText;
    /**
     * Raw response body of the default-tab request. It is used as the tab when no argument bundle
     * is present.
     */
    private String mServerOptionTab;
    private ImageButton mBtnTabPopularity;
    private ImageButton mBtnTabRecently;
    private TalkApp mApp;
    /**
     * A non-null value switches onCreateView to the single-story layout, so setStoryCode must be
     * called before the view is created. onActivityResult and onDeletedPost also test it to tell
     * the two modes apart.
     */
    private Long mStoryCodeForDetail;
    private ShowHideOnScroll mShowHideOnScroll;
    private Account mAccount;
    private ArrayList<String> mCodeList;
    /**
     * Paging cursor sent as lastDtm. It is 0 for the first page, and afterwards the writeDtm of
     * the last story in the most recent non-empty page.
     */
    private long mLastWriteDtm = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate in the fragment lifecycle, so mContext is already set when
        // the two local databases and the saved account are opened.
        super.onCreate(savedInstanceState);
        mStoryDb = new StoryDb(mContext);
        mCommentDb = new CommentDb(mContext);
        mAccount = Account.getSavedAccount(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both databases are also handed to the adapter in each view builder, so this is the one
        // place in the class where they are closed.
        mStoryDb.close();
        mCommentDb.close();
    }

    public void setStoryCode(long storyCd) {
        mStoryCodeForDetail = storyCd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // a story list should be created
        if (mStoryCodeForDetail == null)
            return createViewForNormal(inflater);
            // a story detail view should be created
        else
            return createViewForDetail(inflater);
    }

    /**
     * Builds the feed mode and starts the first load through three asynchronous steps: nation and
     * language lists, then the server's default tab, then page 0 with saved or fresh search
     * options. A failure in either of the first two steps only shows a toast. The next step then
     * never runs, so the list stays hidden behind the progress bar.
     */
    private View createViewForNormal(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_story_list, null);
        // Arguments are captured here because the startup chain reads them later. A non-null
        // bundle always wins over the server tab, even without a storyTab entry; in that case the
        // tab becomes null and loadStories falls back to "L".
        final Bundle bundle = getArguments();
        mApp = (TalkApp) getActivity().getApplication();
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mInfoText = (TextView) view.findViewById(R.id.info_text);
        mBtnTabPopularity = (ImageButton) view.findViewById(R.id.btn_popularity);
        mBtnTabRecently = (ImageButton) view.findViewById(R.id.btn_recently);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mBtnTabPopularity.setOnClickListener(this);
        mBtnTabRecently.setOnClickListener(this);

        mProgDlg = new ProgressBarDialog(mContext);

        // The footer spinner starts hidden. onCloseToEnd shows it and the load callback hides it
        // again.
        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mFooterProgress);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // A pull restarts from page 0, and loadStories then resets the lastDtm cursor as
                // well. The callback ends the pull animation on both the success and the error
                // path.
                mCurrentPage = 0;
                loadStories(mCurrentPage, false, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                }); // loading
            }
        });

        mStorySummaryAdapter = new StorySummaryAdapter(mContext,
                StorySummaryAdapter.TYPE_PUBLIC_STORY, mStoryDb, mCommentDb);
        // Only the feed mode registers for close-to-end events, which is what drives loading of
        // later pages.
        mStorySummaryAdapter.setOnCloseToEndListener(this);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        mStorySummaryAdapter.setFragment(this);
        // GIF autoplay is on only when the stored preference is exactly "Y"; the default "N" keeps
        // it off. setAutoGifPlay can change it later.
        mStorySummaryAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mListView.setAdapter(mStorySummaryAdapter);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setDivider(null);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        mShowHideOnScroll = new ShowHideOnScroll(mFab);
        // The show/hide helper receives the list's touch events and drives the write button's
        // visibility from them.
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns without opening the writer when Account.checkEmailVerification reports
                // false for the saved account's email.
                if (!Account.checkEmailVerification(mContext, mAccount.email))
                    return;

                Intent intent = new Intent(mContext, StoryWriteActivity.class);
                // Request code 101 is matched by its literal case in onActivityResult, which
                // switches to the latest tab and reloads after a post.
                startActivityForResult(intent, 101);
            }
        });
        mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // When scrolling comes to rest while the button is not shown, onScrollDown is
                // called on the helper; a call that throws is retried once.
                if (i == SCROLL_STATE_IDLE) {
                    if (!mFab.isShown()) {
                        try {
                            mShowHideOnScroll.onScrollDown();
                        } catch (Exception e) {
                            mShowHideOnScroll.onScrollDown();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Hides the list and shows the progress bar until the first page or an error arrives.
        setLoading(true);

        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                // The saved options are read before the tab request is sent and captured for the
                // inner callback, so the startup load uses them as they were at this point.
                String jsonOptions = (String) Pref.load(mContext, "pref_key_str_story_search_options", null);

                // the default tab is read from the server before the first load
                getInitTab(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches pick the tab the same way. Fresh options are written to
                        // preferences so later launches restore them. Restored options keep what
                        // was stored, and their tab is overwritten in memory only.
                        if (jsonOptions != null) {
                            mOptions = new Gson().fromJson(jsonOptions, StorySearchOptions.class);
                            if (bundle != null)
                                mOptions.tab = bundle.getString("storyTab");
                            else
                                mOptions.tab = mServerOptionTab;

                            mCurrentPage = 0;
                            loadStories(mCurrentPage, false, null);
                        } else {
                            mOptions = new StorySearchOptions();
                            if (bundle != null)
                                mOptions.tab = bundle.getString("storyTab");
                            else
                                mOptions.tab = mServerOptionTab;
                            Pref.save(mContext, "pref_key_str_story_search_options",
                                    new Gson().toJson(mOptions));

                            mCurrentPage = 0;
                            loadStories(mCurrentPage, false, null);
                        }
                    }
                });

            }
        });

        return view;
    }

    /**
     * Builds the single-story mode: the tab menu and write button are hidden, no end-of-list
     * paging happens, and a deleted-post listener lets removal close the screen. Once the nation
     * and language lists have loaded, loadStory fetches the one story in detail mode.
     */
    private View createViewForDetail(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_story_list, null);
        View menu = view.findViewById(R.id.story_tab_menu);
        menu.setVisibility(View.GONE);

        mApp = (TalkApp) getActivity().getApplication();
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mInfoText = (TextView) view.findViewById(R.id.info_text);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgDlg = new ProgressBarDialog(mContext);

        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mFooterProgress);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Refreshing reloads the same story code and replaces the single item rather than
                // paging.
                loadStory(true, mStoryCodeForDetail, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });

        mStorySummaryAdapter = new StorySummaryAdapter(mContext,
                StorySummaryAdapter.TYPE_PUBLIC_STORY, mStoryDb, mCommentDb);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        // With no more items marked at the end and no close-to-end listener, the adapter has no
        // path to request another page in this mode.
        mStorySummaryAdapter.setHasMoreItemsEnd(false);
        mStorySummaryAdapter.setFragment(this);
        mStorySummaryAdapter.setOnDeletedPostListener(this);
        mStorySummaryAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mListView.setAdapter(mStorySummaryAdapter);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setDivider(null);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        mFab.setVisibility(View.GONE);

        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                loadStory(true, mStoryCodeForDetail, null);
            }
        });

        return view;
    }

    /**
     * Fetches one story by code. In detail mode the adapter's items become a one-element list.
     * Otherwise the first item with the same code in the current list is replaced in place, and
     * nothing changes if the code is absent. A null code returns before any request is made.
     */
    private void loadStory(final boolean isDetail, final Long storyCode, final Runnable callback) {
        if (storyCode == null)
            return;

        setLoading(true);

        // load a single story
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", storyCode);
        } catch (Exception e) {
        }

        AutoLoginRequest stuffRequest = new AutoLoginRequest(mContext, Method.POST, URL_STORY_VIEW,
                params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The progress bar is hidden before parsing, so the list is visible again
                // afterwards unless the failure branch swaps in the info text.
                setLoading(false);

                try {
                    StorySummary storyItem = new Gson().fromJson(response, StorySummary.class);
                    // A response without a story code is treated as a missing story. The throw
                    // lands in the catch below, which shows the deleted-story message in place of
                    // the list.
                    if (storyItem.storyCd == null)
                        throw new IllegalStateException("failed to load story detail info");

                    //when loading only selected story
                    if (isDetail) {
                        // The single story is wrapped in a new mutable list, which becomes the
                        // adapter's whole content.
                        mStorySummaryAdapter.setItems(Lists.newArrayList(storyItem));
                    }
                    //when refreshing current top
                    else if(mStorySummaryAdapter != null) {
                        //find current story and changed content
                        int i = 0;
                        List<StorySummary> list = mStorySummaryAdapter.getItems();

                        for (StorySummary item : list) {
                            // Entries without a code are skipped. The counter i tracks the
                            // position so that set swaps the fresh object in at the same place.
                            if (item.storyCd != null && item.storyCd.equals(storyCode)) {
                                list.set(i, storyItem);
                                mStorySummaryAdapter.notifyDataSetChanged();
                                break;
                            }
                            i++;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mInfoText.setText(R.string.story_deleted);
                    setInfoText(true);
                }

                // The callback runs after either outcome, so a pull-to-refresh always completes.
                if (callback != null)
                    callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                mInfoText.setText(R.string.story_deleted);
                setInfoText(true);
                if (callback != null)
                    callback.run();
            }
        });

        mApp.getRequestQueue().add(stuffRequest);
    }

    /**
     * Set true at the start of each page request and cleared through setLoading(false) in both
     * response paths. The tab buttons, onItemSelected and onCloseToEnd check it so that page loads
     * do not overlap.
     */
    private boolean isLoading = false;
    /**
     * Requests one page of the feed for the current options. With changeLoadingState true the list
     * is also hidden behind the progress bar; the footer and pull-to-refresh paths pass false so
     * the list stays visible. Page 0 replaces the adapter's items and later pages append to them.
     */
    private void loadStories(final int page, boolean changeLoadingState, final Runnable callback) {
        if (page == 0)
            mLastWriteDtm = 0;
        if (changeLoadingState)
            setLoading(true);
        this.isLoading = true;

        // Options can still be null when a load starts before the startup chain has set them; the
        // server tab then fills in. A null tab at this point falls back to "L".
        if (mOptions == null) {
            mOptions = new StorySearchOptions();
            mOptions.tab = mServerOptionTab;
        }
        if (mOptions.tab == null) {
            mOptions.tab = "L";
        }

        // Maps the option enums to the one-letter codes the request expects. Any type other than
        // PHOTO or TEXT becomes "A", and any popularity other than daily, weekly or monthly
        // becomes the empty string.
        String classification = "A";
        if (mOptions.type.equals(StorySearchOptions.StoryType.PHOTO))
            classification = "P";
        else if (mOptions.type.equals(StorySearchOptions.StoryType.TEXT))
            classification = "T";

        String popularity = "";
        if (mOptions.popularity.equals(StorySearchOptions.Popularity.DAILY))
            popularity = "D";
        else if (mOptions.popularity.equals(StorySearchOptions.Popularity.WEEKLY))
            popularity = "W";
        else if (mOptions.popularity.equals(StorySearchOptions.Popularity.MONTHLY))
            popularity = "M";

        // Only "L" or "P", in any case, update the tab buttons. Any other stored tab value leaves
        // the buttons as they were and is sent as "L".
        String tab = "L";
        if (mOptions.tab.equalsIgnoreCase("L")) {
            if (mBtnTabRecently != null) mBtnTabRecently.setSelected(true);
            if (mBtnTabPopularity != null) mBtnTabPopularity.setSelected(false);
            tab = "L";  // "L" : last dtm
        } else if (mOptions.tab.equalsIgnoreCase("P")){
            if (mBtnTabRecently != null) mBtnTabRecently.setSelected(false);
            if (mBtnTabPopularity != null) mBtnTabPopularity.setSelected(true);
            tab = "P";  // "P" : popularity
        }

        JSONObject params = new JSONObject();
        try {
            params.put("page", page);
            params.put("classification", classification);
            // The popularity period applies only on the popularity tab; the latest tab always
            // sends "A". Example: tab "P" with WEEKLY and PHOTO sends classification "P",
            // popularity "W" and tab "P". The same options on tab "L" send popularity "A".
            params.put("popularity", tab.equals("L") ? "A" : popularity);
            params.put("nation", mOptions.nation);
            params.put("language", mOptions.language);
            params.put("lastDtm", mLastWriteDtm);
            // Putting a null value removes the key from an org.json JSONObject, so no categoryCd
            // is sent.
            params.put("categoryCd", null);
            params.put("tab", tab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST, URL_STORY_LIST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mContext == null)
                            return;

                        // The callback runs here before the body is parsed. The error
                        // listener below also runs it; a pull-to-refresh callback ends the
                        // refresh itself.
                        if (callback != null)
                            callback.run();
                        setLoading(false);
                        // Ends any pull-to-refresh animation, even when a pull did not start this
                        // load.
                        mListView.onRefreshComplete();

                        List<StorySummary> result = null;
                        try {
                            // A parse failure leaves result null, which is then handled the same
                            // way as an empty page.
                            result = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>() {
                            }.getType());
                        } catch (Exception e) {
                        }

                        // The info text replaces the list only when the first page is empty. An
                        // empty later page keeps the list shown and only marks its end.
                        setInfoText(page == 0 && (result == null || result.isEmpty()));

                        if (result != null && !result.isEmpty()) {
                            if (page == 0) {
                                mStorySummaryAdapter.setItems(result);
                                mListView.setAdapter(mStorySummaryAdapter);
                            } else
                                mStorySummaryAdapter.addItems(result);
                            // The counter is raised before addNativeAd reads it. Example: after
                            // the fourth non-empty page it becomes 4, 4 % 4 is 0, and an ad is
                            // appended; after pages one to three it is 1, 2 and 3, and no ad is
                            // added.
                            mCurrentPage++;
                            // The last story's write time becomes the lastDtm cursor, so the next
                            // page continues from where the list ends rather than from a fixed
                            // offset.
                            mLastWriteDtm = result.get(result.size() - 1).writeDtm;

                            addNativeAd(false);

                            isLoading = false;
                        } else {
                            // An empty or unparsable response stops end-of-list paging and calls
                            // addNativeAd in refresh mode, which skips the page-spacing check.
                            mStorySummaryAdapter.setHasMoreItemsEnd(false);
                            addNativeAd(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path hides the progress bar and runs the callback, but leaves the
                // items, the page counter and the cursor unchanged, so the next attempt asks for
                // the same page.
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (callback != null)
                    callback.run();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Appends a native ad as a placeholder story with content type AD_TYPE, so it sits in the
     * adapter list like any story. Accounts whose membership flag is "Y" never get one.
     * refreshMode true bypasses the every-fourth-page rule.
     */
    private void addNativeAd(final boolean refreshMode) {
        // 멤버쉽 가입 회원일 경우 광고 미표시
        if ("Y".equals(mAccount.membershipYn))
            return;

        // 부분호출은 매 4번째 페이지마다만 광고를 추가
        if(!refreshMode && mCurrentPage%4 != 0)
            return;

        View adView = FaceBookAdRequester.getStoryAd(mContext);
        if (adView != null) {
            // Giving ad entries the non-null code -1 means the item.storyCd.equals calls in the
            // notify methods do not throw on them.
            StorySummary tempAdItem = new StorySummary();
            tempAdItem.contentType = StorySummary.AD_TYPE;
            tempAdItem.storyCd = (long)-1;
            tempAdItem.nativeAd = adView;
            mStorySummaryAdapter.addAdItem(tempAdItem);
        }
    }

    /**
     * Swaps the list and the info text; true shows only the message.
     */
    private void setInfoText(boolean visible) {
        mListView.setVisibility(visible ? View.GONE : View.VISIBLE);
        mInfoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCloseToEnd(long itemId, int position) {
        mFooterProgress.setVisibility(View.VISIBLE);
        if (!isLoading)
            loadStories(mCurrentPage, false, new Runnable() {
                @Override
                public void run() {
                    mFooterProgress.setVisibility(View.GONE);
                }
            });
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for all later dialogs, toasts and requests, and onCreate relies on
        // it being set here. When the host is MainActivity, the section title is reported to it.
        mContext = context;
        if (mContext instanceof MainActivity)
            ((MainActivity) mContext).onSectionAttached(mContext.getString(R.string.open_story));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the request code, so any result with this code removes the story named by
        // its storyCode extra. A missing extra reads as -1, and then nothing is removed.
        if (resultCode == RESULT_CODE_STORY_DELETED) {//삭제
            long storyCode = data.getLongExtra("storyCode", -1);
            if (storyCode != -1)
                notifyStoryDeleted(storyCode);
            return;
        }

        switch (requestCode) {
            case REQ_CODE_STORY_SEARCH_OPTIONS:
                // A cancelled options screen changes nothing. On OK the list is cleared and
                // reloaded from page 0 behind the progress bar; if no options JSON came back, the
                // old options stay in use.
                if (resultCode == Activity.RESULT_OK) {
                    String jsonOptions = data.getStringExtra("jsonOptions");
                    if (jsonOptions != null) {
                        Pref.save(mContext, "pref_key_str_story_search_options", jsonOptions);
                        mOptions = new Gson().fromJson(jsonOptions, StorySearchOptions.class);
                    }
                    mStorySummaryAdapter.setItems(new ArrayList<StorySummary>());
                    mCurrentPage = 0;
                    loadStories(mCurrentPage, true, null);
                }
                break;

            case REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                    translationAndRefresh(data.getLongExtra("translationReqCd", -1),
                            data.getLongExtra("storyCd", -1));
                break;
            case REQ_CODE_SHOW_POPUP_VIEW:
            case REQ_CODE_SHOW_PHOTO_VIEW:
            case REQ_CODE_SHOW_YOUTUBE_VIEW:
                // A deleted story reloads the whole feed from page 0. Otherwise the returned
                // counts, and the comment list when flagged as changed, are patched into the
                // matching item. A missing storyCd extra reads as -1, and then the count update is
                // skipped.
                if (resultCode == StoryPhotoviewActivity.RESULT_STORY_DELETE) {
                    mCurrentPage = 0;
                    loadStories(0, true, null);
                }
                else if(data == null)
                    break;
                else{
                    // Missing count extras default to 0, and a missing likeYn is null, which
                    // notifyCountUpdated treats as keeping the old value.
                    long result_storyCode = data.getLongExtra("storyCd", -1);
                    int result_likeCount = data.getIntExtra("likeCount", 0);
                    int result_scrapCount = data.getIntExtra("scrapCount", 0);
                    int result_commentCount = data.getIntExtra("commentCount", 0);
                    boolean result_isDataChanged = data.getBooleanExtra("isDataChanged", false);
                    String result_likeYn = data.getStringExtra("likeYn");

                    if(result_isDataChanged){
                        String json = data.getStringExtra("jsonComments");
                        if(json != null) {
                            List<StoryComment> commentList = new Gson().fromJson(json, new TypeToken<ArrayList<StoryComment>>() {
                            }.getType());
                            notifyCommentUpdated(result_storyCode, commentList);
                        }
                    }
                    if(result_storyCode != -1) {
                        notifyCountUpdated(result_storyCode, result_likeCount,
                                result_commentCount,result_scrapCount, result_likeYn);
                    }
                }

                break;
            case REQ_CODE_SHOW_CORRECTION_VIEW:
                // Only this exact result code from the correction screen clears the item's post
                // code; any other result leaves the item as it is.
                if (resultCode == 10)
                    correctionDeleteAndRefresh(data.getLongExtra("itemId", -1), data.getLongExtra("storyCd", -1));
                break;
            case REQ_CODE_SHOW_TRANSLATION_VIEW:
                if (resultCode == 2017)
                    translationDeleteAndRefresh(data.getLongExtra("reqTranslationCd", -1), data.getLongExtra("storyCd", -1));
                break;

            case REQ_CODE_DO_CORRECTION:
                if(resultCode == Activity.RESULT_OK){
                    long storyCode = data.getLongExtra("storyCd", -1);
                    // The comment array is replaced only when the change flag is set and a
                    // comments JSON is present.
                    if (data.getBooleanExtra("isDataChanged", false)) {
                        String json = data.getStringExtra("jsonComments");
                        if(json != null) {
                            List<StoryComment> commentList = new Gson().fromJson(json, new TypeToken<ArrayList<StoryComment>>() {
                            }.getType());
                            notifyCommentUpdated(storyCode, commentList);
                        }
                    }
                }
                break;

            case REQ_CODE_STORY_MODIFY:
                // In detail mode the reloaded story replaces the single item; in feed mode it
                // replaces the matching entry in place.
                if (resultCode == Activity.RESULT_OK && data != null)
                    loadStory(mStoryCodeForDetail != null, data.getLongExtra("storyCd", -1), null);
                break;

            case REQ_CODE_STORY_GIFT:
                Log.d("StoryListFragment", "REQ_CODE_STORY_GIFT: resultCode=" + resultCode);
                if(resultCode == Activity.RESULT_OK){
                    long result_storyCode = data.getLongExtra("storyCd", -1);
                    if (mStoryCodeForDetail != null) // 스토리 디테일 뷰라면 스토리만 reload
                        loadStory(true, result_storyCode, null);
                    else // 스토리 리스트 뷰라면 해당 스토리만 reload
                        loadStory(false, result_storyCode, null);
                }
                break;

            case 101: // story written from the floating button
                if(resultCode == Activity.RESULT_OK){
                    // A story whose publicType is not "A" sends the user to the profile screen
                    // with a tab argument of 2. In either case the feed switches to the latest tab
                    // and reloads from page 0 behind the progress bar.
                    if(data != null && !"A".equals(data.getStringExtra("publicType"))) {
                        if (mContext instanceof MainActivity) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("tab", 2);
                            ((MainActivity) mContext).changeFragment(R.id.navi_profile, bundle);
                        }
                    }
                    if(mOptions == null) {
                        mOptions = new StorySearchOptions();
                        mOptions.tab = "L";
                    }
                    else
                        mOptions.tab = "L";

                    loadStories(0, true, null);
                }
                break;
        }

    }

    /**
     * Sets the share count and share flag on the first item with the given code and redraws. Like
     * the other notify methods, it stops at the first match and does nothing when no item matches.
     */
    private void notifySharedStatusUpdate(long storyItemId, int sharedCount, String sharedFromMe) {
        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for (StorySummary item : items) {
            if (item.storyCd.equals(storyItemId)) {
                item.sharedCnt = sharedCount;
                item.sharedFromMe = sharedFromMe;
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removes the item through the iterator of the list that getItems returns, which avoids a
     * concurrent-modification error during the loop. Only the first match is removed.
     */
    private void notifyStoryDeleted(long storyItemId) {
        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for (Iterator<StorySummary> it = items.iterator(); it.hasNext(); ) {
            StorySummary item = it.next();
            if (item.storyCd.equals(storyItemId)) {
                it.remove();
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }

        }
    }

    /**
     * Replaces the comment array of the matching story. Items whose commentList is null are
     * skipped, so a story only receives comments here if it already had an array. A null
     * commentList argument leaves the item unchanged but still ends the search.
     */
    private void notifyCommentUpdated(long storyCode,  List<StoryComment> commentList){
        if(mStorySummaryAdapter == null || mStorySummaryAdapter.getItems() == null)
            return;

        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for(StorySummary item : items){
            if(item.storyCd == null || item.commentList == null)
                continue;

            if (item.storyCd.equals(storyCode)) {
                if(commentList != null) {
                    item.commentList = commentList.toArray(new StoryComment[commentList.size()]);
                    mStorySummaryAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
    /**
     * Overwrites the share, comment and like counts of the first matching story; likeYn keeps its
     * old value when null is passed.
     */
    private void notifyCountUpdated(long storyCode, int likeCount, int commentCount, int scrapCount, String likeYn){
        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for(StorySummary item : items){
            if (item.storyCd.equals(storyCode) == false)
                continue;

            item.sharedCnt    = scrapCount;
            item.commentCnt = commentCount;
            item.likeCnt    = likeCount;
            if(likeYn != null)
                item.likeYn = likeYn;
            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }
    /**
     * Unlike notifyCountUpdated, this writes likeYn even when the argument is null.
     */
    private void notifyLikeCountUpdated(long storyItemId, int likeCount, String likeYn){
        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for(StorySummary item : items){
            if (item.storyCd.equals(storyItemId) == false)
                continue;

            item.likeCnt = likeCount;
            item.likeYn = likeYn;
            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }

    private void notifyCommentCountUpdated(long storyItemId, int commentCount) {
        List<StorySummary> items = mStorySummaryAdapter.getItems();
        for (StorySummary item : items) {
            if (item.storyCd.equals(storyItemId)) {
                item.commentCnt = commentCount;
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The current options go to the options screen as JSON. It returns edited JSON under the same
     * extra name, handled under REQ_CODE_STORY_SEARCH_OPTIONS.
     */
    public void openSearchOptions() {
        Intent intent = new Intent(mContext, StorySearchOptionsActivity.class);
        intent.putExtra("jsonOptions", new Gson().toJson(mOptions));
        startActivityForResult(intent, REQ_CODE_STORY_SEARCH_OPTIONS);
    }

    /**
     * Posts with no body and stores the raw response string as the default tab. The callback runs
     * only on success, so after an error the waiting load never starts.
     */
    public void getInitTab(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST, URL_STORY_TAB, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mServerOptionTab = response;
                        if (callback != null)
                            callback.run();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_popularity:
                // Tab presses are ignored while a load runs. Otherwise the chosen tab is stored in
                // the in-memory options only, and the feed restarts at page 0 behind the progress
                // bar.
                if (isLoading)
                    return;
                mOptions.tab = "P";
                mCurrentPage = 0;
                loadStories(mCurrentPage, true, null);
                break;
            case R.id.btn_recently:
                if (isLoading)
                    return;
                mOptions.tab = "L";
                mCurrentPage = 0;
                loadStories(mCurrentPage, true, null);
                break;

        }
    }

    /**
     * Shared by each loader. True hides the list behind the progress bar and blocks new page loads
     * through isLoading; false does the reverse.
     */
    private void setLoading(boolean visible) {
        isLoading = visible;
        mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        mListView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showProgressDlg(String message, boolean showFlag) {
        if (showFlag) {
            mProgDlg.setMessage(message);
            mProgDlg.show();
        } else
            mProgDlg.dismiss();
    }

    /**
     * Posts the story's text paired with its stored translation for correction once the user
     * confirms. On success the new post code from the response is stored in the local database and
     * on the matching item.
     */
    private void correctionAndRefresh(final StorySummary value) {
        final StoryTranslated trans = mStoryDb.get(value.storyCd);
        // Example: content "Hello" with the stored translation "hello" returns here without
        // showing a dialog.
        if (value.content.toLowerCase().equals(trans.translated.toLowerCase()))
            return;

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);

                JSONObject params = new JSONObject();
                try {
                    params.put("title", null);
                    params.put("point", 0);
                    params.put("correctionAllow", 3);
                    params.put("fb", "N");
                    params.put("storyCd", value.storyCd);
                    JSONArray sentList = new JSONArray();
                    JSONObject sent = new JSONObject();
                    // The single sentence pair puts the stored translation under practice and the
                    // story's own text under native.
                    sent.put("practice", trans.translated);
                    sent.put("native", value.content);
                    sentList.put(sent);
                    params.put("sentList", sentList);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
                        URL_STORY_CONTENT_CORRECTION, params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showProgressDlg(null, false);
                                // The body must be a plain number. Longs.tryParse returns null for
                                // anything else, and that is reported as a failed post.
                                Long itemId = Longs.tryParse(response);
                                if (itemId != null) {
                                    // The third argument carries the new post code and the fourth
                                    // -1L. translationAndRefresh passes its code in the fourth
                                    // slot instead, and the two delete methods pass 0L in the slot
                                    // they clear.
                                    mStoryDb.insertOrUpdate(value.storyCd, null, itemId, -1L);
                                    List<StorySummary> items = mStorySummaryAdapter.getItems();
                                    for (StorySummary item : items) {
                                        if (item.storyCd.equals(value.storyCd)) {
                                            item.postCd = itemId;
                                            mStorySummaryAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressDlg(null, false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * itemId comes from an extra that defaults to -1, so a missing or negative code is reported as
     * a failed request. Otherwise the request code is set on the matching item and recorded in the
     * local database.
     */
    private void translationAndRefresh(long itemId, long storyCode) {
        if (itemId > -1) {
            List<StorySummary> items = mStorySummaryAdapter.getItems();
            for (StorySummary item : items) {
                if (item.storyCd.equals(storyCode)) {
                    item.translationReqCd = itemId;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, -1L, itemId);
            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the translation request on the matching item and writes 0L to that slot in the
     * database. A missing or negative code shows a generic error instead.
     */
    private void translationDeleteAndRefresh(long itemId, long storyCode) {
        if (itemId > -1) {
            List<StorySummary> items = mStorySummaryAdapter.getItems();
            for (StorySummary item : items) {
                if (item.storyCd.equals(storyCode)) {
                    item.translationReqCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, -1L, 0L);
            return;
        }

        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Same steps as translationDeleteAndRefresh, applied to the correction post code and its
     * database slot.
     */
    private void correctionDeleteAndRefresh(long itemId, long storyCode) {
        if (itemId > -1) {
            List<StorySummary> items = mStorySummaryAdapter.getItems();
            for (StorySummary item : items) {
                if (item.storyCd.equals(storyCode)) {
                    item.postCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, 0L, -1L);
            return;
        }

        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the correction detail with post type "practice_me"; its result comes back under
     * REQ_CODE_SHOW_CORRECTION_VIEW.
     */
    private void startCorrectionViewActivity(long itemId, long storyCode) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("postType", "practice_me");
        intent.putExtra("storyCd", storyCode);
        startActivityForResult(intent, REQ_CODE_SHOW_CORRECTION_VIEW);
    }

    private void startTranslationViewActivity(long itemId, long storyCode) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("translationReqCd", itemId);
        intent.putExtra("storyCd", storyCode);
        startActivityForResult(intent, REQ_CODE_SHOW_TRANSLATION_VIEW);
    }

    /**
     * The first selection event is ignored because isFirstSelection starts true. Each later
     * selection restarts the feed at page 0 unless a load is already running.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (!isFirstSelection) {
            if (isLoading)
                return;

            mCurrentPage = 0;
            loadStories(mCurrentPage, true, null);
        } else
            isFirstSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    boolean isFirstSelection = true;
    private ArrayList<String> mLocalCode = new ArrayList<>();
    private ArrayList<String> mLocalName = new ArrayList<>();

    @Override
    public void onCorrectionViewClicked(StorySummary item) {
        startCorrectionViewActivity(item.postCd, item.storyCd);
    }

    @Override
    public void onTranslationViewClicked(StorySummary item) {
        startTranslationViewActivity(item.translationReqCd, item.storyCd);
    }

    /**
     * Passes the story's current counts to the slider screen. Its result, read under
     * REQ_CODE_SHOW_POPUP_VIEW, carries counts and comments back into the item. isOwner compares
     * the story's user id with the saved account's.
     */
    @Override
    public void onStoryPopupViewClick(StorySummary item, int type) {
        Intent intent = new Intent(mContext, SliderListActivity.class);
        intent.putExtra("likeCount", item.likeCnt);
        intent.putExtra("scrapCount", item.sharedCnt);
        intent.putExtra("commentCount", item.commentCnt);
        intent.putExtra("giftCount", item.giftCnt);
        intent.putExtra("storyCd", item.storyCd);
        intent.putExtra("storyTab", type);
        intent.putExtra("nativeLang", item.nativeLang);
        intent.putExtra("isOwner", item.userId.equals(mAccount.userId));
        startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
    }

    /**
     * Reads the target user's settings and runs one of the two callbacks per response.
     * availCallback runs when the settings allow a new penpal. invalidCallback runs when they do
     * not, when they cannot be parsed, or when the request fails.
     */
    private void isNewPenpalAvailable(Long userId, final Runnable availCallback, final Runnable invalidCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
                "https://lb.storyapp.example:9002/user/setup/view", params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Settings settings = null;
                        try {
                            settings = new Gson().fromJson(response, Settings.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (settings == null) {
                            if (invalidCallback != null)
                                invalidCallback.run();
                            return;
                        }

                        if (settings.isNewPenpalAvailable()) {
                            if (availCallback != null)
                                availCallback.run();
                        } else {
                            if (invalidCallback != null)
                                invalidCallback.run();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (invalidCallback != null)
                    invalidCallback.run();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onPenpalClicked(long userId) {
        // The progress dialog opened here is closed on every path: by requestPenpal's listeners,
        // or directly in the other branches.
        showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
        final JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isNewPenpalAvailable(userId, new Runnable() {
            @Override
            public void run() {
                // Pref.isPossibleFunction gates the request; when it refuses, Pref.showMessage is
                // shown instead and no request is sent.
                if (Pref.isPossibleFunction(mContext, 2))
                    requestPenpal(json);
                else {
                    showProgressDlg(null, false);
                    Pref.showMessage(mContext, 2);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                showProgressDlg(null, false);
                Toast.makeText(mContext, R.string.desc_penpal_rejector, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestPenpal(JSONObject params) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
                URL_PENPAL_REQUEST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgressDlg(null, false);
                        // Boolean.parseBoolean accepts only "true", ignoring case; any other body
                        // is shown as the two users already being penpals.
                        if (Boolean.parseBoolean(response)) {
                            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(null, false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    @Override
    public void onCorrectionClicked(final StorySummary itemValue) {
        correctionAndRefresh(itemValue);
    }

    /**
     * Asks the user to confirm a translation request and opens the request writer with the story
     * as JSON. Example: a story with a picture and text shows an extra image button that sends
     * type "image", while the main button, labelled for text posting, sends "text". A picture with
     * empty text shows only the main button, labelled post, which sends "image". Without a picture
     * the main button always sends "text".
     */
    @Override
    public void onTranslateClicked(final StorySummary itemValue) {
        String posting = mContext.getString(R.string.post);

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.request_native_translate);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (itemValue.picNm != null && !itemValue.picNm.isEmpty() && !itemValue.content.isEmpty()) {
            posting = mContext.getString(R.string.text_posting);

            builder.setNeutralButton(mContext.getString(R.string.image_posting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                    intent.putExtra("requestCode", REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST);
                    intent.putExtra("summary", new Gson().toJson(itemValue));
                    intent.putExtra("type", "image");
                    startActivityForResult(intent, REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST);
                }
            });
        }
        builder.setPositiveButton(posting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                intent.putExtra("requestCode", REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST);
                intent.putExtra("summary", new Gson().toJson(itemValue));
                String requestType = "text";
                if (itemValue.picNm != null && !itemValue.picNm.isEmpty() && itemValue.content.isEmpty())
                    requestType = "image";
                intent.putExtra("type", requestType);
                startActivityForResult(intent, REQ_CODE_WRITE_TRANSLATE_STORY_REQUEST);
            }
        });
        builder.show();
    }

    /**
     * Acts only in detail mode: the deleted story's code is returned with RESULT_OK and the
     * hosting activity finishes. In feed mode nothing happens.
     */
    @Override
    public void onDeletedPost(Long storyCd) {
        if (mStoryCodeForDetail != null) {
            Activity activity = getActivity();
            Intent intent = new Intent();
            intent.putExtra("storyCd", storyCd);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Loads the nation list and then the language list, named in the device's language, into the
     * adapter. The callback runs only when the nation object is non-null and the language list is
     * non-empty. Any failure shows a toast and stops the chain.
     */
    private void loadNationAndLanguageInfo(final Runnable callback) {
        LocaleUtil.fetchCountry(mContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    return;
                }
                mStorySummaryAdapter.setNation((List) msg.obj);

                TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> list) {
                        if (list == null || list.isEmpty()) {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mStorySummaryAdapter.setLanguage(list);
                        if (callback != null)
                            callback.run();
                    }
                });
            }
        });
    }

    /**
     * The adapter exists only after the view is created, so calls made before then are ignored.
     */
    public void setAutoGifPlay(boolean isAutoGifPlay) {
        if (mStorySummaryAdapter != null)
            mStorySummaryAdapter.setGifAuto(isAutoGifPlay);
    }
}
