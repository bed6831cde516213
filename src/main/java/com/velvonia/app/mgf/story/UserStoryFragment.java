/*
 * Shows one user's profile page: a header with profile details, manner rating and action buttons,
 * above one paged list. The list switches between the user's stories (as list, grid or guestbook),
 * debates, correction posts and translation requests. setUser stores the user id before the view
 * exists, and onCreateView then loads the profile through loadUserInfo and the first page of the
 * chosen tab through setListTab and loadStories; the adapters' shared close-to-end listener pulls
 * further pages. mCurrentTab, mStoryViewType, mCurrentPage, mLastWriteDtm and isLoading are shared
 * by every load and decide which endpoint, key and adapter a response goes to, so they must be set
 * before loadStories is called. Follow, penpal, block, chat and correction or translation actions
 * post JSON requests and update the header, the adapters and the local StoryDb or GuestBookDb,
 * while onActivityResult folds results from the detail screens back into the loaded rows.
 */
package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.adapter.AgoraAdapter;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangePracticeCorrectionAdapter;
import com.velvonia.app.mgf.adapter.ExchangeTranslationMySimPleAdapter;
import com.velvonia.app.mgf.adapter.GiftAdapter;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.adapter.StoryGridAdapter;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.adapter.UserProfileAdapter;
import com.velvonia.app.mgf.agora.AgoraDetailActivity;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.chat.OpenChatActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatOption;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.ExchangeMySummary;
import com.velvonia.app.mgf.data.ExchangePostSummary;
import com.velvonia.app.mgf.data.FriendshipSummary;
import com.velvonia.app.mgf.data.GuestbookTranslated;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.data.StoryComment;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.StoryTranslated;
import com.velvonia.app.mgf.data.UserTranslated;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestWriteActivity;
import com.velvonia.app.mgf.guestbook.GuestBookDb;
import com.velvonia.app.mgf.guestbook.GuestBookGifviewActivity;
import com.velvonia.app.mgf.guestbook.GuestBookPopupActivity;
import com.velvonia.app.mgf.guestbook.GuestbookWriteActivity;
import com.velvonia.app.mgf.me.PointGiftActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TalkDialog.Builder;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.common.internal.Sets;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own header tabs and order buttons and as the callback
 * target of both StorySummaryAdapter and GuestBookAdapter. Where both adapters share a callback,
 * the handler checks mStoryViewType to decide whether the row is a guestbook entry (keyed by
 * guestBookCd) or a story (keyed by storyCd).
 */
