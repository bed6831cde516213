/*
 * Shows a user's guestbook entries in one of two modes: a paged pull-to-refresh list for the host
 * user passed in the arguments, or a single entry when setguestbookCd was called before the view
 * is created. Both modes first fetch the country and language lists into the adapter. They then
 * POST JSON requests through the app's shared request queue, and list mode pages by page number
 * plus the writeDtm of the last entry received. The adapter calls back into this fragment for
 * paging, translation and correction requests, penpal requests and opening detail screens. The
 * results of those screens return through onActivityResult, which patches, removes or reloads
 * items. GuestBookDb holds the post and translation request codes for each entry, next to the
 * adapter's items.
 */
package com.velvonia.app.mgf.guestbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.GuestbookTranslated;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestWriteActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 방명록 조회 화면.
 */
public class GuestbookFragment extends MainFragment implements BaseLazyLoadAdapter.OnCloseToEndListener
        , View.OnClickListener
        , GuestBookAdapter.OnCorrectionClickedListener
        , GuestBookAdapter.OnTranslateClickedListener
        , GuestBookAdapter.OnPenpalClickedListener
        , GuestBookAdapter.OnCorrectionViewClickListener
        , GuestBookAdapter.OnTranslationViewClickListener
        , AdapterView.OnItemSelectedListener
        ,GuestBookAdapter.OnStoryPopupViewClickListener
{

    /**
     * Every endpoint is called with POST and a JSON body through AutoLoginRequest. The list call
     * is parsed as a JSON array of StorySummary and the view call as a single StorySummary.
     */
    public static final String URL_GUESTBOOK_LIST = "https://server.example:9002/mypage/guestbook/list/lastdtm";
    public static final String URL_GUESTBOOK_VIEW = "https://server.example:9002/mypage/guestbook/view";
    public static final String URL_CONTENT_CORRECTION = "https://server.example:9002/le/post/registration/common";
    public static final String URL_PENPAL_REQUEST = "https://server.example:9002/le/penpal/request/add";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * write screen opened from the floating button uses the literal 200, which is handled the same
     * way as REQ_CODE_STORY_MODIFY.
     */
    public static final int REQ_CODE_STORY_SEARCH_OPTIONS = 0;
    public static final int REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST = 2;
    public static final int REQ_CODE_SHOW_POPUP_VIEW = 50;
    public static final int REQ_CODE_SHOW_CORRECTION_VIEW = 51;
    public static final int REQ_CODE_SHOW_TRANSLATION_VIEW = 52;
    public static final int REQ_CODE_SHOW_PHOTO_VIEW = 53;
    public static final int REQ_CODE_SHOW_YOUTUBE_VIEW = 54;
    public static final int REQ_CODE_STORY_MODIFY = 90;
    /**
     * Compared against resultCode for every request code, before the request-specific branches
     * run, so any child screen can report a deletion this way.
     */
    public static final int RESULT_CODE_STORY_DELETED = 100;
    public static final int RESULT_CODE_STORY_DATA_CHANGED = 102;


    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so the database helpers
     * built in onCreate already get a non-null context.
     */
    private Context mContext;

    /**
     * Read from the "userId" argument with a default of -1, sent as hostUserId on every list
     * request and handed to the write screen. It stays 0 when the fragment has no arguments.
     */
    private long mHostUserId;

    private Spinner mSpinnerCategory;
    private PullToRefreshListView mListView;
    private ProgressBar mFooterProgress;
    private GuestBookAdapter mStorySummaryAdapter;
    private ProgressBar mProgress;
    private ProgressBarDialog mProgDlg;
    private FloatingActionButton mFab;
    private ShowHideOnScroll mShowHideOnScroll;

    /**
     * Next page number to request. It is reset to 0 for a full reload and advanced only after a
     * non-empty page arrives, so a failed or empty request leaves it unchanged.
     */
    private int mCurrentPage = 0;
    /**
     * writeDtm of the last entry on the most recent non-empty page, sent as lastDtm with the next
     * page request. loadStories zeroes it whenever page 0 is requested.
     */
    private long mLastWriteDtm = 0l;
    private TextView mInfoText;
    private GuestBookDb mGuestBookDb;
    private CommentDb mCommentDb;
    private Account mAccount;
    private TalkApp mApp;

    /**
     * Decides the mode at view creation. Null builds the paged list, and a value builds the
     * single-entry view and makes the reload paths call loadGuestbook instead of loadStories.
     */
    private Long mGuestbookCdForDetail;
    /**
     * Set to false by the first onItemSelected callback, so that callback does not start a second
     * load on top of the one begun in createViewForNormal.
     */
    boolean isFirstSelection = true;

    /* 국적, 언어 정보 */
    private ArrayList<String> mLocalCode = new ArrayList<>();
    private ArrayList<String> mLocalName = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The two databases opened here are shared with the adapter and closed in onDestroy, so
        // they stay open for the fragment's whole life.
        super.onCreate(savedInstanceState);

        mGuestBookDb= new GuestBookDb(mContext);
        mCommentDb= new CommentDb(mContext);
        mAccount = Account.getSavedAccount(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGuestBookDb.close();
        mCommentDb.close();
    }

    /**
     * Must be called before onCreateView to have any effect on the mode, because onCreateView
     * reads the field only once.
     */
    public void setguestbookCd(long guestbookCd){
        mGuestbookCdForDetail = guestbookCd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        if(mGuestbookCdForDetail == null){
            v = createViewForNormal(inflater);
        }
        else{
            v = createViewForDetail(inflater);
        }

        return v;
    }

    private View createViewForNormal(LayoutInflater inflater){
        // List mode. It wires pull-to-refresh, paging through onCloseToEnd, the category spinner
        // and the write button, then starts the first load after the country and language lists
        // arrive.
        final View v = inflater.inflate(R.layout.fragment_story_list, null);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument key is "userId", and a missing key yields -1.
            mHostUserId = arguments.getLong("userId", -1);
        }

        mApp = (TalkApp) getActivity().getApplication();
        mListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mInfoText = (TextView) v.findViewById(R.id.info_text);
        mSpinnerCategory = (Spinner) v.findViewById(R.id.spinner_category);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mProgDlg = new ProgressBarDialog(mContext);

        // A progress bar added as a list footer. onCloseToEnd makes it visible and the load
        // callback hides it again.
        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mFooterProgress);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // A pull-down always restarts from page 0, and the callback ends the refresh
                // animation whether the request succeeds or fails.
                mCurrentPage = 0;
                loadStories(mCurrentPage, false, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });

        // The adapter reads and writes the same GuestBookDb and CommentDb instances this fragment
        // owns. Every listener points back to this fragment, so clicks on rows end up in the
        // onXxxClicked methods below.
        mStorySummaryAdapter = new GuestBookAdapter(mContext, mGuestBookDb, mCommentDb);
        mStorySummaryAdapter.setOnCloseToEndListener(this);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        mStorySummaryAdapter.setFragment(this);
        {
            // The preference holds "Y" or "N" as a string, and the default "N" keeps GIF auto play
            // off unless the user stored "Y". setAutoGifPlay can change it later.
            final String isAuto = (String) Pref.load(mContext,
                    "pref_key_str_auto_gif_play", "N");
            mStorySummaryAdapter.setGifAuto("Y".equals(isAuto));
        }

        mListView.setAdapter(mStorySummaryAdapter);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setDivider(null);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mShowHideOnScroll = new ShowHideOnScroll(mFab);

        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);

        // Opens the write screen for the current host user with request code 200. A RESULT_OK from
        // it reloads page 0 with the progress view shown.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, GuestbookWriteActivity.class);
                i.putExtra("userId", mHostUserId);
                i.putExtra("name", mAccount.name);
                startActivityForResult(i, 200);
            }
        });

        mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // When scrolling comes to rest and the button is not on screen, the scroll-down
                // handler of mShowHideOnScroll is invoked so the button comes back.
                if (i ==  SCROLL_STATE_IDLE) {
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
        mSpinnerCategory.setOnItemSelectedListener(this);

        // The progress view is shown here and stays up through the country and language fetch.
        // loadStories is later called with showLoading false, and its response handler is what
        // hides the view again.
        setLoading(true);

        // The first list request waits until both the country and language lists are in the
        // adapter. If either fetch fails, the callback never runs and the progress view stays
        // visible.
        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                final String isOptionsSet = (String) Pref.load(mContext,
                        "pref_key_str_story_search_options", null);

                if (isOptionsSet != null) {
                    // Both branches start from page 0 with no callback, whether or not search
                    // options were ever stored.
                    mCurrentPage = 0; // 무조건 0부터 조회.
                    loadStories(mCurrentPage, false, null);
                } else {
                    mCurrentPage = 0;
                    loadStories(mCurrentPage, false, null);
                }
            }
        });

        return v;
    }

    private View createViewForDetail(LayoutInflater inflater){
        // Detail mode reuses the list layout but hides the tab menu and the floating button. It
        // never looks up the category spinner and never registers the close-to-end listener, so no
        // paging happens here.
        final View v = inflater.inflate(R.layout.fragment_story_list, null);

        v.findViewById(R.id.story_tab_menu).setVisibility(View.GONE);

        mApp = (TalkApp) getActivity().getApplication();
        mListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mInfoText = (TextView) v.findViewById(R.id.info_text);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mProgDlg = new ProgressBarDialog(mContext);

        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mFooterProgress);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // A pull-down re-fetches the single entry, and the callback ends the refresh
                // animation on success or error.
                loadGuestbook(mGuestbookCdForDetail, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });

        mStorySummaryAdapter = new GuestBookAdapter(mContext, mGuestBookDb, mCommentDb);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        // Tells the adapter there are no more items to request, because only one entry is ever
        // shown.
        mStorySummaryAdapter.setHasMoreItemsEnd(false);
        mStorySummaryAdapter.setFragment(this);

        {
            final String isAuto = (String) Pref.load(mContext,
                    "pref_key_str_auto_gif_play", "N");
            mStorySummaryAdapter.setGifAuto("Y".equals(isAuto));
        }

        mListView.setAdapter(mStorySummaryAdapter);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setDivider(null);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mFab.setVisibility(View.GONE);

        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                // Loads the entry only after the country and language lists are set on the
                // adapter, as in list mode.
                loadGuestbook(mGuestbookCdForDetail,null);
            }
        });
        return v;
    }

    /**
     * Fetches one entry by its guestbook code and replaces the adapter's items with a list of just
     * that entry. A null code returns at once, without showing progress and without running the
     * callback. Both the success and error listeners hide the progress view, and they run the
     * callback last.
     */
    private void loadGuestbook(Long guestbookCd, final Runnable callback) {
        if (guestbookCd == null) {
            return;
        }

        setLoading(true);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("guestBookCd", guestbookCd);
        } catch (Exception e){}

        AutoLoginRequest req = new AutoLoginRequest (
                mContext
                , Request.Method.POST
                , URL_GUESTBOOK_VIEW
                , jsonObj.toString()
                , new Response.Listener<String>() { // 응답을 받았을 때.
            @Override
            public void onResponse(String response) {
                setLoading(false);

                try {
                    // A response that fails to parse, or that has no guestBookCd, is treated like
                    // an error. Both cases hide the list and show the story_deleted text instead.
                    StorySummary story = new Gson().fromJson(response, StorySummary.class);
                    if (story.guestBookCd == null) {
                        throw new IllegalStateException("failed to load story detail info");
                    }
                    mStorySummaryAdapter.setItems(Lists.newArrayList(story));

                } catch (Exception e) {
                    e.printStackTrace();

                    mInfoText.setText(R.string.story_deleted);
                    setInfoText(true);
                }

                if (callback != null) {
                    callback.run();
                }
            }
        }
                , new Response.ErrorListener() { // 에러 발생시.
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);

                mInfoText.setText(R.string.story_deleted);
                setInfoText(true);

                if (callback != null) {
                    callback.run();
                }
            }
        }
        );

        mApp.getRequestQueue().add(req);
    }

    /**
     * Requests one page of the host user's guestbook. Page 0 clears mLastWriteDtm and replaces the
     * adapter's items, and any later page appends. For example, page 0 returns entries whose last
     * writeDtm is X, so mCurrentPage becomes 1 and the next call sends page 1 with lastDtm X. When
     * showLoading is false, isLoading is still set, so onItemSelected ignores selections while the
     * request is in flight.
     */
    private void loadStories(final int page, boolean showLoading,
                             final Runnable callback) {

        if(page == 0){
            mLastWriteDtm = 0;
        }

        if (showLoading) {
            setLoading(true);
        }
        isLoading = true;

        mSpinnerCategory.getSelectedItemPosition();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("page", page);
            jsonObj.put("lastDtm", mLastWriteDtm);
            jsonObj.put("hostUserId", mHostUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest (
                mContext
                , Request.Method.POST
                , URL_GUESTBOOK_LIST
                , jsonObj.toString()
                , new Response.Listener<String>() { // 응답을 받았을 때.
            @Override
            public void onResponse(String response) {
                // Without an attached context the response is dropped before anything else
                // happens, and the callback does not run either.
                if (mContext == null) {
                    return;
                }

                // The callback runs before the response is parsed. This ends the pull-to-refresh
                // or hides the footer even when the page turns out to be empty.
                if (callback != null) {
                    callback.run();
                }

                // setLoading(false) also clears isLoading here, so an empty or unparseable
                // response still lets later spinner selections and scroll paging start new loads.
                setLoading(false);
                mListView.onRefreshComplete();

                List<StorySummary> summaryList = null;
                try {
                    // A body that is not a JSON array of summaries leaves summaryList null, and
                    // the code below handles that the same as an empty page.
                    summaryList = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>(){}.getType());
                } catch (Exception e) {
                }

                // The empty-state text replaces the list only when page 0 comes back empty or
                // unparseable. An empty later page keeps the entries already shown.
                setInfoText(page == 0 && (summaryList == null || summaryList.isEmpty()));

                if (summaryList == null || summaryList.isEmpty()) {
                    // Marks the end of the data, and the method returns before mCurrentPage or
                    // mLastWriteDtm can change.
                    mStorySummaryAdapter.setHasMoreItemsEnd(false);
                    return;
                }

                if (page == 0) {
                    mStorySummaryAdapter.setItems(summaryList);
                    mListView.setAdapter(mStorySummaryAdapter);
                } else {
                    mStorySummaryAdapter.addItems(summaryList);
                }

                // The counter advances only after a non-empty page has been applied, so the next
                // onCloseToEnd asks for the page after this one.
                mCurrentPage++;

                // The last element's writeDtm becomes the lastDtm sent with the next page request.
                mLastWriteDtm = summaryList.get(summaryList.size() - 1).writeDtm;
                isLoading = false;
            }
        }
                , new Response.ErrorListener() { // 에러 발생시.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the progress view, which also clears isLoading, and warns about the
                // network. mCurrentPage and mLastWriteDtm stay as they were, so the same page is
                // requested next time.
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.run();
                }
            }
        }
        );

        mApp.getRequestQueue().add(req);
    }

    /**
     * Switches between the list and the info text. true hides the list and shows the text, and
     * false does the reverse.
     */
    private void setInfoText(boolean setVisible) {
        mListView.setVisibility(setVisible ? View.GONE : View.VISIBLE);
        mInfoText.setVisibility(setVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the adapter as the user nears the end of the list. It shows the footer spinner and
     * requests mCurrentPage, and the callback hides the footer again whether the request succeeds
     * or fails.
     */
    @Override public boolean onCloseToEnd(long hostItemId, int currentSize) {
        mFooterProgress.setVisibility(View.VISIBLE);
        loadStories(mCurrentPage, false, new Runnable() {
            @Override public void run() {
                mFooterProgress.setVisibility(View.GONE);
            }
        });
        return true;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        this.mContext = context;
        // When the host is MainActivity, the section title is reported with the open_story string.
        if (context instanceof MainActivity) {
            ((MainActivity) context).onSectionAttached(mContext.getString(R.string.open_story));
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A deletion result is handled for any request code. The item is removed only when the
        // returned guestBookCd is present.
        if (resultCode == RESULT_CODE_STORY_DELETED) { // 삭제
            long deletedStoryCd = data.getLongExtra("guestBookCd", -1);
            if (deletedStoryCd != -1) {
                notifyStoryDeleted(deletedStoryCd);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST) { // 번역 등록 요청.
                long reqCd = data.getLongExtra("translationReqCd", -1);
                long storyCd = data.getLongExtra("guestBookCd", -1);
                translationAndRefresh(reqCd, storyCd);
            } else if (requestCode == 200 || requestCode == REQ_CODE_STORY_MODIFY) { // 방명록을 등록/수정했을 때.
                if (mGuestbookCdForDetail != null) {
                    loadGuestbook(mGuestbookCdForDetail, null);
                } else {
                    loadStories(0, true, null);
                }
            }
        }

        if (requestCode == REQ_CODE_SHOW_TRANSLATION_VIEW) {
            // Only result code 2017 from the translation request screen clears the entry's
            // translation request code, both in the adapter and in GuestBookDb.
            if (resultCode == 2017) {
                long reqCd = data.getLongExtra("reqTranslationCd", -1);
                long storyCd = data.getLongExtra("guestBookCd", -1);
                translationDeleteAndRefresh(reqCd, storyCd);
            }
        } else if (requestCode == REQ_CODE_SHOW_CORRECTION_VIEW) {
            // Only result code 10 from the correction screen clears the entry's post code.
            if (resultCode == 10) {
                long itemId = data.getLongExtra("itemId", -1);
                long storyCd = data.getLongExtra("guestBookCd", -1);
                correctionDeleteAndRefresh(itemId, storyCd);
            }
        } else if (requestCode == REQ_CODE_SHOW_POPUP_VIEW ||
                requestCode == REQ_CODE_SHOW_PHOTO_VIEW ||
                requestCode == REQ_CODE_SHOW_YOUTUBE_VIEW){
            // Result 1004 from the popup, photo or video views throws away local state and reloads
            // from page 0, or reloads the single entry in detail mode. Any other result that
            // carries data patches the shown item in place.
            if(resultCode == GuestBookGifviewActivity.RESULT_STORY_DELETE) {
                if (mGuestbookCdForDetail != null) {
                    loadGuestbook(mGuestbookCdForDetail, null);
                } else {
                    mCurrentPage = 0;
                    loadStories(mCurrentPage, true, null);
                }
            }else if (data != null) {
                // Missing extras default to -1 for the code and to 0 for the counts. The comment
                // list is replaced only when isDataChanged is true and a jsonComments string is
                // present.
                long storyCd = data.getLongExtra("guestBookCd", -1);
                int likeCnt = data.getIntExtra("likeCount", 0);
                int sharedCnt = data.getIntExtra("scrapCount", 0);
                int commentsCnt = data.getIntExtra("commentCount", 0);

                boolean isCommentsUpdated = data.getBooleanExtra("isDataChanged", false);
                String likeYn = data.getStringExtra("likeYn");

                if (isCommentsUpdated) {
                    // 코멘트 업데이트가 있었다면.
                    String commentsJson = data.getStringExtra("jsonComments");
                    if (commentsJson != null) {
                        List<StoryComment> updatedComments =
                                new Gson().fromJson(commentsJson, new TypeToken<ArrayList<StoryComment>>(){}.getType());
                        notifyCommentUpdated(storyCd, updatedComments);
                    }
                }

                if (storyCd != -1) {
                    // 코멘트 업데이트가 없더라도 좋아요, 공유 정보는 그 사이에 업데이트가 되었을 수 있으므로
                    // 상세 보기에서 넘어왔을 경우 좋아요/공유 업데이트를 반영한다.
                    notifyCountUpdated(storyCd, likeCnt, commentsCnt, sharedCnt, likeYn);
                }
            }
        }
    }

    /**
     * Removes the first adapter item whose guestBookCd matches. It removes through the iterator so
     * the loop is not broken by the removal, then refreshes the list. If no item matches, nothing
     * changes.
     */
    private void notifyStoryDeleted(long deletedStoryCd) {
        Collection<StorySummary> summaryList = mStorySummaryAdapter.getItems();
        Iterator<StorySummary> listIter = summaryList.iterator();
        while (listIter.hasNext()) {
            StorySummary el = listIter.next();
            if (el.guestBookCd.equals(deletedStoryCd)) {
                listIter.remove();
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces the comment array of the first entry whose code matches with the updated list,
     * converted to an array. Entries whose code or commentList is null are skipped, so an entry
     * with no comment array loaded is left as it was.
     */
    private void notifyCommentUpdated(long storyCd, List<StoryComment> updatedComments) {
        if (mStorySummaryAdapter == null || mStorySummaryAdapter.getItems() == null)
            return;

        Collection<StorySummary> summaryList = mStorySummaryAdapter.getItems();
        Iterator<StorySummary> listIter = summaryList.iterator();
        while (listIter.hasNext()) {
            StorySummary el = listIter.next();
            if (el.guestBookCd == null || el.commentList == null)
                continue;

            if (el.guestBookCd.equals(storyCd)) {
                el.commentList = updatedComments.toArray(new StoryComment[updatedComments.size()]);
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Writes the returned comment and like counts into the first entry whose code matches. likeYn
     * is kept when the caller passes null, as happens when the child screen sent no likeYn extra.
     */
    private void notifyCountUpdated(long storyCd, int updatedLikeCount,
                                    int updatedCommentsCount, int updatedSharedCount, String likeYn) {

        Collection<StorySummary> summaryList = mStorySummaryAdapter.getItems();
        Iterator<StorySummary> listIter = summaryList.iterator();
        while (listIter.hasNext()) {
            StorySummary el = listIter.next();
            if (!el.guestBookCd.equals(storyCd)) {
                continue;
            }

            el.commentCnt = updatedCommentsCount;
            el.likeCnt = updatedLikeCount;

            // 널이 아닐 때만 업데이트.
            if (likeYn != null) {
                el.likeYn = likeYn;
            }

            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Sets the like count and the like flag of the first entry whose code matches, then refreshes
     * the list.
     */
    private void notifyLikeCountUpdated(long storyCd, int updatedLikeCount, String updatedLikeYn) {
        Collection<StorySummary> summaryList = mStorySummaryAdapter.getItems();
        Iterator<StorySummary> listIter = summaryList.iterator();
        while (listIter.hasNext()) {
            StorySummary el = listIter.next();
            if (!el.guestBookCd.equals(storyCd)) {
                continue;
            }

            el.likeCnt = updatedLikeCount;
            el.likeYn = updatedLikeYn;
            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Sets only the comment count of the first entry whose code matches, then refreshes the list.
     */
    private void notifyCommentCountUpdated(long storyCd, int updatedCommentCount) {
        Collection<StorySummary> summaryList = mStorySummaryAdapter.getItems();
        Iterator<StorySummary> listIter = summaryList.iterator();
        while (listIter.hasNext()) {
            StorySummary el = listIter.next();
            if (!el.guestBookCd.equals(storyCd)) {
                continue;
            }

            el.commentCnt = updatedCommentCount;
            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private boolean isLoading = false;
    /**
     * Shows either the progress bar or the list, never both, and keeps isLoading in step with what
     * is shown.
     */
    private void setLoading(boolean loading) {
        this.isLoading = loading;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * A single dialog instance is reused. Passing enable=false dismisses it and ignores the
     * message.
     */
    private void showProgressDlg(String message, boolean enable) {
        if (enable) {
            mProgDlg.setMessage(message);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }


    /**
     * Offers to post the entry for correction, pairing its cached translation with the original
     * text. The translation comes from GuestBookDb, and if it equals the content ignoring case,
     * the method returns without showing the dialog. After the user confirms, the returned post
     * code is saved to GuestBookDb and set on the matching adapter item.
     */
    private void correctionAndRefresh(final StorySummary value) {

        /* 번역 정보 */
        final GuestbookTranslated trans = mGuestBookDb.get(value.guestBookCd);

        if(value.content.toLowerCase().equals(trans.translated.toLowerCase()))
            return;
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);

                JSONObject jsonObj = new JSONObject();

                try {
                    jsonObj.put("title", null);
                    jsonObj.put("point", 0);
                    jsonObj.put("correctionAllow", 3);
                    jsonObj.put("fb", "N");
                    // reqFlag "GBP" and reqCd link the new post to this guestbook entry. sentList
                    // holds one pair, with the translated text as practice and the original
                    // content as native.
                    jsonObj.put("reqFlag", "GBP");
                    jsonObj.put("reqCd", value.guestBookCd);

                    JSONArray sentListArray = new JSONArray();
                    JSONObject sentObj = new JSONObject();
                    sentObj.put("practice", trans.translated);
                    sentObj.put("native", value.content);
                    sentListArray.put(sentObj);
                    jsonObj.put("sentList", sentListArray);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_CONTENT_CORRECTION
                        , jsonObj.toString()
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgressDlg(null, false);

                        // The body is expected to be just the new post code as a number.
                        // Longs.tryParse returns null for any other text, which leads to the
                        // posting_failed message.
                        Long postCd = Longs.tryParse(response);
                        if (postCd != null) {
                            // The post code fills the third slot. The fourth slot gets -1, the
                            // same value the translation paths put in the third slot when they
                            // store only a request code.
                            mGuestBookDb.insertOrUpdate(value.guestBookCd, null, postCd, -1L);

                            for (StorySummary el : mStorySummaryAdapter.getItems()) {
                                if (el.guestBookCd.equals(value.guestBookCd)) {
                                    el.postCd = postCd;
                                    mStorySummaryAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }

                            Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                        , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressDlg(null, false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                }
                );

                mApp.getRequestQueue().add(req);
            }
        });

        builder.show();

    }

    /**
     * Handles a successful return from the translation request write screen. A request code above
     * -1 is set on the matching entry and stored in GuestBookDb, and a missing extra arrives as -1
     * and only shows the request_failed message.
     */
    private void translationAndRefresh(Long reqCd, Long storyCd) {
        if (reqCd > -1) {
            for (StorySummary el : mStorySummaryAdapter.getItems()) {
                if (el.guestBookCd.equals(storyCd)) {
                    el.translationReqCd = reqCd;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The request code fills the fourth slot and -1 fills the post code slot, the mirror
            // of what correctionAndRefresh stores.
            mGuestBookDb.insertOrUpdate(storyCd, null, -1L, reqCd);

            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the entry's translation request code in the adapter and writes 0 into the request
     * code slot of GuestBookDb. A code of -1, meaning the extra was missing, only shows an error
     * message.
     */
    private void translationDeleteAndRefresh(Long reqCd, Long storyCd) {
        if (reqCd > -1) {
            for (StorySummary el : mStorySummaryAdapter.getItems()) {
                if (el.guestBookCd.equals(storyCd)) {
                    el.translationReqCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mGuestBookDb.insertOrUpdate(storyCd, null, -1L, 0L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the entry's post code in the adapter and writes 0 into the post code slot of
     * GuestBookDb. A missing itemId extra arrives as -1 and only shows an error message.
     */
    private void correctionDeleteAndRefresh(Long postCd, Long storyCd){
        if (postCd > -1) {
            for (StorySummary el : mStorySummaryAdapter.getItems()) {
                if (el.guestBookCd.equals(storyCd)) {
                    el.postCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mGuestBookDb.insertOrUpdate(storyCd, null, 0L, -1L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the practice detail as "practice_me" for the given post code. The guestBookCd extra is
     * sent along so the result can name the entry to update.
     */
    private void startCorrectionViewActivity(long practiceMeCd, long storyCd) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", practiceMeCd);
        intent.putExtra("postType", "practice_me");
        intent.putExtra("guestBookCd", storyCd);
        startActivityForResult(intent, REQ_CODE_SHOW_CORRECTION_VIEW);
    }

    /**
     * Opens the translation request detail. Its result comes back under
     * REQ_CODE_SHOW_TRANSLATION_VIEW along with the guestBookCd that was sent.
     */
    private void startTranslationViewActivity(long translationReqCd, long storyCd) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("translationReqCd", translationReqCd);
        intent.putExtra("guestBookCd", storyCd);
        startActivityForResult(intent, REQ_CODE_SHOW_TRANSLATION_VIEW);
    }


    /**
     * After the first event, each spinner selection reloads from page 0 with the progress view
     * shown. A selection made while a load is in flight is dropped, not queued.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if(isFirstSelection == false){
            if(isLoading == true)
                return;
            mCurrentPage = 0;
            loadStories(mCurrentPage, true, null);
        }
        else{
            isFirstSelection = false;
        }
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * value.postCd and value.translationReqCd are unboxed into long parameters here and in the
     * next method, so each item passed in must already carry the code.
     */
    @Override public void onCorrectionViewClicked(StorySummary value) {
        startCorrectionViewActivity(value.postCd, value.guestBookCd);
    }

    @Override public void onTranslationViewClicked(StorySummary value) {
        startTranslationViewActivity(value.translationReqCd, value.guestBookCd);
    }

    /**
     * Opens the entry popup with its counts and native language. isOwner is true when the entry's
     * hostUserId equals the signed-in account's userId.
     */
    @Override
    public void onStoryPopupViewClick(StorySummary value, int commentsCount){
        Intent i = new Intent(mContext, GuestBookPopupActivity.class);
        i.putExtra("likeCount", value.likeCnt);
        i.putExtra("commentCount", value.commentCnt);
        i.putExtra("guestBookCd", value.guestBookCd);
        i.putExtra("nativeLang", value.nativeLang);
        i.putExtra("isOwner", value.hostUserId.equals(mAccount.userId));

        startActivityForResult(i, REQ_CODE_SHOW_POPUP_VIEW);
    }


    /**
     * Reads the target user's settings and runs availCallback only when they allow a new penpal.
     * An unparseable body, a null result, or a refusal runs invalidCallback. A network error shows
     * the network toast and then also runs invalidCallback.
     */
    private void isNewPenpalAvailable(final Long userId, final Runnable availCallback, final Runnable invalidCallback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://server.example:9002/user/setup/view"
                , payload.toString()
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Settings setting;
                try {
                    setting = new Gson().fromJson(response, Settings.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    setting = null;
                }

                if (setting == null) {
                    if (invalidCallback != null) {
                        invalidCallback.run();
                    }
                    return;
                }

                if (setting.isNewPenpalAvailable()) {
                    if (availCallback != null) {
                        availCallback.run();
                    }
                } else {
                    if (invalidCallback != null) {
                        invalidCallback.run();
                    }
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                if (invalidCallback != null) {
                    invalidCallback.run();
                }
            }
        }
        );

        mApp.getRequestQueue().add(req);
    }


    /**
     * Shows the progress dialog, checks the target user's settings, and then checks whether the
     * local penpal function is allowed before sending the request. On a network error during the
     * check, the network toast and the penpal_rejector toast both appear.
     */
    @Override public void onPenpalClicked(final long userId) {
        showProgressDlg(mContext.getString(R.string.wait_a_moment), true);

        final JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The availability check runs first. The progress dialog shown above is dismissed by
        // requestPenpal's listeners, when the function is not allowed, or by the rejection callback.
        isNewPenpalAvailable(userId, new Runnable() {
            @Override
            public void run() {
                if (Pref.isPossibleFunction(mContext, 2)) {
                    requestPenpal(json);
                } else {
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

    /**
     * Sends the penpal request built in onPenpalClicked. The body is read with
     * Boolean.parseBoolean, so only the text "true", in any letter case, counts as success. Any
     * other body shows the already_penpal message.
     */
    private void requestPenpal(JSONObject json) {
        AutoLoginRequest req = new AutoLoginRequest (mContext, Request.Method.POST, URL_PENPAL_REQUEST
                , json.toString(), new Response.Listener<String>() { // 응답을 받았을 때.
            @Override
            public void onResponse(String response) {
                showProgressDlg(null, false);

                if (Boolean.parseBoolean(response)) {
                    Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                }
            }
        }
                , new Response.ErrorListener() { // 에러 발생시.
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(null, false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        }
        );

        mApp.getRequestQueue().add(req);
    }

    @Override public void onCorrectionClicked(StorySummary value) {
        correctionAndRefresh(value);
    }

    /**
     * Asks whether to request a native translation of the entry. If it has both a picture and
     * non-empty content, an extra image button appears and the main button is relabeled as text
     * posting. With a picture and empty content, there is only the main button and it sends type
     * "image". Without a picture, the type is "text".
     */
    @Override public void onTranslateClicked(final StorySummary value) {
        String textPostingLabel = mContext.getString(R.string.post);
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.request_native_translate);
        builder.setNegativeButton(android.R.string.cancel, null);

        // 이미지 요청은 본문 있을 때만.
        if (value.picNm != null && !value.picNm.isEmpty() && !value.content.isEmpty()) {
            textPostingLabel = mContext.getString(R.string.text_posting);
            builder.setNeutralButton(mContext.getString(R.string.image_posting), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                    i.putExtra("requestCode", REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST);
                    // The whole entry is passed to the write screen as Gson JSON. The requestCode
                    // extra repeats the request code so the write screen can read it.
                    i.putExtra("summary", new Gson().toJson(value));
                    i.putExtra("type", "image");
                    startActivityForResult(i, REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST);
                }
            });
        }

        builder.setPositiveButton(textPostingLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                i.putExtra("requestCode", REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST);
                i.putExtra("summary", new Gson().toJson(value));
                i.putExtra("type", (value.picNm != null && !value.picNm.isEmpty() && value.content.isEmpty()) ? "image" : "text");
                startActivityForResult(i, REQ_CODE_WRITE_TRANSLATE_STROY_REQUEST);
            }
        });
        builder.show();
    }

    /**
     * 서버로 부터 국가 정보를 읽어온다.
     */
    private void loadNationAndLanguageInfo(final Runnable callback) {
        // Handler() with no arguments binds to the looper of the calling thread, which is the main
        // thread when this is reached from view creation. A null msg.obj means the country fetch
        // failed: a toast is shown and neither the language fetch nor the callback runs.
        LocaleUtil.fetchCountry(mContext, new Handler() {
            @Override public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    return;
                }

                mStorySummaryAdapter.setNation((List) msg.obj);

                // The language list is requested in the device's current language. The callback
                // runs only when a non-empty list has been set on the adapter.
                TranslateExecutor.getLanguages(mContext,
                        Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
                            @Override public void onFetchLanguages(List<LanguagesResource> languagesResources) {
                                if (languagesResources == null || languagesResources.isEmpty()) {
                                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                mStorySummaryAdapter.setLanguage(languagesResources);

                                if (callback != null) {
                                    callback.run();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Can be called before the view exists. The adapter is then still null, so the call does
     * nothing, and the stored preference is applied when the view is created.
     */
    public void setAutoGifPlay(boolean isAutoPlay) {
        if (mStorySummaryAdapter != null) {
            mStorySummaryAdapter.setGifAuto(isAutoPlay);
        }
    }

}
