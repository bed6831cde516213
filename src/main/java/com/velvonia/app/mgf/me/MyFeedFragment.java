/*
 * Shows a user's content page inside a parent fragment. It is either a news feed (menu tab 1) or
 * the user's own page (menu tab 2), which adds a profile header, sub tabs for stories, debates,
 * corrections and translations, and a list, grid or guest book view for stories. A single
 * pull-to-refresh list swaps among six adapters, plus a one-row text adapter for empty states.
 * loadStories picks the endpoint and request keys from mCurrentMyPageMenuTab, mSubContentTab and
 * mStoryViewType, parses the JSON reply with Gson, and pages forward with mCurrentPage and, for
 * stories, the write time of the last item. Detail and write screens are started through the
 * parent fragment with request codes, and onActivityResult maps those codes back onto in-place
 * edits of adapter items and the local story and guest book databases.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.AgoraAdapter;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangePracticeCorrectionAdapter;
import com.velvonia.app.mgf.adapter.ExchangeTranslationMySimPleAdapter;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.adapter.StoryGridAdapter;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.adapter.UserProfileAdapter;
import com.velvonia.app.mgf.agora.AgoraDetailActivity;
import com.velvonia.app.mgf.agora.AgoraWriteActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.ExchangeMySummary;
import com.velvonia.app.mgf.data.ExchangePostSummary;
import com.velvonia.app.mgf.data.GuestbookTranslated;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.StoryTranslated;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestWriteActivity;
import com.velvonia.app.mgf.exchange.ExchangeWritePostActivity;
import com.velvonia.app.mgf.guestbook.GuestBookDb;
import com.velvonia.app.mgf.guestbook.GuestBookPopupActivity;
import com.velvonia.app.mgf.guestbook.GuestbookWriteActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.SliderListActivity;
import com.velvonia.app.mgf.story.StoryDb;
import com.velvonia.app.mgf.story.StoryDetailActivity;
import com.velvonia.app.mgf.story.StoryPhotoviewActivity;
import com.velvonia.app.mgf.story.StoryWriteActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.story.UserStoryPopupActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each story and guest book callback interface is implemented once here. StorySummaryAdapter and
 * GuestBookAdapter call the same methods, so each handler branches on mStoryViewType to decide
 * whether the item is a story keyed by storyCd or a guest book entry keyed by guestBookCd.
 */
