/*
 * Builds the signed-in user's "today" home screen and drives the penpal and chat requests that
 * start from it. onAttach loads the saved account, and onCreateView binds the views and starts a
 * chain of Volley requests. The day's data comes first, then the language list, then the friends
 * row and the user's own chat-manner score, which decides whether the recommended-partner row
 * loads. The hashtag stories and the daily debate load alongside. The paged lists keep a page
 * number and a last-login cursor that each response moves forward. Starting a chat runs a callback
 * chain of manner, age, penpal, penalty and point checks that share mMyChatManner and mMyPoint
 * before a room opens.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.RecommendUserAdapter;
import com.velvonia.app.mgf.adapter.TodayFriendsListAdapter;
import com.velvonia.app.mgf.adapter.TodayThemePhotoAdapter;
import com.velvonia.app.mgf.agora.AgoraWriteActivity;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.AgoraDetail;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.FriendshipSummary;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.Today;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.story.StoryTagActivity;
import com.velvonia.app.mgf.story.StoryWriteActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.ScrollViewForNesting;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for its own views and as the callback target of the partner and
 * theme-photo adapters, so partner penpal and chat buttons and hashtag taps arrive in
 * onRequestPenpal, onStartChat and showSearchingHashtag.
 */
public class TodayFragment extends Fragment implements View.OnClickListener, RecommendUserAdapter.OnRequestPenpalListener, RecommendUserAdapter.OnStartChatListener, TodayThemePhotoAdapter.OnTodayThemeAdapterListener {

    /**
     * Set in onAttach, which runs before onCreateView, so every view-building step and every
     * request below can read it; it is also the Context handed to adapters, dialogs and requests.
     */
    private Context mContext;
    private TalkApp mApp;
    private ProgressBar mProgress;
    private ScrollViewForNesting mScrollView;
    private FloatingActionButton mFab;

    private LinearLayout mWhatsNewBox;
    /**
     * One label per what's-new counter, paired with the container on the next line; setUpWhatsNew
     * shows a container only while its count is above zero.
     */
    private TextView mTxtGift, mTxtFollowMe, mTxtLetter, mTxtNewPenpal, mTxtNewFriend, mTxtPenpalRequest, mTxtFriendRequest;
    private RelativeLayout mGift, mFollowMe, mLetter, mNewPenpal, mNewFriend, mPenpalRequest, mFriendRequest;
    private TextView mTodayTheme;
    private TextView mTodayMore;
    private RecyclerView mPopularView;

    private RelativeLayout mFriendsListBox;
    private LinearLayout mFriendsListEmptyBox;
    private ImageView mFriendsListEmptyImage;
    private RecyclerView mFriendsList;

    private LinearLayout mRecommendPartnerBox;
    private RecyclerView mRecommendPartnerList;
    private TextView mRecommendPartnerMore;
    private ViewGroup mAgoraViewBox;
    private TodayFragmentAgoraView mAgoraView;
    private TextView mAgoraMore;
    private TextView mTodayHashTag;

    /**
     * Day data parsed by loadToday and null until it answers; initData, setUpWhatsNew, the hashtag
     * story request, the post-story click and onActivityResult all read it, and the what's-new
     * click handlers reset its counts in place.
     */
    private Today mToday;
    private ImageLoader mImageLoader;

    private RecommendUserAdapter mRecommendPartnerAdapter;
    private TodayThemePhotoAdapter mThemePhotoAdapter;
    private TodayFriendsListAdapter mFriendsListAdapter;

    /**
     * Page the next friends request asks for: loadFriends stores its argument here and each
     * answered request adds one, so the adapter's requestFriendsList callback asks for the page
     * after the last one answered.
     */
    private int mCurrentFriendsPage = 0;
    /**
     * Same scheme for recommended partners; addNativeAd reads it before the increment, so it sees
     * the page just loaded.
     */
    private int mCurrentPartnerPage = 0;

    /**
     * Request codes for activities started through the parent fragment: the feed popup from
     * showPopupView and the partner search screen.
     */
    public static int REQ_FEED_POPUP = 3;
    public static int REQ_FIRST_POPUP = 4;

    /**
     * Cursors sent as lastDtm: 0 for a first page, then the loginDtmLong of the last item of the
     * newest non-empty page.
     */
    private Long mFriendsLastDtm = 0l;
    private Long mPartnerLastDtm = 0l;
    /**
     * Kept in step with the progress bar by setLoading.
     */
    private boolean isLoading = false;

    /**
     * Languages fetched for the device language; initPartnerView hands this list to the partner
     * adapter and runs only after loadLanguageInfo has filled it.
     */
    private List<LanguagesResource> mLanguageList;

    private ShowHideOnScroll mShowHideOnScroll;
    private Account mAccount;
    /**
     * Balance from the last answered getMyPoint; it keeps its previous value, 0 at first, when
     * that request fails, and the point comparisons in the chat flows read it.
     */
    private int mMyPoint = 0;
    /**
     * Progress dialog reused by the penpal request flow through showProgressDlg.
     */
    private ProgressBarDialog mProgDlg;
    /**
     * Latest chat-manner result for the signed-in user. The partner gate in onCreateView and
     * startChat both overwrite it through loadChatManner. The reset and earn-point branches set it
     * to null before leaving or restarting the flow.
     */
    private ChatManner mMyChatManner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (TalkApp) getActivity().getApplication();

        View root = inflater.inflate(R.layout.fragment_today, null);

        mTodayTheme = (TextView) root.findViewById(R.id.theme_today);
        mTodayHashTag = (TextView)root.findViewById(R.id.theme_today_hashtag);
        // The image loader comes from the application object, reached through mContext, which
        // onAttach has already set.
        mImageLoader = ((TalkApp) mContext.getApplicationContext()).getImageLoader();
        CircularNetworkImageView mMyImage = (CircularNetworkImageView) root.findViewById(R.id.image_profile);
        if (mMyImage != null) {
            mMyImage.setBorderWidth(0);
            // The thumbnail address is built from mAccount.userId, so the account loaded in
            // onAttach must be present here.
            mMyImage.setImageUrl(
                    String.format("https://cdn.example/userProfile/%s/photo_thumb", mAccount.userId), mImageLoader);
        }

        mTodayTheme.setOnClickListener(this);

        mTodayMore = (TextView) root.findViewById(R.id.txt_theme_story_more);
        mTodayMore.setOnClickListener(this);
        root.findViewById(R.id.post_story).setOnClickListener(this);
        root.findViewById(R.id.search_partner).setOnClickListener(this);

        // One dialog per created view; askRequestPenpal and requestPenpal show and hide it through
        // showProgressDlg.
        mProgDlg = new ProgressBarDialog(mContext);

        mPopularView = (RecyclerView)root.findViewById(R.id.popular_list);
        // The adapter is attached to mPopularView only later, in requestRecentStories, once
        // stories have arrived.
        mThemePhotoAdapter = new TodayThemePhotoAdapter(this, this);