public class UserStoryFragment extends Fragment implements
        View.OnClickListener,
        StorySummaryAdapter.OnCorrectionClickedListener,
        StorySummaryAdapter.OnTranslateClickedListener,
        StorySummaryAdapter.OnPenpalClickedListener,
        StorySummaryAdapter.OnCorrectionViewClickListener,
        StorySummaryAdapter.OnTranslationViewClickListener,
        StorySummaryAdapter.OnStoryPopupViewClickListener,
        StoryGridAdapter.OnItemClickListener,
        GiftAdapter.OnPhotoItemClickListener,
        GuestBookAdapter.OnCorrectionClickedListener,
        GuestBookAdapter.OnTranslateClickedListener,
        GuestBookAdapter.OnPenpalClickedListener,
        GuestBookAdapter.OnCorrectionViewClickListener,
        GuestBookAdapter.OnTranslationViewClickListener,
        GuestBookAdapter.OnStoryPopupViewClickListener
{

    /**
     * Endpoints that receive JSON bodies. URL_USER_FOLLOW ends in a slash because doFollow appends
     * "add" or "delete" to it.
     */
    public static final String URL_STORY_VIEW = "https://lb.talkservice.example:9002/story/view";
    public static final String URL_BLOCK_USER = "https://lb.talkservice.example:9002/fs/block/add";
    public static final String URL_UNBLOCK = "https://lb.talkservice.example:9002/fs/block/delete";
    public static final String URL_CHAT_POINT = "https://lb.talkservice.example:9002/ch/manner/score/clear";
    public static final String URL_CHAT_PENALTY = "https://lb.talkservice.example:9002/point/manner/minus";
    public static final String URL_CHAT_MANNER_CLEAR = "https://lb.talkservice.example:9002/ch/manner/score/clear";
    public static final String URL_PEOPLE_INFO = "https://lb.talkservice.example:9002/meetpeople/people";
    public static final String URL_MY_POINT = "https://lb.talkservice.example:9002/user/point";
    public static final String URL_USER_FOLLOW = "https://lb.talkservice.example:9002/user/follow/";
    public static final String URL_USER_LIKE = "https://lb.talkservice.example:9002/user/like/";
    public static final String URL_CHAT_REQUEST_POINT = "https://lb.talkservice.example:9002/point/chat/new/request";
    public static final String URL_STORY_LIST = "https://lb.talkservice.example:9002/meetpeople/story/list";
    public static final String URL_GIFT_LIST = "https://lb.talkservice.example:9002/meetpeople/people/gift/cnt";

    /**
     * Count endpoints picked by getStoryCount, one per content tab (1 story, 2 debate, 3
     * correction, 4 translation).
     */
    private static final String URL_STORY_COUNT = "https://lb.talkservice.example:9002/meetpeople/story/cnt";
    private static final String URL_DEBATE_COUNT = "https://lb.talkservice.example:9002/agora/my/cnt";
    private static final String URL_CORRECTION_COUNT = "https://lb.talkservice.example:9002/le/practice/mypractice/user/cnt";
    private static final String URL_TRANSLATION_COUNT = "https://lb.talkservice.example:9002/le/translation/user/cnt";

    /**
     * FORMAT_DETAIL_COUNT puts two values on separate lines for getCountFormat;
     * FORMAT_RATING_COUNT wraps the number of raters, so 12 becomes "(12)".
     */
    public static final String FORMAT_DETAIL_COUNT = "%1$s\n%2$s";
    public static final String FORMAT_RATING_COUNT = "(%1$s)";

    /**
     * Request code for writing a guestbook entry; the header's detail buttons also open
     * UserDetailActivity with it, so an OK result from either screen switches to the guestbook
     * view and reloads page 0.
     */
    public static final int REQ_CODE_WRITE_GUESTBOOK = 200;

    /**
     * Request code used only by startGiftActivityOld.
     */
    private static final int REQ_GIFT_SHOP = 100;

    /**
     * Set in onAttach; the fragment lifecycle runs onAttach before onCreate, so onCreate can build
     * its database helpers with it.
     */
    private Context mContext;
    private FloatingActionButton mActionButton;
    private UserStoryListView mListView;
    private ProgressBar mProgress, mFooterProgress;

    private StorySummaryAdapter mStorySummaryAdapter;
    private StoryGridAdapter mStoryGridAdapter;
    private UserProfileAdapter mPhotoAdapter;
    private GuestBookAdapter mGuestBookAdapter;
    private AgoraAdapter mDebateAdapter;
    private ExchangePracticeCorrectionAdapter mCorrectionAdapter;
    private ExchangeTranslationMySimPleAdapter mTranslationAdapter;

    private TextClock2 mTextClock;
    private ProgressBarDialog mProgDlg;
    private TalkApp mApp;
    private GiftAdapter mAdapter;

    /**
     * -1 means no user has been given yet; onCreateView starts loading only when setUser stored an
     * id first.
     */
    private long mCurrentUserId = -1;
    /**
     * Write time of the last row of the last page received; loadStories sends it as lastDtm for
     * every page after 0, so it works as a cursor.
     */
    private long mLastWriteDtm = 0;

    private AccountStory mCurrentUser;
    private Account mAccount;
    private ChatManner mChatManner, mMyChatManner;
    private ChatOption mChatOption;
    private List<Country> mCountryList;
    private List<LanguagesResource> mLanguageList;
    private UserInfoDb mDb;
    private UserTranslated mUserTranslate;
    /**
     * Page number sent with the next loadStories call; each successful response advances it and
     * every reload resets it to 0.
     */
    private int mCurrentPage = 0;
    /**
     * When set, the chat button finishes the host activity instead of opening a chat.
     */
    private boolean mFinishIfChatClicked = false;
    private long mNativeId = -500;
    /**
     * isLoading blocks setListTab and the close-to-end listener while a load runs.
     */
    private boolean isLoading = false;
    /**
     * isShowing is read by Translate to refuse a second cost dialog while one is being shown.
     */
    private boolean isShowing = false;
    /**
     * isFirst makes the birthday popup appear at most once per fragment instance, even though
     * refreshUserInfo runs again after each profile reload.
     */
    private boolean isFirst = true;

    /**
     * Sub-views of the story tab; they pick the endpoint, the request key and the adapter inside
     * loadStories.
     */
    private static final int VIEW_TYPE_LIST         = 1;
    private static final int VIEW_TYPE_GRID  = 2;
    private static final int VIEW_TYPE_GUEST= 3;

    /**
     * Current story sub-view; mPreStoryViewType keeps the previous one whenever it changes.
     */
    private int mStoryViewType = VIEW_TYPE_LIST;
    private int mPreStoryViewType = VIEW_TYPE_LIST;

    private TextView mTabList, mTabGrid, mTabGuest;

    private StoryDb mStoryDb;
    private GuestBookDb mGuestBookDb;
    private CommentDb mCommentDb;
    private TextView mContentCount, mBtnMore;
    private FadeInNetworkImageView mBackgroundImageView;
    private RelativeLayout mBtnChat, mBtnFollow, mBtnGift, mBtnPenpal;
    private RecyclerView mPhotoListView;
    private ShowHideOnScroll mShowHideOnScroll;
    private View mHeader;
    /**
     * Point balance filled by getMyPoint; it keeps its last value when that request fails.
     */
    private int mMyPoint;
    /**
     * Whether this user's guestbook accepts my entries; initFab recomputes it from the loaded
     * profile.
     */
    private boolean permissionGuestbook = true;

    /**
     * Content tab from the "contentTab" argument: 1 story, 2 debate, 3 correction, 4 translation.
     */
    private int mCurrentTab = 1;
    /**
     * Item id from the "itemId" argument; when positive, onCreateView opens that item's detail
     * screen at once.
     */
    private long mContentItemId = 0;
    private boolean mIsRecommendedPartner = false;
    /**
     * Set when the viewed user's block list contains my id; showBlockedPopup then closes the page.
     */
    private boolean mHasBeenBlockedMe = false;

    private LinearLayout mStoryTabMenu;
    private TextView mTabStory, mTabDebate, mTabCorrection, mTabTranslation;

    /**
     * Order sent as orderBy: 0 and 1 are the two date orders, 10 and 11 the two like orders,
     * toggled by onClick.
     */
    private int mStoryOrderType = 0;
    private ViewGroup mStoryOrderLayout;
    private ImageView mStoryDateOrder, mStoryLikeOrder;

    /**
     * Opens the three local databases used by the adapters and reads the saved account that every
     * request compares ids against.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgDlg = new ProgressBarDialog(mContext);
        mStoryDb = new StoryDb(mContext);
        mGuestBookDb = new GuestBookDb(mContext);
        mCommentDb = new CommentDb(mContext);
        mAccount = Account.getSavedAccount(mContext);

    }

    /**
     * Closes the databases opened in onCreate and stops the local-time clock if refreshUserInfo
     * created one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mStoryDb.close();
        mCommentDb.close();
        mGuestBookDb.close();

        // mTextClock exists only when the profile carried a time zone.
        if(mTextClock != null) mTextClock.unregister();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Reads the arguments, possibly jumps straight into a detail screen, builds the header and the
     * adapters, wires every callback, and loads the user when an id was stored beforehand.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_story, null);

        Bundle args = getArguments();
        if(args != null) {
            // Tab defaults to 1 (stories) and the item id to 0 (no item) when the arguments omit
            // them.
            mCurrentTab = args.getInt("contentTab", 1);
            mContentItemId = args.getLong("itemId", 0);
            mIsRecommendedPartner = args.getBoolean("recommendedPartner");
        }

        // Only tabs 2 to 4 have a detail screen to jump to; with tab 1 or any other value and a
        // positive id, nothing is opened.
        if(mContentItemId > 0) {
            Intent intent = null;
            switch(mCurrentTab) {
                case 2:
                    intent = new Intent(mContext, AgoraDetailActivity.class);
                    intent.putExtra("agoraCd", mContentItemId);
                    startActivityForResult(intent, 901);
                    break;
                case 3:
                    intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                    intent.putExtra("itemId", mContentItemId);
                    intent.putExtra("postType", "practice_me");
                    intent.putExtra("enableViewPager", false);
                    startActivityForResult(intent, 1020);
                    break;
                case 4:
                    intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
                    intent.putExtra("translationReqCd", mContentItemId);
                    startActivityForResult(intent, 2);
                    break;
            }

        }

        mApp = (TalkApp) mContext.getApplicationContext();
        mAdapter = new GiftAdapter(mContext, true);
        mAdapter.setOnPhotoClickListener(this);
        mListView = (UserStoryListView) root.findViewById(R.id.list);
        mProgress = (ProgressBar) root.findViewById(R.id.progress);

        // ShowHideOnScroll is attached to the list's touch events below, so scrolling hides and
        // shows this button.
        mActionButton = (FloatingActionButton) root.findViewById(R.id.fab);
        mShowHideOnScroll = new ShowHideOnScroll(mActionButton);

        mActionButton.setVisibility(View.VISIBLE);
        // The header is inflated separately and added to the list as a header view, so every
        // header widget is found through mHeader rather than root.
        mHeader = inflater.inflate(R.layout.header_user_details, null);

        mBackgroundImageView = (FadeInNetworkImageView) mHeader.findViewById(R.id.profile_background);
        mBackgroundImageView.setDefaultImageResId(R.drawable.profile_default_background);

        mTabStory = (TextView) mHeader.findViewById(R.id.tab_story);
        mTabDebate = (TextView) mHeader.findViewById(R.id.tab_debate);
        mTabCorrection = (TextView) mHeader.findViewById(R.id.tab_correction);
        mTabTranslation = (TextView) mHeader.findViewById(R.id.tab_translation);
        mStoryTabMenu = (LinearLayout) mHeader.findViewById(R.id.story_tab_menu);

        mContentCount = (TextView) mHeader.findViewById(R.id.content_count);

        mStoryOrderLayout = (ViewGroup) mHeader.findViewById(R.id.story_order_layout);
        mStoryDateOrder = (ImageView) mHeader.findViewById(R.id.story_date_order);
        mStoryLikeOrder = (ImageView) mHeader.findViewById(R.id.story_like_order);
        mStoryDateOrder.setOnClickListener(this);
        mStoryLikeOrder.setOnClickListener(this);

        mTabStory.setOnClickListener(this);
        mTabDebate.setOnClickListener(this);
        mTabCorrection.setOnClickListener(this);
        mTabTranslation.setOnClickListener(this);

        // Footer spinner, shown only while a next page is loading; setLoading handles the
        // full-screen spinner instead.
        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        // The story adapter shares StoryDb and CommentDb with this fragment, so rows and the
        // correction and translation helpers see the same stored data.
        mStorySummaryAdapter = new StorySummaryAdapter(mContext, StorySummaryAdapter.TYPE_USER_STORY, mStoryDb, mCommentDb);
        mStoryGridAdapter = new StoryGridAdapter(mContext);
        mStoryGridAdapter.setOnItemClickListener(this);
        mStorySummaryAdapter.setOnTranslateClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionClickedListener(this);
        mStorySummaryAdapter.setOnPenpalClickedListener(this);
        mStorySummaryAdapter.setOnCorrectionViewClickListener(this);
        mStorySummaryAdapter.setOnTranslationViewClickListener(this);
        mStorySummaryAdapter.setOnStoryPopupViewClickListener(this);
        mStorySummaryAdapter.setFragment(this);
        // GIFs play automatically only when the saved preference is exactly "Y"; the default "N"
        // disables it.
        mStorySummaryAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mGuestBookAdapter = new GuestBookAdapter(mContext, mGuestBookDb, mCommentDb);
        mGuestBookAdapter.setOnTranslateClickedListener(this);
        mGuestBookAdapter.setOnCorrectionClickedListener(this);
        mGuestBookAdapter.setOnPenpalClickedListener(this);
        mGuestBookAdapter.setOnCorrectionViewClickListener(this);
        mGuestBookAdapter.setOnTranslationViewClickListener(this);
        mGuestBookAdapter.setOnStoryPopupViewClickListener(this);
        mGuestBookAdapter.setFragment(this);
        mGuestBookAdapter.setGifAuto("Y".equals(Pref.load(mContext, "pref_key_str_auto_gif_play", "N")));

        mDebateAdapter = new AgoraAdapter(mContext, 1);
        mCorrectionAdapter = new ExchangePracticeCorrectionAdapter(mContext);
        mTranslationAdapter = new ExchangeTranslationMySimPleAdapter(mContext);

        // The correction adapter gets a back reference to this fragment, with 1 as its mode
        // argument.
        mCorrectionAdapter.setFragment(this, 1);

        // A correction row opens its post detail as a "practice_req" post, with the view pager
        // disabled.
        mCorrectionAdapter.setOnItemClickedListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExchangePostSummary item = (ExchangePostSummary) mCorrectionAdapter.getItem(position);
                Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
                intent.putExtra("itemId", item.postCd);
                intent.putExtra("postType", "practice_req");
                intent.putExtra("enableViewPager", false);
                startActivityForResult(intent, 1020);
            }
        });

        // Country and language lists arrive asynchronously; the three content adapters get them
        // only once both are fetched.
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
                AgoraSummary item = (AgoraSummary) mDebateAdapter.getItem(position);
                Intent intent = new Intent(mContext, AgoraDetailActivity.class);
                intent.putExtra("agoraCd", item.agoraCd);
                startActivityForResult(intent, 901);
            }
        });

        // Header and footer are attached before the first adapter; later adapter swaps keep them.
        mListView.addHeaderView(mHeader);
        mListView.addFooterView(mFooterProgress);
        mListView.setOnTouchListener(mShowHideOnScroll);
        mListView.setAdapter(mStorySummaryAdapter);
        mListView.setDividerHeight(0);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mListView.setDivider(null);

        // The photo adapter is built with mCurrentUserId as it is at this moment.
        mPhotoAdapter = new UserProfileAdapter(mContext, mCurrentUserId, false);

        // A tapped photo opens the photo viewer with the whole current profile as JSON; the tapped
        // url itself is not passed on.
        mPhotoAdapter.setOnPhotoClickListener(new UserProfileAdapter.OnPhotoItemClickListener() {

            @Override
            public void onPhotoClicked(String url) {

                Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);
                Gson gson = new Gson();
                intent.putExtra("jsonAccount", gson.toJson(mCurrentUser));

                startActivity(intent);

            }
        });

        mPhotoListView = (RecyclerView) root.findViewById(R.id.profile_list);
        mPhotoListView.setAdapter(mPhotoAdapter);
        mPhotoListView.setOnTouchListener(null);

        // All six adapters share one listener, so whichever adapter nears its end, the next page
        // loaded follows mCurrentTab and mStoryViewType.
        mGuestBookAdapter.setOnCloseToEndListener(closeToEndListener);
        mStorySummaryAdapter.setOnCloseToEndListener(closeToEndListener);
        mStoryGridAdapter.setOnCloseToEndListener(closeToEndListener);
        mDebateAdapter.setOnCloseToEndListener(closeToEndListener);
        mCorrectionAdapter.setOnCloseToEndListener(closeToEndListener);
        mTranslationAdapter.setOnCloseToEndListener(closeToEndListener);

        // loadUserInfo with showLoading calls setLoading(true), which sets isLoading; clearing it
        // again here keeps setListTab, which returns while loading, from being skipped.
        if(mCurrentUserId != -1) {
            loadUserInfo(mCurrentUserId, true);
            isLoading = false;
            setListTab(mCurrentTab);
        }
        return root;
    }

    /**
     * Asks for page mCurrentPage of the current tab unless a load is running; the last item id and
     * position are not used, and true is always returned.
     */
    BaseLazyLoadAdapter.OnCloseToEndListener closeToEndListener = new BaseLazyLoadAdapter.OnCloseToEndListener() {
        @Override
        public boolean onCloseToEnd(final long lastItemId, final int position) {
            if(!isLoading) {
                loadStories(mCurrentUserId, mCurrentPage, null);
            }
            return true;
        }
    };

    /**
     * Full-screen loading state: the spinner replaces the list, and isLoading follows the same
     * flag.
     */
    private void setLoading(boolean loading) {
        isLoading = loading;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }


    /**
     * Convenience overload that passes load as true.
     */
    public void setUser(long userId) {
        setUser(userId, true);
    }

    public void setFinishIfChatClicked(boolean enable) {
        mFinishIfChatClicked = enable;
    }

    /**
     * Records the id only while the fragment has no view yet, so it must be called before
     * onCreateView for the profile to load there; once the view exists the call leaves everything
     * as it is.
     */
    public void setUser(long userId, boolean load) {
        View root = getView();
        if(root == null) {
            mCurrentUserId = userId;
            return;
        }
    }


    /**
     * Fetches countries through a Handler and then languages through TranslateExecutor, and runs
     * callback only after both. When countries fail it shows a toast and the callback never runs,
     * so whatever the caller chained behind it is not started.
     */
    private void loadNationAndLanguageInfo(final Runnable callback) {

        LocaleUtil.fetchCountry(mContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A null message object means the country fetch failed.
                if(msg.obj != null) {
                    mCountryList = (List<Country>) msg.obj;
                    mGuestBookAdapter.setNation((List<Country>) msg.obj);

                    // Language names are requested in the device's language.
                    TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
                        @Override
                        public void onFetchLanguages(List<LanguagesResource> languages) {
                            mLanguageList = languages;
                            mGuestBookAdapter.setLanguage(languages);

                            if (callback != null) callback.run();
                        }
                    });

                } else {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Posts the viewed user's id and reads back the set of ids that user has blocked; if my id is
     * in it, mHasBeenBlockedMe is set for showBlockedPopup.
     */
    private void checkThatUserHasBlockedMe(Long userId) {

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/fs/block/list/userid", json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<Set<Long>>() {
                        }.getType();

                        Set<Long> blocks = gson.fromJson(response, type);

                        // Compares against the saved account's id, that is, the signed-in user.
                        if(blocks.contains(mAccount.userId)) {
                            mHasBeenBlockedMe = true;
                        }

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
            }
        });

        mApp.getRequestQueue().add(req);
    }


    /**
     * Loads the viewed profile: optional full-screen spinner, block check, then the country and
     * language chain, and only after that the profile request. Both the header and the host
     * activity are filled from the response.
     */
    private void loadUserInfo(final long userId, boolean showLoading){

        if (showLoading) setLoading(true);

        checkThatUserHasBlockedMe(userId);

        loadNationAndLanguageInfo(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_PEOPLE_INFO, json.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // Stops when there is no context to show views or toasts with.
                                if(mContext == null) return;

                                // An empty body is treated as an unknown error and leaves no
                                // current profile.
                                if(TextUtils.isEmpty(response)) {
                                    Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                    mCurrentUser = null;
                                    return;
                                }

                                Gson gson = new Gson();
                                mCurrentUser = gson.fromJson(response, AccountStory.class);

                                // The host activity receives the profile for its own views before
                                // the header is filled.
                                if(mContext instanceof UserStoryActivity) {
                                    ((UserStoryActivity) mContext).setUserInfo(mCurrentUser);
                                }

                                ((UserStoryActivity) mContext).initMenu();
                                // initFab runs before refreshUserInfo so the guestbook permission
                                // reflects this profile by the time the FAB listener is attached.
                                initFab();

                                // When the page is blocked either way, the blocked dialog replaces
                                // the opponent's manner score load; a null callback puts
                                // loadChatManner into its header mode.
                                if(!showBlockedPopup(userId)) loadChatManner(mCurrentUser.userId, null);

                                refreshUserInfo(mCurrentUser);
                                setLoading(false);
                            }

                        }
                        , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
                mApp.getRequestQueue().add(req);
            }
        });



    }

    /**
     * Requests one page for the current tab and sub-view and routes the parsed rows into the
     * matching adapter. Page 0 replaces the rows, later pages append; an empty or unreadable page
     * stops paging. The response branch reads mCurrentTab and mStoryViewType when the answer
     * arrives, not when the request was sent.
     */
    private void loadStories(final long userId, final int page, final Runnable callback) {

        isLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);

        JSONObject json = new JSONObject();
        try {
            // Page 0 always starts from lastDtm 0; later pages continue from the last row already
            // shown.
            json.put("lastDtm", page == 0 ? 0L : mLastWriteDtm);
            // Guestbook entries are requested by the host whose book they sit in, stories by their
            // author. On the story tab the key follows the current view type, so changing
            // mStoryViewType before calling here changes which list comes back.
            json.put(VIEW_TYPE_GUEST == mStoryViewType && mCurrentTab == 1 ? "hostUserId" : "userId", userId);
            json.put("page", page);
            json.put("orderBy", mStoryOrderType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays empty for a tab outside 1 to 4.
        String url = "";

        switch(mCurrentTab) {
            case 1:
                // Tab 1 picks the grid, list or guestbook endpoint from mStoryViewType; for
                // example grid view posts userId to the grid endpoint, guestbook view posts
                // hostUserId to the guestbook endpoint.
                url = VIEW_TYPE_GRID == mStoryViewType ? "https://lb.talkservice.example:9002/meetpeople/story/grid"
                        : VIEW_TYPE_LIST == mStoryViewType ? "https://lb.talkservice.example:9002/meetpeople/story/list"
                        : "https://lb.talkservice.example:9002/mypage/guestbook/list/lastdtm";
                break;
            case 2:
                url = "https://lb.talkservice.example:9002/agora/my/list";
                break;
            case 3:
                url = "https://lb.talkservice.example:9002/le/practice/mypractice/user/list";
                break;
            case 4:
                url = "https://lb.talkservice.example:9002/le/translation/user/list";
                break;
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, url, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The footer spinner is hidden before anything else, so it disappears even
                        // when the context check below returns.
                        mFooterProgress.setVisibility(View.GONE);
                        if(mContext == null) return;

                        switch(mCurrentTab) {
                            case 1:
                                // A parse failure leaves result null, ends the full-screen loading
                                // and then falls through as an empty page.
                                List<StorySummary> result = null;
                                try{
                                    Gson gson = new Gson();
                                    Type type = new TypeToken<ArrayList<StorySummary>>() {}.getType();
                                    result = gson.fromJson(response, type);
                                } catch (Exception e) {
                                    setLoading(false);
                                }
                                if(mContext == null) return;
                                // On page 0, no rows stops paging on all three story adapters,
                                // adds a forced ad row and swaps in the empty message.
                                if(page == 0) {
                                    if (result == null) {
                                        mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                        mStoryGridAdapter.setHasMoreItemsEnd(false);
                                        mGuestBookAdapter.setHasMoreItemsEnd(false);
                                        addNativeAd(true);
                                        setEmptyList(true);

                                    } else if (result.isEmpty()) {
                                        mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                        mStoryGridAdapter.setHasMoreItemsEnd(false);
                                        mGuestBookAdapter.setHasMoreItemsEnd(false);
                                        addNativeAd(true);
                                        setEmptyList(true);

                                    } else {

                                        // With rows, the adapter for the current sub-view is set
                                        // on the list first and then filled, replacing what it
                                        // held.
                                        setEmptyList(false);
                                        if(VIEW_TYPE_LIST == mStoryViewType) {
                                            setStoryListAdapter();
                                            mStorySummaryAdapter.setItems(result);
                                        }

                                        else if(VIEW_TYPE_GRID == mStoryViewType) {
                                            setStoryGridAdapter();
                                            mStoryGridAdapter.setItems(result);
                                        }

                                        else if(VIEW_TYPE_GUEST == mStoryViewType){
                                            setGuestBookAdapter();
                                            mGuestBookAdapter.setItems(result);
                                        }
                                        // The last row's write time becomes the cursor for the
                                        // next page.
                                        mLastWriteDtm = result.get(result.size() - 1).writeDtm;

                                        // Only the list view counts rows: fewer than 5 is treated
                                        // as the last page, which forces an ad and stops paging;
                                        // for example 3 rows add an ad and end the list, 5 or more
                                        // call addNativeAd(false).
                                        if( VIEW_TYPE_LIST == mStoryViewType ) {
                                            if(result.size() < 5) {
                                                addNativeAd(true);
                                                mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                            } else {
                                                addNativeAd(false);
                                            }

                                        }
                                    }

                                } else {
                                    // For later pages an empty or unreadable answer only stops
                                    // paging; the rows already shown stay.
                                    if(result == null || result.isEmpty()) {
                                        mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                        mStoryGridAdapter.setHasMoreItemsEnd(false);
                                        mGuestBookAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        // Appends to the adapter of the current sub-view; the
                                        // other two adapters are left as they are.
                                        if(VIEW_TYPE_LIST == mStoryViewType) mStorySummaryAdapter.addItems(result);
                                        else if(VIEW_TYPE_GRID == mStoryViewType) mStoryGridAdapter.addItems(result);
                                        else if(VIEW_TYPE_GUEST == mStoryViewType) mGuestBookAdapter.addItems(result);

                                        mLastWriteDtm = result.get(result.size() - 1).writeDtm;

                                        if( VIEW_TYPE_LIST == mStoryViewType ) {
                                            if(result.size() < 5) {
                                                addNativeAd(true);
                                                mStorySummaryAdapter.setHasMoreItemsEnd(false);
                                            } else {
                                                addNativeAd(false);
                                            }
                                        }
                                    }
                                }

                                break;
                            // Debate rows; unlike the story case, a page-0 hit only fills the
                            // adapter, which setListTab already placed on the list.
                            case 2:
                                List<AgoraSummary> agoras = null;
                                try{
                                    Gson gson = new Gson();
                                    java.lang.reflect.Type type = new TypeToken<ArrayList<AgoraSummary>>() {}.getType();
                                    agoras = gson.fromJson(response, type);
                                } catch (Exception e) {
                                    // a parse failure leaves the list null and is treated as the end of the list
                                }
                                if(page == 0) {
                                    if (agoras == null || agoras.isEmpty()) {
                                        mDebateAdapter.setHasMoreItemsEnd(false);
                                        setEmptyList(true);
                                    } else {
                                        mDebateAdapter.setItems(agoras);
                                    }

                                } else {
                                    if(agoras == null || agoras.isEmpty()) {
                                        mDebateAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        mDebateAdapter.addItems(agoras);
                                    }
                                }
                                break;
                            // Correction posts; null or empty stops paging, and on page 0 also
                            // shows the empty message.
                            case 3:
                                Gson gson = new Gson();
                                java.lang.reflect.Type myPracticeType = new TypeToken<List<ExchangePostSummary>>() {}.getType();
                                List<ExchangePostSummary> exchanges = gson.fromJson(response, myPracticeType);

                                if(page == 0) {
                                    if (exchanges == null || exchanges.isEmpty()) {
                                        mCorrectionAdapter.setHasMoreItemsEnd(false);
                                        setEmptyList(true);
                                    } else {
                                        mCorrectionAdapter.setItems(exchanges);
                                    }

                                } else {
                                    if(exchanges == null || exchanges.isEmpty()) {
                                        mCorrectionAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        mCorrectionAdapter.addItems(exchanges);
                                    }
                                }

                                break;
                            // Translation requests; a parse failure is turned into null and
                            // handled like an empty page.
                            case 4:
                                List<ExchangeMySummary> translations;
                                try {
                                    gson = new Gson();
                                    java.lang.reflect.Type translationType = new TypeToken<List<ExchangeMySummary>>() {}.getType();
                                    translations = gson.fromJson(response, translationType);
                                } catch (Exception e) {
                                    translations = null;
                                }

                                if(page == 0) {
                                    if (translations == null || translations.isEmpty()) {
                                        mTranslationAdapter.setHasMoreItemsEnd(false);
                                        setEmptyList(true);
                                    } else {
                                        mTranslationAdapter.setItems(translations);
                                    }

                                } else {
                                    if (translations == null || translations.isEmpty()) {
                                        mTranslationAdapter.setHasMoreItemsEnd(false);
                                    } else {
                                        mTranslationAdapter.addItems(translations);
                                    }
                                }

                                break;
                        }

                        // The callback runs before isLoading is cleared and the page advances; the
                        // page advances even for an empty answer, since paging is then ended by
                        // setHasMoreItemsEnd(false).
                        if(callback != null) callback.run();
                        isLoading = false;
                        mCurrentPage++;
                    }
                }
                , new Response.ErrorListener() {
            // On a network error the callback runs first, then the loading state is cleared; the
            // page number is not advanced, so the next close-to-end call asks for the same page
            // again.
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) callback.run();
                if(mContext == null) return;
                setLoading(false);
                mFooterProgress.setVisibility(View.GONE);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }



    /**
     * Appends one ad row to the story list. Members never get ads; unforced calls add one only
     * when mCurrentPage is odd, which is read before loadStories advances it. For example a full
     * page 0 adds none, a full page 1 gives (1 + 1) % 2 == 0 and adds one, and a full page 2 adds
     * none.
     */
    private void addNativeAd(boolean force) {
        if("Y".equals(mAccount.membershipYn)) return;
        if(mCurrentPage == 0) if(!force) return;

        if(!force) {
            if( (mCurrentPage + 1) % 2 != 0 ) return;
        }
        View view = FaceBookAdRequester.getStoryAd(mContext);
        if (view != null) {
            // The ad is carried as a StorySummary marked AD_TYPE with storyCd -1, so code that
            // compares storyCd on every row still finds a non-null value.
            StorySummary ad = new StorySummary();
            ad.contentType = StorySummary.AD_TYPE;
            ad.storyCd = -1L;
            ad.nativeAd = view;
            mStorySummaryAdapter.addAdItem(ad);
        }
    }

    /**
     * Fills the header from a loaded profile and attaches the header button listeners; a null
     * profile changes nothing. It runs again after every profile reload, so each run replaces the
     * listeners with ones bound to the new profile.
     */
    private void refreshUserInfo(final AccountStory account) {
        if(account == null) return;

        // UserInfoDb is created lazily here; Translate writes to mDb, so it needs this method to
        // have run first.
        if(mDb == null) mDb = new UserInfoDb(mContext);
        mUserTranslate = mDb.get(mCurrentUserId);

        if(mContext instanceof UserStoryActivity) {
            ((UserStoryActivity)mContext).setTitle(account.name);
        }

        ImageLoader imageLoader = mApp.getImageLoader();

        // The background image path is built from the user id and the background picture name,
        // with a fixed name when the profile has none.
        if(account.backgroundPicNm != null) {
            mBackgroundImageView.setImageUrl(
                    String.format("https://media.talkservice.example/userbackground/%s/%s",
                            account.userId, account.backgroundPicNm), imageLoader);
        } else {
            mBackgroundImageView.setImageUrl(
                    String.format("https://media.talkservice.example/userbackground/%s/%s",
                            account.userId, "1"), imageLoader);
        }

        // The round profile thumbnail is loaded by user id alone; tapping it opens the photo
        // viewer with the whole profile.
        CircularNetworkImageView imageVIew = (CircularNetworkImageView) mHeader.findViewById(R.id.profile_img);
        imageVIew.setDefaultImageResId(R.drawable.ic_profile_default);
        imageVIew.setImageUrl(
                String.format("https://media.talkservice.example/userProfile/%s/photo_thumb",
                        account.userId), imageLoader);

        imageVIew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StoryPhotoviewActivity.class);
                Gson gson = new Gson();
                intent.putExtra("jsonAccount", gson.toJson(mCurrentUser));
                startActivity(intent);
            }
        });

        // Shows "(age / gender)", with the unknown text in place of the age when no birthday is
        // set; for example age 25 and gender F gives "(25 / F)".
        if(account.birthday == null){
            ((TextView) mHeader.findViewById(R.id.age_gender)).setText("(" + mContext.getString(R.string.unknown) +
                " / " + account.gender + ")");
        }else {
            ((TextView) mHeader.findViewById(R.id.age_gender)).setText("(" + AgeUtil.getRealAge(account.birthday) +
                " / " + account.gender + ")");
        }

        // The premium badge is only ever made visible here for a "Y" member.
        if( "Y".equals(account.membershipYn) ) {
            mHeader.findViewById(R.id.badge_premium).setVisibility(View.VISIBLE);
        }

        // Place and nation codes are lowercased and looked up as drawable names; getIdentifier
        // returns 0 for a missing name, and 0 sets no drawable.
        if(account.lives != null) {
            int id = mContext.getResources().getIdentifier(account.lives.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
            ((TextView) mHeader.findViewById(R.id.location)).setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
        }

        if(account.nation != null) {
            int id = mContext.getResources().getIdentifier(account.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
            ((TextView) mHeader.findViewById(R.id.nation_flag)).setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
        }

        // The clock is kept in mTextClock so onDestroy can unregister it.
        if(account.timeZone != null) {
            mTextClock = (TextClock2) mHeader.findViewById(R.id.local_time);
            mTextClock.setTimeZone(account.timeZone);
        }

        ((TextView) mHeader.findViewById(R.id.language_info)).setText(account.nativeLang.toUpperCase() + " > " + account.practiceLang.toUpperCase());

        // Last login is shown as a medium date in the device locale, or the unknown text when
        // absent.
        if(account.loginDtmLong != null) {
            String text = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(account.loginDtmLong));
            ((TextView) mHeader.findViewById(R.id.last_login)).setText(mContext.getString(R.string.last_login, text));
        }else{
            ((TextView) mHeader.findViewById(R.id.last_login)).setText(mContext.getString(R.string.unknown));
        }

        ((TextView) mHeader.findViewById(R.id.follower_count)).setText(String.valueOf(account.followCnt));
        ((TextView) mHeader.findViewById(R.id.penpal_count)).setText(String.valueOf(account.penpalCnt));
        ((RatingBar) mHeader.findViewById(R.id.practice_level)).setRating(account.practiceLevel != null ? account.practiceLevel : 0);
        // A blank or missing tag string shows the hint instead of the chip view.
        if(account.tags == null || TextUtils.isEmpty(account.tags.trim())) {
            mHeader.findViewById(R.id.tag_hint).setVisibility(View.VISIBLE);
            mHeader.findViewById(R.id.tags).setVisibility(View.GONE);
        }else{
            mHeader.findViewById(R.id.tag_hint).setVisibility(View.GONE);
            ((ChipView)mHeader.findViewById(R.id.tags)).setChipList(ChipView.extractHashTagTest(account.tags));
            ((ChipView)mHeader.findViewById(R.id.tags)).setSingleLine(true);
        }

        // The list, grid and guestbook tab views are looked up only here, so setViewTypeTab can be
        // called only after the first refresh.
        mTabList = (TextView) mHeader.findViewById(R.id.tab_list);
        mTabGrid = (TextView) mHeader.findViewById(R.id.tab_grid);
        mTabGuest = (TextView) mHeader.findViewById(R.id.tab_guest);

        // An empty translation holder stands in when nothing is cached for this user.
        if( mUserTranslate == null) {
            mUserTranslate = new UserTranslated();
        }

        // A blank greeting shows the empty-content placeholder.
        if(account.greeting == null || TextUtils.isEmpty(account.greeting.trim())){
            ((TextView) mHeader.findViewById(R.id.greeting)).setText(mContext.getString(R.string.empty_content));
        } else{
            ((TextView) mHeader.findViewById(R.id.greeting)).setText(account.greeting);
        }

        ((TextView) mHeader.findViewById(R.id.name)).setText(account.name);

        // Profile photos exclude the default picture and null names; when the profile has no
        // default picture set, no photo is added at all.
        List<String> profileList = Lists.newArrayList();
        if(account.profilePicList != null) {
            for(String picName : account.profilePicList) {
                if(account.defaultProfilePic != null) {
                    if( picName != null && !account.defaultProfilePic.equals(picName)) {
                        profileList.add(picName);
                    }
                }
            }
        }

        mPhotoAdapter.setItems(profileList);

        mPhotoListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPhotoAdapter.notifyDataSetChanged();
            }
        }, 100);

        // One listener for all header buttons, chosen by view id; it captures this call's profile,
        // so follow and penpal states come from the latest load.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.follow_box:
                        // Following already: ask before unfollowing. Not following: check the
                        // feature gate first. The button stays disabled until the request fails or
                        // a reload runs refreshUserInfo, which enables it again.
                        if ("Y".equalsIgnoreCase(account.followYn)) {
                            mBtnFollow.setEnabled(false);
                            askFollow(account);
                        } else {
                            if(Pref.isPossibleFunction(mContext, 2)) {
                                mBtnFollow.setEnabled(false);
                                doFollow(account, !"Y".equalsIgnoreCase(account.followYn));
                            } else {
                                Pref.showMessage(mContext, 2);
                            }

                        }

                        break;

                    case R.id.gift_box:
                        startGiftActivity();
                        break;

                    case R.id.btn_chatting:

                        // With this flag set, the chat button only closes the host screen.
                        if(mFinishIfChatClicked) {
                            getActivity().finish();
                            return;
                        }

                        // An exception while checking for an existing room counts as no room.
                        boolean existRoom = false;
                        try {
                            existRoom = ChatMessageActivityV2.getExistRoomBool(mContext, account.userId);
                        } catch (Exception e){}

                        // Opening an existing room skips both the new-chat setting and the email
                        // check.
                        if(existRoom) {
                            startChat(account, true);
                        } else {
                            Settings tPref = Settings.getSavedSettings(mContext);
                            // A saved new-chat option of "N" blocks starting new chats.
                            if( "N".equals(tPref.newChatOption) ) {
                                Toast.makeText(mContext, mContext.getString(R.string.chat_disabled), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if( !Account.checkEmailVerification(mContext, mAccount.email) ) return;
                            startChat(account, false);
                        }
                        break;

                    case R.id.penpal_box:

                        // An existing penpal cannot be removed from here, so only a toast is
                        // shown.
                        if( !Account.checkEmailVerification(mContext, mAccount.email) ) return;

                        if("Y".equalsIgnoreCase(account.penpalYn)) {
                            Toast.makeText(mContext, R.string.unable_remove_penpal, Toast.LENGTH_SHORT).show();
                        } else {
                            onPenpalClicked(mCurrentUserId);
                        }
                        break;

                    // The FAB writes a guestbook entry; whether it is allowed was decided by
                    // initFab from this profile.
                    case R.id.fab:

                        if( !Account.checkEmailVerification(mContext, mAccount.email) ) return;

                        if(permissionGuestbook) {
                            Intent writeIntent = new Intent(mContext, GuestbookWriteActivity.class);
                            writeIntent.putExtra("userId", mCurrentUser.userId);
                            writeIntent.putExtra("name", mCurrentUser.name);
                            startActivityForResult(writeIntent, REQ_CODE_WRITE_GUESTBOOK);
                        }else{
                            Toast.makeText(mContext, mContext.getString(R.string.denied_guestbook),
                                    Toast.LENGTH_SHORT).show();
                        }


                        break;

                    // These buttons open the detail screen with the profile, manner score and both
                    // lists as JSON; an OK result is handled like a new guestbook entry.
                    case R.id.btn_more:
                    case R.id.following:
                    case R.id.followers:
                    case R.id.penpal:
                    case R.id.friends:

                        Intent intent = new Intent(mContext, UserDetailActivity.class);
                        Gson gson = new Gson();
                        intent.putExtra("userInfo", gson.toJson(mCurrentUser));
                        intent.putExtra("userManner", gson.toJson(mChatManner));
                        intent.putExtra("language", gson.toJson(mLanguageList));
                        intent.putExtra("country", gson.toJson(mCountryList));
                        startActivityForResult(intent, REQ_CODE_WRITE_GUESTBOOK);
                        break;

                    // Switching sub-view: the type is changed before loadStories because it
                    // decides the endpoint, the request key and the target adapter, and the page
                    // is reset to 0 inside the call.
                    case R.id.tab_list:
                        if(mStoryViewType != VIEW_TYPE_LIST) {
                            mPreStoryViewType = mStoryViewType;
                            mStoryViewType = VIEW_TYPE_LIST;

                            setLoading(true);
                            setViewTypeTab(mStoryViewType);
                            loadStories(mCurrentUserId, mCurrentPage=0, new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                }
                            });
                        }
                        break;
                    case R.id.tab_grid:
                        if(mStoryViewType != VIEW_TYPE_GRID) {
                            mPreStoryViewType = mStoryViewType;
                            mStoryViewType = VIEW_TYPE_GRID;

                            setLoading(true);
                            setViewTypeTab(mStoryViewType);
                            loadStories(mCurrentUserId, mCurrentPage=0, new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                }
                            });
                        }
                        break;
                    case R.id.tab_guest:
                        if(mStoryViewType != VIEW_TYPE_GUEST) {
                            mPreStoryViewType = mStoryViewType;
                            mStoryViewType = VIEW_TYPE_GUEST;

                            setLoading(true);
                            setViewTypeTab(mStoryViewType);
                            loadStories(mCurrentUserId, mCurrentPage=0, new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);
                                }
                            });
                        }
                        break;


                }
            }
        };

        // Header buttons are looked up on every refresh and get the fresh listener.
        mBtnChat = (RelativeLayout) mHeader.findViewById(R.id.btn_chatting);
        mBtnMore = (TextView) mHeader.findViewById(R.id.btn_more);
        mBtnFollow = (RelativeLayout) mHeader.findViewById(R.id.follow_box);
        mBtnPenpal = (RelativeLayout) mHeader.findViewById(R.id.penpal_box);
        mBtnGift = (RelativeLayout) mHeader.findViewById(R.id.gift_box);

        // Marks the tab of the current sub-view and sets the count and order visibility for it.
        setViewTypeTab(mStoryViewType);

        mBtnChat.setOnClickListener(listener);
        mBtnFollow.setOnClickListener(listener);
        mBtnPenpal.setOnClickListener(listener);
        mBtnGift.setOnClickListener(listener);

        mTabList.setOnClickListener(listener);
        mTabGrid.setOnClickListener(listener);
        mTabGuest.setOnClickListener(listener);

        mActionButton.setOnClickListener(listener);
        mBtnMore.setOnClickListener(listener);
        // Re-enables the follow button disabled by a pending follow action and marks follow and
        // penpal from the "Y" flags.
        mBtnFollow.setEnabled(true);
        mBtnFollow.setSelected("Y".equalsIgnoreCase(account.followYn));
        mBtnPenpal.setSelected("Y".equalsIgnoreCase(account.penpalYn));

        // Birthday check: the birthday is moved to this year and the distance is divided into
        // whole days.
        if(mCurrentUser != null && mCurrentUser.birthday != null) {
            Calendar birth = Calendar.getInstance();

            birth.setTimeInMillis(mCurrentUser.birthday);
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis((new Date()).getTime());

            birth.set(Calendar.YEAR,now.get(Calendar.YEAR));
            long remain = birth.getTimeInMillis() - now.getTimeInMillis();
            // Long division truncates toward zero, so anything under a day before or after the
            // moved birthday gives 0. For example 9 hours ahead gives 0 and the popup, while 39
            // hours behind gives -1 and nothing.
            long day = remain / (24 * 60 * 60 * 1000);

            // isFirst limits the popup to the first refresh that meets the condition.
            if(day == 0 && isFirst == true){
                showBirthdayPopup();
                isFirst = false;
            }
        }



    }

    /**
     * No-title dialog with three buttons: cancel closes it, open chat opens OpenChatActivity and
     * finishes a UserStoryActivity host, premium opens the membership screen and closes the
     * dialog.
     */
    private void showRequiredFollowEachOtherDialog() {

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_suggest_premium2);

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_openchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OpenChatActivity.class);
                startActivity(intent);
                if(mContext instanceof UserStoryActivity) {
                    ((UserStoryActivity)mContext).finish();
                }
            }
        });

        dialog.findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, MemberShipActivity.class));
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });

        if(!dialog.isShowing()) dialog.show();
    }
    /**
     * Offers to write a birthday guestbook entry; it is skipped when the activity is gone or
     * finishing, or when this guestbook does not accept my entries.
     */
    private void showBirthdayPopup(){

        final FragmentActivity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;

        if(permissionGuestbook) {

            final TalkDialog.Builder tBuilder = new TalkDialog.Builder(activity);
            tBuilder.setTitle(mContext.getString(R.string.info));
            tBuilder.setMessage(mContext.getString(R.string.birthday_message, mCurrentUser.name));
            tBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent writeIntent = new Intent(mContext, GuestbookWriteActivity.class);
                    writeIntent.putExtra("userId", mCurrentUser.userId);
                    writeIntent.putExtra("name", mCurrentUser.name);
                    startActivityForResult(writeIntent, REQ_CODE_WRITE_GUESTBOOK);
                }
            });
            tBuilder.setNegativeButton(android.R.string.cancel, null);
            tBuilder.show();

        }
    }

    /**
     * Starts a chat through a chain: reload my own manner score and chat options, then either
     * explain a chat restriction, warn about an age gap, or go on to doChat. The progress dialog
     * opened here is passed down and dismissed at whichever step ends the chain.
     */
    private void startChat(final AccountStory account, final boolean isRoomExist) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
        progressDialog.show();

        final Runnable after = new Runnable() {
            @Override
            public void run() {
                // My chat is restricted when my manner record says chatYn "N"; the message shows
                // how long ago or until the penalty time through DateFormats.
                if(mMyChatManner != null && mMyChatManner.chatYn != null && "N".equalsIgnoreCase(mMyChatManner.chatYn)) {

                    progressDialog.dismiss();

                    Builder builder = new Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_restrain,
                            DateFormats.getRelativeTime(mMyChatManner.penaltyDtmLong).toString()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Reset option: fetch my points and compare them with the reset price; for
                    // example a price of 300 with 120 points offers earning points, while 300 or
                    // more offers the reset.
                    builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            final int initPoint = Points.getChatMannerInitPoint(mContext);
                            getMyPoint(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Builder builder = new Builder(mContext);
                                    builder.setTitle(R.string.chat_manner_init);
                                    builder.setMessage(
                                            mContext.getString(R.string.chat_restrain_info,
                                                    initPoint,
                                                    mMyPoint));

                                    if(mMyPoint < initPoint) {
                                        builder.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mMyChatManner = null;
                                                startActivity(new Intent(mContext, EarnPointActivity.class));
                                            }
                                        });
                                    } else {
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // After the reset request, startChat runs again from
                                                // the start, which reloads my manner score before
                                                // deciding anew.
                                                initChatManner(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mMyChatManner = null;
                                                        startChat(account, isRoomExist);
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    builder.show();
                                }
                            });

                        }
                    });
                    // The restriction dialog cannot be cancelled, so one of its buttons must be
                    // used.
                    builder.setCancelable(false);
                    builder.show();

                } else if(Integer.parseInt(AgeUtil.getRealAge(mCurrentUser.birthday)) < 17
                        && Integer.parseInt(AgeUtil.getRealAge(mAccount.birthday)) > 16) {

                    Builder builder = new Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_alert, mCurrentUser.name,
                            AgeUtil.getRealAge(mCurrentUser.birthday)));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doChat(account, progressDialog, isRoomExist);
                        }
                    });

                    builder.setCancelable(false);
                    builder.show();

                } else {
                    doChat(account, progressDialog, isRoomExist);
                }
            }
        };

        // My own manner is loaded with a callback, which puts loadChatManner into its mode that
        // fills mMyChatManner and mChatOption.
        loadChatManner(Account.getSavedAccount(mContext).userId, after);
    }

    /**
     * Final step before a standard room opens. An existing room always opens; a new one opens when
     * Pref.checkChat allows it, otherwise the paid-request dialog is shown. An AccountStory is
     * passed in here, so it is an Account subtype.
     */
    private void checkLimitAndStartChat(final Account account, final ProgressDialog progressDialog, final boolean isExistRoom) {
        if(isExistRoom) {
            ChatMessageActivityV2.startChat(mContext, account.name, account.userId, ChatRoomV2.Type.STANDARD, new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }else {
            if (Pref.checkChat(mContext)) {
                ChatMessageActivityV2.startChat(mContext, account.name, account.userId, ChatRoomV2.Type.STANDARD, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            } else {
                checkPenaltyChatRequest(account.name, account.userId, progressDialog);
            }
        }
    }

    /**
     * Checks my penpal list first; a penpal gets a penpal room at once. Anyone else goes through
     * the request availability check, and on success through the manner penalty check, before
     * checkLimitAndStartChat.
     */
    private void doChat(final Account account, final ProgressDialog progressDialog, final boolean isExistRoom) {
        Runnable afterPenpalList = new Runnable() {
            @Override
            public void run() {
                final Runnable avlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) {
                            progressDialog.dismiss();
                            return;
                        }

                        // The penalty applies only after enough ratings, that is countUser at
                        // least scoreCount.
                        if(mMyChatManner != null && mMyChatManner.countUser >= mMyChatManner.scoreCount) {

                            String code = null;
                            String rating = "3.0";
                            String point = "0";

                            // Bands by average score: below 2, below 2.5, below 3, and none from 3
                            // up. For example score 11 over 5 users gives 2.2, the middle band,
                            // with the rating label "2.5". With both counts 0 the average is NaN,
                            // every comparison is false and no penalty applies.
                            if((float) mMyChatManner.score / (float) (mMyChatManner.countUser) < 2) {
                                code = "M162";
                                rating = "2.0";
                                point = String.valueOf(Points.getPenalty20(mContext));
                            } else if((float) mMyChatManner.score / (float) (mMyChatManner.countUser) < 2.5) {
                                code = "M161";
                                rating = "2.5";
                                point = String.valueOf(Points.getPenalty25(mContext));
                            } else if((float) mMyChatManner.score / (float) (mMyChatManner.countUser) < 3) {
                                code = "M160";
                                rating = "3.0";
                                point = String.valueOf(Points.getPenalty30(mContext));
                            }

                            if(code != null) {

                                final String finalPoint = point;
                                final String finalRating = rating;
                                final String finalCode = code;

                                // Fresh points decide whether the penalty can be paid; for example
                                // 30 points against a penalty of 50 is short by 20.
                                getMyPoint(new Runnable() {
                                    @Override
                                    public void run() {
                                        final boolean isNoPoint = mMyPoint - Integer.parseInt(finalPoint) < 0;
                                        Builder builder = new Builder(mContext);
                                        builder.setTitle(R.string.info);
                                        final String text;
                                        // tXT holds the shortfall when points are short and the
                                        // penalty otherwise; only the second case puts it into the
                                        // message.
                                        final String tXT = isNoPoint ? String.valueOf(Math.abs(mMyPoint - Integer.parseInt(finalPoint))) : String.valueOf(finalPoint);
                                        if(isNoPoint) {
                                            text = mContext.getString(R.string.chat_penalty_nopoint, finalRating);
                                        } else {
                                            text = mContext.getString(R.string.chat_penalty, finalRating, tXT);
                                        }

                                        SpannableStringBuilder detail = new SpannableStringBuilder(text);
                                        // The first occurrence of the rating text in the message
                                        // is colored red.
                                        int start = text.indexOf(finalRating);

                                        detail.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)),
                                                start, start + finalRating.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        if(!isNoPoint) {

                                            start = text.indexOf(tXT);
                                            detail.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)),
                                                    start, start + tXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        }

                                        builder.setMessage(detail);
                                        // OK with too few points opens the earn-points screen;
                                        // otherwise the penalty is charged and only on success
                                        // does the chat go on.
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if(isNoPoint) {
                                                    mContext.startActivity(new Intent(mContext, EarnPointActivity.class));
                                                    progressDialog.dismiss();
                                                } else {
                                                    chatPenalty(finalCode, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            checkLimitAndStartChat(account, progressDialog, isExistRoom);
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                progressDialog.dismiss();
                                            }
                                        });
                                        builder.setDismiss(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                progressDialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            } else {
                                checkLimitAndStartChat(account, progressDialog, isExistRoom);
                            }

                        } else {
                            checkLimitAndStartChat(account, progressDialog, isExistRoom);
                        }
                    }
                };

                // The rejection callbacks below share one shape, stop on a missing context, close
                // the progress dialog and explain the refusal. They differ only in the message:
                // general refusal, gender, age, friends only, rating, nationality (two callbacks
                // with the same text), native language, place of living and practice language.
                final Runnable unavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(R.string.desc_chat_rejector);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                // The message names my own gender: "M" reads as male, anything else as female.
                Runnable genderUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(mContext.getString(R.string.desc_chat_reject_gender,
                            mAccount.gender.equals("M") ? mContext.getString(R.string.male) : mContext.getString(R.string.female)));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable ageUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(R.string.desc_chat_reject_age);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable friendUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(R.string.desc_chat_reject_friend);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable mannerUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(R.string.desc_chat_reject_rating);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable nationOptUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;

                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(getString(R.string.desc_chat_reject_option, getString(R.string.nationality).toLowerCase()));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable nationUnavoidableRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;
                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(getString(R.string.desc_chat_reject_option, getString(R.string.nationality).toLowerCase()));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable NtoFLangUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (mContext == null) return;
                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(getString(R.string.desc_chat_reject_option, getString(R.string.language_to_native).toLowerCase()));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable userLocUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if(mContext == null) return;
                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(getString(R.string.desc_chat_reject_option, getString(R.string.living).toLowerCase()));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                final Runnable PtoFLangUnavlRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (mContext == null) return;
                        progressDialog.dismiss();

                        Builder builder = new Builder(mContext);
                        builder.setTitle(R.string.chat_rejector);
                        builder.setMessage(getString(R.string.desc_chat_reject_option, getString(R.string.language_to_practice).toLowerCase()));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();

                    }
                };

                // Hands the target id and the chat options built by loadChatManner, together with
                // every outcome callback, to the shared availability check.
                ChatMessageActivityV2.isChatRequestAvailable(mContext, ChatRoomV2.Type.STANDARD,
                    account.userId, mChatOption, avlRunnable, unavlRunnable, genderUnavlRunnable,
                        ageUnavlRunnable, friendUnavlRunnable, mannerUnavlRunnable,
                        nationOptUnavlRunnable, nationUnavoidableRunnable, NtoFLangUnavlRunnable,
                        userLocUnavlRunnable, PtoFLangUnavlRunnable);
            }
        };

        // checkPenpalListForChat runs its second callback when the target is already my penpal, so
        // that branch opens a penpal room directly and skips the request checks.
        checkPenpalListForChat(afterPenpalList, new Runnable() {
            @Override
            public void run() {
                ChatMessageActivityV2.startChat(mContext, account.name, account.userId, ChatRoomV2.Type.PENPAL, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Confirms an unfollow; it is reached only when followYn is "Y", so OK calls doFollow with
     * false, and cancel re-enables the button.
     */
    public void askFollow(final AccountStory account) {

        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.warning);
        tBuilder.setMessage(mContext.getString(R.string.format_ask_follow_cancel,
                account.name));
        tBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                doFollow(account, !"Y".equalsIgnoreCase(account.followYn));
            }

        });
        tBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBtnFollow.setEnabled(true);
            }
        });
        tBuilder.show();

    }


    /**
     * Posts the user id to the follow endpoint with "add" or "delete" appended. A "true" answer
     * toasts only for a follow, anything else toasts a failure, and either way the profile reloads
     * without the full-screen spinner.
     */
    private void doFollow(final AccountStory account, final boolean follow) {

        JSONObject json = new JSONObject();

        try {
            json.put("userId", account.userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req;
        req = new AutoLoginRequest(mContext, Request.Method.POST, URL_USER_FOLLOW +
                (follow ? "add" : "delete" ), json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // body counts as failure.
                    if(Boolean.valueOf(response)) {
                        if(follow) Toast.makeText(mContext, mContext.getString(R.string.following_user, account.name), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, R.string.failed_follow_unfollow, Toast.LENGTH_LONG).show();
                    }
                    loadUserInfo(account.userId, false);
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                mBtnFollow.setEnabled(true);
                // On a network error the button is re-enabled and its selection set back to the
                // state before the action.
                mBtnFollow.setSelected(!follow);
            }
        });
        mApp.getRequestQueue().add(req);

    }

    /**
     * Charges a manner penalty by point code. "NEED_MORE_USER_POINT" means too few points, a true
     * body means success, and anything else, an exception or a network error runs the failure
     * callback.
     */
    private void chatPenalty(final String pointCd, final Runnable successCallback, final Runnable failedCallback) {
        JSONObject json = new JSONObject();
        try {
            json.put("pointCd", pointCd);
        } catch (JSONException ignore) {
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_CHAT_PENALTY, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            if (response != null && "NEED_MORE_USER_POINT".equals(response)) {
                                Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_LONG).show();
                                if (failedCallback != null) failedCallback.run();
                            } else {
                                if (Boolean.valueOf(response)) {
                                    if (successCallback != null) successCallback.run();
                                } else {
                                    if (failedCallback != null) failedCallback.run();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            if (failedCallback != null) failedCallback.run();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (failedCallback != null) failedCallback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Puts the guestbook adapter on the list with the story background; it does nothing without a
     * context.
     */
    private void setGuestBookAdapter() {
        if(mContext == null) return;
        mListView.setAdapter(mGuestBookAdapter);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
    }

    /**
     * Passing false leaves the list alone, so the adapter set on a later non-empty load replaces
     * the placeholder.
     */
    private void setEmptyList(boolean enabled) {
        setEmptyText(enabled);
    }

    /**
     * Replaces the list's adapter with a one-row ArrayAdapter holding the empty message; the
     * header stays because it belongs to the list.
     */
    private void setEmptyText(boolean enabled) {

        if(!enabled) return;

        String msg = "";

        switch(mCurrentTab) {
            case 1:
                // Tab 1 chooses the message from the sub-view; the other tabs share one message.
                switch(mStoryViewType) {
                    case VIEW_TYPE_GUEST: msg = mContext.getString(R.string.empty_guestbook); break;
                    case VIEW_TYPE_GRID: msg = mContext.getString(R.string.empty_story); break;
                    case VIEW_TYPE_LIST: msg = mContext.getString(R.string.empty_story); break;
                }
                break;
            case 2: msg = mContext.getString(R.string.empty_post); break;
            case 3: msg = mContext.getString(R.string.empty_post); break;
            case 4: msg = mContext.getString(R.string.empty_post); break;
        }

        mListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.simple_list_guestbook, new String[] { msg }));
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
    }

    /**
     * Folds results from detail screens into the loaded rows. The guestbook branch keys rows by
     * guestBookCd and the other branch by storyCd. Result code 100 removes a row, an OK result is
     * handled by request code, and request codes 52, 51, 50, 53 and 54 are checked afterward
     * whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(mStoryViewType == VIEW_TYPE_GUEST) {
            // Result code 100 carries the id of a deleted guestbook entry.
            if(resultCode == 100) {
                long guestBookCd = data.getLongExtra("guestBookCd", -1);
                if (guestBookCd != -1L) notifyGbDeleted(guestBookCd);

            } else if(resultCode == Activity.RESULT_OK) {

                // Request 2 returns the id of a new translation request to attach to its entry.
                if(requestCode == 2) {
                    Long requestCd = data.getLongExtra("translationReqCd", -1);
                    Long guestBookCd = data.getLongExtra("guestBookCd", -1);
                    translationGbAndRefresh(requestCd, guestBookCd);

                } else if(requestCode == 90) {
                    mCurrentPage = 0;
                    long id = mCurrentUser.userId;
                    loadStories(id , mCurrentPage, null);
                } else if(requestCode == REQ_CODE_WRITE_GUESTBOOK) {

                    mPreStoryViewType = mStoryViewType;
                    mStoryViewType = VIEW_TYPE_GUEST;

                    setViewTypeTab(mStoryViewType);

                    mCurrentPage = 0;
                    long id = mCurrentUser.userId;
                    loadStories(id , mCurrentPage, null);

                }
            }

            // Request 52 with result 2017 means the translation request was deleted; request 51
            // with result 10 means the correction post was deleted.
            if( 52 == requestCode ) {

                if(resultCode == 2017) {
                    Long requestCd = data.getLongExtra("reqTranslationCd", -1);
                    Long guestBookCd = data.getLongExtra("guestBookCd", -1);
                    translationGbDeleteAndRefresh(requestCd, guestBookCd);
                }

            } else if( 51 == requestCode ) {

                if(resultCode == 10) {
                    Long postCd = data.getLongExtra("itemId", -1);
                    Long guestBookCd = data.getLongExtra("guestBookCd", -1);
                    correctionGbDeleteAndRefresh(postCd, guestBookCd);
                }

            } else {

                // Popup and viewer screens either report a deleted entry, which reloads page 0, or
                // return fresh counts; comments are replaced only when isDataChanged is set and
                // comment JSON is present.
                if (requestCode == 50 || requestCode == 53 || requestCode == 54) {
                    if(resultCode == GuestBookGifviewActivity.RESULT_STORY_DELETE) {
                        mCurrentPage = 0; loadStories(mCurrentUser.userId, 0, null);

                    } else if(data != null) {
                        Long guestBookCd = data.getLongExtra("guestBookCd", -1);

                        int like = data.getIntExtra("likeCount", 0);
                        int shared = data.getIntExtra("scrapCount", 0);
                        int comment = data.getIntExtra("commentCount", 0);
                        boolean isChanged = data.getBooleanExtra("isDataChanged", false);
                        String likeYn = data.getStringExtra("likeYn");

                        if(isChanged) {
                            String jsonComments = data.getStringExtra("jsonComments");
                            if (jsonComments != null) {
                                notifyGbCommentUpdated(guestBookCd, (List<StoryComment>) new Gson().fromJson(jsonComments, new TypeToken<ArrayList<StoryComment>>() {}.getType()));
                            }
                        }

                        notifyGbCountUpdated(guestBookCd, like, comment, shared, likeYn);
                    }
                }
            }

        } else {

            // Result code 100 carries the code of a deleted story.
            if(resultCode == 100) {
                long storyCode = data.getLongExtra("storyCode", -1);
                if (storyCode != -1) notifyStoryDeleted(storyCode);

            } else if(resultCode == Activity.RESULT_OK) {

                if(requestCode == 2) {
                    Long requestCd = data.getLongExtra("translationReqCd", -1);
                    Long storyCd = data.getLongExtra("storyCd", -1);
                    translationAndRefresh(requestCd, storyCd);
                }
                else if (requestCode == 55) {
                    Long storyCd = data.getLongExtra("storyCd", -1);
                    String commentJson = data.getStringExtra("jsonComments");
                    if (commentJson != null) {
                        notifyCommentUpdated(storyCd, (List<StoryComment>) new Gson().fromJson(commentJson, new TypeToken<ArrayList<StoryComment>>() {}.getType()));
                    }
                } else if(requestCode == 101) {

                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCurrentPage = 0;
                    long id = mCurrentUser.userId;
                    loadStories(id , mCurrentPage, null);
                } else if(requestCode == REQ_CODE_WRITE_GUESTBOOK) {

                    mPreStoryViewType = mStoryViewType;
                    mStoryViewType = VIEW_TYPE_GUEST;

                    setViewTypeTab(mStoryViewType);

                    mCurrentPage = 0;
                    long id = mCurrentUser.userId;
                    loadStories(id , mCurrentPage, null);

                } else if(requestCode == 190) {
                    Long storyCode = data.getLongExtra("storyCd", -1);
                    loadStory(storyCode, null);
                } else if(requestCode == 222) {
                    // The story detail screen answers OK with storyCd only after a delete.
                    long storyCode = data.getLongExtra("storyCd", -1);
                    if (storyCode != -1) notifyStoryDeleted(storyCode);
                }
            }

            if( 52 == requestCode ) {

                if(resultCode == 2017) {
                    Long requestCd = data.getLongExtra("reqTranslationCd", -1);
                    Long storyCd = data.getLongExtra("storyCd", -1);
                    transLationDeleteAndRefresh(requestCd, storyCd);
                }

            } else if( 51 == requestCode ) {

                if(resultCode == 10) {
                    Long postCd = data.getLongExtra("itemId", -1);
                    Long storyCd = data.getLongExtra("storyCd", -1);
                    correctionDeleteAndRefresh(postCd, storyCd);
                }

            } else {

                if (requestCode == 50 || requestCode == 53 || requestCode == 54) {
                    // The viewer reports a deleted story with its own result code, which reloads
                    // page 0.
                    if(resultCode == StoryPhotoviewActivity.RESULT_STORY_DELETE) {
                        mCurrentPage = 0; loadStories(mCurrentUserId, 0, null);

                    } else if( data != null ) {
                        Long storyCd = data.getLongExtra("storyCd", -1);

                        int like = data.getIntExtra("likeCount", 0);
                        int shared = data.getIntExtra("scrapCount", 0);
                        int comment = data.getIntExtra("commentCount", 0);
                        boolean isChanged = data.getBooleanExtra("isDataChanged", false);
                        String likeYn = data.getStringExtra("likeYn");

                        if(isChanged) {
                            String commentJson = data.getStringExtra("jsonComments");
                            if (commentJson != null) {
                                notifyCommentUpdated(storyCd, (List<StoryComment>) new Gson().fromJson(commentJson, new TypeToken<ArrayList<StoryComment>>() {}.getType()));
                            }
                        }

                        // Counts are applied only when a story code came back.
                        if(storyCd != -1) notifyCountUpdated(storyCd, like, comment, shared, likeYn);
                    }
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view that reaches here while no load is in flight is marked selected. setListTab
        // clears the four tab states before selecting one.
        if(!isLoading) v.setSelected(true);
        switch( v.getId() ) {
            case R.id.tab_story:
                setListTab(1);
                break;
            case R.id.tab_debate:
                setListTab(2);
                break;
            case R.id.tab_correction:
                setListTab(3);
                break;
            case R.id.tab_translation:
                setListTab(4);
                break;

            // Date order toggles between 0 and 1 and resets the like icon; a press from any like
            // order goes to 0, as anything other than 0 falls to the else branch.
            case R.id.story_date_order:
                if(mStoryOrderType == 0) {
                    mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar_sel);
                    mStoryOrderType = 1;
                }
                else {
                    mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar_nor);
                    mStoryOrderType = 0;
                }
                mStoryLikeOrder.setImageResource(R.drawable.btn_story_like);

                mCurrentPage = 0;
                loadStories(mCurrentUserId, mCurrentPage, null);
                break;
            // Like order: the first press from any date order gives 10, then presses alternate
            // between 11 and 10.
            case R.id.story_like_order:
                if(mStoryOrderType == 10) {
                    mStoryLikeOrder.setImageResource(R.drawable.btn_story_like_sel);
                    mStoryOrderType = 11;
                }
                else {
                    mStoryLikeOrder.setImageResource(R.drawable.btn_story_like_nor);
                    mStoryOrderType = 10;
                }
                mStoryDateOrder.setImageResource(R.drawable.btn_story_calendar);

                // Either order button reloads page 0 of the current tab with the new orderBy.
                mCurrentPage = 0;
                loadStories(mCurrentUserId, mCurrentPage, null);
                break;
        }
    }

    /**
     * Fetches my penpal list with no body and runs unavailCallback when the viewed user is on it,
     * availCallback otherwise. A missing list or parse failure counts as not a penpal; a network
     * error only shows a toast and runs neither callback.
     */
    private void checkPenpalListForChat(final Runnable availCallback, final Runnable unavailCallback) {
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/le/penpal/list", null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(mContext == null) return;

                        try {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<FriendshipSummary>>() {}.getType();
                            List<FriendshipSummary> penpals = gson.fromJson(response, type);
                            for(FriendshipSummary penpal : penpals) {
                                if(penpal.userId == null) continue;
                                // penpal.userId is unboxed here, so the ids are compared as
                                // numbers.
                                if(mCurrentUserId == penpal.userId) {

                                    if(unavailCallback != null) unavailCallback.run();
                                    return;

                                }
                            }

                            if(availCallback != null) availCallback.run();

                        } catch (Exception e) {
                            e.printStackTrace();
                            if(availCallback != null) availCallback.run();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Copies the returned counts onto the first row with this story code, and the like state when
     * one was returned.
     */
    private void notifyCountUpdated(long storyCd, int like, int comment, int shared, String likeYn) {
        for(StorySummary summary : mStorySummaryAdapter.getItems()) {
            if (!summary.storyCd.equals(storyCd)) continue;
            summary.sharedCnt = shared;
            summary.commentCnt = comment;
            summary.likeCnt = like;
            if(likeYn != null) summary.likeYn = likeYn;

            mStorySummaryAdapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Removes the first row with this story code through the iterator of the list getItems
     * returns, then notifies the adapter.
     */
    private void notifyStoryDeleted(long storyCd) {
        Iterator<StorySummary> it = mStorySummaryAdapter.getItems().iterator();
        while(it.hasNext()) {
            StorySummary summary = it.next();
            if(summary.storyCd.equals(storyCd)) {
                it.remove();
                mStorySummaryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces the comments of the matching story; rows without a code or without an existing
     * comment array are skipped, and a null list changes nothing.
     */
    private void notifyCommentUpdated(long storyCd, List<StoryComment> comments) {
        for(StorySummary summary : mStorySummaryAdapter.getItems()) {
            if(summary.storyCd == null) continue;
            if(summary.commentList == null) continue;
            if(!summary.storyCd.equals(storyCd)) continue;
            if(comments == null) continue;
            if(comments != null) {
                summary.commentList = comments.toArray(new StoryComment[comments.size()]);
                mStorySummaryAdapter.notifyDataSetChanged();
            }

            break;
        }
    }

    /**
     * Shows the shared progress dialog with a message, or dismisses it when enabled is false, in
     * which case the message is ignored.
     */
    private void showProgressDlg(String message, boolean enabled) {
        if(enabled) {
            mProgDlg.setMessage(message);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    /**
     * Offers to post a story's stored translation as a correction request. Nothing happens when
     * the stored translation equals the story text ignoring case. On a numeric post id the row and
     * StoryDb get the new post code.
     */
    private void correctionAndRefresh(final StorySummary value) {

        final StoryTranslated info = mStoryDb.get(value.storyCd);

        if(value.content.toLowerCase().equals(info.translated.toLowerCase())) return;

        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.info);
        tBuilder.setMessage(R.string.chat_message_post);
        tBuilder.setNegativeButton(android.R.string.cancel, null);
        tBuilder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                JSONObject json = new JSONObject();
                try {
                    // Fixed request values: no title, 0 points, correctionAllow 3, "N" for fb, and
                    // the story code.
                    json.put("title", null);
                    json.put("point", 0);
                    json.put("correctionAllow", 3);
                    json.put("fb", "N");
                    json.put("storyCd", value.storyCd);

                    JSONArray sentList = new JSONArray();
                    // One sentence pair is sent: the stored translation as the practice text and
                    // the story text as the native text.
                    StoryTranslated info = mStoryDb.get(value.storyCd);
                    sentList.put(new JSONObject()
                        .put("practice", info.translated)
                        .put("native", value.content));

                    json.put("sentList", sentList);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/le/post/registration/story", json.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showProgressDlg(null, false);

                                // Longs.tryParse returns null for a non-numeric body, which counts
                                // as failure.
                                Long postCd = Longs.tryParse(response);
                                if(postCd != null) {
                                    for(StorySummary summary : mStorySummaryAdapter.getItems()) {
                                        if(summary.storyCd.equals(value.storyCd)) {
                                            summary.postCd = postCd;
                                            mStorySummaryAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }

                                    // These helpers write a post code and a translation request
                                    // code to StoryDb; -1L goes in the slot not being changed, and
                                    // 0L marks a removed post or request.
                                    mStoryDb.insertOrUpdate(value.storyCd, null, postCd, -1L);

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
                });
                mApp.getRequestQueue().add(req);
            }

        });

        tBuilder.show();
    }

    /**
     * Records a new translation request on its story. The id defaults to -1 when the result lacked
     * it, so any id above -1, 0 included, counts as success.
     */
    private void translationAndRefresh(final long translationReqCd, final long storyCode) {

        if(translationReqCd > -1L) {
            for(StorySummary summary : mStorySummaryAdapter.getItems()) {
                if(summary.storyCd.equals(storyCode)) {
                    summary.translationReqCd = translationReqCd;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, -1L, translationReqCd);
            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears a deleted translation request from the story row and stores 0L for it in StoryDb.
     */
    private void transLationDeleteAndRefresh(final long translationReqCd, final long storyCode) {

        if(translationReqCd > -1L) {
            for(StorySummary summary : mStorySummaryAdapter.getItems()) {
                if(summary.storyCd.equals(storyCode)) {
                    summary.translationReqCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, -1L, 0L);

        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears a deleted correction post from the story row and stores 0L for it in StoryDb.
     */
    private void correctionDeleteAndRefresh(final long postCd, final long storyCode) {

        if(postCd > -1L) {
            for(StorySummary summary : mStorySummaryAdapter.getItems()) {
                if(summary.storyCd.equals(storyCode)) {
                    summary.postCd = null;
                    mStorySummaryAdapter.notifyDataSetChanged();
                    break;
                }
            }

            mStoryDb.insertOrUpdate(storyCode, null, 0L, -1L);

        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the gift screen unless no profile is loaded or the user's osFlag is "IOS", which only
     * shows a toast.
     */
    public void startGiftActivityOld() {

        if (mCurrentUser != null) {
            if ("IOS".equals(mCurrentUser.osFlag)) {
                Toast.makeText(mContext, mContext.getString(R.string.not_support_gift), Toast.LENGTH_LONG).show();

            }else {

                Intent intent = new Intent(mContext, GiftActivity.class);
                intent.putExtra("userId", mCurrentUser.userId);
                intent.putExtra("userName", mCurrentUser.name);
                startActivityForResult(intent, REQ_GIFT_SHOP);
            }
        }
    }

    private static final int REQ_GIFT_POINT = 191;

    /**
     * Same checks as startGiftActivityOld, but opens the point gift screen as a user gift under
     * REQ_GIFT_POINT.
     */
    public void startGiftActivity() {

        if (mCurrentUser != null) {
            if ("IOS".equals(mCurrentUser.osFlag)) {
                Toast.makeText(mContext, mContext.getString(R.string.not_support_gift), Toast.LENGTH_LONG).show();

            } else {

                Intent intent = new Intent(mContext, PointGiftActivity.class);
                intent.putExtra("userGift", true);
                intent.putExtra("userId", mCurrentUser.userId);
                intent.putExtra("userName", mCurrentUser.name);
                startActivityForResult(intent, REQ_GIFT_POINT);

            }
        }
    }

    /**
     * Asks before blocking; a null or 0 id does nothing. After the block request answers, the host
     * activity goes back.
     */
    public void askBlockUser(final Long userId, final String userName ) {

        if(userId == null || userId == 0L) return;

        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.warning);
        tBuilder.setMessage(mContext.getString(R.string.format_ask_block_user, userName));
        tBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doBlock(userId, userName, new Runnable() {
                    @Override
                    public void run() {
                        ((UserStoryActivity)mContext).onBackPressed();
                    }
                });
            }
        });
        tBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        tBuilder.show();


    }

    /**
     * Blocks a user. On success it adds the id to the block set saved as JSON in preferences,
     * creating the set when none was saved, and rebuilds the host menu.
     */
    private void doBlock(final Long userId, final String userName, final Runnable callback) {

        showProgressDlg(mContext.getString(R.string.processing_block_user), true);

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_BLOCK_USER, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        showProgressDlg(null, false);

                        if(Boolean.parseBoolean(response)) {
                            Toast.makeText(mContext, mContext.getString(R.string.format_blocked,
                                    userName), Toast.LENGTH_LONG).show();

                            java.lang.reflect.Type type = new TypeToken<Set<Long>>(){}.getType();
                            Set<Long> blocks = (Set<Long>) new Gson().fromJson(
                                    (String) Pref.load(mContext, "pref_key_str_my_block_list", null), type);

                            if(blocks == null) blocks = Sets.newHashSet();
                            blocks.add(userId);
                            Pref.save(mContext, "pref_key_str_my_block_list", new Gson().toJson(blocks));

                            ((UserStoryActivity)mContext).initMenu();
                        }

                        // The callback runs after any answer, successful or not, but not after a
                        // network error.
                        if(callback != null) callback.run();



                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(null, false);

                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * GiftAdapter's photo callback needs no action here.
     */
    @Override
    public void onPhotoClicked(String url) {
    }

    /**
     * Unblocks a user behind the full-screen spinner. On success the id leaves the saved set, the
     * profile is marked unblocked and the host menu is rebuilt.
     */
    public void doUnblock(final long userId) {
        setLoading(true);
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_UNBLOCK, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if(Boolean.parseBoolean(response)) {

                            java.lang.reflect.Type type = new TypeToken<Set<Long>>(){}.getType();
                            Set<Long> blocks = (Set<Long>) new Gson().fromJson(
                                    (String)Pref.load(mContext, "pref_key_str_my_block_list", null), type);

                            if(blocks != null && blocks.size() > 0) {
                                blocks.remove(userId);
                            }

                            mCurrentUser.blockYn = "N";
                            ((UserStoryActivity)mContext).initMenu();
                            // When no set was saved, Gson writes null, which the next load reads
                            // back as null.
                            Pref.save(mContext, "pref_key_str_my_block_list", new Gson().toJson(blocks));
                        }

                        setLoading(false);
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Request code 51 routes the result to correctionDeleteAndRefresh.
     */
    private void startCorrectionViewActivity(long postCd, long storyCode) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", postCd);
        intent.putExtra("storyCd", storyCode);
        intent.putExtra("postType", "practice_me");
        startActivityForResult(intent, 51);
    }

    /**
     * Request code 52 routes the result to transLationDeleteAndRefresh.
     */
    private void startTranslationViewActivity(long translationReqCd, long storyCode) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("translationReqCd", translationReqCd);
        intent.putExtra("storyCd", storyCode);
        startActivityForResult(intent, 52);
    }

    /**
     * Guestbook entries open their correction post by guestBookCd; stories do so by storyCd.
     */
    @Override
    public void onCorrectionViewClicked(StorySummary value) {
        if(mStoryViewType == VIEW_TYPE_GUEST) startGbCorrectionViewActivity(value.postCd, value.guestBookCd);
        else startCorrectionViewActivity(value.postCd, value.storyCd);
    }

    @Override
    public void onTranslationViewClicked(StorySummary value) {
        if(mStoryViewType == VIEW_TYPE_GUEST) startGbTranslationViewActivity(value.translationReqCd, value.guestBookCd);
        else startTranslationViewActivity(value.translationReqCd, value.storyCd);
    }

    /**
     * Opens the popup for a row: the guestbook popup with ownership by host id, or the story
     * slider with ownership by author id. type picks the popup's inner tab, and results come back
     * under request 50.
     */
    @Override
    public void onStoryPopupViewClick(StorySummary value, int type) {
        Intent intent;
        if(mStoryViewType == VIEW_TYPE_GUEST) {
            intent = new Intent(mContext, GuestBookPopupActivity.class);
            intent.putExtra("guestBookCd", value.guestBookCd);
            intent.putExtra("isOwner", value.hostUserId.equals(mAccount.userId));
        } else {
            intent = new Intent(mContext, SliderListActivity.class);
            intent.putExtra("storyCd", value.storyCd);
            intent.putExtra("isOwner", value.userId.equals(mAccount.userId));
        }
        intent.putExtra("likeCount", value.likeCnt);
        intent.putExtra("scrapCount", value.sharedCnt);
        intent.putExtra("commentCount", value.commentCnt);
        intent.putExtra("giftCount", value.giftCnt);
        intent.putExtra("storyTab", type);
        intent.putExtra("nativeLang", value.nativeLang);

        startActivityForResult(intent, 50);
    }

    /**
     * Reads the target's settings to see whether new penpal requests are accepted; an unreadable
     * answer or network error runs errorCallback.
     */
    private void isNewPenpalAvailable(Long userId, final Runnable availCallback, final Runnable errorCallback) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/user/setup/view", json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Settings tPref = null;
                        try {
                            Gson gson = new Gson();
                            tPref = gson.fromJson(response, Settings.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(tPref == null) {
                            if(errorCallback != null) errorCallback.run();
                            return;
                        }

                        if(tPref.isNewPenpalAvailable()) {
                            if(availCallback != null) availCallback.run();
                        } else {
                            if(errorCallback != null) errorCallback.run();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if(errorCallback != null) errorCallback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Confirms, then checks the target accepts penpals and that the feature gate allows it, and
     * only then sends the request. The JSON body is built once, before the dialog, and reused.
     */
    @Override
    public void onPenpalClicked(final long userId) {

        final JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.notification);
        tBuilder.setMessage(mContext.getString(R.string.ask_request_penpal));
        tBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                isNewPenpalAvailable(userId, new Runnable() {
                    @Override
                    public void run() { // availCallback
                        if(Pref.isPossibleFunction(mContext, 2)) {
                            requestPenpal(json);
                        } else {
                            showProgressDlg(null, false);
                            Pref.showMessage(mContext, 2);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() { // errorCallback
                        showProgressDlg(null, false);
                        Toast.makeText(mContext, R.string.desc_penpal_rejector, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        tBuilder.setNegativeButton(android.R.string.cancel, null);
        tBuilder.show();
    }

    /**
     * Sends a penpal request; true reloads the profile without the spinner, any other answer
     * reports an existing penpal.
     */
    private void requestPenpal(final JSONObject json){
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/le/penpal/request/add", json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgressDlg(null, false);
                        if(Boolean.parseBoolean(response)) {
                            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                            loadUserInfo(mCurrentUserId, false);
                        } else {
                            Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(null, false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Guestbook entries and stories post their corrections through different helpers.
     */
    @Override
    public void onCorrectionClicked(StorySummary value) {
        if(mStoryViewType == VIEW_TYPE_GUEST) guestBookCorrectionAndRefresh(value);
        else correctionAndRefresh(value);
    }

    /**
     * Offers a native-speaker translation request for a row.
     */
    @Override
    public void onTranslateClicked(final StorySummary value) {
        if(value == null) return;

        String positiveLabel = mContext.getString(R.string.post);
        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.info);
        tBuilder.setMessage(R.string.request_native_translate);
        tBuilder.setNegativeButton(android.R.string.cancel, null);

        // a story with both a picture and text offers a separate image request
        if(value.picNm != null && !value.picNm.isEmpty() && !value.content.isEmpty()) {
            positiveLabel = mContext.getString(R.string.text_posting);
            tBuilder.setNeutralButton(mContext.getString(R.string.image_posting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                    intent.putExtra("requestCode", 2);
                    intent.putExtra("summary", new Gson().toJson(value));
                    intent.putExtra("type", "image");
                    startActivityForResult(intent, 2);
                }
            });
        }

        // The request type is "image" only for a picture with empty text; for example a text-only
        // story or a story with both sends "text" through this button.
        tBuilder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ExchangeTranslationRequestWriteActivity.class);
                intent.putExtra("requestCode", 2);
                intent.putExtra("summary", new Gson().toJson(value));
                intent.putExtra("type",
                        value.picNm != null && !value.picNm.isEmpty() && value.content.isEmpty() ? "image" : "text");
                startActivityForResult(intent, 2);
            }
        });
        tBuilder.show();
    }

    /**
     * Loads a manner record in one of two modes chosen by whether a callback is given. Without one
     * it is the viewed user's record, shown in the header. With one it is my record, turned into
     * mChatOption for the chat checks.
     */
    private void loadChatManner(final long userId, final Runnable callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("fromId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
            if(callback != null) callback.run();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/ch/manner/score/user/plusmyscore", json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if(callback == null) {
                            mChatManner = new Gson().fromJson(response, ChatManner.class);

                            if (mChatManner != null) {
                                // The header shows the average score with one decimal; for example
                                // score 14 over 4 users gives "3.5" and 3.5 stars, while a score
                                // of 0 shows "0.0".
                                final String score = mChatManner.score != 0 ?
                                        String.format(Locale.US, "%.1f", (float) mChatManner.score / (float) (mChatManner.countUser))
                                        : "0.0";

                                final float practiceLevel = mChatManner.score != 0 ?
                                        (float) mChatManner.score / (float) (mChatManner.countUser)
                                        : 0.0f;

                                ((TextView) mHeader.findViewById(R.id.manner))
                                        .setText(String.valueOf(score));
                                ((RatingBar) mHeader.findViewById(R.id.rating))
                                        .setRating(practiceLevel);
                                ((TextView) mHeader.findViewById(R.id.rating_cnt))
                                        .setText(String.format(FORMAT_RATING_COUNT, String.valueOf(mChatManner.countUser)));
                            }

                        } else {
                            mMyChatManner = new Gson().fromJson(response, ChatManner.class);

                            if(mMyChatManner != null) {
                                mChatOption = new ChatOption();
                                // With no ratings 0/0 is NaN, so the rating falls back to 5.0.
                                mChatOption.ratingScore = (float) mMyChatManner.score / (float) (mMyChatManner.countUser);
                                if(Float.isNaN(mChatOption.ratingScore)) mChatOption.ratingScore = 5.0f;
                                mChatOption.friendYn = mCurrentUser.friendYn;
                                mChatOption.gender = mAccount.gender;
                                // Age comes from the saved account's birthday string through
                                // Integer.valueOf.
                                mChatOption.age = Integer.valueOf(AgeUtil.getRealAge(mAccount.birthday));
                                mChatOption.nation = mAccount.nation;
                                mChatOption.nativeLang = mAccount.nativeLang;
                                mChatOption.practiceLang = mAccount.practiceLang;
                                mChatOption.lives = mAccount.lives;
                                mChatOption.opponentNation = mCurrentUser.nation;
                                mChatOption.followingYn = mCurrentUser.followingYn;
                            }

                        }

                        if(callback != null) callback.run();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) callback.run();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Reads my point balance: "false" counts as 0, anything else is parsed as an int. The callback
     * runs on a network error too, with the old balance left in place.
     */
    private void getMyPoint(final Runnable callback) {
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_MY_POINT, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if("false".equals(response)) {
                            mMyPoint = 0;
                        }else {
                            mMyPoint = Integer.valueOf(response);
                        }
                        if(callback != null) callback.run();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) callback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Clears my manner score; the callback runs whatever the outcome, so callers continue after
     * both success and failure.
     */
    private void initChatManner(final Runnable callback) {
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_CHAT_MANNER_CLEAR, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if("false".equals(response)) Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                        else Toast.makeText(mContext, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
                        if(callback != null) callback.run();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                if(callback != null) callback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Pays for a chat request beyond the limit: "false" or a network error is failure, any other
     * body success.
     */
    private void payChatPoint(final Runnable successCallback, final Runnable failedCallback) {
        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_CHAT_REQUEST_POINT, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if("false".equals(response)) {
                            if(failedCallback != null) failedCallback.run();
                        } else {
                            if(successCallback != null) successCallback.run();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(failedCallback != null) failedCallback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Changes GIF autoplay only for the story list adapter.
     */
    public void setAutoGifPlay(boolean enable) {
        if(mStorySummaryAdapter != null) mStorySummaryAdapter.setGifAuto(enable);
    }

    /**
     * Opens the count popup with both user ids, the name and the count; results come back under
     * request 50.
     */
    private void showPopupView(int type, int count)
    {
        Intent intent = new Intent(mContext, UserStoryPopupActivity.class);
        intent.putExtra("kind", type);
        intent.putExtra("myid", mAccount.userId);
        intent.putExtra("userId", mCurrentUser.userId);
        intent.putExtra("userName", mCurrentUser.name);
        intent.putExtra("count", count);
        startActivityForResult(intent, 50);
    }

    /**
     * Puts the value and the label on two lines and colors the label; for example "12" and "Likes"
     * give "12\nLikes", colored from index 3 to 8.
     */
    private SpannableStringBuilder getCountFormat(String boldValue, String grayValue) {

        String text = String.format(FORMAT_DETAIL_COUNT, boldValue, grayValue);
        SpannableStringBuilder detail = new SpannableStringBuilder(text);
        detail.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_date)),
                boldValue.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return detail;
    }

    /**
     * Translates a profile text after a cost confirmation and stores the result in UserInfoDb
     * under this user and slot which, then reloads the profile. Blank text, or a cost dialog
     * already open, only shows a toast.
     */
    private void Translate(final String value, final int which) {
        if(value == null || value.trim().isEmpty() || isShowing == true) {
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }

        isShowing = true;
        // Price is one unit per started 25 characters, newlines excluded; for example 60
        // characters give 60 / 25 = 2, plus 1, so 3 units, and exactly 25 give 2.
        int needToPoint = (value.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);
        Points.showTranslateCostDialog(mContext, needToPoint, new Runnable() {
            @Override
            public void run() { // ok
                isShowing = false;
                final ProgressDialog prog = new ProgressDialog(mContext);
                prog.setMessage(mContext.getString(R.string.translating));
                prog.show();

                TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                form.target = mAccount.nativeLang;
                form.texts = Lists.newArrayList(value);

                TranslateExecutor.translate(mContext, form, new TranslateExecutor.OnTranslatedListener() {

                    @Override
                    public void onTranslated(List<TranslationsResource> result) {
                        prog.dismiss();
                        if(result == null) {
                            // A null result is reported as lacking points.
                            Points.showNotEnoughPointDialog(mContext);

                        } else {
                            mDb.insertOrUpdate(mCurrentUserId, result.get(0).getTranslatedText(), which);
                            loadUserInfo(mCurrentUserId, false);
                        }
                    }

                });

            }
        }, null, new Runnable() {
            @Override
            public void run() { // getpremium-click

                isShowing = false;
                Intent intent = new Intent(mContext, MemberShipActivity.class);
                startActivity(intent);
            }
        });

        isShowing = false;

    }
    /**
     * Puts the story list adapter on the list with the story background; it does nothing without a
     * context.
     */
    private void setStoryListAdapter() {
        if(mContext == null) return;
        mListView.setAdapter(mStorySummaryAdapter);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
    }

    /**
     * Puts the grid adapter on the list with the story background; it does nothing without a
     * context.
     */
    private void setStoryGridAdapter() {
        if(mContext == null) return;
        mListView.setAdapter(mStoryGridAdapter);
        mListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_story_list));
    }

    /**
     * Marks one sub-view tab: list shows the count and the order buttons, grid only the count,
     * guestbook neither.
     */
    private void setViewTypeTab(int type) {
        mTabList.setSelected(false);
        mTabGrid.setSelected(false);
        mTabGuest.setSelected(false);

        switch(type) {
            case VIEW_TYPE_LIST:
                mTabList.setSelected(true);
                mContentCount.setVisibility(View.VISIBLE);
                mStoryOrderLayout.setVisibility(View.VISIBLE);
                break;
            case VIEW_TYPE_GRID:
                mTabGrid.setSelected(true);
                mContentCount.setVisibility(View.VISIBLE);
                mStoryOrderLayout.setVisibility(View.GONE);
                break;
            case VIEW_TYPE_GUEST:
                mTabGuest.setSelected(true);
                mContentCount.setVisibility(View.GONE);
                mStoryOrderLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Grid cells open the story detail under request 222; cells without a story code do nothing.
     */
    @Override
    public void onItemClicked(StorySummary value) {
        if(value.storyCd != null) {
            Intent intent = new Intent(mContext, StoryDetailActivity.class);
            intent.putExtra("storyCode", value.storyCd);
            startActivityForResult(intent, 222);
        }
    }

    /**
     * Fetches the item count for the current tab and shows it when above 0, otherwise hides the
     * count view.
     */
    private void getStoryCount(final Runnable callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("userId", mCurrentUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = null;
        switch(mCurrentTab) {
            case 1: url = URL_STORY_COUNT; break;
            case 2: url = URL_DEBATE_COUNT; break;
            case 3: url = URL_CORRECTION_COUNT; break;
            case 4: url = URL_TRANSLATION_COUNT; break;
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, url, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(mContext == null) return;
                        // The body is parsed as a plain integer.
                        int count = Integer.parseInt(response);

                        if(count > 0) {
                            mContentCount.setVisibility(View.VISIBLE);
                            mContentCount.setText(mContext.getString(R.string.content_count, String.valueOf(count)));
                        } else {
                            mContentCount.setVisibility(View.GONE);
                        }
                        if(callback != null) callback.run();
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) callback.run();
            }
        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * The guestbook takes my entries when the owner's setting is "ALL", or "FRD" while we are
     * friends; the FAB stays visible either way and refusal shows only on tap.
     */
    private void initFab() {
        if( ("FRD".equals(mCurrentUser.myStory) && "Y".equals(mCurrentUser.friendYn)) || "ALL".equals(mCurrentUser.myStory) ) {
            permissionGuestbook = true;
        } else {
            permissionGuestbook = false;
        }
        mActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the opinion and panel counts of the first debate row with this code.
     */
    public void notifyDataSetChanged(long agoraCd, int opinionCnt, int panelCnt) {
        for(AgoraSummary summary : mDebateAdapter.getItems()) {
            if(summary.agoraCd.equals(agoraCd)) {
                summary.opinionCnt = opinionCnt;
                summary.panelCnt = panelCnt;
                mDebateAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Clears a deleted correction post from its guestbook entry and stores 0L for it in
     * GuestBookDb.
     */
    private void correctionGbDeleteAndRefresh(final Long postCd, final Long guestBookCd) {

        if(postCd > -1L) {
            for(StorySummary summary : mGuestBookAdapter.getItems()) {
                if(summary.guestBookCd.equals(guestBookCd)) {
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
     * Copies the returned counts onto the first guestbook entry with this code, and the like state
     * when one was returned.
     */
    private void notifyGbCountUpdated(long guestBookCd, int like, int comment, int shared, String likeYn) {
        for(StorySummary summary : mGuestBookAdapter.getItems()) {
            if (!summary.guestBookCd.equals(guestBookCd)) continue;

            summary.sharedCnt = shared;
            summary.commentCnt = comment;
            summary.likeCnt = like;
            if(likeYn != null) summary.likeYn = likeYn;

            mGuestBookAdapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * Replaces the comments of the matching guestbook entry; entries without a code or without an
     * existing comment array are skipped.
     */
    private void notifyGbCommentUpdated(long guestBookCd, List<StoryComment> comments) {
        for(StorySummary summary : mGuestBookAdapter.getItems()) {
            if(summary.guestBookCd == null) continue;
            if(summary.commentList == null) continue;
            if(summary.guestBookCd.equals(guestBookCd)) {
                summary.commentList = comments.toArray(new StoryComment[comments.size()]);
                mGuestBookAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Guestbook counterpart of correctionAndRefresh: it reads the stored translation from
     * GuestBookDb and posts to the common registration endpoint, naming the entry through reqCd
     * with the flag "GBP" instead of a story code.
     */
    private void guestBookCorrectionAndRefresh(final StorySummary value) {

        final GuestbookTranslated info = mGuestBookDb.get(value.guestBookCd);

        if(value.content.toLowerCase().equals(info.translated.toLowerCase())) return;

        TalkDialog.Builder tBuilder = new TalkDialog.Builder(mContext);
        tBuilder.setTitle(R.string.info);
        tBuilder.setMessage(R.string.chat_message_post);
        tBuilder.setNegativeButton(android.R.string.cancel, null);
        tBuilder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                JSONObject json = new JSONObject();
                try {
                    json.put("title", null);
                    json.put("point", 0);
                    json.put("correctionAllow", 3);
                    json.put("fb", "N");
                    json.put("reqCd", value.guestBookCd);
                    json.put("reqFlag", "GBP");

                    JSONArray sentList = new JSONArray();
                    sentList.put(new JSONObject()
                            .put("practice", info.translated)
                            .put("native", value.content));

                    json.put("sentList", sentList);

                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.talkservice.example:9002/le/post/registration/common", json.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showProgressDlg(null, false);

                                Long postCd = Longs.tryParse(response);
                                if(postCd != null) {

                                    // GuestBookDb gets the post code before the row is updated.
                                    mGuestBookDb.insertOrUpdate(value.guestBookCd, null, postCd, -1L);

                                    for(StorySummary summary : mGuestBookAdapter.getItems()) {
                                        if(summary.guestBookCd.equals(value.guestBookCd)) {
                                            summary.postCd = postCd;
                                            mGuestBookAdapter.notifyDataSetChanged();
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
                });
                mApp.getRequestQueue().add(req);
            }

        });

        tBuilder.show();
    }

    /**
     * Clears a deleted translation request from its guestbook entry and stores 0L for it in
     * GuestBookDb.
     */
    private void translationGbDeleteAndRefresh(final Long translationReqCd, final Long guestBookCd) {
        if(translationReqCd > -1L) {
            for(StorySummary summary : mGuestBookAdapter.getItems()) {
                if(summary.guestBookCd.equals(guestBookCd)) {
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

    /**
     * Records a new translation request on its guestbook entry; an id of -1, the default when the
     * result lacked one, counts as failure.
     */
    private void translationGbAndRefresh(final Long translationReqCd, final Long guestBookCd) {
        if(translationReqCd > -1L) {
            for(StorySummary summary : mGuestBookAdapter.getItems()) {
                if(summary.guestBookCd.equals(guestBookCd)) {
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
     * Removes the first guestbook entry with this code and shows the empty message when no entries
     * remain.
     */
    private void notifyGbDeleted(long guestBookCd) {
        List<StorySummary> items = mGuestBookAdapter.getItems();
        Iterator<StorySummary> it = items.iterator();
        while(it.hasNext()) {
            StorySummary summary = it.next();
            if(summary.guestBookCd.equals(guestBookCd)) {
                it.remove();
                mGuestBookAdapter.notifyDataSetChanged();
                break;
            }
        }
        if(items.isEmpty()) setEmptyList(true);
    }

    /**
     * Request code 51 routes the result to correctionGbDeleteAndRefresh.
     */
    private void startGbCorrectionViewActivity(long postCd, long guestBookCd) {
        Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", postCd);
        intent.putExtra("guestBookCd", guestBookCd);
        intent.putExtra("postType", "practice_me");
        startActivityForResult(intent, 51);
    }

    /**
     * Request code 52 routes the result to translationGbDeleteAndRefresh.
     */
    private void startGbTranslationViewActivity(long translationReqCd, long guestBookCd) {
        Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
        intent.putExtra("guestBookCd", guestBookCd);
        intent.putExtra("translationReqCd", translationReqCd);
        startActivityForResult(intent, 52);
    }

    /**
     * Switches content tab and loads its first page and count. It is ignored while a load runs.
     * Tab and page are set before loadStories because both decide its request.
     */
    private void setListTab(int tab) {

        if(isLoading) return;
        mStoryOrderLayout.setVisibility(View.GONE);
        mTabStory.setSelected(false);
        mTabDebate.setSelected(false);
        mTabCorrection.setSelected(false);
        mTabTranslation.setSelected(false);
        mStoryTabMenu.setVisibility(View.GONE);
        mContentCount.setText(mContext.getString(R.string.loading___));

        switch(tab) {
            // Tab 1 always starts on the list adapter; for the grid or guestbook sub-view, the
            // page-0 response swaps in the right adapter.
            case 1:
                mStoryOrderLayout.setVisibility(View.VISIBLE);
                mTabStory.setSelected(true);
                mStoryTabMenu.setVisibility(View.VISIBLE);
                mStorySummaryAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mStorySummaryAdapter);
                break;
            case 2:
                mTabDebate.setSelected(true);
                mDebateAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mDebateAdapter);
                break;
            case 3:
                mTabCorrection.setSelected(true);
                mCorrectionAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mCorrectionAdapter);
                break;
            case 4:
                mTabTranslation.setSelected(true);
                mTranslationAdapter.setHasMoreItemsEnd(true);
                mListView.setAdapter(mTranslationAdapter);
                break;
        }

        mCurrentTab = tab;
        mCurrentPage = 0;

        // The full-screen spinner stays until the first page answers, and the count request runs
        // alongside.
        setLoading(true);
        loadStories(mCurrentUserId, 0, new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        });
        getStoryCount(null);
    }

    /**
     * Shown when the new-chat limit is reached: pay points for one more request, or go premium.
     * The message names the saved account's chat limit.
     */
    private void checkPenaltyChatRequest(final String name, final Long userId, final ProgressDialog progressDialog) {
        final FragmentActivity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_chat_penalty);

        Button btn = (Button) dialog.findViewById(R.id.btn_point);
        btn.setText(mContext.getString(R.string.format_point, Points.getChatRequestPenaltyPoint(mContext)));

        TextView text = (TextView) dialog.findViewById(R.id.content);
        int count = Account.getSavedAccount(mContext).limitChatCnt;
        text.setText(mContext.getString(R.string.premium_authority_chat, count));

        dialog.findViewById(R.id.btn_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyPoint(new Runnable() {
                    @Override
                    public void run() {

                        final int point = Points.getChatRequestPenaltyPoint(mContext);
                        // Fresh points decide: short means a toast and the earn-points screen,
                        // enough means paying and then opening a standard room.
                        boolean isNoPoint = mMyPoint - point < 0;

                        if(dialog != null && dialog.isShowing()) dialog.dismiss();
                        if(isNoPoint) {
                            Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
                            mContext.startActivity(new Intent(mContext, EarnPointActivity.class));

                            progressDialog.dismiss();

                        } else {
                            payChatPoint(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.completed, Toast.LENGTH_SHORT).show();
                                    ChatMessageActivityV2.startChat(mContext, name, userId, ChatRoomV2.Type.STANDARD, new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                                    if(dialog != null && dialog.isShowing()) dialog.dismiss();
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });

        dialog.findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, MemberShipActivity.class));
                if(dialog != null && dialog.isShowing()) dialog.dismiss();
                progressDialog.dismiss();
            }
        });

        // Dismissing this dialog for any reason, including right before payment, also closes the
        // progress dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(progressDialog!= null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
        if(!dialog.isShowing()) dialog.show();
    }

    /**
     * Shows a one-time notice about following each other, per user; once "don't show again" is
     * checked, the preference key with the user id suppresses it.
     */
    private void showPopup(final Long userId) {
        final TalkDialog.Builder adb;
        final String dontShowCode = "check_follow_each_other_" + userId;
        if(!(boolean)Pref.load(mContext, "pref_key_bool_dont_show_again_" + dontShowCode, false)) {
            adb = new TalkDialog.Builder(this.mContext);
            adb.setTitle(R.string.info);
            adb.setMessage(mContext.getString(R.string.follow_each_other_done));
            adb.setDontShowAgain(true);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (adb.isDontShowChecked()) {
                        Pref.save(mContext, "pref_key_bool_dont_show_again_" + dontShowCode, true);
                    }
                    dialog.dismiss();
                }
            });
            adb.show();

        }
    }

    private boolean showBlockedPopup(Long userId) {
        if(Pref.isBlockedUser(mContext, userId) || mHasBeenBlockedMe) {
            TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setTitle(R.string.info);
            builder.setMessage(mContext.getString(R.string.message_permission_blocked_user_page));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
            builder.show();

            return true;
        }

        return false;
    }

    /**
     * Reloads one story and replaces its row in place behind the full-screen spinner. A response
     * without a story code is logged and leaves the row unchanged; the callback runs in every
     * outcome.
     */
    private void loadStory(final Long storyCode, final Runnable callback) {

        if(storyCode == null) return;
        setLoading(true);

        JSONObject json = new JSONObject();
        try {
            json.put("storyCd", storyCode);
        } catch (Exception e) {
            /* ignore */
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_STORY_VIEW, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                try {
                    Gson gson = new Gson();
                    final StorySummary story = gson.fromJson(response, StorySummary.class);

                    if(story.storyCd == null) throw new IllegalStateException("failed to load story detail info");

                    if(mStorySummaryAdapter != null) {
                        // The index follows the loop so list.set replaces the matching row without
                        // moving it.
                        int i = 0;
                        List<StorySummary> list = mStorySummaryAdapter.getItems();
                        for (StorySummary summary : list) {
                            if (summary.storyCd != null && summary.storyCd.equals(storyCode)) {
                                list.set(i, story);
                                mStorySummaryAdapter.notifyDataSetChanged();
                                break;
                            }
                            i++;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                if(callback != null) callback.run();
            }
        });

        mApp.getRequestQueue().add(req);
    }

}