public class MyFeedFragment extends Fragment implements
        View.OnClickListener,
        BaseLazyLoadAdapter.OnCloseToEndListener,
        StorySummaryAdapter.OnCorrectionClickedListener,
        StorySummaryAdapter.OnTranslateClickedListener,
        StorySummaryAdapter.OnPenpalClickedListener,
        StorySummaryAdapter.OnCorrectionViewClickListener,
        StorySummaryAdapter.OnTranslationViewClickListener,
        StorySummaryAdapter.OnStoryPopupViewClickListener,
        StorySummaryAdapter.OnReloadListener,
        StoryGridAdapter.OnItemClickListener,
        GuestBookAdapter.OnCorrectionClickedListener,
        GuestBookAdapter.OnTranslateClickedListener,
        GuestBookAdapter.OnPenpalClickedListener,
        GuestBookAdapter.OnCorrectionViewClickListener,
        GuestBookAdapter.OnTranslationViewClickListener,
        GuestBookAdapter.OnStoryPopupViewClickListener {

    /**
     * loadStories uses the news feed endpoint on the story tab when the menu tab is 1. The four
     * count endpoints that follow are chosen by getStoryCount from mSubContentTab.
     */
    public static final String URL_NEWSFEED_LIST = "https://api.talkfeed.example:9002/mypage/newsfeed/list";
    public static final String URL_TODAY_HASHTAG = "https://api.talkfeed.example:9002/story/hashtag/grid/lastdtm";
    public static final String URL_MY_STORY_COUNT = "https://api.talkfeed.example:9002/meetpeople/story/cnt";
    public static final String URL_MY_DEBATE_COUNT = "https://api.talkfeed.example:9002/agora/my/cnt";
    public static final String URL_MY_CORRECTION_COUNT = "https://api.talkfeed.example:9002/le/practice/mypractice/cnt";
    public static final String URL_MY_TRANSLATION_COUNT = "https://api.talkfeed.example:9002/le/translation/mylist/cnt";

    /**
     * URL_STORY_VIEW fetches a single story for loadStory. On the story tab, mStoryViewType
     * chooses among the list, grid and guest book endpoints. URL_CONTENT_CORRECTION receives
     * correction posts made from guest book entries.
     */
    public static final String URL_STORY_VIEW = "https://api.talkfeed.example:9002/story/view";
    public static final String URL_STORY_LIST = "https://api.talkfeed.example:9002/meetpeople/story/list";
    public static final String URL_STORY_GRID = "https://api.talkfeed.example:9002/meetpeople/story/grid";
    public static final String URL_GUEST_BOOK_LIST = "https://api.talkfeed.example:9002/mypage/guestbook/list/lastdtm";
    public static final String URL_CONTENT_CORRECTION = "https://api.talkfeed.example:9002/le/post/registration/common";

    /**
     * Endpoints for the three non-story sub tabs, chosen in loadStories by mSubContentTab.
     */
    public static final String URL_MYPAGE_DEBATE = "https://api.talkfeed.example:9002/agora/my/list";
    public static final String URL_MYPAGE_CORRECTION = "https://api.talkfeed.example:9002/le/practice/mypractice/user/list";
    public static final String URL_MYPAGE_TRANSLATION = "https://api.talkfeed.example:9002/le/translation/user/list";

    /**
     * Sub tab values held in mSubContentTab. setListTab switches among them, the parent's setPage
     * receives them, and the contentTab argument can preselect one.
     */
    public static final int TAB_CONTENT_STORY = 1;
    public static final int TAB_CONTENT_DEBATE = 2;
    public static final int TAB_CONTENT_CORRECTION = 3;
    public static final int TAB_CONTENT_TRANSLATION = 4;

    /**
     * Story display modes held in mStoryViewType. They choose the story endpoint and the adapter
     * that receives the items. The guest value also switches the request key to hostUserId and
     * sends results to the guest book half of onActivityResult.
     */
    public static final int STORY_VIEW_TYPE_LIST = 1;
    public static final int STORY_VIEW_TYPE_GRID = 2;
    public static final int STORY_VIEW_TYPE_GUEST = 3;

    /**
     * REQ_CODE_STORY_DETAIL is used by onItemClicked and makes onActivityResult reload the
     * stories. REQ_ACCOUNT_PROFILE comes from the header's edit button and makes it reload the
     * profile. REQ_USER_POPUP is the code showPopupView uses.
     */
    public static final int REQ_CODE_STORY_DETAIL = 222;
    public static final int REQ_FEED_POPUP = 3;
    public static final int REQ_USER_POPUP = 4;
    public static final int REQ_ACCOUNT_PROFILE = 5;

    private Context mContext;
    private TalkApp mApp;
    private PullToRefreshListView mListView;
    /**
     * mFooterProgress is a spinner created in code, added as the list footer and shown during
     * every load. mProgress is the full-screen spinner that setLoading swaps with the list.
     */
    private ProgressBar mProgress, mFooterProgress;
    private ShowHideOnScroll mShowHideOnScroll;
    /**
     * Shown in place of the list only when the news feed (menu tab 1) comes back empty.
     */
    private View mFeedEmpty;

    private AgoraAdapter mDebateAdapter;
    private ExchangePracticeCorrectionAdapter mCorrectionAdapter;
    private ExchangeTranslationMySimPleAdapter mTranslationAdapter;
    private StorySummaryAdapter mStorySummaryAdapter;
    private GuestBookAdapter mGuestBookAdapter;
    private StoryGridAdapter mStoryGridAdapter;

    /**
     * Id of the user whose content is loaded. onCreateView seeds it from the saved account, and
     * setUser can replace it.
     */
    private long mCurrentUserId = -1L;
    /**
     * Next page number to request. Each successful loadStories reply sets it to the fetched page
     * plus one. Full reloads write 0 into it inside the call expression, before the request
     * starts.
     */
    private int mCurrentPage = 0;
    /**
     * A value of 1 means the news feed, with no header and the news feed item type. A value of 2
     * means the user's own page, with profile header and sub tabs. It is read from the tabPosition
     * argument and defaults to 2.
     */
    private int mCurrentMyPageMenuTab = 2;
    /**
     * Write time of the last story on the previous page. loadStories sends it as lastDtm for every
     * page after 0, so story paging continues from there. Only story replies update it.
     */
    private long mLastWriteDtm = 0L;
    /**
     * True while a loadStories request is pending. onCloseToEnd checks it, so scrolling near the
     * end does not queue a second request for the same page.
     */
    private boolean isLoading = false;

    private ImageView mStoryDateOrder, mStoryLikeOrder;
    private ViewGroup mStoryOrderLayout;
    private LinearLayout mStoryTabMenu;
    private FloatingActionButton mActionButton;

    private RecyclerView mPhotoListView;
    private View mHeader;
    private AccountStory mCurrentUser;
    private UserProfileAdapter mPhotoAdapter;
    private TextView mContentCount;
    private FadeInNetworkImageView mBackgroundImageView;
    /**
     * mPreStoryViewType records the view type that was in use before each switch to another one.
     */
    private int mStoryViewType = STORY_VIEW_TYPE_LIST;
    private int mPreStoryViewType = STORY_VIEW_TYPE_LIST;

    private TextView mTabList, mTabGrid, mTabStory, mTabGuest, mTabDebate, mTabCorrection, mTabTranslation;
    private int mSubContentTab = TAB_CONTENT_STORY;
    /**
     * Sent as orderBy on menu tab 2. The date button sets 1 only when the value is 0 and sets 0
     * otherwise. The like button sets 11 only when the value is 10 and sets 10 otherwise. So from
     * a date order, the first like tap gives 10.
     */
    private int mStoryOrderType = 0;
    private CommentDb mCommentDb;
    private StoryDb mStoryDb;
    private GuestBookDb mGuestBookDb;
    private ProgressBarDialog mProgDlg;
    private List<Country> mCountryList;
    private List<LanguagesResource> mLanguageList;
    /**
     * Id of a debate, correction or translation to open at once, read a single time from the
     * arguments; 0 means none.
     */
    private Long mContentItemId = 0L;
    private Account mAccount;
    private ChatManner mChatManner;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate in the fragment lifecycle, so mContext is already set when
        // the dialog and the three databases are built here. The story and guest book adapters
        // created in onCreateView receive these same database objects.
        mProgDlg = new ProgressBarDialog(mContext);
        mStoryDb = new StoryDb(mContext);
        mGuestBookDb = new GuestBookDb(mContext);
        mCommentDb = new CommentDb(mContext);
        // The saved account is read once and then supplies the email check for writing, the
        // membership flag for ads, and the ids used by count, manner and popup requests.
        mAccount = Account.getSavedAccount(mContext);
    }

    /**
     * Closes the story, comment and guestbook databases opened in onCreate. The adapters built in
     * onCreateView share them, so no adapter may use them after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mSubContentTab = TAB_CONTENT_STORY;
        mStoryDb.close();
        mCommentDb.close();
        mGuestBookDb.close();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_feed, null);

        // getArguments must return a bundle, because tabPosition and subTabPosition are read from
        // it without a null check.
        Bundle bundle = getArguments();
        mApp = (TalkApp) getActivity().getApplication();
        // The page starts on the signed-in user, and setUser can later point it at another id.
        mCurrentUserId = Account.getSavedAccount(mContext).userId;

        mListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        // The footer spinner stays hidden until a load starts, and it is added below the list
        // further down, before any adapter is set.
        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mFeedEmpty = v.findViewById(R.id.empty_feed_view);

        v.findViewById(R.id.search_partner).setOnClickListener(this);
        mCurrentMyPageMenuTab = bundle.getInt("tabPosition", 2);
        mStoryViewType = bundle.getInt("subTabPosition", STORY_VIEW_TYPE_LIST);
        // Content-tab arguments are honoured once per parent. The parent's getMyStoryBundle flag
        // is checked and then set, so recreating this view does not reopen the same detail screen.
        // The cast assumes the parent is a NewMyPageFragment whenever the menu tab is 2.
        if (mCurrentMyPageMenuTab == 2 && !((NewMyPageFragment) getParentFragment()).getMyStoryBundle()) {
            mSubContentTab = bundle.getInt("contentTab", TAB_CONTENT_STORY);
            mContentItemId = bundle.getLong("itemId", 0);
            ((NewMyPageFragment) getParentFragment()).setUsedMyStoryBundle(true);
        }

        // A positive item id opens its detail screen right away; the story tab does nothing here.
        // Codes 901 and 1020 are the same ones the debate and correction item clicks below use, so
        // their results are handled alike.
        if (mContentItemId > 0L) {
            switch (mSubContentTab) {
                case TAB_CONTENT_STORY:
                    break;
                case TAB_CONTENT_DEBATE:
                    Intent intent = new Intent(mContext, AgoraDetailActivity.class);
                    intent.putExtra("agoraCd", mContentItemId);
                    getParentFragment().startActivityForResult(intent, 901);
                    break;
                case TAB_CONTENT_CORRECTION:
                    intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                    intent.putExtra("itemId", mContentItemId);
                    intent.putExtra("postType", "practice_me");
                    intent.putExtra("enableViewPager", false);
                    getParentFragment().startActivityForResult(intent, 1020);
                    break;
                case TAB_CONTENT_TRANSLATION:
                    intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
                    intent.putExtra("translationReqCd", mContentItemId);
                    getParentFragment().startActivityForResult(intent, 2);
                    break;
            }
        }

        // The profile header and the sub-tab bar exist only on menu tab 2. On other tabs, mHeader
        // and all the tab views stay null, and setListTab, setViewTypeTab, refreshUserInfo,
        // refreshPoint and the manner display all read them.
        if (mCurrentMyPageMenuTab == 2) {
            mHeader = inflater.inflate(R.layout.header_my_story, null);
            mBackgroundImageView = (FadeInNetworkImageView) mHeader.findViewById(R.id.profile_background);
            mBackgroundImageView.setDefaultImageResId(R.drawable.profile_default_background);
            mContentCount = (TextView) mHeader.findViewById(R.id.content_count);
            mStoryOrderLayout = (ViewGroup) mHeader.findViewById(R.id.story_order_layout);
            mStoryDateOrder = (ImageView) mHeader.findViewById(R.id.story_date_order);
            mStoryLikeOrder = (ImageView) mHeader.findViewById(R.id.story_like_order);
            mTabList = (TextView) mHeader.findViewById(R.id.tab_list);
            mTabGrid = (TextView) mHeader.findViewById(R.id.tab_grid);
            mTabGuest = (TextView) mHeader.findViewById(R.id.tab_guest);

            mTabStory = (TextView) mHeader.findViewById(R.id.tab_story);
            mTabDebate = (TextView) mHeader.findViewById(R.id.tab_debate);
            mTabCorrection = (TextView) mHeader.findViewById(R.id.tab_correction);
            mTabTranslation = (TextView) mHeader.findViewById(R.id.tab_translation);
            mStoryTabMenu = (LinearLayout) mHeader.findViewById(R.id.story_tab_menu);
            // The story sub tab starts selected, and setListTab later reselects whichever tab
            // mSubContentTab holds.
            mTabStory.setSelected(true);

            mStoryDateOrder.setOnClickListener(this);
            mStoryLikeOrder.setOnClickListener(this);

            mTabStory.setOnClickListener(this);
            mTabDebate.setOnClickListener(this);
            mTabCorrection.setOnClickListener(this);
            mTabTranslation.setOnClickListener(this);

            mTabList.setOnClickListener(this);
            mTabGrid.setOnClickListener(this);
            mTabGuest.setOnClickListener(this);


            mDebateAdapter = new AgoraAdapter(mContext, 1);
            mCorrectionAdapter = new ExchangePracticeCorrectionAdapter(mContext);
            // Each paged adapter reports that the user has scrolled close to the end through
            // onCloseToEnd, which loads mCurrentPage.
            mCorrectionAdapter.setOnCloseToEndListener(this);
            mTranslationAdapter = new ExchangeTranslationMySimPleAdapter(mContext);
            mTranslationAdapter.setOnCloseToEndListener(this);

            mCorrectionAdapter.setFragment(getParentFragment(), 1);
            // A correction row opens its post detail with code 1020 and with the pager turned off.
            mCorrectionAdapter.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                    intent.putExtra("itemId", ((ExchangePostSummary) mCorrectionAdapter.getItem(position)).postCd);
                    intent.putExtra("postType", "practice_me");
                    intent.putExtra("enableViewPager", false);
                    getParentFragment().startActivityForResult(intent, 1020);
                }
            });

            // Debates need country data, and the correction and translation lists need language
            // names; they receive them once both lookups succeed. This lookup runs only on menu
            // tab 2. A second one at the end of this method starts the first load.
            loadNationAndLanguageInfo(new Runnable() {
                @Override
                public void run() {
                    mDebateAdapter.setNation(mCountryList);
                    mCorrectionAdapter.setLanguageList(mLanguageList);
                    mTranslationAdapter.setLanguageList(mLanguageList);
                }
            });

            mDebateAdapter.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AgoraSummary itemClick = (AgoraSummary) mDebateAdapter.getItem(position);
                    Intent intent = new Intent(mContext, AgoraDetailActivity.class);
                    intent.putExtra("agoraCd", itemClick.agoraCd);
                    getParentFragment().startActivityForResult(intent, 901);
                }
            });
            mDebateAdapter.setOnCloseToEndListener(this);

            // The header photo strip shows the signed-in user's pictures. Tapping any photo opens
            // the photo viewer with the whole profile as JSON; the tapped URL is not passed.
            mPhotoAdapter = new UserProfileAdapter(mContext, Account.getSavedAccount(mContext).userId, false);
            mPhotoAdapter.setOnPhotoClickListener(new UserProfileAdapter.OnPhotoItemClickListener() {
                @Override
                public void onPhotoClicked(String url) {
                    Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);
                    intent.putExtra("jsonAccount", new Gson().toJson(mCurrentUser));
                    startActivity(intent);
                }
            });
            mPhotoListView = (RecyclerView) mHeader.findViewById(R.id.profile_list);
            mPhotoListView.setAdapter(mPhotoAdapter);
            mPhotoListView.setOnTouchListener(null);
        }

        // Menu tab 1 uses the news feed item type and every other tab uses the user story type.
        // This adapter and the guest book adapter both get the comment database, and each also
        // gets its own translation store.
        mStorySummaryAdapter = new StorySummaryAdapter(mContext, mCurrentMyPageMenuTab == 1 ? StorySummaryAdapter.TYPE_NEWS_FEED : StorySummaryAdapter.TYPE_USER_STORY, mStoryDb, mCommentDb);
        mStorySummaryAdapter.setOnCloseToEndListener(this);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        mStorySummaryAdapter.setOnReloadListener(this);
        mStorySummaryAdapter.setFragment(getParentFragment());
        // GIF autoplay comes from a Y/N preference that defaults to N. setAutoGifPlay can later
        // change it for the story adapter only.
        mStorySummaryAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mGuestBookAdapter = new GuestBookAdapter(mContext, mGuestBookDb, mCommentDb);
        mGuestBookAdapter.setOnTranslateClickedListener(this);
        mGuestBookAdapter.setOnCorrectionClickedListener(this);
        mGuestBookAdapter.setOnPenpalClickedListener(this);
        mGuestBookAdapter.setOnCorrectionViewClickListener(this);
        mGuestBookAdapter.setOnTranslationViewClickListener(this);
        mGuestBookAdapter.setOnStoryPopupViewClickListener(this);
        mGuestBookAdapter.setOnCloseToEndListener(this);
        mGuestBookAdapter.setFragment(getParentFragment());
        mGuestBookAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mStoryGridAdapter = new StoryGridAdapter(mContext);
        mStoryGridAdapter.setOnItemClickListener(this);
        mStoryGridAdapter.setOnCloseToEndListener(this);

        // The footer is added before any adapter is attached to the list.
        mListView.getRefreshableView().addFooterView(mFooterProgress);
        mActionButton = (FloatingActionButton) v.findViewById(R.id.fab);
        // The write button appears only on menu tabs 1 and 2, and the show-on-scroll helper is
        // created only then. On other tabs mShowHideOnScroll stays null, so the touch listener set
        // below is null.
        if (mCurrentMyPageMenuTab == 2 || mCurrentMyPageMenuTab == 1) {
            if (mStoryOrderLayout != null) mStoryOrderLayout.setVisibility(View.VISIBLE);
            mShowHideOnScroll = new ShowHideOnScroll(mActionButton);
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writing requires a verified email; when checkEmailVerification fails, the
                    // click stops here.
                    if (!Account.checkEmailVerification(mContext, mAccount.email))
                        return;

                    // The write screen depends on the sub tab and, for stories, on the view type.
                    // Each request code has a matching onActivityResult branch. Codes 101, 301,
                    // 1010 and 1 move the parent to its content page on the right sub tab, and
                    // code 200 reloads the guest book.
                    switch (mSubContentTab) {
                        case TAB_CONTENT_STORY:
                            switch (mStoryViewType) {
                                case STORY_VIEW_TYPE_LIST:
                                case STORY_VIEW_TYPE_GRID:
                                    getParentFragment().startActivityForResult(new Intent(mContext, StoryWriteActivity.class), 101);
                                    return;
                                case STORY_VIEW_TYPE_GUEST: {
                                    Intent intent = new Intent(mContext, GuestbookWriteActivity.class);
                                    intent.putExtra("userId", mAccount.userId);
                                    intent.putExtra("name", mAccount.name);
                                    getParentFragment().startActivityForResult(intent, 200);
                                    return;
                                }
                                default:
                                    return;
                            }
                        case TAB_CONTENT_DEBATE:
                            getParentFragment().startActivityForResult(new Intent(mContext, AgoraWriteActivity.class), 301);
                            break;
                        case TAB_CONTENT_CORRECTION:
                            getParentFragment().startActivityForResult(new Intent(mContext, ExchangeWritePostActivity.class), 1010);
                            break;
                        case TAB_CONTENT_TRANSLATION:
                            getParentFragment().startActivityForResult(new Intent(mContext, ExchangeTranslationRequestWriteActivity.class), 1);
                            break;
                    }
                }
            });
            mActionButton.setVisibility(View.VISIBLE);
        } else {
            mActionButton.setVisibility(View.GONE);
        }

        // Forwards touches on the list to the helper that shows or hides the write button; on tabs
        // without it the listener is null.
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.getRefreshableView().setDivider(null);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Pull to refresh resets the page to 0 without the full-screen spinner and, on menu tab 2,
        // then refreshes the profile header. onRefreshComplete is in the callback, which
        // loadStories runs after a reply and after a network error, so the pull indicator closes
        // either way.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadStories(false, mCurrentUserId, mCurrentPage = 0, new Runnable() {
                    @Override
                    public void run() {
                        if (2 == mCurrentMyPageMenuTab) {
                            reloadUserInfo();
                        }
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });
        // The header joins the list only on menu tab 2, and the view-type tab matching
        // subTabPosition is highlighted.
        if (2 == mCurrentMyPageMenuTab) {
            mListView.getRefreshableView().addHeaderView(mHeader);
            setViewTypeTab(mStoryViewType);
        }
        // The first content load waits for the country and language data. setUser runs only after
        // both lookups succeed; if either fails, only a toast appears and no load starts from
        // here.
        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                setUser(mCurrentUserId);
            }
        });
        return v;
    }


    /**
     * Swaps the full-screen spinner and the list. It leaves the footer spinner and the empty-feed
     * view as they are.
     */
    private void setLoading(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    public void setUser(long userId) {
        setUser(userId, true);
    }

    /**
     * On menu tab 2 this fetches the header profile without the full-screen spinner, then lets
     * setListTab reload the current sub tab from page 0. Other tabs reset mCurrentPage and load
     * with the full-screen spinner.
     */
    public void setUser(long userId, boolean changeUser) {
        mCurrentUserId = userId;
        if (2 == mCurrentMyPageMenuTab) {
            loadUserInfo(mCurrentUserId, false);
            setListTab(mSubContentTab);
        } else {
            mCurrentPage = 0;
            loadStories(true, userId, mCurrentPage, null);
        }
    }

    /**
     * Refetches the profile of mCurrentUserId and redraws the header. Unlike loadUserInfo, it
     * neither refreshes the manner score nor touches the loading state. An empty reply clears
     * mCurrentUser but leaves the header as it was.
     */
    public void reloadUserInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", mCurrentUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/meetpeople/people", jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mContext == null) return;
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    mCurrentUser = null;
                } else {
                    mCurrentUser = new Gson().fromJson(response, AccountStory.class);
                    refreshUserInfo(mCurrentUser);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Starts one page request for the current menu tab, sub tab and view type, then fills or
     * extends the matching adapter with the reply. changeUser adds the full-screen spinner. Page 0
     * replaces the items and later pages append. The callback runs after a reply has been applied
     * and after a network error. mCurrentPage becomes page + 1 only on success, so a failed page
     * is requested again on the next end-of-list event.
     */
    public void loadStories(final boolean changeUser, long userId, final int page, final Runnable callback) {
        // isLoading is raised before the request is queued, and both listeners lower it.
        isLoading = true;
        if (changeUser) {
            setLoading(true);
        }

        mFooterProgress.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        String url = "";
        try {
            // The guest book is requested by page owner (hostUserId) and every other list by
            // userId. lastDtm is 0 for page 0, so a fresh load ignores any cursor left from
            // earlier paging. After a first story page whose last item has write time T, page 1
            // sends lastDtm T.
            jsonObject.put(STORY_VIEW_TYPE_GUEST == mStoryViewType && mSubContentTab == TAB_CONTENT_STORY ? "hostUserId" : "userId", userId);
            jsonObject.put("page", page);
            jsonObject.put("lastDtm", page == 0 ? 0L : mLastWriteDtm);
            // orderBy goes out only on menu tab 2, the only tab whose header holds the order
            // buttons.
            if (mCurrentMyPageMenuTab == 2) {
                jsonObject.put("orderBy", mStoryOrderType);
            }

            // On the story tab, menu tab 1 always uses the news feed. Otherwise grid and list
            // views have their own endpoints, and any other view type gets the guest book list.
            // The remaining sub tabs each have one endpoint, and an unknown sub tab leaves url
            // empty.
            switch (mSubContentTab) {
                case TAB_CONTENT_STORY:
                    if (mCurrentMyPageMenuTab == 1) {
                        url = URL_NEWSFEED_LIST;
                    } else {
                        if (STORY_VIEW_TYPE_GRID == mStoryViewType) {
                            url = URL_STORY_GRID;
                        } else if (STORY_VIEW_TYPE_LIST == mStoryViewType) {
                            url = URL_STORY_LIST;
                        } else {
                            url = URL_GUEST_BOOK_LIST;
                        }
                    }
                    break;
                case TAB_CONTENT_DEBATE:
                    url = URL_MYPAGE_DEBATE;
                    break;
                case TAB_CONTENT_CORRECTION:
                    url = URL_MYPAGE_CORRECTION;
                    break;
                case TAB_CONTENT_TRANSLATION:
                    url = URL_MYPAGE_TRANSLATION;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, url, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is applied using mSubContentTab and mStoryViewType as they stand when
                // it arrives, not as they were when the request was sent.
                mFooterProgress.setVisibility(View.GONE);
                if (mContext == null) return;
                switch (mSubContentTab) {
                    case TAB_CONTENT_STORY: {
                        List<StorySummary> storyList = null;
                        // A body that Gson cannot read as a list falls through as null, which the
                        // checks below treat like an empty page.
                        try {
                            storyList = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>() {
                            }.getType());
                        } catch (Exception e) {
                        }
                        // When the first page has no stories, all three story adapters stop asking
                        // for more, an ad is forced in for non-members, and the empty message
                        // replaces the list.
                        if (page == 0) {
                            if (storyList == null || storyList.isEmpty()) {
                                mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                mStoryGridAdapter.setHasMoreItemsEnd(false);
                                mGuestBookAdapter.setHasMoreItemsEnd(false);
                                addNativeAd(true);
                                setStoryListAdapter(true);
                            } else {
                                // The adapter is attached before its items are set. List view uses
                                // setStoryListAdapter(false), which also hides the empty-feed
                                // view; grid and guest views use their own attach helpers.
                                if (STORY_VIEW_TYPE_LIST == mStoryViewType) {
                                    setStoryListAdapter(false);
                                    mStorySummaryAdapter.setItems(storyList);
                                } else if (STORY_VIEW_TYPE_GRID == mStoryViewType) {
                                    setStoryGridAdapter();
                                    mStoryGridAdapter.setItems(storyList);
                                } else if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
                                    setGuestBookAdapter();
                                    mGuestBookAdapter.setItems(storyList);
                                }
                                // The write time of the last item becomes the cursor for the next
                                // page.
                                mLastWriteDtm = storyList.get(storyList.size() - 1).writeDtm;
                                // Only list view inserts ads and stops early on a short page. A
                                // page of fewer than 5 items, say 3, is taken as the last one: an
                                // ad is forced and more-loading stops. A page of 5 or more calls
                                // addNativeAd(false), which inserts an ad only on some page
                                // numbers.
                                if (STORY_VIEW_TYPE_LIST == mStoryViewType) {
                                    if (storyList.size() < 5) {
                                        addNativeAd(true);
                                        mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        addNativeAd(false);
                                    }
                                }
                            }
                        } else {
                            // When a later page comes back empty, paging ends for all three story
                            // adapters and a closing ad is forced in; items already shown stay.
                            if (storyList == null || storyList.isEmpty()) {
                                mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                mStoryGridAdapter.setHasMoreItemsEnd(false);
                                mGuestBookAdapter.setHasMoreItemsEnd(false);
                                addNativeAd(true);
                            } else {
                                // Later pages append to the adapter of the current view type
                                // without attaching it again.
                                if (STORY_VIEW_TYPE_LIST == mStoryViewType) {
                                    mStorySummaryAdapter.addItems(storyList);
                                } else if (STORY_VIEW_TYPE_GRID == mStoryViewType) {
                                    mStoryGridAdapter.addItems(storyList);
                                } else if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
                                    mGuestBookAdapter.addItems(storyList);
                                }
                                mLastWriteDtm = storyList.get(storyList.size() - 1).writeDtm;
                                if (STORY_VIEW_TYPE_LIST == mStoryViewType) {
                                    if (storyList.size() < 5) {
                                        addNativeAd(true);
                                        mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        addNativeAd(false);
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // Debate, correction and translation replies follow the same pattern, without
                    // ads or a cursor update. Page 0 attaches the adapter and replaces its items,
                    // or shows the empty message. Later pages append. An empty or unreadable reply
                    // stops paging.
                    case TAB_CONTENT_DEBATE: {
                        List<AgoraSummary> agoraList = null;
                        try {
                            agoraList = new Gson().fromJson(response, new TypeToken<ArrayList<AgoraSummary>>() {
                            }.getType());
                        } catch (Exception e) {}
                        if (page == 0) {
                            if (agoraList == null || agoraList.isEmpty()) {
                                mDebateAdapter.setHasMoreItemsEnd(false);
                                setStoryListAdapter(true);
                            } else {
                                mListView.setAdapter(mDebateAdapter);
                                mDebateAdapter.setItems(agoraList);
                            }
                        } else {
                            if (agoraList == null || agoraList.isEmpty()) {
                                mDebateAdapter.setHasMoreItemsEnd(false);
                            } else {
                                mDebateAdapter.addItems(agoraList);
                            }
                        }
                        break;
                    }
                    case TAB_CONTENT_CORRECTION:
                        Type type = new TypeToken<List<ExchangePostSummary>>() {
                        }.getType();
                        List<ExchangePostSummary> correctionList = null;
                        try {
                            correctionList = new Gson().fromJson(response, type);
                        } catch (Exception e) {}
                        if (page == 0) {
                            if (correctionList == null || correctionList.isEmpty()) {
                                mCorrectionAdapter.setHasMoreItemsEnd(false);
                                setStoryListAdapter(true);
                            } else {
                                mListView.setAdapter(mCorrectionAdapter);
                                mCorrectionAdapter.setItems(correctionList);
                            }
                        } else {
                            if (correctionList == null || correctionList.isEmpty()) {
                                mCorrectionAdapter.setHasMoreItemsEnd(false);
                            } else {
                                mCorrectionAdapter.addItems(correctionList);
                            }
                        }
                        break;
                    case TAB_CONTENT_TRANSLATION: {
                        List<ExchangeMySummary> translationList;
                        try {
                            Type trType = new TypeToken<List<ExchangeMySummary>>() {
                            }.getType();
                            translationList = new Gson().fromJson(response, trType);
                        } catch (Exception e) {
                            translationList = null;
                        }
                        if (page == 0) {
                            if (translationList == null || translationList.isEmpty()) {
                                mTranslationAdapter.setHasMoreItemsEnd(false);
                                setStoryListAdapter(true);
                            } else {
                                mListView.setAdapter(mTranslationAdapter);
                                mTranslationAdapter.setItems(translationList);
                            }
                        } else {
                            if (translationList == null || translationList.isEmpty()) {
                                mTranslationAdapter.setHasMoreItemsEnd(false);
                            } else {
                                mTranslationAdapter.addItems(translationList);
                            }
                        }
                    }
                    break;
                }
                // After a reply, isLoading is cleared first, then the caller's callback runs, then
                // the list is shown, and last mCurrentPage advances. A callback therefore still
                // sees the old page number.
                isLoading = false;
                if (callback != null) callback.run();

                setLoading(false);
                mCurrentPage = page + 1;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the page number is not advanced, so the next end-of-list event
                // retries the same page. The callback still runs, so a pull to refresh can finish.
                error.printStackTrace();
                isLoading = false;
                mFooterProgress.setVisibility(View.GONE);
                setLoading(false);
                if (mContext == null) return;
                if (callback != null) callback.run();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        }
        );
        mApp.getRequestQueue().add(request);
    }

    /**
     * Shows either the empty state or the story list adapter. An empty news feed hides the list
     * behind mFeedEmpty. An empty list on any other tab stays visible and shows the one-row
     * message that setEmptyText installs.
     */
    private void setStoryListAdapter(boolean isEmpty) {
        if (mContext == null) return;
        setEmptyText(isEmpty);

        if (isEmpty) {
            if (mCurrentMyPageMenuTab == 1) {
                mListView.setVisibility(View.GONE);
                mFeedEmpty.setVisibility(View.VISIBLE);
            } else {
                mFeedEmpty.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        } else {
            mFeedEmpty.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(mStorySummaryAdapter);
            mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
        }
    }

    /**
     * Attaches the grid adapter on the story background colour; the caller sets its items right
     * after.
     */
    private void setStoryGridAdapter() {
        if (mContext == null) return;
        mListView.setAdapter(mStoryGridAdapter);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
    }

    private void setGuestBookAdapter() {
        if (mContext == null) return;
        mListView.setAdapter(mGuestBookAdapter);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
    }

    /**
     * Handles the header buttons and the find-partner button. The order and view-type buttons
     * restart from page 0 with the full-screen spinner.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_partner:
                // Partner search only works when the host is MainActivity, which switches to the
                // people section with showSearch set.
                if (mContext instanceof MainActivity) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showSearch", true);
                    ((MainActivity) mContext).changeFragment(R.id.navi_meet_people, bundle);
                }
                break;
            case R.id.story_date_order:
                // Any value other than 0, including a like order of 10 or 11, moves to 0. So the
                // first date tap after a like order gives 0 and the second gives 1. The like icon
                // returns to its neutral image.
                if (mStoryOrderType == 0) {
                    mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar_sel);
                    mStoryOrderType = 1;
                } else {
                    mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar_nor);
                    mStoryOrderType = 0;
                }
                mStoryLikeOrder.setImageResource(R.drawable.btn_story_like);
                loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                break;
            case R.id.story_like_order:
                // Any value other than 10 moves to 10, so from a date order the first like tap
                // gives 10 and the next gives 11. The calendar icon returns to its neutral image.
                if (mStoryOrderType == 10) {
                    mStoryLikeOrder.setImageResource(R.drawable.btn_story_like_sel);
                    mStoryOrderType = 11;
                } else {
                    mStoryLikeOrder.setImageResource(R.drawable.btn_story_like_nor);
                    mStoryOrderType = 10;
                }
                mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar);
                loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                break;
            // Switching view type records the previous type, highlights the new tab, reloads page
            // 0 and then refreshes the profile header. Tapping the tab already shown does nothing.
            case R.id.tab_list:
                if (mStoryViewType != STORY_VIEW_TYPE_LIST) {
                    mPreStoryViewType = mStoryViewType;
                    mStoryViewType = STORY_VIEW_TYPE_LIST;
                    setViewTypeTab(mStoryViewType);
                    loadStories(true, mCurrentUserId, mCurrentPage = 0, new Runnable() {
                        @Override
                        public void run() {
                            reloadUserInfo();
                        }
                    });
                }
                break;
            case R.id.tab_grid:
                if (mStoryViewType != STORY_VIEW_TYPE_GRID) {
                    mPreStoryViewType = mStoryViewType;
                    mStoryViewType = STORY_VIEW_TYPE_GRID;
                    setViewTypeTab(mStoryViewType);
                    loadStories(true, mCurrentUserId, mCurrentPage = 0, new Runnable() {
                        @Override
                        public void run() {
                            reloadUserInfo();
                        }
                    });
                }
                break;
            case R.id.tab_guest:
                if (mStoryViewType != STORY_VIEW_TYPE_GUEST) {
                    mPreStoryViewType = mStoryViewType;
                    mStoryViewType = STORY_VIEW_TYPE_GUEST;
                    setViewTypeTab(mStoryViewType);
                    loadStories(true, mCurrentUserId, mCurrentPage = 0, new Runnable() {
                        @Override
                        public void run() {
                            reloadUserInfo();
                        }
                    });
                }
                break;
            // Sub-tab buttons reload even when their tab is already selected.
            case R.id.tab_story:
                setListTab(TAB_CONTENT_STORY);
                break;
            case R.id.tab_debate:
                setListTab(TAB_CONTENT_DEBATE);
                break;
            case R.id.tab_correction:
                setListTab(TAB_CONTENT_CORRECTION);
                break;
            case R.id.tab_translation:
                setListTab(TAB_CONTENT_TRANSLATION);
                break;
        }
    }

    /**
     * The adapter's minWriteDtm and page arguments are not used; paging relies on mCurrentPage
     * and, for stories, mLastWriteDtm. While a request is pending the call is dropped, and true is
     * returned either way.
     */
    @Override
    public boolean onCloseToEnd(long minWriteDtm, int page) {
        if (!isLoading)
            loadStories(false, mCurrentUserId, mCurrentPage, null);
        return true;
    }

    /**
     * Keeps the host context for all later work, and sets the page title when the host is a
     * MainActivity or a MyPageActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.onSectionAttached(mContext.getString(R.string.my_page));
        } else if (mContext instanceof MyPageActivity) {
            MyPageActivity activity = (MyPageActivity) context;
            activity.setTitle(getString(R.string.my_page));
        }
    }

    /**
     * Results are split by view type first. In guest book view, codes address guest book entries
     * by guestBookCd and use the guest book database; otherwise they address stories, debates and
     * translations. In each half, a success or failure branch is followed by a separate check of
     * request codes 50 to 54, so one result can pass through both.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
            // A profile edit only needs the header redrawn.
            if (requestCode == REQ_ACCOUNT_PROFILE) {
                reloadUserInfo();
            } else {
                // Result 100 carries the id of an entry deleted elsewhere, which is removed from
                // the list without a reload.
                if (resultCode == 100) {
                    long deleteItemId = data.getLongExtra("guestBookCd", -1L);
                    if (deleteItemId != -1L) {
                        notifyGbDeleted(deleteItemId);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // Code 2 returns from the translation request screen opened by
                    // onTranslateClicked, and its request id is linked to the entry. Code 200
                    // returns from the guest book write screen opened by the write button.
                    if (requestCode == 2) {
                        translationGbAndRefresh(data.getLongExtra("translationReqCd", -1L), data.getLongExtra("guestBookCd", -1L));
                    } else if (requestCode == 200 || requestCode == 90) {
                        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                    }
                }

                // Codes 52 and 51 come from the translation and correction detail screens opened
                // from an entry; only their deletion results clear the link.
                if (requestCode == 52) {
                    if (resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED) {
                        translationGbDeleteAndRefresh(data.getLongExtra("reqTranslationCd", -1L), data.getLongExtra("guestBookCd", -1L));
                    }
                } else if (requestCode == 51) {
                    if (resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
                        correctionGbDeleteAndRefresh(data.getLongExtra("itemId", -1L), data.getLongExtra("guestBookCd", -1L));
                    }
                } else if (requestCode == 50 || requestCode == 53 || requestCode == 54) {
                    if (resultCode == 1004) {
                        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                    } else {
                        if (data != null) {
                            long itemId = data.getLongExtra("guestBookCd", -1L);
                            int likeCount = data.getIntExtra("likeCount", 0);
                            int scrapCount = data.getIntExtra("scrapCount", 0);
                            int commentCount = data.getIntExtra("commentCount", 0);
                            boolean isDataChanged = data.getBooleanExtra("isDataChanged", false);
                            String likeYn = data.getStringExtra("likeYn");
                            if (isDataChanged) {
                                String jsonComments = data.getStringExtra("jsonComments");
                                if (jsonComments != null) {
                                    List<StoryComment> comments = new Gson().fromJson(jsonComments, new TypeToken<ArrayList<StoryComment>>() {
                                    }.getType());
                                    notifyGbCommentUpdated(itemId, comments);
                                }
                            }
                            notifyGbCountUpdated(itemId, likeCount, commentCount, scrapCount, likeYn);
                        }
                    }
                }
            }

        } else {
            // A profile edit refreshes the header and skips all other handling.
            if (requestCode == REQ_ACCOUNT_PROFILE) {
                reloadUserInfo();
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    // Code 0 switches this fragment to the translation tab. Code 1 follows the
                    // translation write screen and asks the parent to show its content page on
                    // that tab.
                    case 0:
                        setListTab(TAB_CONTENT_TRANSLATION);
                        break;
                    case 1:
                        ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, true, TAB_CONTENT_TRANSLATION);
                        break;

                    // After a translation request, the story is marked right away and then page 0
                    // reloads.
                    case 2:
                        translationAndRefresh(data.getLongExtra("translationReqCd", -1L), data.getLongExtra("storyCd", -1L));
                        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                        break;
                    // Code 55 carries only a new comment list for one story.
                    case 55:
                        long itemId = data.getLongExtra("storyCd", -1L);
                        String jsonComments = data.getStringExtra("jsonComments");
                        if (jsonComments != null) {
                            List<StoryComment> comments = new Gson().fromJson(jsonComments, new TypeToken<ArrayList<StoryComment>>() {
                            }.getType());
                            notifyCommentUpdated(itemId, comments);
                        }
                        break;

                    // A story detail result reloads the whole list instead of patching one item.
                    case REQ_CODE_STORY_DETAIL:
                        reloadStories();
                        break;
                    // Opinion and panel counts from the debate detail screen replace those on the
                    // matching row.
                    case 901:
                        if (data != null) {
                            long agoraCd = data.getLongExtra("agoraCd", -1L);
                            int opinionCnt = data.getIntExtra("opinionCnt", 0);
                            int panelCnt = data.getIntExtra("panelCnt", 0);
                            if (agoraCd != -1L) {
                                notifyDataSetChanged(agoraCd, opinionCnt, panelCnt);
                            }
                        }
                        break;
                    case 90:
                        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                        break;
                    // Codes 101, 301 and 1010 follow the write screens started by the floating
                    // button. The parent moves to its content page with -1 for stories and with
                    // the matching sub tab otherwise.
                    case 101:
                        if (getParentFragment() instanceof NewMyPageFragment) {
                            ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, true, -1);
                        }
                        break;
                    // Code 190 refetches one story by id and puts the fresh copy in its place.
                    case 190:
                        loadStory(data.getLongExtra("storyCd", -1L), null);
                        break;
                    case 301:
                        ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, true, TAB_CONTENT_DEBATE);
                        break;
                    case 1010:
                        ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, true, TAB_CONTENT_CORRECTION);
                        break;
                }
            } else {
                // Non-OK results report deletions. A debate is removed by agoraCd. Result 100
                // removes a story using the storyCode extra. A deleted translation request (its
                // result code or 520) clears the link and switches to the translation tab.
                if (resultCode == AgoraDetailActivity.RESULT_DELETE) {
                    long agoraCd = data.getLongExtra("agoraCd", -1L);
                    if (agoraCd != -1L) {
                        notifyDataSetChanged(agoraCd);
                    }
                } else if (resultCode == 100) {
                    long deleteItemId = data.getLongExtra("storyCode", -1L);
                    if (deleteItemId != -1L) {
                        notifyStoryDeleted(deleteItemId);
                    }
                } else if (resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED || resultCode == 520) {
                    setListTab(TAB_CONTENT_TRANSLATION);
                    translationDeleteAndRefresh(data.getLongExtra("reqTranslationCd", -1L), data.getLongExtra("storyCd", -1L));
                }
            }

            // This block runs for every result code, after the branch above.
            if (requestCode == 52) {
                if (resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED)
                    translationDeleteAndRefresh(data.getLongExtra("reqTranslationCd", -1L), data.getLongExtra("storyCd", -1L));
            } else if (requestCode == 51) {
                if (resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
                    correctionDeleteAndRefresh(data.getLongExtra("itemId", -1L), data.getLongExtra("storyCd", -1L));
                }
            } else if (requestCode == 50 || requestCode == 53 || requestCode == 54) {
                if (resultCode == 1004) {
                    loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
                } else {
                    if (data != null) {
                        long itemId = data.getLongExtra("storyCd", -1L);
                        int likeCount = data.getIntExtra("likeCount", 0);
                        int scrapCount = data.getIntExtra("scrapCount", 0);
                        int commentCount = data.getIntExtra("commentCount", 0);
                        boolean isDataChanged = data.getBooleanExtra("isDataChanged", false);
                        String likeYn = data.getStringExtra("likeYn");
                        if (isDataChanged) {
                            String jsonComments = data.getStringExtra("jsonComments");
                            if (jsonComments != null) {
                                List<StoryComment> comments = new Gson().fromJson(jsonComments, new TypeToken<ArrayList<StoryComment>>() {
                                }.getType());
                                notifyCommentUpdated(itemId, comments);
                            }
                        }
                        // Unlike the guest book branch, story counts are applied only when a story
                        // id came back.
                        if (itemId != -1L) {
                            notifyCountUpdated(itemId, likeCount, commentCount, scrapCount, likeYn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the first debate with this id; the explicit iterator allows removal while walking
     * the list.
     */
    public void notifyDataSetChanged(long agoraCd) {
        List<AgoraSummary> list = mDebateAdapter.getItems();
        for (Iterator<AgoraSummary> iterator = list.iterator(); iterator.hasNext(); ) {
            AgoraSummary summary = iterator.next();
            if (summary.agoraCd.equals(agoraCd)) {
                iterator.remove();
                mDebateAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Patches the counts on the first debate with this id; with no match the list is left
     * unchanged.
     */
    public void notifyDataSetChanged(long agoraCd, int opinionCnt, int panelCnt) {
        List<AgoraSummary> list = mDebateAdapter.getItems();
        for (AgoraSummary summary : list) {
            if (summary.agoraCd.equals(agoraCd)) {
                summary.opinionCnt = opinionCnt;
                summary.panelCnt = panelCnt;
                mDebateAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Removing a story whose profileYn is Y also asks the parent to reload user info. When the
     * list ends up empty, the empty message is shown, even if nothing matched and the list was
     * already empty.
     */
    private void notifyStoryDeleted(long storyCd) {
        if (mStorySummaryAdapter == null) return;
        List<StorySummary> list = mStorySummaryAdapter.getItems();
        for (Iterator<StorySummary> iterator = list.iterator(); iterator.hasNext(); ) {
            StorySummary summary = iterator.next();
            if (summary.storyCd.equals(storyCd)) {
                if ("Y".equals(summary.profileYn)) {
                    ((NewMyPageFragment) getParentFragment()).userInfoReload();
                }
                iterator.remove();
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
        if (list.isEmpty()) {
            setStoryListAdapter(true);
        }
    }

    /**
     * Only a story that already has a comment array is updated. A null comments argument ends the
     * search without any change.
     */
    private void notifyCommentUpdated(long storyCd, List<StoryComment> comments) {
        if (mStorySummaryAdapter == null) return;
        List<StorySummary> list = mStorySummaryAdapter.getItems();
        for (StorySummary summary : list) {
            if (summary.storyCd != null && summary.commentList != null && summary.storyCd.equals(storyCd)) {
                if (comments != null) {
                    summary.commentList = comments.toArray(new StoryComment[comments.size()]);
                    mStorySummaryAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Overwrites the three counts on the first matching story, and keeps the old likeYn when the
     * extra was absent. onActivityResult fills sharedCount from the scrapCount extra.
     */
    private void notifyCountUpdated(long storyCd, int likeCount, int commentCount, int sharedCount, String likeYn) {
        if (mStorySummaryAdapter == null) return;
        List<StorySummary> list = mStorySummaryAdapter.getItems();
        for (StorySummary summary : list) {
            if (summary.storyCd.equals(storyCd)) {
                summary.sharedCnt = sharedCount;
                summary.commentCnt = commentCount;
                summary.likeCnt = likeCount;
                if (likeYn != null) summary.likeYn = likeYn;
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Drives the one shared progress dialog; message is ignored when hiding.
     */
    private void showProgressDlg(String message, boolean show) {
        if (show) {
            mProgDlg.setMessage(message);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    /**
     * Offers to post a story with its stored translation as a correction request. If the story
     * text equals the stored translation, ignoring case, nothing happens. Otherwise, after
     * confirmation, one sentence pair is posted, and the numeric id in the reply becomes the
     * story's postCd in both the adapter and the story database.
     */
    private void correctionAndRefresh(final StorySummary summary) {
        StoryTranslated translated = mStoryDb.get(summary.storyCd);
        if (summary.content.toLowerCase().equals(translated.translated.toLowerCase()))
            return;

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                JSONObject jsonObject = new JSONObject();
                try {
                    // title, point, correctionAllow and fb are fixed values for every post made
                    // from a story.
                    jsonObject.put("title", null);
                    jsonObject.put("point", 0);
                    jsonObject.put("correctionAllow", 3);
                    jsonObject.put("fb", "N");
                    jsonObject.put("storyCd", summary.storyCd);
                    JSONArray array = new JSONArray();
                    // The translation is read from the database again when the button is pressed,
                    // not taken from the check above.
                    StoryTranslated translated = mStoryDb.get(summary.storyCd);
                    array.put(new JSONObject()
                            .put("practice", translated.translated)
                            .put("native", summary.content));
                    jsonObject.put("sentList", array);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }
                AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/le/post/registration/story", jsonObject.toString(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showProgressDlg(null, false);
                                // The reply holds the new post id as text. Longs.tryParse returns
                                // null for anything non-numeric, which is reported as a failed
                                // post.
                                Long refPostCd = Longs.tryParse(response);
                                if (refPostCd != null) {
                                    if (mStorySummaryAdapter != null) {
                                        List<StorySummary> list = mStorySummaryAdapter.getItems();
                                        for (StorySummary item : list) {
                                            if (item.storyCd.equals(summary.storyCd)) {
                                                item.postCd = refPostCd;
                                                mStorySummaryAdapter.notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                    // Throughout this class, insertOrUpdate's third argument
                                    // carries a post id and the fourth a translation request id.
                                    // -1L fills the slot the caller is not setting, and 0L is
                                    // passed where a link is removed.
                                    mStoryDb.insertOrUpdate(summary.storyCd, null, refPostCd, -1L);
                                    Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                showProgressDlg(null, false);
                                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        }
                );
                mApp.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * Links a translation request to a story. translationReqCd is -1 when the result lacked the
     * extra, which shows request failed; any value from 0 up counts as success.
     */
    private void translationAndRefresh(long translationReqCd, long storyCd) {
        if (translationReqCd > -1L && mStorySummaryAdapter != null) {
            List<StorySummary> summaryList = mStorySummaryAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.storyCd.equals(storyCd)) {
                    summary.translationReqCd = translationReqCd;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mStoryDb.insertOrUpdate(storyCd, null, -1L, translationReqCd);
            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Clears a story's translation link in the adapter and writes 0 to that database slot. A
     * missing request id (-1) only shows an error toast.
     */
    private void translationDeleteAndRefresh(long translationReqCd, long storyCd) {
        if (translationReqCd > -1L && mStorySummaryAdapter != null) {
            List<StorySummary> summaryList = mStorySummaryAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.storyCd.equals(storyCd)) {
                    summary.translationReqCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mStoryDb.insertOrUpdate(storyCd, null, -1L, 0L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as translationDeleteAndRefresh, but clears the correction post link instead.
     */
    private void correctionDeleteAndRefresh(long postCd, long storyCd) {
        if (postCd > -1L && mStorySummaryAdapter != null) {
            List<StorySummary> summaryList = mStorySummaryAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.storyCd.equals(storyCd)) {
                    summary.postCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mStoryDb.insertOrUpdate(storyCd, null, 0L, -1L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Code 51 sends the result to the correction-deletion branch of onActivityResult, which reads
     * storyCd and itemId back from the result.
     */
    private void startCorrectionViewActivity(long itemId, long storyId) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("storyCd", storyId);
        intent.putExtra("postType", "practice_me");
        getParentFragment().startActivityForResult(intent, 51);
    }

    /**
     * Code 52 sends the result to the translation-deletion branch, which reads storyCd and
     * reqTranslationCd back from the result.
     */
    private void startTranslationViewActivity(long translationReqCd, long storyCd) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("storyCd", storyCd);
        intent.putExtra("translationReqCd", translationReqCd);
        getParentFragment().startActivityForResult(intent, 52);
    }

    /**
     * postCd and translationReqCd are unboxed into long parameters below, so a null id would
     * throw; these buttons rely on the id being set.
     */
    @Override
    public void onCorrectionViewClicked(StorySummary summary) {
        if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
            startGbCorrectionViewActivity(summary.postCd, summary.guestBookCd);
        } else {
            startCorrectionViewActivity(summary.postCd, summary.storyCd);
        }
    }

    @Override
    public void onTranslationViewClicked(StorySummary summary) {
        if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
            startGbTranslationViewActivity(summary.translationReqCd, summary.guestBookCd);
        } else {
            startTranslationViewActivity(summary.translationReqCd, summary.storyCd);
        }
    }

    /**
     * Opens the guest book popup or the story slider with the current counts and tab position.
     * isOwner is sent only when the item has a host user id. Code 50 brings updated counts back
     * through onActivityResult.
     */
    @Override
    public void onStoryPopupViewClick(StorySummary summary, int position) {
        Intent intent;
        if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
            intent = new Intent(mContext, GuestBookPopupActivity.class);
            intent.putExtra("guestBookCd", summary.guestBookCd);
        } else {
            intent = new Intent(mContext, SliderListActivity.class);
            intent.putExtra("storyCd", summary.storyCd);
        }
        intent.putExtra("likeCount", summary.likeCnt);
        intent.putExtra("scrapCount", summary.sharedCnt);
        intent.putExtra("commentCount", summary.commentCnt);
        intent.putExtra("giftCount", summary.giftCnt);
        intent.putExtra("storyTab", position);
        intent.putExtra("nativeLang", summary.nativeLang);
        if (summary.hostUserId != null) {
            intent.putExtra("isOwner", summary.hostUserId.equals(mCurrentUserId));
        }
        getParentFragment().startActivityForResult(intent, 50);
    }

    /**
     * Sends a pen pal request for userId. A reply that Boolean.valueOf reads as true confirms it;
     * any other text is reported as already being pen pals.
     */
    @Override
    public void onPenpalClicked(long userId) {
        showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/le/penpal/request/add", jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgressDlg(null, false);
                if (Boolean.valueOf(response)) {
                    Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showProgressDlg(null, false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Guest book entries and stories keep their translations in separate databases and post their
     * corrections differently.
     */
    @Override
    public void onCorrectionClicked(StorySummary summary) {
        if (STORY_VIEW_TYPE_GUEST == mStoryViewType) {
            guestBookCorrectionAndRefresh(summary);
        } else {
            correctionAndRefresh(summary);
        }
    }

    /**
     * Asks to request a native translation. A story with both a picture and text gets two choices:
     * the positive button sends type text and the neutral one sends type image. With only a
     * picture the positive button sends image; otherwise it sends text. Each choice opens the
     * write screen with code 2 and the story as JSON.
     */
    @Override
    public void onTranslateClicked(final StorySummary summary) {
        String positiveButtonText = mContext.getString(R.string.post);

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.request_native_translate);
        builder.setNegativeButton(android.R.string.cancel, null);


        if (summary.picNm != null && !TextUtils.isEmpty(summary.picNm)) {
            if (summary.content != null && !TextUtils.isEmpty(summary.content)) {
                positiveButtonText = getString(R.string.text_posting);
                builder.setNeutralButton(getString(R.string.image_posting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                        intent.putExtra("requestCode", 2);
                        intent.putExtra("summary", new Gson().toJson(summary));
                        intent.putExtra("type", "image");
                        getParentFragment().startActivityForResult(intent, 2);
                    }
                });
            }
        }

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                intent.putExtra("requestCode", 2);
                intent.putExtra("summary", new Gson().toJson(summary));

                if (summary.picNm != null && !TextUtils.isEmpty(summary.picNm)) {
                    if (summary.content != null && !TextUtils.isEmpty(summary.content)) {
                        intent.putExtra("type", "text");
                    } else {
                        intent.putExtra("type", "image");
                    }
                } else {
                    intent.putExtra("type", "text");
                }
                getParentFragment().startActivityForResult(intent, 2);
            }
        });

        builder.show();
    }

    /**
     * Only the story adapter is updated; the guest book adapter keeps the preference read in
     * onCreateView.
     */
    public void setAutoGifPlay(boolean isAuto) {
        if (mStorySummaryAdapter != null)
            mStorySummaryAdapter.setGifAuto(isAuto);
    }

    @Override
    public void onReloadClicked() {
        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
    }

    /**
     * List view shows the content count and the order buttons, grid view shows only the count, and
     * guest view hides both. Reads the header views, which exist only on menu tab 2.
     */
    public void setViewTypeTab(int viewType) {
        mTabList.setSelected(false);
        mTabGrid.setSelected(false);
        mTabGuest.setSelected(false);
        switch (viewType) {
            case STORY_VIEW_TYPE_LIST:
                mTabList.setSelected(true);
                mContentCount.setVisibility(View.VISIBLE);
                mStoryOrderLayout.setVisibility(View.VISIBLE);
                break;
            case STORY_VIEW_TYPE_GRID:
                mTabGrid.setSelected(true);
                mContentCount.setVisibility(View.VISIBLE);
                mStoryOrderLayout.setVisibility(View.GONE);
                break;
            case STORY_VIEW_TYPE_GUEST:
                mTabGuest.setSelected(true);
                mContentCount.setVisibility(View.GONE);
                mStoryOrderLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Grid tap. Items without a story id are ignored, and the detail code makes onActivityResult
     * reload the list.
     */
    @Override
    public void onItemClicked(StorySummary summary) {
        if (summary.storyCd != null) {
            Intent intent = new Intent(mContext, StoryDetailActivity.class);
            intent.putExtra("storyCode", summary.storyCd);
            getParentFragment().startActivityForResult(intent, REQ_CODE_STORY_DETAIL);
        }
    }

    /**
     * Replaces the list adapter with a one-row text adapter holding the empty message for the
     * current tab. The news feed gets an empty string because mFeedEmpty covers it. Called with
     * false, it does nothing.
     */
    private void setEmptyText(boolean isEmpty) {
        if (!isEmpty) return;
        String emptyText = "";
        if (mCurrentMyPageMenuTab != 1) {
            switch (mSubContentTab) {
                case TAB_CONTENT_STORY:
                    switch (mStoryViewType) {
                        case STORY_VIEW_TYPE_LIST:
                            emptyText = mContext.getString(R.string.empty_story);
                            break;
                        case STORY_VIEW_TYPE_GRID:
                            emptyText = mContext.getString(R.string.empty_story);
                            break;
                        case STORY_VIEW_TYPE_GUEST:
                            emptyText = mContext.getString(R.string.empty_guestbook);
                            break;
                    }
                    break;
                case TAB_CONTENT_DEBATE:
                    emptyText = mContext.getString(R.string.empty_agora_list);
                    break;
                case TAB_CONTENT_CORRECTION:
                    emptyText = mContext.getString(R.string.empty_my_correction);
                    break;
                case TAB_CONTENT_TRANSLATION:
                    emptyText = mContext.getString(R.string.empty_translation_my_post);
                    break;
            }
        }
        mListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.simple_list_guestbook, new String[]{emptyText}));
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    }

    /**
     * Counts the signed-in account's items for the current sub tab, using mAccount rather than
     * mCurrentUserId. Shows the total in the header and hides it at 0. The callback runs on
     * success and on error.
     */
    private void getStoryCount(final Runnable callback) {
        JSONObject jsonObject = new JSONObject();
        String url = null;
        try {
            jsonObject = new JSONObject()
                    .put("userId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (mSubContentTab) {
            case TAB_CONTENT_STORY:
                url = URL_MY_STORY_COUNT;
                break;
            case TAB_CONTENT_DEBATE:
                url = URL_MY_DEBATE_COUNT;
                break;
            case TAB_CONTENT_CORRECTION:
                url = URL_MY_CORRECTION_COUNT;
                break;
            case TAB_CONTENT_TRANSLATION:
                url = URL_MY_TRANSLATION_COUNT;
                break;
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, url, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mContext == null) return;
                int count = Integer.parseInt(response);
                if (count > 0) {
                    mContentCount.setVisibility(View.VISIBLE);
                    mContentCount.setText(mContext.getString(R.string.content_count, String.valueOf(count)));
                } else {
                    mContentCount.setVisibility(View.GONE);
                }
                if (callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) callback.run();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches countries, then the language list named in the device language, and stores both for
     * the adapters. The chain stops with a toast when the country result is null or the languages
     * are null or empty, so the callback runs only when both succeed.
     */
    private void loadNationAndLanguageInfo(final Runnable callback) {
        LocaleUtil.fetchCountry(mContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    return;
                }
                mCountryList = (List<Country>) msg.obj;
                mGuestBookAdapter.setNation((List<Country>) msg.obj);
                TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> languages) {
                        if (languages == null || languages.isEmpty()) {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        } else {
                            mGuestBookAdapter.setLanguage(languages);
                            mLanguageList = languages;
                            if (callback != null) callback.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * The guest book methods below mirror the story methods above. They are keyed by guestBookCd
     * and write to the guest book database with the same argument pattern.
     */
    private void correctionGbDeleteAndRefresh(Long postCd, Long guestBookCd) {
        if (postCd > -1L && mGuestBookAdapter != null) {
            List<StorySummary> summaryList = mGuestBookAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.guestBookCd.equals(guestBookCd)) {
                    summary.postCd = null;
                    mGuestBookAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mGuestBookDb.insertOrUpdate(guestBookCd, null, 0L, -1L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no matching entry nothing changes; unlike the story branch, the caller does not first
     * check for a -1 id.
     */
    private void notifyGbCountUpdated(long guestBookCd, int likeCount, int commentCount, int sharedCount, String likeYn) {
        if (mGuestBookAdapter == null) return;
        List<StorySummary> list = mGuestBookAdapter.getItems();
        for (StorySummary summary : list) {
            if (summary.guestBookCd.equals(guestBookCd)) {
                summary.sharedCnt = sharedCount;
                summary.commentCnt = commentCount;
                summary.likeCnt = likeCount;
                if (likeYn != null) summary.likeYn = likeYn;
                mGuestBookAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Expects the guest book adapter and comments to be non-null, since neither is checked here.
     */
    private void notifyGbCommentUpdated(long guestBookCd, List<StoryComment> comments) {
        List<StorySummary> list = mGuestBookAdapter.getItems();
        for (StorySummary summary : list) {
            if (summary.guestBookCd != null && summary.commentList != null && summary.guestBookCd.equals(guestBookCd)) {
                summary.commentList = comments.toArray(new StoryComment[comments.size()]);
                mGuestBookAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Same flow as correctionAndRefresh, for a guest book entry. Here the translation is read once
     * before the dialog, and the post sends the entry id with a fixed request flag instead of a
     * story id.
     */
    private void guestBookCorrectionAndRefresh(final StorySummary summary) {
        final GuestbookTranslated translated = mGuestBookDb.get(summary.guestBookCd);
        if (summary.content.toLowerCase().equals(translated.translated.toLowerCase()))
            return;

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", null);
                    jsonObject.put("point", 0);
                    jsonObject.put("correctionAllow", 3);
                    jsonObject.put("fb", "N");
                    jsonObject.put("reqCd", summary.guestBookCd);
                    jsonObject.put("reqFlag", "GBP");
                    JSONArray array = new JSONArray();

                    array.put(new JSONObject()
                            .put("practice", translated.translated)
                            .put("native", summary.content));
                    jsonObject.put("sentList", array);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }
                AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_CONTENT_CORRECTION, jsonObject.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgressDlg(null, false);
                        Long refPostCd = Longs.tryParse(response);
                        if (refPostCd != null) {
                            mGuestBookDb.insertOrUpdate(summary.guestBookCd, null, refPostCd, -1L);
                            List<StorySummary> list = mGuestBookAdapter.getItems();
                            for (StorySummary item : list) {
                                if (item.guestBookCd.equals(summary.guestBookCd)) {
                                    item.postCd = refPostCd;
                                    mGuestBookAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                            Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showProgressDlg(null, false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    private void translationGbDeleteAndRefresh(Long translationReqCd, Long guestBookCd) {
        if (translationReqCd > -1L && mGuestBookAdapter != null) {
            List<StorySummary> summaryList = mGuestBookAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.guestBookCd.equals(guestBookCd)) {
                    summary.translationReqCd = null;
                    mGuestBookAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mGuestBookDb.insertOrUpdate(guestBookCd, null, -1L, 0L);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    private void translationGbAndRefresh(Long translationReqCd, Long guestBookCd) {
        if (translationReqCd > -1L && mGuestBookAdapter != null) {
            List<StorySummary> summaryList = mGuestBookAdapter.getItems();
            for (StorySummary summary : summaryList) {
                if (summary.guestBookCd.equals(guestBookCd)) {
                    summary.translationReqCd = translationReqCd;
                    mGuestBookAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mGuestBookDb.insertOrUpdate(guestBookCd, null, -1L, translationReqCd);
            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as notifyStoryDeleted, without the profile reload.
     */
    private void notifyGbDeleted(long guestBookCd) {
        if (mGuestBookAdapter == null) return;
        List<StorySummary> list = mGuestBookAdapter.getItems();
        for (Iterator<StorySummary> iterator = list.iterator(); iterator.hasNext(); ) {
            StorySummary summary = iterator.next();
            if (summary.guestBookCd.equals(guestBookCd)) {
                iterator.remove();
                mGuestBookAdapter.notifyDataSetChanged();
                break;
            }
        }
        if (list.isEmpty()) {
            setStoryListAdapter(true);
        }
    }

    /**
     * Uses the same codes 51 and 52 as the story versions; onActivityResult tells them apart by
     * mStoryViewType.
     */
    private void startGbCorrectionViewActivity(long itemId, long guestBookCd) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("guestBookCd", guestBookCd);
        intent.putExtra("postType", "practice_me");
        getParentFragment().startActivityForResult(intent, 51);
    }

    private void startGbTranslationViewActivity(long translationReqCd, long guestBookCd) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("guestBookCd", guestBookCd);
        intent.putExtra("translationReqCd", translationReqCd);
        getParentFragment().startActivityForResult(intent, 52);
    }

    /**
     * Loads the profile for the header, with the full-screen spinner when loading is true, which
     * the success path turns off. On success it also fetches the manner score and then redraws the
     * header. An empty reply clears mCurrentUser.
     */
    private void loadUserInfo(long userId, final boolean loading) {
        if (loading) {
            setLoading(true);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/meetpeople/people", jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mContext == null) return;
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    mCurrentUser = null;
                } else {
                    mCurrentUser = new Gson().fromJson(response, AccountStory.class);
                    loadChatManner(mCurrentUser.userId, null);
                    refreshUserInfo(mCurrentUser);
                    if (loading) {
                        setLoading(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches the manner score for userId as seen from the signed-in account. Without a callback
     * the reply is drawn in the header; with one, only the callback runs.
     */
    private void loadChatManner(long userId, final Runnable callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("fromId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) callback.run();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/ch/manner/score/user/plusmyscore", jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback == null) {
                    mChatManner = new Gson().fromJson(response, ChatManner.class);
                    String score = "0.0";
                    float num = 0f;
                    if (mChatManner != null) {
                        // The shown value is the average, score divided by countUser, to one
                        // decimal: a score of 27 from 6 users gives 4.5. A zero score skips the
                        // division and shows 0.0 with an empty rating.
                        score = mChatManner.score == 0 ? score : String.format(Locale.US, "%.1f", (float) mChatManner.score / mChatManner.countUser);
                        num = mChatManner.score == 0 ? num : (float) mChatManner.score / mChatManner.countUser;
                        ((TextView) mHeader.findViewById(R.id.manner)).setText(String.valueOf(score));
                        ((RatingBar) mHeader.findViewById(R.id.rating)).setRating(num);
                        ((TextView) mHeader.findViewById(R.id.rating_cnt)).setText(String.format("(%1$s)", String.valueOf(mChatManner.countUser)));
                    }
                }
                if (callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) callback.run();

                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Redraws the header from a profile: points, a title when hosted by UserStoryActivity,
     * background and profile images, content count, name, age, greeting, photos, tags and relation
     * boxes. A null user leaves the header untouched.
     */
    private void refreshUserInfo(AccountStory user) {
        if (user == null) return;

        refreshPoint();
        if (mContext instanceof UserStoryActivity) {
            ((UserStoryActivity) mContext).setTitle(user.name);
        }

        ImageLoader imageLoader = mApp.getImageLoader();
        // Without a background picture name, a fixed file name under the same user folder is
        // requested.
        if (user.backgroundPicNm != null) {
            mBackgroundImageView.setImageUrl(String.format("https://cdn.talkfeed.example/userbackground/%s/%s", user.userId, user.backgroundPicNm), imageLoader);
        } else {
            mBackgroundImageView.setImageUrl(String.format("https://cdn.talkfeed.example/userbackground/%s/%s", user.userId, "1"), imageLoader);
        }


        CircularNetworkImageView profileImg = (CircularNetworkImageView) mHeader.findViewById(R.id.profile_img);
        profileImg.setDefaultImageResId(R.drawable.ic_profile_default);
        profileImg.setImageUrl(String.format("https://cdn.talkfeed.example/userProfile/%s/photo_thumb", user.userId), imageLoader);

        profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);
                intent.putExtra("jsonAccount", new Gson().toJson(mCurrentUser));
                startActivity(intent);
            }
        });

        // Refreshes the content count for the current sub tab.
        getStoryCount(null);
        ((TextView) mHeader.findViewById(R.id.email)).setText(user.email);
        ((TextView) mHeader.findViewById(R.id.name)).setText(user.name);
        // Age comes from AgeUtil when a birthday is known, otherwise an unknown label; gender is
        // printed as stored.
        if (user.birthday == null) {
            ((TextView) mHeader.findViewById(R.id.age_gender)).setText("(" + mContext.getString(R.string.unknown) + " / " + user.gender + ")");
        } else {
            ((TextView) mHeader.findViewById(R.id.age_gender)).setText("(" + AgeUtil.getRealAge(user.birthday) + " / " + user.gender + ")");
        }

        // The premium badge is only turned on here and never hidden.
        if ("Y".equals(user.membershipYn)) {
            mHeader.findViewById(R.id.badge_premium).setVisibility(View.VISIBLE);
        }


        if (user.greeting == null || TextUtils.isEmpty(user.greeting.trim())) {
            ((TextView) mHeader.findViewById(R.id.greeting)).setText(mContext.getString(R.string.empty_content));
        } else {
            ((TextView) mHeader.findViewById(R.id.greeting)).setText(user.greeting);
        }

        List<String> photoList = Lists.newArrayList();


        // Drops null names and the default profile picture from the strip: [a, b, c] with default
        // b gives [a, c]. When no default is set, nothing is added.
        for (String photoName : user.profilePicList) {
            if (photoName != null && user.defaultProfilePic != null && !user.defaultProfilePic.equals(photoName))
                photoList.add(photoName);
        }

        mPhotoAdapter.setItems(photoList);
        mPhotoAdapter.setOnPhotoClickListener(new UserProfileAdapter.OnPhotoItemClickListener() {
            @Override
            public void onPhotoClicked(String url) {
                Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);
                intent.putExtra("jsonAccount", new Gson().toJson(mCurrentUser));
                startActivity(intent);
            }
        });
        mPhotoAdapter.notifyDataSetChanged();

        // The edit button opens profile editing only under a NewMyPageFragment. Each relation box
        // opens a popup with the count stored in its tag.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.edit_my_story:
                        if (getParentFragment() instanceof NewMyPageFragment) {
                            Intent intent = new Intent(mContext, ProfileActivity.class);
                            getParentFragment().startActivityForResult(intent, REQ_ACCOUNT_PROFILE);
                        }
                        break;
                    case R.id.follow_box:
                    case R.id.following_box:
                    case R.id.friend_box:
                    case R.id.penpal_box:
                        showPopupView(v.getId(), (Integer) v.getTag(), getTitle(v.getId()));
                        break;
                }
            }
        };

        setViewTypeTab(mStoryViewType);

        ChipView tagView = (ChipView) mHeader.findViewById(R.id.tags);
        TextView tagHint = (TextView) mHeader.findViewById(R.id.tag_hint);
        // Tags show as single-line chips, or a hint shows when the tags are blank.
        if (user.tags == null || TextUtils.isEmpty(user.tags.trim())) {
            tagHint.setVisibility(View.VISIBLE);
            tagView.setVisibility(View.GONE);
        } else {
            tagHint.setVisibility(View.GONE);
            tagView.setVisibility(View.VISIBLE);
            tagView.setChipList(ChipView.extractHashTagTest(user.tags));
            tagView.setSingleLine(true);
        }

        mHeader.findViewById(R.id.edit_my_story).setOnClickListener(listener);
        mHeader.findViewById(R.id.follow_box).setOnClickListener(listener);
        mHeader.findViewById(R.id.following_box).setOnClickListener(listener);
        mHeader.findViewById(R.id.penpal_box).setOnClickListener(listener);
        mHeader.findViewById(R.id.friend_box).setOnClickListener(listener);

        // Each count is also stored as its box's tag, which the click listener reads back. A null
        // count leaves the earlier tag and text in place.
        if (user.followCnt != null) {
            mHeader.findViewById(R.id.follow_box).setTag(user.followCnt);
            ((TextView) mHeader.findViewById(R.id.follower_count)).setText(String.valueOf(user.followCnt));
        }
        if (user.followingCnt != null) {
            mHeader.findViewById(R.id.following_box).setTag(user.followingCnt);
            ((TextView) mHeader.findViewById(R.id.following_count)).setText(String.valueOf(user.followingCnt));
        }
        if (user.penpalCnt != null) {
            mHeader.findViewById(R.id.penpal_box).setTag(user.penpalCnt);
            ((TextView) mHeader.findViewById(R.id.penpal_count)).setText(String.valueOf(user.penpalCnt));
        }
        if (user.friendCnt != null) {
            mHeader.findViewById(R.id.friend_box).setTag(user.friendCnt);
            ((TextView) mHeader.findViewById(R.id.friend_count)).setText(String.valueOf(user.friendCnt));
        }

    }

    /**
     * Popup title for a relation box; any other id falls back to the account name.
     */
    private String getTitle(int contentId) {
        String title;
        switch (contentId) {
            case R.id.follow_box:
                title = mContext.getString(R.string.follower);
                break;
            case R.id.following_box:
                title = mContext.getString(R.string.following);
                break;
            case R.id.friend_box:
                title = mContext.getString(R.string.friends);
                break;
            case R.id.penpal_box:
                title = mContext.getString(R.string.penpal);
                break;
            default:
                title = mAccount.name;
        }
        return title;
    }

    /**
     * Both myid and userId receive the signed-in account's id, whatever mCurrentUserId holds.
     */
    private void showPopupView(int contentId, int count, String userName) {
        Intent intent = new Intent(mContext, UserStoryPopupActivity.class);
        intent.putExtra("kind", contentId);
        intent.putExtra("myid", mAccount.userId);
        intent.putExtra("userId", mAccount.userId);
        intent.putExtra("userName", userName);
        intent.putExtra("count", count);
        getParentFragment().startActivityForResult(intent, REQ_USER_POPUP);
    }

    /**
     * Full reload from page 0 with the full-screen spinner; the story detail result calls it.
     */
    public void reloadStories() {
        loadStories(true, mCurrentUserId, mCurrentPage = 0, null);
    }

    /**
     * Captures the fragment view for sharing. The list is scrolled to the top and the write button
     * hidden. After 500 ms the view is drawn into a bitmap, scaled to the width of a bundled
     * image, placed below that image, saved as PNG in the external cache and handed to SendMMS.
     */
    public void screenShot() {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
        progressDialog.setCancelable(false);
        progressDialog.show();

        mListView.scrollTo(0, 0);
        mActionButton.setVisibility(View.GONE);
        final View v = getView();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                v.draw(c);

                Bitmap footer = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.head1);
                int[] footerSize = getScaleSizeByWidth(mContext, b, footer.getWidth());

                b = Bitmap.createScaledBitmap(b, footerSize[0], footerSize[1], true);

                // Without an external cache directory, the capture is abandoned and the button
                // restored.
                File folder = mContext.getExternalCacheDir();
                if (folder == null) {
                    progressDialog.dismiss();
                    mActionButton.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, R.string.image_save_failed_storage, Toast.LENGTH_SHORT).show();
                    return;
                }
                // combineImage recycles both the bundled image and the scaled capture, so neither
                // may be used after this call.
                File storyFile = Bitmaps.saveBitmapAsFile(combineImage(footer, b, true), new File(folder, "mp.png").getAbsolutePath(), Bitmap.CompressFormat.PNG, 100, true);

                progressDialog.dismiss();
                mActionButton.setVisibility(View.VISIBLE);
                // The share text names mCurrentUser, so the profile must already be loaded.
                SendMMS(mContext.getString(R.string.introduce_msg, mCurrentUser.name, "http://talkfeed.example/bs/go"), storyFile);
            }
        }, 500);
    }

    /**
     * Places s below c when isHorizontal is true and to its right when false. The result starts as
     * a stretched copy of c sized to hold both. c is drawn at the origin and s beside it, covering
     * the stretched area fully when s has c's width (or height). Both inputs are recycled.
     */
    private Bitmap combineImage(Bitmap c, Bitmap s, boolean isHorizontal) {
        Bitmap comboImage = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPurgeable = true;
        if (isHorizontal) {
            comboImage = Bitmap.createScaledBitmap(c, c.getWidth(), c.getHeight() + s.getHeight(), true);
        } else {
            comboImage = Bitmap.createScaledBitmap(c, c.getWidth() + s.getWidth(), c.getHeight(), true);
        }

        Paint p = new Paint();
        p.setDither(true);
        p.setFlags(Paint.ANTI_ALIAS_FLAG);

        Canvas comboCanvas = new Canvas(comboImage);
        comboCanvas.drawBitmap(c, 0f, 0f, p);
        if (isHorizontal) {
            comboCanvas.drawBitmap(s, 0f, c.getHeight(), p);
        } else {
            comboCanvas.drawBitmap(s, c.getWidth(), 0f, p);
        }
        c.recycle();
        s.recycle();
        return comboImage;
    }

    // Scales the image size so that its width matches footerWidth, keeping the aspect ratio.
    private static int[] getScaleSizeByWidth(Context context, Bitmap image, int footerWidth) {
        int width = 0, height = 0;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            // Example: a 1000x1920 image with footerWidth 500 gives ratePer 10 and perX 0.5, so
            // 500x960. A null image gives 0x0.
            float ratePer = ((float) width / 100);
            float perX = ((float) footerWidth / ratePer) / 100;
            width = (int) (width * perX);
            height = (int) (height * perX);
        }
        return new int[]{width, height};
    }

    /**
     * Shares the image and message with any app that accepts image/png. From Android N on, file
     * Uris cannot be handed to other apps, so a FileProvider content Uri with a read grant is
     * used; its authority must match a provider declared for the app. A failure to start any
     * target is caught and shown as a toast.
     */
    private void SendMMS(String message, File image) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/png");
        intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        } else {
            Uri apkURI = FileProvider.getUriForFile(
                    getContext(),
                    "com.velvonia.app.mgf.fileprovider",
                    image);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, apkURI);
        }
        intent.putExtra("android.intent.extra.TEXT", message);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, "Send Failed..", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches to grid view and reloads page 0. The caller's callback runs once the reload
     * replies, on success or error.
     */
    public void setGridTab(final Runnable callback) {
        mPreStoryViewType = mStoryViewType;
        mStoryViewType = STORY_VIEW_TYPE_GRID;
        setViewTypeTab(mStoryViewType);
        loadStories(true, mCurrentUserId, mCurrentPage = 0, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.run();
            }
        });
    }

    /**
     * Shows a 0 placeholder, then the fetched point total. A reply of false, or a network error,
     * shows Err.
     */
    private void refreshPoint() {
        if (mContext == null) return;
        ((TextView) mHeader.findViewById(R.id.point)).setText(mContext.getString(R.string.format_mypoint_point_str, "0"));
        TalkApp app = (TalkApp) mContext.getApplicationContext();
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.talkfeed.example:9002/user/point", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (mContext == null) return;
                else if ("false".equals(response)) {
                    ((TextView) mHeader.findViewById(R.id.point)).setText(mContext.getString(R.string.format_mypoint_point_str, "Err"));
                } else {
                    // The total is grouped US style, so 12345 becomes 12,345. That text and the
                    // one character after it get their own colours.
                    String point = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(response));
                    String formatStr = mContext.getString(R.string.format_mypoint_point_str, point);
                    SpannableStringBuilder str = new SpannableStringBuilder(formatStr);
                    int from = formatStr.indexOf(point);
                    str.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_date)),
                            from,
                            from + point.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

                    str.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange_default_dark)),
                            from + point.length(),
                            from + point.length() + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    ((TextView) mHeader.findViewById(R.id.point)).setText(str);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (mContext == null) return;
                ((TextView) mHeader.findViewById(R.id.point)).setText(mContext.getString(R.string.format_mypoint_point_str, "Err"));
            }
        });
        app.getRequestQueue().add(request);
    }

    /**
     * Switches the sub tab. It clears all tab selections, hides the story-only menu and order
     * buttons, and shows a loading count. It then selects the new tab, re-enables more-loading on
     * that tab's adapter and attaches it.
     */
    public void setListTab(final int tab) {
        if (mStoryOrderLayout != null) {
            mStoryOrderLayout.setVisibility(View.GONE);
        }

        mTabStory.setSelected(false);
        mTabDebate.setSelected(false);
        mTabCorrection.setSelected(false);
        mTabTranslation.setSelected(false);
        mStoryTabMenu.setVisibility(View.GONE);

        mContentCount.setText(mContext.getString(R.string.loading___));

        switch (tab) {
            case TAB_CONTENT_STORY: {
                if (mStoryOrderLayout != null) {
                    mStoryOrderLayout.setVisibility(View.VISIBLE);
                }
                mTabStory.setSelected(true);
                mStoryTabMenu.setVisibility(View.VISIBLE);
                mStorySummaryAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mStorySummaryAdapter);
            }
            break;
            case TAB_CONTENT_DEBATE:
                mTabDebate.setSelected(true);
                mDebateAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mDebateAdapter);
                break;

            case TAB_CONTENT_CORRECTION:
                mTabCorrection.setSelected(true);
                mCorrectionAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mCorrectionAdapter);
                break;

            case TAB_CONTENT_TRANSLATION:
                mTabTranslation.setSelected(true);
                mTranslationAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mTranslationAdapter);
                break;

        }
        // mSubContentTab must be set before loadStories and getStoryCount, since both choose their
        // endpoint from it.
        mSubContentTab = tab;
        // Page 0 is passed directly and mCurrentPage is not reset here; the reply sets it to 1.
        loadStories(true, mCurrentUserId, 0, null);
        getStoryCount(null);
    }

    // Non-members get an ad item on the first page when forced, and otherwise on every second page.
    private void addNativeAd(boolean forceInsert) {
        if ("Y".equals(mAccount.membershipYn)) return;
        // Called from a reply, mCurrentPage still holds the page being processed. Unforced, page 0
        // gets no ad, page 1 passes because (1 + 1) % 2 is 0, page 2 fails and page 3 passes, so
        // ads land on odd page numbers.
        if (mCurrentPage == 0 && !forceInsert) return;
        if (!forceInsert && ((mCurrentPage + 1) % 2 != 0)) return;
        // With no ad view there is no ad row. The row is a StorySummary of AD_TYPE carrying the
        // view, with storyCd -1.
        View nativeAdView = FaceBookAdRequester.getStoryAd(mContext);
        if (nativeAdView != null) {
            StorySummary fbAdSummary = new StorySummary();
            fbAdSummary.contentType = StorySummary.AD_TYPE;
            fbAdSummary.storyCd = -1L;
            fbAdSummary.nativeAd = nativeAdView;
            mStorySummaryAdapter.addAdItem(fbAdSummary);
        }
    }

    /**
     * Sets gift points on the first matching story; items without an id are skipped.
     */
    private void notifyGiftUpdated(long storyCd, long giftPoint) {
        if (mStorySummaryAdapter == null) return;
        List<StorySummary> list = mStorySummaryAdapter.getItems();
        for (StorySummary summary : list) {
            if (summary.storyCd != null && summary.storyCd.equals(storyCd)) {
                summary.giftPoint = giftPoint;
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Refetches one story and puts the fresh copy in place of the listed one at the same index. A
     * reply without storyCd counts as a failure and leaves the list as it was. The callback runs
     * on success and on error.
     */
    private void loadStory(final Long storyCode, final Runnable callback) {
        if (storyCode == null)
            return;

        setLoading(true);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("storyCd", storyCode);
        } catch (Exception e) {
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_STORY_VIEW, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                try {
                    StorySummary summary = new Gson().fromJson(response, StorySummary.class);
                    if (summary.storyCd == null)
                        throw new IllegalStateException("failed to load story detail info");
                    if (mStorySummaryAdapter != null) {
                        List<StorySummary> list = mStorySummaryAdapter.getItems();
                        // A for-each loop hides the index, so position counts it by hand for
                        // list.set.
                        int position = 0;
                        for (StorySummary item : list) {
                            if (item.storyCd != null && item.storyCd.equals(storyCode)) {
                                list.set(position, summary);
                                mStorySummaryAdapter.notifyDataSetChanged();
                                break;
                            }
                            ++position;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                if (callback != null) callback.run();
            }
        });
        mApp.getRequestQueue().add(request);
    }
}