        mFriendsListBox = (RelativeLayout) root.findViewById(R.id.friends_list_box);
        mFriendsListEmptyBox = (LinearLayout) root.findViewById(R.id.friends_list_empty);
        mFriendsListEmptyImage = (ImageView) root.findViewById(R.id.friends_list_image);
        // The anonymous subclass turns the adapter's paging request into loadFriends with
        // mCurrentFriendsPage, which by then holds the page after the last one answered.
        mFriendsListAdapter = new TodayFriendsListAdapter(mContext) {
            @Override
            public void requestFriendsList() {
                loadFriends(mCurrentFriendsPage);
            }
        };
        mFriendsList = (RecyclerView) root.findViewById(R.id.horizontal_friends_list);
        mFriendsList.setAdapter(mFriendsListAdapter);
        // The empty-state image is clickable; onClick sends it to the meet-people tab.
        mFriendsListEmptyImage.setOnClickListener(this);

        mRecommendPartnerBox = (LinearLayout) root.findViewById(R.id.recommend_partner_box);
        // Same paging hook as the friends adapter, feeding loadPartner with the next partner page.
        mRecommendPartnerAdapter = new RecommendUserAdapter(mContext) {
            @Override
            public void requestPartnerList() {
                loadPartner(mCurrentPartnerPage);
            }
        };
        mRecommendPartnerList = (RecyclerView) root.findViewById(R.id.horizontal_recommend_partner_list);
        mRecommendPartnerList.setAdapter(mRecommendPartnerAdapter);
        mRecommendPartnerMore = (TextView) root.findViewById(R.id.txt_recommend_partner_more);
        mRecommendPartnerMore.setOnClickListener(this);

        mAgoraViewBox = (ViewGroup) root.findViewById(R.id.today_agora_box);
        mAgoraMore = (TextView)root.findViewById(R.id.txt_hot_agora_more);
        mAgoraMore.setOnClickListener(this);
        // The daily debate view is added to its box by code; requestDebate later fills it through
        // setDebate.
        mAgoraView = new TodayFragmentAgoraView(mContext, this);
        mAgoraViewBox.addView(mAgoraView);


        mScrollView = (ScrollViewForNesting)root.findViewById(R.id.today_scroll_view) ;
        mFab = (FloatingActionButton)root.findViewById(R.id.fab);
        mProgress = (ProgressBar)root.findViewById(R.id.progress);

        // Touches on the scroll view go to this listener, which was given the FAB, so scrolling
        // can show or hide the write button.
        mShowHideOnScroll = new ShowHideOnScroll(mFab);
        mScrollView.setOnTouchListener(mShowHideOnScroll);

        // The FAB and the theme text both open the same write-content popup.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWriteContentDialog();
            }
        });

        // The counter views must be bound before loadToday's callback calls setUpWhatsNew, which
        // writes to them.
        initWhatsNew(root);

        // Everything below depends on mToday, so the whole load chain starts inside loadToday's
        // callback. That request's error listener is empty, so if it fails none of these steps
        // run.
        loadToday(new Runnable() {
            @Override
            public void run() {
                // The language list is loaded before the partner row because initPartnerView
                // passes it to the partner adapter.
                loadLanguageInfo(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                        setUpWhatsNew();
                        initFirendsView();
                        // The own manner score is fetched last. Its result decides whether
                        // initPartnerView runs at all.
                        loadChatManner(mAccount.userId, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // partners are recommended only without chat restriction, penalties or a low manner score
                                    if(mMyChatManner != null) {
                                        if(mAccount != null) {
                                            // Average manner score per rating user. For example,
                                            // score 35 over countUser 10 gives 3.5, which lies
                                            // inside (0, 3.8), so partners stay hidden; 40 over 10
                                            // gives 4.0 and they load. With countUser 0 the float
                                            // division yields NaN or Infinity, neither inside that
                                            // range, so the row loads.
                                            float myChatAverage = (float)mMyChatManner.score / (float)mMyChatManner.countUser;
                                            // equalsIgnoreCase is called on the literal, so a null
                                            // chatYn also passes this test.
                                            if(!"N".equalsIgnoreCase(mMyChatManner.chatYn)) {
                                                // A null penalty count counts as no penalty; any
                                                // positive count keeps the partner row hidden.
                                                if(mAccount.penaltyCnt == null ||
                                                        (mAccount.penaltyCnt != null && mAccount.penaltyCnt <= 0)) {
                                                    // An average of exactly 0.0 is outside the blocking
                                                    // range, so a user with a zero score still gets
                                                    // partners.
                                                    if(!(myChatAverage > 0.0F && myChatAverage < 3.8)) {
                                                        initPartnerView();
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                // Runs alongside the language chain but still after mToday is set, because it
                // reads the day's hashtag; the empty callbacks only fill the parameters.
                requestRecentStories(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // The daily debate loads independently of the language chain, needing only that
                // loadToday has answered.
                requestDebate(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        mAccount = Account.getSavedAccount(mContext);
    }

    /**
     * Service endpoints; each request below posts to one of these through the application's Volley
     * request queue.
     */
    public static final String URL_TODAY = "https://api.example:9002/mypage/today";
    public static final String URL_TODAY_RECOMMEND_PARTNER = "https://api.example:9002/mypage/today/partner/recommend";
    public static final String URL_TODAY_HASHTAG = "https://api.example:9002/story/hashtag/grid/lastdtm";
    public static final String URL_TODAY_CORRECTION_REPORT = "https://api.example:9002/mypage/today/post/accuse";
    public static final String URL_TODAY_TRANSLATE_REPORT = "https://api.example:9002/mypage/today/translationreq/accuse";
    public static final String URL_TODAY_AGORA_DAILY_HOT = "https://api.example:9002/agora/dailyhot";

    /**
     * The following list feeds the friends row in loadFriends; the follower endpoint sits beside
     * it.
     */
    private static final String URL_TODAY_FOLLOWING_LIST =  "https://api.example:9002/meetpeople/userpage/following/list";
    private static final String URL_TODAY_FOLLOWER_LIST =  "https://api.example:9002/meetpeople/userpage/follower/list";


    @Override
    public void onClick(View view) {
        // Dispatches on view id. The cases cover views of this layout and the today_popup box ids,
        // which arrive here only from views that use this fragment as their listener.
        switch (view.getId()) {

            case R.id.theme_today:
                showWriteContentDialog();
                break;

            case R.id.post_story:
            case R.id.today_popup_theme_box:
                // Posting with the day's theme needs mToday for the theme and tag extras, so the
                // tap is ignored until loadToday has answered.
                if(mToday == null) return;
                Intent intent = new Intent(mContext, StoryWriteActivity.class);
                intent.putExtra("theme", mToday.storyTheme);
                intent.putExtra("tag", mToday.hashtag);
                // Started through the parent fragment with code 101, the same code
                // onActivityResult maps to the story tab.
                getParentFragment().startActivityForResult(intent, 101);
                break;


            case R.id.txt_theme_story_more:
                FragmentActivity parent = getActivity();
                // Tab switching works only when the host is MainActivity; in any other host the
                // tap does nothing.
                if (parent != null && parent instanceof MainActivity) {
                    ((MainActivity) parent).changeFragment(R.id.navi_story, null);
                }

                break;

            case R.id.txt_recommend_partner_more:
                FragmentActivity partner = getActivity();
                if (partner != null && partner instanceof MainActivity) {
                    ((MainActivity) partner).changeFragment(R.id.navi_meet_people, null);
                }
                break;

            case R.id.search_partner:
                Intent recommendPartner = new Intent(mContext, PartnerSearchActivity.class);
                // The partner search screen is started with REQ_FIRST_POPUP as its request code.
                getParentFragment().startActivityForResult(recommendPartner, REQ_FIRST_POPUP);
                break;

            case R.id.friends_list_image:
                FragmentActivity friendView = getActivity();
                if (friendView != null && friendView instanceof MainActivity) {
                    ((MainActivity) friendView).changeFragment(R.id.navi_meet_people, null);
                }
                break;
            case R.id.today_popup_story_box:
                // Plain story writing without the theme extras that post_story adds; it uses the
                // same code 101.
                Intent writeStoryIntent = new Intent(mContext, StoryWriteActivity.class);
                getParentFragment().startActivityForResult(writeStoryIntent, 101);
                break;

            case R.id.today_popup_debate_box:
                // Debate writing uses code 301, which onActivityResult maps to the debate tab.
                Intent writeAgoraIntent = new Intent( mContext, AgoraWriteActivity.class);
                getParentFragment().startActivityForResult(writeAgoraIntent, 301);
                break;
            case R.id.txt_hot_agora_more:
                FragmentActivity mainA2 = getActivity();
                if (mainA2 != null && mainA2 instanceof MainActivity) {
                    ((MainActivity) mainA2).changeFragment(R.id.navi_agora, null);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent it) {
        super.onActivityResult(reqCode, resCode, it);
        if(reqCode == 2 && resCode == Activity.RESULT_OK) {
            if(it != null) {
                // Writes straight into mToday.postDTO, so mToday and its post must already exist
                // from loadToday.
                mToday.postDTO.correctContent = it.getStringExtra("correct");
                mToday.postDTO.correctYn = "Y";
            }
        } else if(reqCode == 100 && resCode == Activity.RESULT_OK) {
            if(it != null) {
                // Same in-place update for the day's translation request, flagged as translated
                // with Y.
                mToday.translationReqDTO.content = it.getStringExtra("translate");
                mToday.translationReqDTO.translationYn = "Y";
            }
        } else if(reqCode == 101 && resCode == Activity.RESULT_OK) {
            ((NewMyPageFragment)getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_STORY);
        } else if(reqCode == 301 && resCode == Activity.RESULT_OK) {
            ((NewMyPageFragment)getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_DEBATE);
        } else if(reqCode == 1010 && resCode == Activity.RESULT_OK) {
            ((NewMyPageFragment)getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_CORRECTION);
        } else if(reqCode == 1 && resCode == Activity.RESULT_OK) {
            ((NewMyPageFragment)getParentFragment()).setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_TRANSLATION);
        }
    }

    /**
     * Binds the seven counter boxes and registers one shared listener. It only reads ids from root
     * and not mToday, so it can run before any data arrives.
     */
    private void initWhatsNew(final View root) {
        mWhatsNewBox = (LinearLayout) root.findViewById(R.id.whats_new_box);
        mGift = (RelativeLayout) root.findViewById(R.id.feed_gift_box);
        mFollowMe = (RelativeLayout) root.findViewById(R.id.feed_follow_box);
        mLetter = (RelativeLayout) root.findViewById(R.id.feed_letter_box);
        mNewPenpal = (RelativeLayout) root.findViewById(R.id.feed_penpal_box);
        mNewFriend = (RelativeLayout) root.findViewById(R.id.feed_friend_box);
        mPenpalRequest = (RelativeLayout) root.findViewById(R.id.feed_penpal_request_box);
        mFriendRequest = (RelativeLayout) root.findViewById(R.id.feed_friend_request_box);

        mTxtGift = (TextView) root.findViewById(R.id.feed_gift);
        mTxtFollowMe = (TextView) root.findViewById(R.id.feed_follow);
        mTxtLetter = (TextView) root.findViewById(R.id.feed_letter);
        mTxtNewPenpal = (TextView) root.findViewById(R.id.feed_penpal);
        mTxtNewFriend = (TextView) root.findViewById(R.id.feed_friend);
        mTxtPenpalRequest = (TextView) root.findViewById(R.id.feed_penpal_request);
        mTxtFriendRequest = (TextView) root.findViewById(R.id.feed_friend_request);

        // Each branch opens a detail view for one counter, then zeroes that count in mToday and
        // redraws. The tapped box disappears, and the whole section hides once every count is
        // zero. The follow, friend and penpal branches pass getTitle the ids follow_box,
        // friend_box and penpal_box, which are its case labels, not the feed box ids.
        View.OnClickListener whatsNewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.feed_gift_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.giftCnt, getTitle(R.id.feed_gift_box));
                        mToday.userWhatsNewDTO.giftCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_follow_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.followCnt, getTitle(R.id.follow_box));
                        mToday.userWhatsNewDTO.followCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_letter_box:
                        ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_PENPAL, false, -1);
                        mToday.userWhatsNewDTO.letterCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_friend_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.friendCnt, getTitle(R.id.friend_box));
                        mToday.userWhatsNewDTO.friendCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_penpal_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.penpalCnt, getTitle(R.id.penpal_box));
                        mToday.userWhatsNewDTO.penpalCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_penpal_request_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.penpalRequestCnt, getTitle(R.id.feed_penpal_request_box));
                        mToday.userWhatsNewDTO.penpalRequestCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_friend_request_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.friendRequestCnt, getTitle(R.id.feed_friend_request_box));
                        mToday.userWhatsNewDTO.friendRequestCnt = 0;
                        setUpWhatsNew();
                        break;
                    default:
                        break;
                }

            }
        };

        mGift.setOnClickListener(whatsNewClickListener);
        mFollowMe.setOnClickListener(whatsNewClickListener);
        mLetter.setOnClickListener(whatsNewClickListener);
        mNewPenpal.setOnClickListener(whatsNewClickListener);
        mNewFriend.setOnClickListener(whatsNewClickListener);
        mPenpalRequest.setOnClickListener(whatsNewClickListener);
        mFriendRequest.setOnClickListener(whatsNewClickListener);
    }

    /**
     * requestRecentStories turns this on when it starts and off on each of its exits.
     */
    private void setLoading(final boolean loading) {
        isLoading = loading;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    /**
     * Starts the feed popup for one kind, given as a view id. Both myid and userId carry the
     * signed-in user's id, and count is the unseen number shown before the caller resets it. The
     * code of the day's post or translation request is added only for the correction and
     * translation kinds, and only when mToday holds it.
     */
    private void showPopupView(int kind, int count, String name) {
        Intent intent = new Intent(mContext, FeedPopupActivity.class);
        intent.putExtra("kind", kind);
        intent.putExtra("myid", mAccount.userId);
        intent.putExtra("userId", mAccount.userId);
        intent.putExtra("userName", name);
        intent.putExtra("count", count);
        if (kind == R.id.btn_other_correction && mToday != null && mToday.postDTO != null && mToday.postDTO.postCd != null) {
            intent.putExtra("postOrTranslationCd", mToday.postDTO.postCd);
        }

        if (kind == R.id.btn_other_translation && mToday != null && mToday.translationReqDTO != null && mToday.translationReqDTO.translationReqCd != null) {
            intent.putExtra("postOrTranslationCd", mToday.translationReqDTO.translationReqCd);
        }

        // Started on the parent fragment, so the activity result is delivered to that fragment.
        getParentFragment().startActivityForResult(intent, REQ_FEED_POPUP);
    }

    /**
     * Recomputes every counter box from mToday. A count above zero shows its box with the count
     * formatted into its string; zero or below hides it. The section shows only if at least one
     * box does. Nothing changes while mToday or its counts object is null. Example: giftCnt 2 with
     * all others 0 shows only the gift box and keeps the section visible.
     */
    public void setUpWhatsNew() {
        if (mToday != null && mToday.userWhatsNewDTO != null) {
            boolean visibleFeed = false;
            if (mToday.userWhatsNewDTO.giftCnt > 0) {
                mGift.setVisibility(View.VISIBLE);
                mTxtGift.setText(mContext.getString(R.string.feed_gift_received, String.valueOf(mToday.userWhatsNewDTO.giftCnt)));
                visibleFeed = true;
            } else {
                mGift.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.followCnt > 0) {
                mFollowMe.setVisibility(View.VISIBLE);
                mTxtFollowMe.setText(mContext.getString(R.string.feed_follow_me, String.valueOf(mToday.userWhatsNewDTO.followCnt)));
                visibleFeed = true;
            } else {
                mFollowMe.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.penpalCnt > 0) {
                mNewPenpal.setVisibility(View.VISIBLE);
                mTxtNewPenpal.setText(mContext.getString(R.string.feed_penpal, String.valueOf(mToday.userWhatsNewDTO.penpalCnt)));
                visibleFeed = true;
            } else {
                mNewPenpal.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.friendCnt > 0) {
                mNewFriend.setVisibility(View.VISIBLE);
                mTxtNewFriend.setText(mContext.getString(R.string.feed_friend, String.valueOf(mToday.userWhatsNewDTO.friendCnt)));
                visibleFeed = true;
            } else {
                mNewFriend.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.penpalRequestCnt > 0) {
                mPenpalRequest.setVisibility(View.VISIBLE);
                mTxtPenpalRequest.setText(mContext.getString(R.string.feed_request_penpal, String.valueOf(mToday.userWhatsNewDTO.penpalRequestCnt)));
                visibleFeed = true;
            } else {
                mPenpalRequest.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.friendRequestCnt > 0) {
                mFriendRequest.setVisibility(View.VISIBLE);
                mTxtFriendRequest.setText(mContext.getString(R.string.feed_request_friend, String.valueOf(mToday.userWhatsNewDTO.friendRequestCnt)));
                visibleFeed = true;
            } else {
                mFriendRequest.setVisibility(View.GONE);
            }

            if (mToday.userWhatsNewDTO.letterCnt > 0) {
                mLetter.setVisibility(View.VISIBLE);
                mTxtLetter.setText(mContext.getString(R.string.feed_letter, String.valueOf(mToday.userWhatsNewDTO.letterCnt)));
                visibleFeed = true;
            } else {
                mLetter.setVisibility(View.GONE);
            }
            if (visibleFeed) {
                mWhatsNewBox.setVisibility(View.VISIBLE);
            } else {
                mWhatsNewBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts with no body, parses the reply into mToday with Gson, then runs the callback. The
     * callback runs only after a response arrives; the empty error listener means a failed request
     * ends the chain silently.
     */
    public void loadToday(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(this.mContext, Request.Method.POST, URL_TODAY, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                mToday = gson.fromJson(response, new TypeToken<Today>(){}.getType());

                if(callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        this.mApp.getRequestQueue().add(request);
    }

    /**
     * Maps a kind id to the title passed to the feed popup; any id without a case falls back to
     * the account's own name.
     */
    private String getTitle(int kind) {
        switch (kind) {

            case R.id.feed_gift_box:
                return mContext.getString(R.string.gift);
            case R.id.follow_box:
                return mContext.getString(R.string.follower);
            case R.id.friend_box:
                return mContext.getString(R.string.friends);
            case R.id.penpal_box:
                return mContext.getString(R.string.penpal);
            case R.id.feed_letter_box:
                return mContext.getString(R.string.letter);
            case R.id.feed_friend_request_box:
                return mContext.getString(R.string.request_friends);
            case R.id.feed_penpal_request_box:
                return mContext.getString(R.string.request_penpal);
            case R.id.btn_other_translation:
                return mContext.getString(R.string.translation);
            case R.id.btn_other_correction:
                return mContext.getString(R.string.proofreading);
            default:
                return mAccount.name;
        }
    }

    private void initFirendsView() {
        // Starting at page 0 also resets the friends cursor and replaces any items already in the
        // adapter.
        loadFriends(0);

    }

    /**
     * Gives the adapter the language list and registers this fragment for its penpal and chat
     * buttons before the first page is requested.
     */
    private void initPartnerView() {
        mRecommendPartnerAdapter.setLanguage(mLanguageList);
        mRecommendPartnerAdapter.setOnRequestPenpalListener(this);
        mRecommendPartnerAdapter.setOnStartChatListener(this);
        loadPartner(0);
    }

    /**
     * Shows the day's theme in blue, or the whats_up string in gray when there is no theme; an
     * empty hashtag becomes an empty label. Any exception while styling falls back to the gray
     * title. Returns at once while mToday is null.
     */
    private void initData() {
        if(mToday == null) return;
        String title = TextUtils.isEmpty(mToday.storyTheme)?mContext.getString(
                R.string.whats_up): mToday.storyTheme;
        String hashtag = TextUtils.isEmpty(mToday.hashtag)?"": mToday.hashtag;

        try {
            if(TextUtils.isEmpty(mToday.storyTheme)) {
                mTodayTheme.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
                mTodayTheme.setText(title);
            } else {
                mTodayTheme.setTextColor(ContextCompat.getColor(mContext, R.color.le_title_blue));
                mTodayTheme.setText(title);
            }
            mTodayHashTag.setText(hashtag);
        } catch (Exception e) {
            mTodayTheme.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
            mTodayTheme.setText(title);
        }


    }

    /**
     * Asks TranslateExecutor for languages using the device's language code, such as en for an
     * English locale, stores the result, then continues the chain. This method has no failure
     * branch, so the chain continues only if the listener is called.
     */
    private void loadLanguageInfo(final Runnable callBack) {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        TranslateExecutor.getLanguages(mContext, lang, new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> languagesResources) {
                mLanguageList = languagesResources;
                if(callBack != null) {
                    callBack.run();
                }
            }
        });

    }

    /**
     * Requests one page of followed users for the signed-in user. Page 0 resets the cursor and
     * replaces the adapter items; later pages append. Each non-empty page moves the cursor to its
     * last item's loginDtmLong: if page 0 ends with loginDtmLong 5000, page 1 is posted with
     * lastDtm 5000.
     */
    private void loadFriends(final int page) {
        mCurrentFriendsPage = page;
        JSONObject payload = new JSONObject();
        if(page == 0) {
            mFriendsLastDtm = 0l;
        }

        try {
            payload.put("userId", mAccount.userId);
            payload.put("page", page);
            payload.put("lastDtm", mFriendsLastDtm);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest friendRequestJson = new AutoLoginRequest(this.mContext, Request.Method.POST, URL_TODAY_FOLLOWING_LIST, payload.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<AccountStory> accountStories = null;
                try {
                    Gson gson = new Gson();
                    // A reply that does not parse to a list leaves accountStories null, so it
                    // takes the no-data branches below.
                    accountStories = gson.fromJson(response, new TypeToken<ArrayList<AccountStory>>() {
                    }.getType());
                } catch (Exception e) {}

                if(page == 0) {
                    // The literal text false, a parse failure and an empty list are all treated as
                    // no data.
                    if(accountStories != null && ! accountStories.isEmpty() && !"false".equals
                            (response)) {
                        mFriendsListAdapter.setFinish(false);
                        mFriendsListAdapter.setItems(accountStories);
                        mFriendsLastDtm = accountStories.get(accountStories.size()-1).loginDtmLong;
                        mFriendsListEmptyBox.setVisibility(View.GONE);
                    } else {
                        // An empty first page clears the adapter and shows the empty box, whose
                        // image links to the meet-people tab.
                        mFriendsListAdapter.setItems(null);
                        mFriendsListAdapter.notifyDataSetChanged();
                        mFriendsList.setVisibility(View.GONE);
                        mFriendsListEmptyBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(accountStories != null && ! accountStories.isEmpty() && !"false".equals
                            (response)) {
                        mFriendsListAdapter.addItems(accountStories);
                        mFriendsListAdapter.notifyDataSetChanged();
                        mFriendsLastDtm = accountStories.get(accountStories.size()-1).loginDtmLong;
                    } else {
                        // An empty later page marks the adapter finished, so it stops asking for
                        // more.
                        mFriendsListAdapter.setFinish(true);
                    }

                }
                // Incremented after each answered request, empty or not, so the stored page is one
                // past the page just answered.
                mCurrentFriendsPage ++;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the page number is not advanced, so the next adapter request
                // asks for the same page again.
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        this.mApp.getRequestQueue().add(friendRequestJson);
    }

    /**
     * Same paging scheme as loadFriends for recommended partners. Only lastDtm is posted, the
     * whole row hides when the first page is empty, and an ad item may follow each loaded page.
     */
    private void loadPartner(final int page) {
        mCurrentPartnerPage = page;
        JSONObject payload = new JSONObject();
        if(page == 0) {
            mPartnerLastDtm = 0l;
        }
        try {
            payload.put("lastDtm", mPartnerLastDtm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TODAY_RECOMMEND_PARTNER, payload.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<AccountStory> accountStories = null;
                try {
                    Gson gson = new Gson();
                    accountStories = gson.fromJson(response, new TypeToken<ArrayList<AccountStory>>() {}.getType());
                } catch (Exception e) {
                }
                if(page == 0) {
                    if(accountStories != null && !accountStories.isEmpty() && !"false".equals
                            (response)) {
                        mRecommendPartnerBox.setVisibility(View.VISIBLE);
                        mRecommendPartnerAdapter.setFinish(false);
                        mRecommendPartnerAdapter.setItems(accountStories);
                        mPartnerLastDtm = accountStories.get(accountStories.size()-1).loginDtmLong;
                        // Called before mCurrentPartnerPage is incremented, so addNativeAd checks
                        // the number of the page just loaded.
                        addNativeAd();
                    } else {
                        mRecommendPartnerAdapter.setItems(null);
                        mRecommendPartnerBox.setVisibility(View.GONE);
                        mRecommendPartnerAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Later pages end paging on an empty or null list; a reply that fails to parse
                    // as a list arrives here as null.
                    if(accountStories != null && !accountStories.isEmpty()) {
                        mRecommendPartnerAdapter.addItems(accountStories);
                        mRecommendPartnerAdapter.notifyDataSetChanged();
                        mPartnerLastDtm = accountStories.get(accountStories.size()-1).loginDtmLong;
                        addNativeAd();
                    } else {
                        mRecommendPartnerAdapter.setFinish(true);
                    }

                }
                mCurrentPartnerPage ++;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();

            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Loads stories for the first hashtag in the day's hashtag text and fills the popular photo
     * row. The progress bar shows while waiting and hides on every outcome. The row hides on a
     * parse failure, an empty result or a network error. The callback runs only when stories were
     * shown.
     */
    private void requestRecentStories(final Runnable callBack) {
        JSONObject payload = new JSONObject();
        setLoading(true);

        try {
            String hashtag = this.mToday.hashtag;
            StringBuilder sb = new StringBuilder(hashtag);
            // The pattern matches a # followed by word characters. With the text "#travel #food",
            // the first find yields "#travel", and only that tag is sent with lastDtm 0. Without a
            // match, or when a null hashtag makes the StringBuilder constructor throw into the
            // catch, the payload stays empty and the request is still sent.
            Pattern p = Pattern.compile("#\\w+");
            Matcher m = p.matcher(sb);
            if(m.find()) {
                String mHashtag = m.group();

                if(!TextUtils.isEmpty(mHashtag)) {
                    // Only the full-width number sign is stripped here; the ASCII # matched by the
                    // pattern stays in the value sent.
                    payload.put("hashtag", mHashtag.replaceAll
                            ("＃", ""));
                    payload.put("lastDtm", 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TODAY_HASHTAG, payload.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<StorySummary> stories = null;
                Gson gson = null;
                try {
                    gson = new Gson();
                    stories = gson.fromJson(response, new TypeToken<ArrayList<StorySummary>>(){}.getType());
                } catch (Exception e) {
                    mPopularView.setVisibility(View.GONE);
                    setLoading(false);
                    return;
                }
                if(stories == null || stories.isEmpty()) {
                    mPopularView.setVisibility(View.GONE);
                    setLoading(false);
                    return;
                }

                mPopularView.setVisibility(View.VISIBLE);
                mThemePhotoAdapter.setItems(stories);
                // The adapter is set on the list only here, after its items are in place.
                mPopularView.setAdapter(mThemePhotoAdapter);
                if(callBack != null) {
                    callBack.run();
                }
                setLoading(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                mPopularView.setVisibility(View.GONE);
                setLoading(false);
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches the daily hot debate and hands it to the debate view. The callback runs only when
     * parsing produced an object; a network error leaves the view as it was.
     */
    private void requestDebate(final Runnable callBack) {
        AutoLoginRequest request = new AutoLoginRequest(this.mContext, Request.Method.POST, URL_TODAY_AGORA_DAILY_HOT, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                AgoraDetail agoradetail = gson.fromJson(response, AgoraDetail.class);
                if (agoradetail != null) {
                    mAgoraView.setDebate(agoradetail);
                    if(callBack != null) {
                        callBack.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mApp.getRequestQueue().add(request);
    }

    private void addNativeAd() {
        // Members get no ad items.
        if("Y".equals(mAccount.membershipYn)) return;
        // Ads follow even pages only: after pages 0, 2 and 4 an ad is appended, after 1 and 3
        // none.
        if(mCurrentPartnerPage % 2 != 0) return;
        View nativeAdView = FaceBookAdRequester.getRecommendAd(mContext);
        if(nativeAdView != null) {
            // The ad item is marked with userId -1 and contentType 1 and carries the ad view; when
            // no ad view is available nothing is added.
            AccountStory nativeAd = new AccountStory();
            nativeAd.userId = -1l;
            nativeAd.contentType = 1;
            nativeAd.nativeAd = nativeAdView;
            List<AccountStory> nativeAds = Lists.newArrayList();
            nativeAds.add(nativeAd);
            mRecommendPartnerAdapter.addItems(nativeAds);
        }
    }

    /**
     * Asks for confirmation, then checks the target's settings and a local permission before
     * sending the penpal request. The JSON body is built before the dialog so the OK handler can
     * reuse it. The progress dialog opened on OK is closed by requestPenpal after its reply, or
     * here on each refusal.
     */
    public void askRequestPenpal(final long userId) {
        final JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.notification);
        builder.setMessage(mContext.getString(R.string.ask_request_penpal));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                isNewPenpalAvailable(userId, new Runnable() {
                    @Override
                    public void run() {
                        // The same argument 2 goes to both Pref calls: one decides whether the
                        // request may be sent, the other shows the matching message when it may
                        // not.
                        if(Pref.isPossibleFunction(mContext, 2)) {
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
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    /**
     * Shows the shared dialog with msg when isShow is true; otherwise dismisses it and ignores
     * msg, so callers pass null.
     */
    private void showProgressDlg(final String msg, final boolean isShow) {
        if(isShow) {
            mProgDlg.setMessage(msg);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    /**
     * Opens the write chooser popup only when the saved email passes verification. The popup
     * receives this fragment twice, and onClick here has cases for the today_popup box ids.
     */
    public void showWriteContentDialog() {
        if(Account.checkEmailVerification(mContext, mAccount.email)) {

            final TodayFragmentPopup popup = new TodayFragmentPopup(mContext, android.R.style
                    .Theme_Black_NoTitleBar);
            popup.setParentFragment(this, this);
            popup.show();
        }
    }

    /**
     * Posts the prepared body. A reply of true, in any letter case, means the request was added;
     * any other reply is reported as an existing penpal. The progress dialog closes on both reply
     * and error.
     */
    private void requestPenpal(final JSONObject json) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.example:9002/le/penpal/request/add", json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgressDlg(null, false);
                if(Boolean.parseBoolean(response)) {
                    Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                }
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
    public void onRequestPenpal(AccountStory user) {
        if(!Account.checkEmailVerification(mContext, mAccount.email)) return;
        final Long userId = user.userId;
        askRequestPenpal(userId);
    }

    /**
     * Reads the target user's settings and runs successCallback only if they accept new penpals. A
     * parse failure, a null result, a refusal and a network error all run failedCallback; the
     * error path shows a network toast first.
     */
    private void isNewPenpalAvailable(final Long userId, final Runnable successCallback, final Runnable
            failedCallback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.example:9002/user/setup/view", payload.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Settings settings = null;
                try {
                    Gson gson = new Gson();
                    settings = gson.fromJson(response, Settings.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(settings == null) {
                    if(failedCallback != null) {
                        failedCallback.run();
                    }
                    return;
                }

                if(settings.isNewPenpalAvailable()) {
                    if (successCallback != null) {
                        successCallback.run();
                    }
                } else {
                    if(failedCallback != null) {
                        failedCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (failedCallback != null) {
                    failedCallback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * First step of starting a chat. It shows a progress dialog that later steps close, then
     * refetches the own manner data. A restricted user gets the restriction dialog with an offer
     * to pay for a reset; otherwise an age check may ask for confirmation before doChat.
     * isExistRoom is only passed through to later steps.
     */
    private void startChat(final AccountStory user, final boolean isExistRoom) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
        progressDialog.show();

        // Reads the own id from the saved account instead of mAccount; the reply replaces
        // mMyChatManner before this callback runs.
        loadChatManner(Account.getSavedAccount(mContext).userId, new Runnable() {
            @Override
            public void run() {
                // chatYn N means chatting is restricted; the message shows penaltyDtmLong as a
                // relative time.
                if(mMyChatManner != null && mMyChatManner.chatYn != null &&
                        "N".equalsIgnoreCase(mMyChatManner.chatYn)) {
                    progressDialog.dismiss();
                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_restrain, DateFormats
                            .getRelativeTime(mMyChatManner.penaltyDtmLong).toString()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    // The negative button offers the reset. It fetches the balance and compares it
                    // with the reset cost from Points. With a cost of 100, a balance of 60 leads
                    // to the earn-point screen; a balance of 150 offers OK, which clears the
                    // score, drops mMyChatManner and calls startChat again so the fresh state is
                    // checked.
                    builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            final int initPoint = Points.getChatMannerInitPoint(mContext);
                            getMyPoint(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                                    builder.setTitle(R.string.chat_manner_init);
                                    builder.setMessage(mContext.getString(R.string.chat_restrain_info, initPoint , mMyPoint));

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
                                                initChatManner(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs after any outcome, since initChatManner calls
                                                        // back on success, refusal and network error; the
                                                        // restarted startChat then sees whatever the server
                                                        // reports.
                                                        mMyChatManner = null;
                                                        startChat(user, isExistRoom);
                                                    }
                                                });

                                            }
                                        });
                                    }

                                    builder.setNegativeButton(android.R.string.cancel, new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });

                                    builder.show();
                                }
                            });


                        }
                    });

                    // Not cancelable, so the user must choose one of the buttons.
                    builder.setCancelable(false);

                    builder.show();
                    return;
                }

                // Warns only when the other user is under 17 and the own account is 17 or older.
                // Ages 15 and 20 show the alert; 15 and 16, or 18 and 30, go straight to doChat.
                // getRealAge returns text that is parsed to int.
                if(Integer.parseInt(AgeUtil.getRealAge(user.birthday)) < 17
                        && Integer.parseInt(AgeUtil.getRealAge(mAccount.birthday)) > 16) {
                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                    builder.setTitle(R.string.info);

                    builder.setMessage(mContext.getString(R.string.chat_alert, user.name, AgeUtil
                            .getRealAge(user.birthday)));
                    // OK continues to doChat; this dialog has no cancel button and cannot be
                    // dismissed by back or outside taps.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doChat(user, progressDialog, isExistRoom);
                        }
                    });

                    builder.setCancelable(false);

                    builder.show();
                } else {
                    doChat(user, progressDialog, isExistRoom);
                }
            }
        });

    }

    /**
     * Last gate before a standard chat opens. An existing room opens directly; a new room opens
     * directly when Pref.checkChat is true; otherwise the paid chat-request dialog takes over. The
     * progress dialog closes in the callback given to ChatMessageActivityV2.startChat, or inside
     * checkPenaltyChatRequest.
     */
    private void checkLimitAndStartChat(final Account user, final ProgressDialog
            progressDialog, boolean isExistRoom) {
        if(isExistRoom) {
            ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type
                    .STANDARD, new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        } else {
            boolean isPremiumUser = Pref.checkChat(mContext);
            if (isPremiumUser) {
                ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type
                        .STANDARD, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            } else {
                checkPenaltyChatRequest(user.name, user.userId, progressDialog);
            }
        }
    }

    /**
     * Splits on penpal status. A penpal gets a penpal room at once, with no manner penalty. For
     * others, once enough ratings exist, a low average adds a point penalty before the room opens;
     * otherwise checkLimitAndStartChat continues. The user arrives as an AccountStory from
     * startChat and is used here as an Account.
     */
    private void doChat(final Account user, final ProgressDialog progressDialog, final boolean
            isExistRoom) {

        checkPenpalListForChat(user.userId, new Runnable() {
            @Override
            public void run() {
                // Stops and closes the progress dialog if the context is gone, before any dialog
                // is built.
                if(mContext == null) {
                    progressDialog.dismiss();
                    return ;
                }

                if(mMyChatManner != null) {
                    // The penalty is considered only when countUser has reached scoreCount; below
                    // that the average is not used.
                    if(mMyChatManner.countUser >= mMyChatManner.scoreCount) {
                        String penaltyPointCd = null;
                        String numGrade = "3.0";
                        String scorePoint = "0";

                        // Tiers by average: below 2.0 uses the 2.0 tier and getPenalty20, below
                        // 2.5 the 2.5 tier, below 3.0 the 3.0 tier. An average of 3.0 or more
                        // leaves code null and skips the penalty. Example: score 22 over 10 users
                        // is 2.2, so the 2.5 tier and getPenalty25 apply. The M codes are sent
                        // unchanged as pointCd.
                        if (((float) mMyChatManner.score / mMyChatManner.countUser) < 2.0) {
                            penaltyPointCd = "M162";
                            numGrade = "2.0";
                            scorePoint = String.valueOf(Points.getPenalty20(mContext));
                        } else if (((float) mMyChatManner.score / mMyChatManner.countUser) < 2.5) {
                            penaltyPointCd = "M161";
                            numGrade = "2.5";
                            scorePoint = String.valueOf(Points.getPenalty25(mContext));
                        } else if (((float) mMyChatManner.score / mMyChatManner.countUser) < 3.0) {
                            penaltyPointCd = "M160";
                            numGrade = "3.0";
                            scorePoint = String.valueOf(Points.getPenalty30(mContext));
                        }

                        // Copied into finals so the callbacks below can use them.
                        final String finalPoint = scorePoint;
                        final String finalRating = numGrade;
                        final String code = penaltyPointCd;
                        if(code != null) {
                            getMyPoint(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isNoPoint = false;
                                    // Set when the balance cannot cover the penalty. A balance of
                                    // 30 against a penalty of 50 gives -20 and the no-point
                                    // message; a balance of 80 covers it, and the message names
                                    // the cost 50.
                                    if ((mMyPoint - Integer.parseInt(finalPoint)) < 0) {
                                        isNoPoint = true;
                                    } else {
                                        isNoPoint = false;
                                    }

                                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                                    builder.setTitle(R.string.info);


                                    String point = isNoPoint ? String.valueOf(Math.abs(mMyPoint - Integer.parseInt(finalPoint))) : finalPoint;
                                    String message = isNoPoint?mContext.getString(R.string.chat_penalty_nopoint, finalRating) : mContext.getString(R.string.chat_penalty, finalRating, point);
                                    SpannableStringBuilder spannable = new SpannableStringBuilder(message);

                                    // Colors the first occurrence of the tier text red, and when
                                    // the cost is part of the message, its first occurrence too;
                                    // indexOf finds both inside the formatted message.
                                    int firstIdx = message.indexOf(finalRating);
                                    spannable.setSpan(new ForegroundColorSpan(mContext
                                            .getResources().getColor
                                                    (R.color
                                                    .red)), firstIdx, firstIdx+ finalRating
                                            .length(), Spanned
                                            .SPAN_EXCLUSIVE_EXCLUSIVE);

                                    if(!isNoPoint) {
                                        int pointIdx = message.indexOf(point);
                                        spannable.setSpan(new ForegroundColorSpan(mContext
                                                .getResources().getColor(R.color.red)), pointIdx, pointIdx+ point.length(), Spanned
                                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }

                                    builder.setMessage(spannable);

                                    final boolean finalIsNoPoint = isNoPoint;
                                    // OK either sends a user who is short of points to earn them,
                                    // or charges the penalty and, on success, continues to
                                    // checkLimitAndStartChat; on failure only the progress dialog
                                    // closes.
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(finalIsNoPoint) {
                                                mContext.startActivity(new Intent(mContext, EarnPointActivity.class));
                                                progressDialog.dismiss();
                                            } else {
                                                chatPenalty(code, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        checkLimitAndStartChat(user, progressDialog, isExistRoom);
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

                                    // Dismissing the dialog by any route also closes the progress
                                    // dialog.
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
                            // A rating count high enough but an average of 3.0 or more carries no
                            // penalty.
                            checkLimitAndStartChat(user, progressDialog, isExistRoom);
                        }
                    } else {
                        // Too few ratings yet to judge the average.
                        checkLimitAndStartChat(user, progressDialog, isExistRoom);
                    }
                } else {
                    // With no manner data at all, the chat goes ahead without the penalty check.
                    checkLimitAndStartChat(user, progressDialog, isExistRoom);
                }


            }
        }, new Runnable() {
            @Override
            public void run() {
                // Penpals open a PENPAL room without the manner or chat-limit checks.
                ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type
                        .PENPAL, new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Deducts manner penalty points for pointCd. The reply NEED_MORE_USER_POINT shows a
     * not-enough-points toast and fails. Otherwise a reply of true succeeds and any other reply
     * fails. An exception while handling and a network error both show a toast and fail.
     */
    private void chatPenalty(final String pointCd, final Runnable successCallback, final
    Runnable failedCallback) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("pointCd", pointCd);
        } catch (JSONException e) {}
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.example:9002/point/manner/minus", obj.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response != null && "NEED_MORE_USER_POINT".equals(response)) {
                        Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_LONG).show();
                        if (failedCallback != null) {
                            failedCallback.run();
                        }
                        return;
                    }

                    boolean isSuccessful = Boolean.valueOf(response);
                    if (isSuccessful) {
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    } else {
                        if (failedCallback != null) {
                            failedCallback.run();
                        }
                    }
                } catch(Exception e) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    if(failedCallback != null) {
                        failedCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if(failedCallback != null) {
                    failedCallback.run();
                }
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Asks the server to clear the manner score, sending no body. The text false is reported as
     * failure and any other reply as success. The callback runs after either reply and after a
     * network error, so the caller always continues.
     */
    private void initChatManner(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.example:9002/ch/manner/score/clear",
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if("false".equals(response)) {
                    Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(mContext, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
                }

                if(callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                if(callback != null) {
                    callback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches manner data with userId as the subject and the signed-in user as fromId, and stores
     * the parsed reply in mMyChatManner. Replies that arrive while the fragment is being removed
     * or is detached are dropped without running the callback. On a network error mMyChatManner
     * keeps its old value, the callback runs, then a toast appears.
     */
    private void loadChatManner(long userId, final Runnable callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
            payload.put("fromId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure building the body runs the callback here; the request below is still
            // queued afterwards.
            if(callback != null) {
                callback.run();
            }
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.example:9002/ch/manner/score/user/plusmyscore",
                payload.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(isRemoving() || isDetached()) return;
                Gson gson = new Gson();
                mMyChatManner = gson.fromJson(response, ChatManner.class);
                if(callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isRemoving() || isDetached()) return;
                if(callback != null) {
                    callback.run();
                }
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
                        .show();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Stores the balance in mMyPoint: the text false becomes 0 and any other reply is parsed as an
     * integer. The callback runs after a reply or an error; after an error mMyPoint keeps its
     * earlier value.
     */
    private void getMyPoint(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.example:9002/user/point",
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if("false".equals(response)) {
                    mMyPoint = 0;
                } else {
                    mMyPoint = Integer.valueOf(response);
                }

                if(callback!=null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.run();
                }
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Loads the own penpal list and runs penpalCallback if userId is in it, else chatCallback; a
     * parse failure also takes the chat path. On a network error only a toast appears and neither
     * callback runs.
     */
    private void checkPenpalListForChat(final Long userId, final Runnable chatCallback, final
    Runnable penpalCallback) {
        AutoLoginRequest request = new AutoLoginRequest(this.mContext, Request.Method.POST, "https://api.example:9002/le/penpal/list", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that arrives after the context is gone is ignored.
                if(mContext == null) return;
                try {
                    Gson gson = new Gson();
                    Type genre = new TypeToken<ArrayList<FriendshipSummary>>() {
                    }.getType();
                    List<FriendshipSummary> friendships = gson.fromJson(response, genre);
                    for(FriendshipSummary friend : friendships) {
                        if(friend.userId != null) {
                            // Compared with equals because both ids are boxed Long values; entries
                            // with a null id are skipped.
                            if (userId.equals(friend.userId)) {
                                if(penpalCallback != null) {
                                    penpalCallback.run();
                                }
                                return;
                            }
                        }
                    }

                    // no penpal
                    if(chatCallback != null) {
                        chatCallback.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(chatCallback != null) {
                        chatCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }



    @Override
    public void onStartChat(AccountStory user) {
        if(!Account.checkEmailVerification(mContext, mAccount.email)) return;
        boolean isExistRoom = false;
        try {
            isExistRoom = ChatMessageActivityV2.getExistRoomBool(mContext, user.userId);
        } catch(Exception e) { }

        if(isExistRoom) {
            startChat(user, true);
        } else {
            Settings settings = Settings.getSavedSettings(mContext);
            String status = settings.newChatOption;
            boolean isEchoChat = "N".equals(status);
            if (isEchoChat) {
                Toast.makeText(mContext, mContext.getString(R.string.chat_disabled), Toast.LENGTH_LONG).show();
            } else {
                startChat(user, false);
            }
        }
    }

    /**
     * Paid-request dialog used when a new room may not open without the paid request. The point
     * button shows the request cost, and the text shows limitChatCnt from the saved account.
     * Paying checks the balance, charges through payChatPoint and opens a standard room; the
     * premium button opens the membership screen. With a cost of 30, a balance of 100 pays; a
     * balance of 20 opens the earn-point screen.
     */
    private void checkPenaltyChatRequest(final String name, final Long userId, final
    ProgressDialog progressDialog) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_chat_penalty);
        ((Button) dialog.findViewById(R.id.btn_point)).setText(mContext.getString(R.string
                        .format_point,
                Integer.valueOf(Points.getChatRequestPenaltyPoint(mContext))));

        TextView content = (TextView) dialog.findViewById(R.id.content);
        Account myAccount = Account.getSavedAccount(mContext);
        int limitChatCnt = myAccount.limitChatCnt;
        content.setText(mContext.getString(R.string.premium_authority_chat, limitChatCnt));

        dialog.findViewById(R.id.btn_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyPoint(new Runnable() {
                    @Override
                    public void run() {
                        int penaltyPoint = Points.getChatRequestPenaltyPoint(mContext);
                        boolean isNoPoint = false;
                        if ((mMyPoint - penaltyPoint) < 0) {
                            isNoPoint = true;
                        } else {
                            isNoPoint = false;
                        }

                        // The dialog closes before the outcome is handled; its dismiss listener
                        // then also closes the progress dialog.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (isNoPoint) {
                            Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
                            mContext.startActivity(new Intent(mContext, EarnPointActivity.class));
                            progressDialog.dismiss();
                        } else {
                            payChatPoint(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.completed, Toast.LENGTH_SHORT).show();
                                    ChatMessageActivityV2.startChat(mContext, name, userId,
                                            ChatRoomV2.Type.STANDARD, new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.network_unstable, Toast
                                            .LENGTH_SHORT).show();
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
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
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                progressDialog.dismiss();
            }
        });

        // Any dismissal, by a button or by the user, closes the progress dialog left open by
        // startChat.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Charges the chat-request fee with no body; the text false or a network error fails, and any
     * other reply counts as paid.
     */
    private void payChatPoint(final Runnable successCallback, final Runnable failedCallback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.example:9002/point/chat/new/request",
                null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if("false".equals(response)) {
                    if(failedCallback != null) {
                        failedCallback.run();
                    }
                } else {
                    if(successCallback != null) {
                        successCallback.run();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(failedCallback != null) {
                    failedCallback.run();
                }
            }
        });

        mApp.getRequestQueue().add(request);
    }

    @Override
    public void showSearchingHashtag() {
        if(mToday != null && mToday.hashtag != null) {
            Intent searchIntent = new Intent(getContext(), StoryTagActivity.class);
            searchIntent.putExtra("tag", mToday.hashtag);
            startActivity(searchIntent);
        }
    }

}
