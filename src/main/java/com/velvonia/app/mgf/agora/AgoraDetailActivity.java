/*
 * Shows a single agora post with its poll and a paged list of opinions and their comments. It lets
 * the user vote, translate, request corrections, report, delete and write opinions. Loading runs
 * as a chain of callbacks: setViewInfo fills mAgora, getVoteResult fills mVotes, then initListView
 * renders the list header and refreshListView fetches the first page, so each step relies on
 * fields set by the one before. Translations and correction codes are kept in an AgoraDb store
 * keyed by agora, poll, opinion or comment code, and updateMessage reads them to decide what each
 * translate button does next. Writing an opinion passes a penalty check, uploads a multipart body
 * with progress, then reruns the same loading chain, while the emoticon panel and soft keyboard
 * swap places through mIsEmoticonKeyboard and related flags.
 */
package com.velvonia.app.mgf.agora;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TranslatorActivity;
import com.velvonia.app.mgf.adapter.AgoraDetailAdapter;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraDetail;
import com.velvonia.app.mgf.data.AgoraDetailSummary;
import com.velvonia.app.mgf.data.AgoraTranslated;
import com.velvonia.app.mgf.data.AgoraVote;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.RoundedNetworkImageView;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 아고라 게시판 상세화면
 */
public class AgoraDetailActivity extends TalkActionBarActivity implements View.OnClickListener,
                                                                         AgoraDetailAdapter.OnDeleteClickListener,
                                                                         AgoraDetailAdapter.OnAgoraPopupViewClickListener,
                                                                         AgoraDetailAdapter.OnCorrectionViewClickListener,
                                                                         AgoraDetailAdapter.OnCorrectionClickListener {
    /**
     * The agora code key is both an intent extra name and the JSON or multipart field name in
     * every request body built here, so renaming it changes the request format as well as the
     * intent contract. The opinion key carries an optional opinion code that makes onCreate open
     * that opinion's popup.
     */
    public static final String KEY_AGORA = "agoraCd";
    public static final String KEY_OPINION = "opinionCd";

    /**
     * Every endpoint below is called with POST through AutoLoginRequest on the shared Volley
     * queue; the view endpoint answers with one AgoraDetail as JSON.
     */
    public static final String URL_AGORA_VIEW =
            "https://api.service.example:9002/agora/view";
    public static final String URL_AGORA_DELETE =
            "https://api.service.example:9002/agora/delete";
    /**
     * The report endpoint answers with a boolean string, and reportPost shows a toast only when it
     * parses as true.
     */
    public static final String URL_REPORT =
            "https://api.service.example:9002/agora/accuse/add";     // 게시물 신고
    /**
     * The vote endpoint also answers with a boolean string; the result endpoint answers with a
     * JSON list of AgoraVote that becomes mVotes.
     */
    public static final String URL_VOTE =
            "https://api.service.example:9002/agora/panel/vote";     // 투표
    public static final String URL_VOTE_RESULT =
            "https://api.service.example:9002/agora/panel/vote/result";  // 투표 결과
    /**
     * The opinion list is paged: each request sends "page" and "orderType", and the response is a
     * list of opinions, each carrying its own comment list.
     */
    public static final String URL_OPINION_LIST =
            "https://api.service.example:9002/agora/opinion/list";
    /**
     * Correction requests for the title, poll choices, opinions and comments all go to this
     * endpoint and differ only in reqCd, reqFlag and the sentence pair; the reply body is parsed
     * as the new correction code.
     */
    private static final String URL_CORRECTION =
            "https://api.service.example:9002/le/post/registration/common";
    public static final String URL_OPINION_WRITE =
            "https://api.service.example:9002/agora/opinion/add";    // 의견, 댓글 쓰기

    /**
     * Both formats build image addresses from codes: the choice format takes the agora code and
     * the choice's seqNo, the agora format takes the agora code and picNm.
     */
    private static final String FORMAT_URL_CHOICE_IMAGE =
            "https://cdn.service.example/agora/poll/%s/%s";
    private static final String FORMAT_URL_AGORA_IMAGE =
            "https://cdn.service.example/agora/%s/%s";

    /**
     * Tag set on the opinion upload request, so askCancelUploading can cancel just that request
     * with cancelAll.
     */
    private static final int TAG_REQUEST_POST = 1;
    /**
     * Second tag key on each poll translate button: the plain tag holds the AgoraVote, this key
     * holds the Poll holder, and onClick reads both back.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;    // setTag with key

    /**
     * These order codes are sent as "orderType" and are also stored as tags on the three sort
     * tabs, which is how onClick hands the chosen code to changeOrderType.
     */
    public static final String ORDER_TYPE_LATEST = "L";
    public static final String ORDER_TYPE_LIKES = "G";
    public static final String ORDER_TYPE_COMMENT = "C";
    private String mCurrentOrderType = ORDER_TYPE_LATEST;
    /**
     * The three useOption flags are set only in initListView and only when panelConditionFlag is
     * "Y"; checkParticipationConditions tests just the conditions whose flag is on.
     */
    private boolean useOptionAge = false;
    private boolean useOptionCountry = false;
    private boolean useOptionGender = false;
    /**
     * Holds the result of checkParticipationConditions. It stays true when the post has no
     * conditions; when false, it blocks voting and opinion writing and disables the opinion box.
     */
    private boolean useMyOpinion = true;
    /**
     * True while the emoticon panel stands in for the soft keyboard; every path that toggles the
     * panel also flips this flag and swaps the take-keyboard label between keyboard and emoticon.
     */
    private boolean mIsEmoticonKeyboard = false;
    /**
     * Mirrors setPosting; while it is true, the back button asks whether to cancel the upload
     * instead of leaving.
     */
    private boolean mIsUploading = false;
    private ImageLoader mImageLoader;
    private Account mAccount;

    private AgoraDetail mAgora;
    /**
     * Code of the shown post, taken from the intent; -1 means it was missing, and onCreate then
     * finishes at once.
     */
    public Long mAgoraCd;
    private AgoraDb mAgoraDb;
    /**
     * Length in milliseconds used to size the poll bar animation, which advances in 30 ms ticks.
     */
    private int ANIMATION_DURATION = 2000;
    /**
     * Colour resources indexed by seqNo - 1; with five entries, only seqNo values 1 to 5 map to a
     * colour.
     */
    private List<Integer> mPollColors = Lists.newArrayList();
    private List<AgoraVote> mVotes;
    /**
     * Opinion code from the intent, -1 when absent; a value above zero makes the first list load
     * open that opinion in AgoraDetailPopupActivity.
     */
    private long mOpinionCd;
    private InputMethodManager mInputManager;
    /**
     * Becomes true when any loaded vote has myChoiceYN "Y" or after a successful setVote. It stops
     * further voting and is required before writing an opinion on a poll post.
     */
    private boolean isMyChoose = false;
    private ProgressBarDialog mProgDlg;
    /**
     * Holds only the most recently fetched page, flattened into opinions followed by their
     * comments, not the whole list shown by the adapter.
     */
    private List mOpinionList;
    private AgoraDetailAdapter adapter;
    public static final int REQ_CODE_SHOW_POPUP_VIEW = 50;
    /**
     * mAnimating and mStep are parallel lists with one slot per poll row ever built; each row's
     * animation keeps the index of its own slot, and both lists grow again whenever poll rows are
     * rebuilt.
     */
    private List<Boolean> mAnimating;
    private List<Integer> mStep;
    private static final int REQ_CODE_CROP = 0;
    /**
     * Set after a vote, an opinion post or an opinion delete; back and up navigation send
     * RESULT_OK with fresh counts only when it is true.
     */
    private boolean isDataChanged = false;
    /**
     * Result code sent by deletePost, so the caller can tell a deleted post from a changed one.
     */
    public static int RESULT_DELETE = 9000;
    /**
     * mVoteVlaue and mVotePoll remember which poll choice opened the correction view, so
     * onActivityResult can reset that choice if the correction post was deleted there.
     */
    private AgoraVote mVoteVlaue;
    private Poll mVotePoll;
    /**
     * Guards setVote against a second tap while a vote request is in flight; both response paths
     * clear it.
     */
    private boolean isVoting = false;

    private View mRootView;

    // Agora
    private View mHeaderView;
    private ListView mListView;
    private ProgressBar mProgress;
    private NetworkImageView mProfileImage;
    private TextView mReport;
    private TextView mName;
    private TextView mAge;
    private View mLine;
    private TextView mTopCategory;
    private TextView mTitle;
    private TextView mComment;
    private TextView mVote;
    private RoundedNetworkImageView mImage;
    private RelativeLayout mBottomBox;
    private RelativeLayout mInfoBox;
    private RelativeLayout mPollBox;
    private TextView mPollCount;
    private LinearLayout mPoll;
    private LinearLayout mPollDual;
    private TextView mTerms;
    private TextView mAgoraPublic;
    private TextView mOrderTypeComment;
    private TextView mOrderTypeLatest;
    private TextView mOrderTypeLike;
    private ProgressBar mPostProgress;
    private RelativeLayout mOpinionWriteProgressBox;
    private ImageButton mBtnTranslate;

    // Opinion
    private LinearLayout mAgoraOptionBox;
    private TextView mTabList;
    private TextView mTabWrite;
    private RelativeLayout mmOpinionListBox;
    private RelativeLayout mOpinionWriteBox;
    private TextView mOpinionGuide;
    private NetworkImageView mMyImage;
    private TextView mMyName;
    private TextView mMyAge;
    private Button mTranslate;
    private KEditText mOpinion;
    private Button mOpinionWrite;
    private TextView mOpinionLength;
    private CheckBox mRecommentOption;
    private ViewGroup mImageContainer;
    private ImageView mOpinionImage;
    private Button mBtnRemoveImage;
    private File mPickedImageFile;
    private ProgressBar mListEndProgress;
    private RelativeLayout mTakeKeyboard;
    private RelativeLayout mTakeGallery;
    private RelativeLayout mTakeCamera;
    private EmoticonLayout mEmoticonLayout;
    private LinearLayout mEmoticonBox;
    private TextView mTakeKeyboardFlag;
    private LocalImagePicker mLocalImagePicker;

    private static final int TAB_LIST = 0;
    private static final int TAB_WRITE = 1;

    /**
     * Request codes for startActivityForResult; any result whose code is not matched in
     * onActivityResult is handed to mLocalImagePicker.
     */
    private static final int REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA = 1;
    private static final int REQ_TRANSLATE = 2;

    /**
     * States of a translate button. DEFAULT starts a paid translation, CORRECTION asks to post a
     * correction request, and COMPLETE opens the correction view. SAME is set when the translation
     * equals the original and has no branch in onClick, so a tap does nothing.
     */
    private static final int TRANS_TYPE_DEFAULT = 1;
    private static final int TRANS_TYPE_CORRECTION = 2;
    private static final int TRANS_TYPE_COMPLETE = 3;
    private static final int TRANS_TYPE_SAME = 4;

    /**
     * transType tracks the title button; pollTransType holds one state per poll choice at index
     * seqNo - 1.
     */
    private int transType = TRANS_TYPE_DEFAULT;
    private List<Integer> pollTransType = Lists.newArrayList();

    private int mCurrentTab = TAB_LIST;

    /**
     * The opinion or comment whose correction view was opened last, used by onActivityResult to
     * know which record to reset.
     */
    private AgoraDetailSummary mAgoraDetailSummary;

    /**
     * Height difference measured while the keyboard is hidden; it is kept as a baseline and
     * subtracted from the difference seen once the keyboard shows.
     */
    private int mKeyboardHeightDiff = 0;
    private List<Country> mCountries;
    /**
     * Once true, the emoticon panel height has been set from a real keyboard, and the global
     * layout listener stops measuring.
     */
    private boolean isSetKeyboardHeight = false;
    /**
     * Next page to request. refreshListView sends it and post-increments it, its error path steps
     * it back, and tab changes, order changes and a new post reset it to 0.
     */
    private int page = 0;
    /**
     * Makes the first focus on the opinion box bring up the keyboard with the emoticon bar; it is
     * set again when switching back to the list tab.
     */
    private boolean isFirstFocus = true;

    /**
     * Validates the post code, wires the views and the adapter, then starts the load chain;
     * nothing that reads mAgora or mVotes may run before their callbacks have fired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        mAgoraCd = intent.getLongExtra(KEY_AGORA, -1);
        // A missing extra comes back as the -1 default, so nothing can be loaded and the screen
        // closes with an error toast.
        if (mAgoraCd == -1) {
            Toast toast = Toast.makeText(AgoraDetailActivity.this,
                                         R.string.unknown_error,
                                         Toast.LENGTH_LONG);
            toast.show();
            finish();
            return;
        }
        mOpinionCd = intent.getLongExtra(KEY_OPINION, -1);
        mAnimating = Lists.newArrayList();
        mStep = Lists.newArrayList();

        mAccount = Account.getSavedAccount(this);
        mAgoraDb = new AgoraDb(this);
        mProgDlg = new ProgressBarDialog(this);

        mImageLoader = ((TalkApp) getApplication()).getImageLoader();
        mListView = (ListView) findViewById(R.id.list);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);
        mEmoticonBox = (LinearLayout) findViewById(R.id.emoticon_box);
        // Keeps the emoticon box drawn above the list and its header when it is shown.
        mEmoticonBox.bringToFront();
        mTakeKeyboard = (RelativeLayout) findViewById(R.id.take_keyboard);
        mTakeCamera = (RelativeLayout) findViewById(R.id.take_camera);
        mTakeGallery = (RelativeLayout) findViewById(R.id.take_gallery);
        mTakeKeyboardFlag = (TextView) findViewById(R.id.take_keyboard_flag);
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.header_agora, null);

        // Picked and captured images are cached under this path; their results come back through
        // the last branch of onActivityResult.
        mLocalImagePicker = new LocalImagePicker(
                this,
                new File("/agora/images/").getAbsolutePath(),
                false
        );

        mTakeKeyboard.setOnClickListener(this);
        mTakeGallery.setOnClickListener(this);
        mTakeCamera.setOnClickListener(this);

        mRootView = findViewById(R.id.main_layout);

        adapter = new AgoraDetailAdapter(this);
        adapter.setOnDeleteClickListener(this);
        adapter.setOnAgoraPopupViewClickListener(this);
        adapter.setOnCorrecionClickListener(this);
        adapter.setOnCorrecionViewClickListener(this);
        // The header is added before setAdapter, which older ListView versions require, and
        // initHeaderView follows so its lookups run against the inflated header.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(adapter);
        initHeaderView(mHeaderView);

        // Runs alongside the load chain; mCountries is read later only by showInfoDialog, which
        // shows "Unknown" names while it is still null.
        loadNationAndLanguageInfo();

        // Chain order matters: the vote list must be present before initListView builds poll rows,
        // and the emoticon layout, keyboard listener and first page follow once both loads finish.
        // A failed request stops the chain, and the menu is rebuilt right after the vote request
        // is queued so the delete item can appear for the owner.
        setViewInfo(new Runnable() {
            @Override
            public void run() {
                // Opinions are shown anonymously when the post's profileOpenFlag is "N".
                adapter.setAnonymous("N".equalsIgnoreCase(mAgora.profileOpenFlag));

                getVoteResult(new Runnable() {
                    @Override
                    public void run() {
                        initializeEmoticonLayout();
                        initListView();

                        setListenerToRootView();
                        refreshListView(false, false, new Runnable() {
                            @Override
                            public void run() {
                                // refreshListView runs this callback before it fills the adapter,
                                // so mOpinionList here is the first page that was just parsed.
                                if (mOpinionCd > 0) {
                                    agoraPopupView();
                                }

                                // With no opinions on the first page, the write tab is opened
                                // straight away.
                                if (mOpinionList == null || mOpinionList.size() == 0) {
                                    changeTab(TAB_WRITE);
                                }
                            }
                        });
                    }
                });

                // 옵션 메뉴 갱신
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Fetches the post by mAgoraCd and parses it into mAgora. The spinner turned on here is
     * cleared only by a later list response or by an error, so on success it stays up until the
     * chain reaches refreshListView. A null parse result closes the screen with an empty-post
     * toast, and on error the callback never runs.
     */
    private void setViewInfo(final Runnable callback) {
        setLoading(true);
        JSONObject postData = new JSONObject();
        try {
            postData.put(KEY_AGORA, mAgoraCd);
        } catch (JSONException e) {
            setLoading(false);
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this,
                                                        Request.Method.POST,
                                                        URL_AGORA_VIEW,
                                                        postData.toString(),
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                mAgora = new Gson().fromJson(
                                                                        response, AgoraDetail.class);
                                                                //empty
                                                                if(mAgora == null){
                                                                    finish();
                                                                    Toast.makeText(AgoraDetailActivity.this, getString(R.string.empty_post), Toast.LENGTH_SHORT).show();
                                                                }else{
                                                                    if (callback != null) {
                                                                        callback.run();
                                                                    }
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(
                                                                    VolleyError error) {
                                                                setLoading(false);
                                                            }
                                                        });

        TalkApp app = (TalkApp) getApplication();
        RequestQueue queue = app.getRequestQueue();
        queue.add(request);
    }


    /**
     * Loads the country list through LocaleUtil, whose handler receives it in msg.obj. A null
     * object is treated as a network failure and closes the screen.
     */
    private void loadNationAndLanguageInfo() {
        LocaleUtil.fetchCountry(this, new Handler() {
            @Override public void handleMessage(Message msg) {
                Object object = msg.obj;
                if (object == null) {
                    Toast.makeText(AgoraDetailActivity.this,
                                   R.string.network_unstable,
                                   Toast.LENGTH_SHORT)
                         .show();
                    AgoraDetailActivity.this.finish();
                    return;
                }
                //noinspection unchecked
                mCountries = (List<Country>) object;
            }
        });
    }

    /**
     * Sets up the up button and back indicator, then fills the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        refreshActionBarMenu(menu);
        return true;
    }

    /**
     * Inflates the menu with delete hidden, then shows it only when the loaded post belongs to the
     * saved account; until mAgora loads, the item stays hidden.
     */
    private void refreshActionBarMenu(Menu menu){
        getMenuInflater().inflate(R.menu.exchange_detail, menu);

        menu.findItem(R.id.action_delete_post).setVisible(false);
        if(mAgora!=null && mAccount.userId.equals(mAgora.userId)) {
            menu.findItem(R.id.action_delete_post).setVisible(true);
        }
    }


    /**
     * Back works in three stages. An upload in progress asks whether to cancel; an open emoticon
     * panel is closed, with the keyboard hidden and the panel hidden 100 ms later. Otherwise the
     * screen closes, first setting RESULT_OK with counts when data changed.
     */
    @Override
    public void onBackPressed() {
        if (mIsUploading) {
            askCancelUploading();
        } else if(mEmoticonLayout.isShowing()){
            mIsEmoticonKeyboard = false;
            mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getIdentifier("ic_emoticon_white", "drawable",
                            getPackageName()), 0, 0, 0);
            mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
            hideKeyboard(mOpinion);
            // hide emoticon layout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEmoticonLayout.hide();
                }
            }, 100);
            mEmoticonBox.setVisibility(View.GONE);
        } else {
            // set result for opinion or vote change
            if(isDataChanged) {
                Intent data = new Intent();
                data.putExtra(KEY_AGORA, mAgoraCd);
                data.putExtra("opinionCnt", mAgora.opinionCnt);
                data.putExtra("panelCnt", mAgora.panelCnt);
                // The result is set before finishing, so the caller receives the new opinion and
                // vote counts.
                setResult(RESULT_OK, data);
                finish();
            }
            super.onBackPressed();
        }
    }


    /**
     * The up button sends the same RESULT_OK data as back when something changed, otherwise it
     * just finishes; the delete item goes through a confirmation dialog first.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // set result for opinion or vote change
                if(isDataChanged) {
                    Intent data = new Intent();
                    data.putExtra(KEY_AGORA, mAgoraCd);
                    data.putExtra("opinionCnt", mAgora.opinionCnt);
                    data.putExtra("panelCnt", mAgora.panelCnt);
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
            case R.id.action_delete_post:
                askDeletePost();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Looks up every header view, tags and wires the sort tabs, adds the paging footer and
     * installs the keyboard, back-key, lazy-load and text listeners. It must run after the header
     * is inflated and before initListView, which writes into these views.
     */
    private void initHeaderView(View header) {
        mProfileImage = (NetworkImageView) header.findViewById(R.id.profile_img);
        mReport = (TextView) header.findViewById(R.id.report);
        mReport.setOnClickListener(this);
        mName = (TextView) header.findViewById(R.id.name);
        mAge = (TextView) header.findViewById(R.id.age);
        mLine = header.findViewById(R.id.line1);
        mTopCategory = (TextView) header.findViewById(R.id.category);
        mBottomBox = (RelativeLayout) header.findViewById(R.id.agora_bottom_box);
        mInfoBox = (RelativeLayout) header.findViewById(R.id.info_box);
        mInfoBox.setOnClickListener(this);
        mPollBox = (RelativeLayout) header.findViewById(R.id.agora_poll_box);
        mPollCount = (TextView)header.findViewById(R.id.agora_poll_count);
        mPollCount.setOnClickListener(this);
        mPoll = (LinearLayout) header.findViewById(R.id.agora_poll);
        mPollDual = (LinearLayout) header.findViewById(R.id.agora_poll_dual);
        mImage = (RoundedNetworkImageView) header.findViewById(R.id.agora_image);
        mTitle = (TextView) header.findViewById(R.id.agora_title);
        mComment = (TextView) header.findViewById(R.id.agora_comments);
        mVote = (TextView) header.findViewById(R.id.agora_votes);
        mTerms = (TextView) header.findViewById(R.id.agora_terms);
        mAgoraPublic = (TextView) header.findViewById(R.id.agora_public);
        mPostProgress =(ProgressBar) header.findViewById(R.id.progress_post);
        mOpinionWriteProgressBox = (RelativeLayout) header.findViewById(R.id.opinion_write_box);
        mBtnTranslate = (ImageButton) header.findViewById(R.id.title_translate);
        mOrderTypeComment = (TextView) header.findViewById(R.id.list_tab_comment);
        mOrderTypeLatest = (TextView) header.findViewById(R.id.list_tab_latest);
        mOrderTypeLike = (TextView) header.findViewById(R.id.list_tab_like);

        // The tags carry the order code that onClick passes to changeOrderType.
        mOrderTypeLike.setTag(ORDER_TYPE_LIKES);
        mOrderTypeComment.setTag(ORDER_TYPE_COMMENT);
        mOrderTypeLatest.setTag(ORDER_TYPE_LATEST);
        mOrderTypeLike.setOnClickListener(this);
        mOrderTypeComment.setOnClickListener(this);
        mOrderTypeLatest.setOnClickListener(this);
        // Latest is selected at start to match the initial mCurrentOrderType.
        mOrderTypeLatest.setSelected(true);
        mPostProgress.setVisibility(View.GONE);

        mOpinionImage = (ImageView)header.findViewById(R.id.opinion_image);
        mImageContainer =(ViewGroup)header.findViewById(R.id.image_container);
        mBtnRemoveImage = (Button)header.findViewById(R.id.btn_remove_image);
        mBtnRemoveImage.setOnClickListener(this);

        mAgoraOptionBox =(LinearLayout)header.findViewById(R.id.agora_opinion_box);
        mTabList = (TextView)header.findViewById(R.id.tab_agora_opinion);
        mTabWrite = (TextView)header.findViewById(R.id.tab_opinion_write);
        mmOpinionListBox = (RelativeLayout)header.findViewById(R.id.opinion_list_box);
        mOpinionWriteBox = (RelativeLayout)header.findViewById(R.id.opinion_list_write_box);
        mOpinionGuide = (TextView)header.findViewById(R.id.opinion_guide);
        mMyImage = (NetworkImageView)header.findViewById(R.id.my_img);
        mMyName = (TextView)header.findViewById(R.id.my_name);
        mMyAge = (TextView)header.findViewById(R.id.my_age);
        mTranslate = (Button)header.findViewById(R.id.translate);
        mOpinion =(KEditText)header.findViewById(R.id.comment);
        mOpinionLength = (TextView)header.findViewById(R.id.comment_length);
        mRecommentOption = (CheckBox)header.findViewById(R.id.recomment_option);
        mOpinionWrite =(Button)header.findViewById(R.id.btn_write_comment);
        mBtnTranslate = (ImageButton)header.findViewById(R.id.title_translate);

        mBtnTranslate.setOnClickListener(this);
        // Footer spinner shown while a further page is loading.
        mListEndProgress = new ProgressBar(this);
        mListView.addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);
        mTabList.setOnClickListener(this);
        mTabWrite.setOnClickListener(this);
        mTranslate.setOnClickListener(this);
        mOpinionWrite.setOnClickListener(this);
        mInfoBox.setOnClickListener(this);

        // init for keyboard control
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Four cases. With the keyboard showing and the emoticon panel active, the panel is shown
        // again; with the keyboard showing and the panel invisible, the bar and keyboard appear.
        // With the keyboard hiding and the panel neither active nor gone, only the bar is reset;
        // any other case resets the bar and shows the keyboard. Each branch is posted so it runs
        // after the current event.
        mOpinion.setOnEditTextClickListener(new KEditText.EditTextClickListener() { // focused & keyboard showing
            @Override
            public void onKeyboardClicked(boolean showing) {
                if(showing){
                    if(mIsEmoticonKeyboard){
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonBox.setVisibility(View.VISIBLE);
                                mIsEmoticonKeyboard = true;
                                mTakeKeyboardFlag.setText( getString(R.string.keyboard) );
                                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getIdentifier("ic_keyboard_white", "drawable",
                                                getPackageName()), 0, 0, 0);
                                mEmoticonLayout.show();
                            }
                        });
                    }else if(mEmoticonLayout.isInvisible()){
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonBox.setVisibility(View.VISIBLE);
                                mIsEmoticonKeyboard = false;
                                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getIdentifier("ic_emoticon_white", "drawable",
                                                getPackageName()), 0, 0, 0);
                                mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mOpinion, 0);
                            }
                        });
                    }
                }else if(!mIsEmoticonKeyboard && !mEmoticonLayout.isGone()){ // unfocused & keyboard hiding except selecting emoticon layout
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEmoticonBox.setVisibility(View.VISIBLE);
                            mIsEmoticonKeyboard = false;
                            mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getIdentifier("ic_emoticon_white", "drawable",
                                            getPackageName()), 0, 0, 0);
                            mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
                            mEmoticonLayout.invisible();
                        }
                    });
                }else{
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mEmoticonBox.setVisibility(View.VISIBLE);
                            mIsEmoticonKeyboard = false;
                            mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getIdentifier("ic_emoticon_white", "drawable",
                                            getPackageName()), 0, 0, 0);
                            mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
                            mEmoticonLayout.invisible();
                            mInputManager.showSoftInput(mOpinion, 0);
                        }
                    });
                }
            }
        });
        // The back key while typing closes both the keyboard and the emoticon panel, with the
        // panel hidden 100 ms later.
        mOpinion.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() { // when back button is hit in editmode
            @Override
            public void onImeBack(KEditText ctrl, String text) {
                mIsEmoticonKeyboard = false;
                mEmoticonBox.setVisibility(View.GONE);
                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getIdentifier("ic_emoticon_white", "drawable",
                                getPackageName()), 0, 0, 0);
                mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
                hideKeyboard(mOpinion);
                // hide emoticon layout
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEmoticonLayout.hide();
                    }
                }, 100);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                                              long id) {
            }
        });
        // When the adapter nears its end, the footer spinner shows and the page held in page is
        // loaded without the full-screen spinner; returning true reports that a load was started.
        adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override public boolean onCloseToEnd(long id,
                                                  int position) {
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

        // Five colours, one per possible choice, read by seqNo - 1.
        mPollColors.add(R.color.agora_tab_1);
        mPollColors.add(R.color.agora_tab_2);
        mPollColors.add(R.color.agora_tab_3);
        mPollColors.add(R.color.agora_tab_4);
        mPollColors.add(R.color.agora_tab_5);
    }

    /**
     * Hides the emoticon bar, keyboard and panel when leaving the screen; the null check skips
     * this when initHeaderView never ran because onCreate finished early.
     */
    @Override
    public void onPause(){
        if(mInputManager != null){
            // hide emoticon layout
            mEmoticonBox.setVisibility(View.GONE);
            hideKeyboard(mOpinion);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEmoticonLayout.hide();
                }
            }, 100);
        }
        super.onPause();
    }

    /**
     * Routes every click registered with this activity, including the poll rows and poll translate
     * buttons built in createAndAddPollView.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        final Intent into;

        switch (v.getId()) {
            case R.id.agora_poll_count:
                into = new Intent(this, AgoraStatsPopupActivity.class);
                into.putExtra("agora", new Gson().toJson(mAgora));
                startActivity(into);
                break;
            case R.id.report:
                askReport();
                break;
            // A poll row carries its seqNo as tag. Voting needs no vote in flight, no earlier vote
            // by this user and the participation conditions met.
            case R.id.graph_rel_box:
                if(!isVoting && !isMyChoose) {
                    if(useMyOpinion) {
                        askVote(Integer.parseInt(v.getTag().toString()));
                    }else{
                        showNotConditionsDialog();
                    }
                }
                break;
            // Poll translate buttons carry the AgoraVote as tag and the Poll holder under the
            // view-holder key; the choice's state in pollTransType picks the action.
            case R.id.opinion_translate:
                AgoraVote item = (AgoraVote)v.getTag();
                Poll poll =(Poll)v.getTag(R.id.view_holder);
                //뷰에 트랜슬레이트 상태가 디폴트이면 기본 동작
                if(pollTransType.get(item.seqNo-1) == TRANS_TYPE_DEFAULT){
                    pollContentTranslate(poll, item);
                //교정 가능 상태이면 교정 신청 다이얼로그 오픈
                }else if(pollTransType.get(item.seqNo-1) == TRANS_TYPE_CORRECTION){
                    correctPoll(poll, item);
                }
                else if(pollTransType.get(item.seqNo-1 ) == TRANS_TYPE_COMPLETE){    //교정 완료 상태이면 교정 결과 화면 오픈
                    // The choice is remembered so that a deletion in the correction view can reset
                    // it.
                    mVoteVlaue = item;
                    mVotePoll = poll;
                    startCorrectionViewActivity( mAgoraDb.get(item.pollCd, AgoraDb.TYPE_POLL).correctionCd);
                }
                break;
            // Toggles between soft keyboard and emoticon panel, and swaps the bar's icon and label
            // to show what the next tap will open.
            case R.id.take_keyboard:
                if(mIsEmoticonKeyboard){
                    mInputManager.showSoftInput(mOpinion, 0);
                    mEmoticonLayout.invisible();
                    mIsEmoticonKeyboard = false;
                    mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getIdentifier("ic_emoticon_white", "drawable",
                                    getPackageName()), 0, 0, 0);
                    mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
                }else{
                    hideKeyboard(mOpinion);
                    mEmoticonLayout.show();
                    mIsEmoticonKeyboard = true;
                    mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getIdentifier("ic_keyboard_white", "drawable",
                                    getPackageName()), 0, 0, 0);
                    mTakeKeyboardFlag.setText(getString(R.string.keyboard));
                }
                break;
            // Both pickers report back through onActivityResult, which sends the image on to
            // cropping.
            case R.id.take_gallery:
                mLocalImagePicker.pickImage();
                break;
            case R.id.take_camera:
                mLocalImagePicker.cameraCapture();
                break;
                //정렬순서변경
            case R.id.list_tab_comment:
            case R.id.list_tab_latest:
            case R.id.list_tab_like:
                changeOrderType(v.getTag().toString());
                break;
            // Same state machine as the poll buttons, driven by transType for the title.
            case R.id.title_translate:
                if(transType == TRANS_TYPE_DEFAULT){
                    contentTranslate();
                }else if(transType == TRANS_TYPE_CORRECTION){
                    correctionTitle();
                }else if(transType == TRANS_TYPE_COMPLETE) {
                    startCorrectionViewActivity( mAgoraDb.get(mAgoraCd, AgoraDb.TYPE_AGORA).correctionCd);
                }
                break;
            case R.id.info_box:
                showInfoDialog();
                break;
            case R.id.tab_agora_opinion:
                changeTab(TAB_LIST);
                break;
            case R.id.tab_opinion_write:
                changeTab(TAB_WRITE);
                break;
            // Sends the typed opinion to TranslatorActivity; the result replaces the text in
            // onActivityResult.
            case R.id.translate:
                String query = mOpinion.getText().toString();
                translate(query);
                break;
            // Posting starts with a penalty check, which decides whether writeOpinion runs.
            case R.id.btn_write_comment:
                checkPenalty();
                break;
            // Drops the picked image, so writeOpinion sends no image part.
            case R.id.btn_remove_image:
                mPickedImageFile = null;
                mOpinionImage.setImageResource(R.drawable.ic_profile_default);
                mImageContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Switches between the opinion list and the write box; asking for the current tab does
     * nothing. Going to the list closes the keyboard and emoticon panel, sets isFirstFocus again
     * and reloads from page 0 with the spinner; going to the write box empties the adapter.
     */
    private void changeTab(int type) {
        if (type == mCurrentTab) return;

        // Padding is saved first and restored at the end, because setting a background drawable
        // can replace a view's padding with the drawable's.
        int paddingLeft = mTabList.getPaddingLeft();
        int paddingTop = mTabList.getPaddingTop();
        int paddingRight = mTabList.getPaddingRight();
        int paddingBottom = mTabList.getPaddingBottom();

        if (type == TAB_LIST) {
            mOpinionWriteBox.setVisibility(View.GONE);
            mmOpinionListBox.setVisibility(View.VISIBLE);
            mTabList.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.shape_agora_tab_left_white));
            mTabWrite.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.shape_agora_tab_right_gray));
            mCurrentTab = TAB_LIST;
            mEmoticonLayout.hide();
            mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getIdentifier("ic_emoticon_white", "drawable",
                            getPackageName()), 0, 0, 0);
            mTakeKeyboardFlag.setText(getString(R.string.emoticon));
            isFirstFocus = true;
            mEmoticonBox.setVisibility(View.GONE);
            mOpinion.clearFocus();
            hideKeyboard(mOpinion);
            // Resetting page before the reload makes the response replace the adapter items
            // instead of appending to them.
            page = 0;
            refreshListView(true, false, null);
        } else {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            mOpinionWriteBox.setVisibility(View.VISIBLE);
            mmOpinionListBox.setVisibility(View.GONE);
            mTabList.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.shape_agora_tab_left_gray));
            mTabWrite.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.shape_agora_tab_right_white));
            mCurrentTab = TAB_WRITE;
        }

        mTabList.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        mTabWrite.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * 에디트모드에 들어가기전에 키보드의 포커스가 설정될때의 동작처리
     */
    private void initializeEmoticonLayout() {
        // The emoticon panel inserts into the opinion box, and its image features are turned off
        // on this screen.
        mEmoticonLayout.setEditText(mOpinion);
        mEmoticonLayout.setImageFeaturesVisibility(false);
        mOpinion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only the first focus after setup, or after returning to the list tab, opens the
                // keyboard with the emoticon bar; later focus changes are left to the click
                // listener.
                if(isFirstFocus) {
                    mEmoticonLayout.setEditText((EditText) view);
                    mEmoticonBox.setVisibility(View.VISIBLE);
                    mEmoticonLayout.invisible();
                    mInputManager.showSoftInput(mOpinion, 0);
                    isFirstFocus =false;
                    mIsEmoticonKeyboard = false;
                }
            }
        });
        // When the panel closes itself, the bar is hidden and reset to offer emoticons again.
        mEmoticonLayout.setOnEmoticonLayoutClosed(new EmoticonLayout.OnEmoticonLayoutClosed() {
            @Override
            public void onEmoticonLayoutClosed(EmoticonLayout layout) {
                mEmoticonBox.setVisibility(View.GONE);
                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getIdentifier("ic_emoticon_white", "drawable",
                                getPackageName()), 0, 0, 0);
                mTakeKeyboardFlag.setText( getString(R.string.emoticon) );
            }
        });
    }

    /**
     * Opens TranslatorActivity with the given text; the result arrives in onActivityResult under
     * REQ_TRANSLATE.
     */
    private void translate(String query) {
        Intent translateIntent = new Intent(this, TranslatorActivity.class);
        translateIntent.putExtra("translate_input", query);

        startActivityForResult(translateIntent, REQ_TRANSLATE);
    }

    /**
     * Renders the header from mAgora, mVotes and mAccount: author, image, title, counts, category,
     * participation terms, poll rows and the user's own write box. It runs after both load
     * requests and again after each new opinion, so the poll containers are emptied before rows
     * are added.
     */
    private void initListView() {
        // A userId of 0 shows the app's own name and icon and hides reporting.
        if (mAgora.userId == 0) {
            mProfileImage.setDefaultImageResId(R.drawable.ic_launcher);
            mName.setText(getString(R.string.app_name));
            mReport.setVisibility(View.GONE);
            mAge.setText("");
        } else {
            String profileUrl = String.format("https://cdn.service.example/userProfile/%s/photo_thumb",
                                              mAgora.userId);
            mProfileImage.setImageUrl(profileUrl, mImageLoader);
            mProfileImage.setDefaultImageResId(R.drawable.ic_profile_default);
            mName.setText(mAgora.name);
            makeUserStoryLinkable(mProfileImage);

            // Users cannot report their own post.
            if (mAgora.userId.equals(mAccount.userId)) {
                mReport.setVisibility(View.GONE);
            }
            if(mAgora.nation!=null) {
                mName.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(mAgora.nation.toLowerCase(Locale.ROOT), "drawable", getPackageName()), 0, 0, 0);
            }else{
                mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Age is shown only when a non-zero birthday exists.
            if(mAgora.birthday != null && mAgora.birthday!=0L) {
                mAge.setText(DateUtil.getAge(mAgora.birthday));
            }
        }


        // agora 이미지
        if( mAgora.picNm == null){
            // Without a picture name, the lowercased category code picks a bundled drawable.
            int resId = getResources().getIdentifier(mAgora.categoryCd.toLowerCase(Locale.ROOT), "drawable", getPackageName());
            mImage.setImageResource(resId);
        }else {
            String imageUrl = String.format(FORMAT_URL_AGORA_IMAGE, mAgora.agoraCd, mAgora.picNm);
            mImage.setImageUrl(imageUrl, mImageLoader);
        }
        // get title translation from db
        updateMessage();
        mComment.setText(String.valueOf(mAgora.opinionCnt));
        if ("Y".equalsIgnoreCase(mAgora.pollFlag)) {
            mVote.setText(String.valueOf(mAgora.panelCnt));
            mVote.setVisibility(View.VISIBLE);
        } else {
            mVote.setVisibility(View.GONE);
        }
        mTopCategory.setText(getAgoraCategoryName(mAgora.categoryCd));
        if("Y".equalsIgnoreCase(mAgora.panelConditionFlag)){
            StringBuffer buffer = new StringBuffer();
            if (mAgora.country != null && mAgora.country != null && !mAgora.country.isEmpty()) {
                buffer.append(getString(R.string.country) + ", ");
                useOptionCountry = true;
            }
            // An age range counts as a condition only when it is narrower than 0 to 100.
            if (mAgora.ageStart != null && mAgora.ageEnd != null && (mAgora.ageStart > 0 || mAgora.ageEnd < 100)) {
                buffer.append(getString(R.string.age)+", ");
                useOptionAge = true;
            }
            if(!mAgora.genderFlag.equalsIgnoreCase("A")){
                buffer.append(getString(R.string.gender)+", ");
                useOptionGender = true;
            }
            // Drops the trailing ", " from the joined list, so "Country, Age, " becomes "Country,
            // Age"; an empty buffer shows the everyone text instead.
            mTerms.setText(buffer.length() >= 2 ? buffer.toString().substring(0, buffer.length()-2)
                : getString(R.string.everyone));
            // Computed here because the useOption flags it reads were just set above.
            useMyOpinion = checkParticipationConditions();
        }else{
            mTerms.setText(getString(R.string.everyone));
        }
        if("Y".equalsIgnoreCase(mAgora.profileOpenFlag)){
            mLine.setVisibility(View.GONE);
            mAgoraPublic.setVisibility(View.GONE);
        }else{
            mLine.setVisibility(View.VISIBLE);
            mAgoraPublic.setVisibility(View.VISIBLE);
        }

        // 투표가 있는 경우 폴항목을 표시한다.
        if ("Y".equalsIgnoreCase(mAgora.pollFlag) && mVotes != null) {
            mPollBox.setVisibility(View.VISIBLE);
            mPoll.removeAllViews();
            mPollDual.removeAllViews();
            // Image choices with fewer than three options use the side-by-side layout; all other
            // polls use the vertical list.
            if(mVotes.size()<3 && mAgora.pollChoiceType.equalsIgnoreCase("I")) {
                mPollDual.setVisibility(View.VISIBLE);
                for (AgoraVote vote : mVotes) {
                    // Inserts each choice's state at index seqNo - 1, so choices must arrive with
                    // seqNo 1, 2, 3 and so on in order for every insert position to be valid.
                    pollTransType.add(vote.seqNo-1 ,TRANS_TYPE_DEFAULT);
                    // Any choice already marked as the user's blocks further votes.
                    if ("Y".equalsIgnoreCase(vote.myChoiceYN)) {
                        isMyChoose = true;
                    }
                    View poll = createAndAddPollView(vote, R.layout.row_agora_detail_option_dual);
                    mPollDual.addView(poll);
                }
            }else{
                mPoll.setVisibility(View.VISIBLE);
                for (AgoraVote vote : mVotes) {
                    pollTransType.add(vote.seqNo-1 ,TRANS_TYPE_DEFAULT);
                    if ("Y".equalsIgnoreCase(vote.myChoiceYN)) {
                        isMyChoose = true;
                    }
                    View poll = createAndAddPollView(vote, R.layout.row_agora_detail_option);
                    mPoll.addView(poll);
                }
            }
            // Label with the total vote count; tapping it opens the stats popup.
            mPollCount.setText(getString(R.string.vote_results, String.valueOf(mAgora.panelCnt)));
        } else { // 투표가 없는 경우
            mPollBox.setVisibility(View.GONE);
            mPoll.setVisibility(View.GONE);
            mPollDual.setVisibility(View.GONE);
            mOpinionGuide.setVisibility(View.GONE);
        }

        // opinion
        String profileUrl = String.format("https://cdn.service.example/userProfile/%s/photo_thumb",
                                          mAccount.userId);
        mMyImage.setImageUrl(profileUrl, mImageLoader);
        mMyImage.setDefaultImageResId(R.drawable.ic_profile_default);
        mMyName.setText(mAccount.name);
        if(mAccount.nation!=null) {
            mMyName.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(mAccount.nation.toLowerCase(Locale.ROOT), "drawable", getPackageName()), 0, 0, 0);
        }else{
            mMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if(mAccount.birthday != 0L) {
            mMyAge.setText(DateUtil.getAge(mAccount.birthday));
        }
        // Users outside the conditions get a disabled box showing the conditions hint instead.
        if(!useMyOpinion){
            mOpinion.setEnabled(false);
            mOpinion.setHint(getString(R.string.not_conditions));
            mOpinion.setHintTextColor(getResources().getColor(R.color.agora_tab_2));
        }
        mTabList.setText(getString(R.string.opinion, String.valueOf(mAgora.opinionCnt)));
        mOpinionLength.setText("(0/500)");


        // 의견 입력 글자 수 제한 (500자)
        mOpinion.addTextChangedListener(new TextWatcher() {
            // strCur keeps the text from before each edit. The watcher limits opinions to 500
            // characters; an edit that pushes the count past 500 puts strCur back. For example,
            // typing one character into 500 counted characters gives 501, so the saved
            // 500-character text returns and a toast is shown. Restoring the text calls this
            // watcher again with the old text, which then passes.
            String strCur;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Newlines and leading or trailing spaces do not count toward the limit.
                final int length = s.toString().trim().replace("\n", "").length();
                if (length > 500) {
                    mOpinion.setText(strCur);
                    Toast.makeText(
                            AgoraDetailActivity.this.getApplication(),
                            AgoraDetailActivity.this.getResources().getString(R.string.sentence_chars), Toast.LENGTH_SHORT).show();
                } else {
                    mOpinionLength.setText(String.format("(%d/%d)", length, 500));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                strCur = s.toString();
            }
            @Override
            public void afterTextChanged(Editable e) {
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_TRANSLATE && resultCode == RESULT_OK) {
            mOpinion.setText(data.getStringExtra("translate_result"));
            // The cursor goes to the end of the inserted translation.
            mOpinion.setSelection(mOpinion.length());
        } else if (requestCode == REQ_CODE_CROP && resultCode == RESULT_OK) {
            // The crop activity writes to the path given in its intent, and that file becomes the
            // image attached to the next opinion.
            String croppedImagePath = data.getStringExtra("image_output_file_path");
            mPickedImageFile = new File(croppedImagePath);
            mOpinionImage.setImageURI(data.getData());
            mImageContainer.setVisibility(View.VISIBLE);
            mImageContainer.bringToFront();
            mBtnRemoveImage.bringToFront();
        }
        else if(requestCode == REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA && resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
            if(!mAgoraDb.isOpened()){
                return;
            }
            long itemId = data.getLongExtra("itemId", -1);
            AgoraTranslated translated = mAgoraDb.get(itemId, AgoraDb.TYPE_CORRECTION);

            // Which code field of the record is above zero shows what kind of item the correction
            // belonged to.
            if(translated.agoraCd >0){
                mAgoraDb.updateCorrection(AgoraDb.TYPE_AGORA, mAgoraCd, -1L);
                updateMessage();
            }
            else if(translated.pollCd>0){
                if(mVoteVlaue!=null) {
                    mAgoraDb.updateCorrection(AgoraDb.TYPE_POLL, mVoteVlaue.pollCd, -1L);
                    updateMessage(mVotePoll, mVoteVlaue);
                }
            }
            else if(translated.opinionCd>0){
                // The opinion code comes from the item saved in oCorrectionViewClick; redrawing
                // the adapter picks up the reset record.
                mAgoraDb.updateCorrection(AgoraDb.TYPE_OPINION, mAgoraDetailSummary.opinionCd, -1L);
                adapter.notifyDataSetChanged();
            }
            else if(translated.commentCd>0){
                mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, mAgoraDetailSummary.commentCd, -1L);
                adapter.notifyDataSetChanged();
            }
        }else if(requestCode == REQ_CODE_SHOW_POPUP_VIEW && resultCode ==RESULT_OK) {
            // A popup that changed data reloads the list with the full-screen spinner.
            refreshListView(true, false, null);
        }else {
            // A picked or captured file is sent to cropping with a fresh temp file as output; a
            // null file means the image could not be read.
            mLocalImagePicker.handleResult(requestCode, resultCode, data,
                    new LocalImagePicker.OnImagePickedListener() {
                        @Override
                        public void onImagePicked(File file) {
                            if (file == null) {
                                Toast.makeText(AgoraDetailActivity.this, R.string.cant_load_image,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            File tempFile = LocalImagePicker.createTempImageFile(
                                    new File(getFilesDir(), mLocalImagePicker.getCacheDirPath()));
                            Intent intent = new Intent(AgoraDetailActivity.this,
                                    ImageCropActivity.class);
                            intent.putExtra("image_input_file_path", file.getAbsolutePath());
                            intent.putExtra("image_output_file_path", tempFile.getAbsolutePath());
                            startActivityForResult(intent, REQ_CODE_CROP);
                        }
                    });
        }
    }

    /**
     * Requests the next page of opinions in mCurrentOrderType order. showLoading turns the
     * full-screen spinner on first; stopOnly with showLoading false only turns it off and sends
     * nothing. Page 0 replaces the adapter items, later pages are appended, and an empty page
     * tells the adapter there is nothing more to load. On error, page steps back so the same page
     * is requested next time.
     */
    private synchronized void refreshListView(boolean showLoading, final boolean stopOnly, final Runnable callback) {
        if (showLoading) {
            setLoading(true);
        }

        if (stopOnly && !showLoading) {
            // Every caller in this class passes stopOnly as false, so each call sends a request.
            setLoading(false);
        } else {
            JSONObject postData = new JSONObject();

            // The page number is captured before the post-increment, so the response can tell
            // whether it answers page 0.
            final int argPage = page;

            try {
                postData.put(KEY_AGORA, mAgoraCd);
                postData.put("page", page++);
                postData.put("orderType", mCurrentOrderType);
            } catch (JSONException e) {
                setLoading(false);
                e.printStackTrace();
            }

            AutoLoginRequest request = new AutoLoginRequest(this,
                                                            Request.Method.POST,
                                                            AgoraDetailActivity.URL_OPINION_LIST,
                                                            postData.toString(),
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    setLoading(false);
                                                                    // Each opinion is followed directly by its comments,
                                                                    // tagged "opinion" and "comment" so the adapter and
                                                                    // oCorrectionClick can tell them apart; two opinions
                                                                    // with two and zero comments give four rows.
                                                                    Type type = new TypeToken<List<AgoraDetailSummary>>() {}.getType();
                                                                    List<AgoraDetailSummary> items = new Gson().fromJson(
                                                                            response, type);

                                                                    // Rows are built fresh for each page; the adapter
                                                                    // either appends them or replaces its items below.
                                                                    List itemList = Lists.newArrayList();

                                                                    for (AgoraDetailSummary summary : items) {
                                                                        AgoraDetailSummary opinion = new AgoraDetailSummary();
                                                                        summary.type = "opinion";
                                                                        itemList.add(summary);

                                                                        if (summary.opinionCommentList != null && summary.opinionCommentList.size() > 0) {
                                                                            for (AgoraDetailSummary comment : summary.opinionCommentList) {
                                                                                comment.type = "comment";
                                                                                itemList.add(comment);
                                                                            }
                                                                        }
                                                                    }

                                                                    mOpinionList = itemList;

                                                                    // The callback runs before the adapter is filled, so
                                                                    // callers see the new mOpinionList but not yet an
                                                                    // updated adapter.
                                                                    if (callback != null) {
                                                                        callback.run();
                                                                    }

                                                                    if (mOpinionList != null && !mOpinionList.isEmpty()) {
                                                                        if (argPage == 0) {
                                                                            adapter.setItems(mOpinionList);
                                                                        } else {
                                                                            adapter.addItems(mOpinionList);
                                                                        }
                                                                        adapter.notifyDataSetChanged();
                                                                    } else {
                                                                        // An empty page stops the lazy loader from asking
                                                                        // for more.
                                                                        adapter.setHasMoreItemsEnd(false);
                                                                    }
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(
                                                                        VolleyError error) {
                                                                    setLoading(false);
                                                                    Toast.makeText(getApplication(),
                                                                                   R.string.network_unstable,
                                                                                   Toast.LENGTH_LONG)
                                                                         .show();
                                                                    adapter.notifyDataSetChanged();
                                                                    // Undoes the post-increment so the failed page is
                                                                    // retried.
                                                                    page--;
                                                                }
                                                            });
            TalkApp app = (TalkApp) getApplication();
            RequestQueue queue = app.getRequestQueue();
            queue.add(request);
        }
    }

    /**
     * Shows either the spinner or the list, never both.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Makes the author picture clickable: the post's owner goes to their own page, anyone else to
     * the author's story.
     */
    private void makeUserStoryLinkable(View view) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAccount.userId != null && mAccount.userId.equals(mAgora.userId)){
                    Intent intent = new Intent(AgoraDetailActivity.this,
                            MyPageActivity.class);
                    startActivity(intent);
                }else {
                    Intent into = new Intent(AgoraDetailActivity.this,
                            UserStoryActivity.class);
                    into.putExtra("userId", mAgora.userId);
                    startActivity(into);
                }
            }
        });
    }

    /**
     * Looks a category code up in the code array and returns the name from the parallel names
     * array. The counter is incremented before the comparison, so a code at position p returns the
     * name at index p + 1; no match returns "Unknown".
     */
    private String getAgoraCategoryName(String tag) {
        String[] categories = getResources().getStringArray(R.array.agora_category_code);
        String[] categoryNames = getResources().getStringArray(R.array.agora_category);

        int i = 0;
        for (String cat : categories) {
            i++;
            if (cat.equals(tag)) {
                return categoryNames[i];
            }
        }

        return "Unknown";
    }

    /**
     * Fetches each option's vote count and the user's choice into mVotes, then runs the callback.
     * On error it only hides the spinner and shows a toast, so the chain stops there.
     */
    private void getVoteResult(final Runnable callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put(KEY_AGORA, mAgoraCd);
        } catch (JSONException e) {
            setLoading(false);
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this,
                                                        Request.Method.POST,
                                                        URL_VOTE_RESULT,
                                                        postData.toString(),
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                Type type = new TypeToken<List<AgoraVote>>() {}.getType();
                                                                mVotes = new Gson().fromJson(
                                                                        response, type);
                                                                if (callback != null) {
                                                                    callback.run();
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(
                                                                    VolleyError error) {
                                                                setLoading(false);
                                                                Toast.makeText(getApplication(),
                                                                               R.string.network_unstable,
                                                                               Toast.LENGTH_LONG)
                                                                     .show();
                                                            }
                                                        });

        TalkApp app = (TalkApp) getApplication();
        RequestQueue queue = app.getRequestQueue();
        queue.add(request);
    }

    /**
     * Called by the adapter after an opinion is deleted, with the new count. The header count and
     * tab label are updated, and the change is reported back on exit.
     */
    @Override public void onDeleteClicked(int opinionCount) {
        isDataChanged = true;

        // 갯수가 변경되었기에 반영해줌
        mAgora.opinionCnt = opinionCount;

        mComment.setText(String.valueOf(mAgora.opinionCnt));
        mTabList.setText(getString(R.string.opinion, String.valueOf(mAgora.opinionCnt)));
    }

    /**
     * Opening another opinion's popup needs the participation conditions, unless the user wrote
     * the post.
     */
    @Override
    public void onAgoraPopupViewClick(AgoraDetailSummary item) {
        if(!checkParticipationConditions() && !mAccount.userId.equals(mAgora.userId)){
            showNotConditionsDialog();
        }else {
            Intent intent = new Intent(this, AgoraDetailPopupActivity.class);
            intent.putExtra(KEY_AGORA, item.agoraCd);
            intent.putExtra(KEY_OPINION, item.opinionCd);
            intent.putExtra("nativeLang", item.nativeLang);
            intent.putExtra("profileOpenFlag", "N".equalsIgnoreCase(mAgora.profileOpenFlag));
            startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
        }
    }

    /**
     * Opens the popup for the opinion code passed in the intent, using the user's native language.
     */
    public void agoraPopupView() {
        Intent intent = new Intent(this, AgoraDetailPopupActivity.class);
        intent.putExtra(KEY_AGORA, mAgoraCd);
        intent.putExtra(KEY_OPINION, mOpinionCd);
        intent.putExtra("nativeLang", mAccount.nativeLang);
        intent.putExtra("profileOpenFlag", "N".equalsIgnoreCase(mAgora.profileOpenFlag));
        startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
    }

    /**
     * Comments and opinions keep their text and code in different fields, so the item type chooses
     * the handler.
     */
    @Override
    public void oCorrectionClick(AgoraDetailSummary item) {
        if(item.type.equals("comment")){
            oCorrectionClickComment(item);
        }
        else{
            oCorrectionClickOpinion(item);
        }
    }

    /**
     * Asks to post a correction request for an opinion's stored translation; if the opinion text
     * without emoticons equals the translation ignoring case, nothing is asked. On confirm, it
     * posts the translation as the practice sentence and the original as the native one with
     * reqFlag "AGO". It then stores the returned code against the opinion and redraws the list if
     * it still holds that opinion.
     */
    public void oCorrectionClickOpinion(final AgoraDetailSummary value){
        final AgoraTranslated trans = mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION);
        //변경된 글이 원본 번역데이터와 같으면 Return
        String original = Emoticons.removeEmoticons(value.opinion, AgoraDetailActivity.this).toLowerCase();
        String translated = trans.translated.toLowerCase();

        if(original.equals(translated)) {
            return;
        }

        final TalkDialog.Builder builder = new TalkDialog.Builder(AgoraDetailActivity.this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject params = new JSONObject();

                try {
                    params.put("title", null);
                    params.put("point", 0);
                    params.put("correctionAllow", 3);
                    params.put("fb", "N");
                    params.put("reqCd", value.opinionCd);
                    params.put("reqFlag", "AGO");

                    JSONArray postList = new JSONArray();
                    JSONObject sentence = new JSONObject();

                    sentence.put("practice", trans.translated);
                    sentence.put("native", value.opinion);

                    postList.put(sentence);
                    params.put("sentList", postList);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                        Request.Method.POST,
                        URL_CORRECTION,
                        params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                showProgressDlg(null, false);
                                // The reply body is the new correction code; anything that does
                                // not parse as a number counts as a failure.
                                Long correctionCd = Longs.tryParse(result);

                                if (correctionCd != null) {
                                    if (mAgoraDb.isOpened()) {
                                        mAgoraDb.updateCorrection(AgoraDb.TYPE_OPINION, value.opinionCd, correctionCd);
                                    }

                                    // Redraws only when the opinion is still in the adapter, so
                                    // its row shows the correction state.
                                    for (AgoraDetailSummary agoraItem : adapter.getItems()) {
                                        if (agoraItem.opinionCd.equals(value.opinionCd)) {
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }

                                    Toast.makeText(AgoraDetailActivity.this,
                                            R.string.post_completed,
                                            Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    Toast.makeText(AgoraDetailActivity.this,
                                            R.string.posting_failed,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgressDlg(null, false);
                                Toast.makeText(AgoraDetailActivity.this,
                                        R.string.network_unstable,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                );

                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * Remembers the item, so a correction deleted in the view can be reset when the view returns.
     */
    @Override
    public void oCorrectionViewClick(AgoraDetailSummary item, long correctionCd) {
        mAgoraDetailSummary = item;
        startCorrectionViewActivity(correctionCd);
    }

    /**
     * View holder for one poll row, kept as a tag on its translate button.
     */
    private class Poll {
        public FadeInNetworkImageView image;
        public RelativeLayout graph_rel_box;
        public LinearLayout graph_box;
        public TextView graph;
        public TextView ratio;
        public TextView option;
        public TextView count;
        public ImageView optionSelect;
        public ImageButton translate;
    }

    /**
     * Inflates one poll row and fills its colour, image, radio state, ratio, count and option
     * text. The bar's share is voteCnt / panelCnt times the box's weightSum; with 3 of 12 votes
     * and a weightSum of 100 that is 25, shown as "25%". The bar then grows in 30 ms ticks until
     * its weight reaches that share.
     */
    private View createAndAddPollView(AgoraVote item, int layout) {
        View convertView = LayoutInflater.from(this).inflate(layout, null, false);
        final Poll poll = new Poll();
        poll.graph_rel_box = (RelativeLayout) convertView.findViewById(R.id.graph_rel_box);
        poll.optionSelect = (ImageView) convertView.findViewById(R.id.graph_shape);
        // The row's tag is the seqNo that onClick passes to askVote.
        poll.graph_rel_box.setTag(item.seqNo);
        poll.graph_box = (LinearLayout) convertView.findViewById(R.id.graph_box);
        poll.graph = (TextView) convertView.findViewById(R.id.graph);
        poll.ratio = (TextView) convertView.findViewById(R.id.text_ratio);
        poll.count = (TextView) convertView.findViewById(R.id.text_count);
        poll.option = (TextView) convertView.findViewById(R.id.text_option);
        poll.translate = (ImageButton) convertView.findViewById(R.id.opinion_translate);
        // The colour index seqNo - 1 requires seqNo between 1 and 5.
        poll.graph.setBackgroundResource(mPollColors.get(item.seqNo - 1));
        poll.graph_rel_box.setOnClickListener(this);
        poll.translate.setOnClickListener(this);
        poll.translate.setTag(item);
        poll.translate.setTag(TAG_KEY_VIEW_HOLDER, poll);
        poll.image = (FadeInNetworkImageView) convertView.findViewById(R.id.image);
        // Image-choice posts show the choice picture; in the dual layout each row takes half the
        // width through a weight of 50.
        if(mAgora.pollChoiceType.equalsIgnoreCase("I")){
            poll.image.setVisibility(View.VISIBLE);
            if(layout == R.layout.row_agora_detail_option_dual){
                convertView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                convertView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50));
            }
            String url = String.format(FORMAT_URL_CHOICE_IMAGE, item.agoraCd, item.seqNo);
            poll.image.setImageUrl(url, mImageLoader);
        }else{
            poll.image.setVisibility(View.GONE);
            if(layout == R.layout.row_agora_detail_option_dual){
                convertView.findViewById(R.id.line2).setVisibility(View.GONE);
            }
        }
        // The user's own choice gets a selected radio and sets the opinion guide to that choice in
        // its colour.
        if ("Y".equalsIgnoreCase(item.myChoiceYN)) {
            poll.optionSelect.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_sel));
            mOpinionGuide.setText(item.choice);
            mOpinionGuide.setTextColor(getResources().getColor(mPollColors.get(item.seqNo - 1)));
        } else {
            poll.optionSelect.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_nor));
        }
        final float total = poll.graph_box.getWeightSum();
        final float voteRatio;
        // A choice with no votes gets a zero share without dividing by panelCnt.
        if (item.voteCnt > 0) {
            voteRatio = ((float) item.voteCnt / (float) mAgora.panelCnt) * total;
        } else {
            voteRatio = (float) 0;
        }
        final Handler mAnimationHandler = new Handler();

        mAnimating.add(true);
        // Each row's step counter starts at 33: 2000 / 30 is 66 in integer division, and half of
        // that is 33.
        mStep.add(Math.round(ANIMATION_DURATION / 30) / 2);
        final int animatingPos = mAnimating.size() - 1;
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick adds time / (time - step * localStep) to the weight, with time 66 and
                // step equal to the share divided by 66. For a share of 25, step is about 0.38, so
                // the first tick adds about 66 / (66 - 12.5) ≈ 1.23. As localStep falls to 1,
                // later ticks add just over 1, and the weight is clamped at the share when the
                // loop stops.
                final float time = ANIMATION_DURATION / 30;
                final float step = voteRatio / time;

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) poll.graph.getLayoutParams();
                int localStep = mStep.get(animatingPos);
                param.weight += time / (step * localStep * -1 + time);

                if (param.weight >= voteRatio) {
                    mAnimating.set(animatingPos, false);
                    param.weight = voteRatio;
                }

                // The counter falls by one per tick and never below 1.
                mStep.set(animatingPos, (localStep > 1) ? localStep - 1 : 1);

                poll.graph_box.requestLayout();
                if (mAnimating.get(animatingPos)) {
                    mAnimationHandler.postDelayed(this, 30);
                }
            }
        }, 30);
        float num = voteRatio;
        // A full bar in the dual layout gets white labels.
        if(num == 100f && layout == R.layout.row_agora_detail_option_dual){
            poll.ratio.setTextColor(getResources().getColor(R.color.white));
            poll.count.setTextColor(getResources().getColor(R.color.white));
        }
        // The label shows the share rounded with a percent sign, which reads as a percent when
        // weightSum is 100.
        poll.ratio.setText(Math.round(num) + "%");
        poll.count.setText("(" + item.voteCnt + ")");

        //번역 및 교정 구분. 뷰에서만 레이어팝업 뜨게.
        updateMessage(poll, item);
        return convertView;
    }

    // 선택한 항목에 투표
    private void setVote(final int seqNo) {
        // Posts a vote for seqNo. A "true" reply increments panelCnt and the chosen vote's count,
        // marks it as the user's choice and rebuilds every poll row so all shares are recomputed
        // against the new total. Any other reply shows a toast and changes nothing, and isVoting
        // is cleared on both outcomes.
        isVoting = true;
        JSONObject postData = new JSONObject();
        try {
            postData.put("seqNo", seqNo);
            postData.put(KEY_AGORA, mAgoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
            isVoting = false;
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                                                        Request.Method.POST,
                                                        URL_VOTE,
                                                        postData.toString(),
                                                        new Response.Listener<String>() {
                                                            @Override public void onResponse(
                                                                    String response) {
                                                                // The reply is a boolean string, so only "true" in
                                                                // any letter case counts as success.
                                                                if (Boolean.parseBoolean(response)) {
                                                                    mPoll.removeAllViews();
                                                                    mPollDual.removeAllViews();
                                                                    mAgora.panelCnt++;
                                                                    mPollCount.setText(getString(R.string.vote_results,
                                                                                                 String.valueOf(
                                                                                                         mAgora.panelCnt)));

                                                                    // Uses the same layout choice as initListView, so
                                                                    // the rebuilt rows match the first render.
                                                                    if(mVotes.size()<3 && mAgora.pollChoiceType.equalsIgnoreCase("I")) {
                                                                        mPollDual.setVisibility(View.VISIBLE);
                                                                        for (AgoraVote vote : mVotes) {
                                                                            if (seqNo == vote.seqNo) {
                                                                                vote.myChoiceYN = "Y";
                                                                                ++vote.voteCnt;
                                                                                mOpinionGuide.setText(vote.choice);
                                                                            }
                                                                            View poll = createAndAddPollView(vote, R.layout.row_agora_detail_option_dual);
                                                                            mPollDual.addView(poll);
                                                                        }
                                                                    }else{
                                                                        mPoll.setVisibility(View.VISIBLE);
                                                                        for (AgoraVote vote : mVotes) {
                                                                            if (seqNo == vote.seqNo) {
                                                                                vote.myChoiceYN = "Y";
                                                                                ++vote.voteCnt;
                                                                                mOpinionGuide.setText(vote.choice);
                                                                            }
                                                                            View poll = createAndAddPollView(vote, R.layout.row_agora_detail_option);
                                                                            mPoll.addView(poll);
                                                                        }
                                                                    }
                                                                    // Blocks further votes and marks the data as changed
                                                                    // for the result sent on exit.
                                                                    isMyChoose = true;
                                                                    isDataChanged = true;
                                                                } else {
                                                                    Toast.makeText(getApplication(),
                                                                                   R.string.network_unstable,
                                                                                   Toast.LENGTH_LONG)
                                                                         .show();
                                                                }
                                                                isVoting = false;
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override public void onErrorResponse(
                                                                    VolleyError error) {
                                                                Toast.makeText(getApplication(),
                                                                               R.string.network_unstable,
                                                                               Toast.LENGTH_LONG)
                                                                     .show();
                                                                isVoting = false;
                                                            }
                                                        });

        TalkApp app = (TalkApp) getApplication();
        RequestQueue queue = app.getRequestQueue();
        queue.add(request);
    }

    /**
     * Shows the gender, age range and countries required to take part, colouring each one that
     * restricts. Missing ages are written back into mAgora as 0 and 100. Country codes are split
     * on commas, mapped through mCountries and rejoined with commas, so "A,B" becomes two names
     * with the final comma removed.
     */
    private void showInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.participation_conditions));
        dialog.setContentView(R.layout.dlg_agora_info);
        // "A" shows all, "M" shows male, and any other value shows female.
        String gender = mAgora.genderFlag.equals("A") ? getString(R.string.all) : (mAgora.genderFlag.equals("M") ? getString(R.string.agora_male) : getString(R.string.agora_female));
        TextView genderView = (TextView) dialog.findViewById(R.id.gender_text);
        genderView.setText(gender);
        if(mAgora.ageStart == null){
            mAgora.ageStart = 0;
        }
        if(mAgora.ageEnd == null){
            mAgora.ageEnd = 100;
        }
        String age = mAgora.ageStart + " ~ " + mAgora.ageEnd ;
        TextView ageView = (TextView) dialog.findViewById(R.id.age_text);
        ageView.setText(age);
        TextView countryView = (TextView) dialog.findViewById(R.id.country_text);
        String country_name;
        if(mAgora.country !=null && !mAgora.country.isEmpty()){
            countryView.setTextColor(getResources().getColor(R.color.le_title_blue));
            String[] country_code = mAgora.country.split(",");
            country_name="";
            for(String code :country_code){
                country_name += getDisplayNameByCode(mCountries,code)+",";
            }
            countryView.setText(country_name.substring(0,country_name.length()-1));
        }else{
            country_name = getString(R.string.all);
            countryView.setText(country_name);
            countryView.setTextColor(getResources().getColor(R.color.le_title));
        }
        if (mAgora.ageStart > 0 || mAgora.ageEnd < 100) {
            ageView.setTextColor(getResources().getColor(R.color.le_title_blue));
        } else {
            ageView.setTextColor(getResources().getColor(R.color.le_title));
        }
        if (mAgora.genderFlag.equalsIgnoreCase("A")) {
            genderView.setTextColor(getResources().getColor(R.color.le_title));
        } else {
            genderView.setTextColor(getResources().getColor(R.color.le_title_blue));
        }

        dialog.show();
    }

    /**
     * Finds a country by code, ignoring case; before the list has loaded, or when no entry
     * matches, it returns "Unknown".
     */
    private String getDisplayNameByCode(List<Country> countries, String code) {
        if(countries != null){
            for (Country country : countries) {
                if (country.getCode().equalsIgnoreCase(code)) {
                    return country.getName();
                }
            }
        }
        return "Unknown";
    }

    /**
     * Reporting needs a confirmation first.
     */
    private void askReport() {
        DialogUtil.alertMessage(this, R.string.warning, R.string.ask_report,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        reportPost();
                                    }
                                });
    }

    /**
     * Confirmation before voting, since onClick blocks further votes once isMyChoose is set.
     */
    private void askVote(final int seqNo) {
        DialogUtil.alertMessage(this, R.string.notification, R.string.ask_vote,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setVote(seqNo);
                                    }
                                });
    }

    /**
     * Reports the post; only a "true" reply gives a success toast, and other replies just clear
     * the spinner.
     */
    private void reportPost() {
        setLoading(true);
        JSONObject postData = new JSONObject();
        try {
            postData.put(KEY_AGORA, mAgora.agoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
            setLoading(false);
        }

        AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                                                        Request.Method.POST,
                                                        URL_REPORT,
                                                        postData.toString(),
                                                        new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                setLoading(false);
                                                                if (Boolean.parseBoolean(response)) {
                                                                    Toast.makeText(AgoraDetailActivity.this,
                                                                                   R.string.report_success,
                                                                                   Toast.LENGTH_SHORT)
                                                                         .show();
                                                                }
                                                            }
                                                        },
                                                        new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(
                                                                    VolleyError error) {
                                                                setLoading(false);

                                                                Toast.makeText(
                                                                        AgoraDetailActivity.this,
                                                                        R.string.network_unstable,
                                                                        Toast.LENGTH_LONG)
                                                                     .show();
                                                            }
                                                        });

        TalkApp app = (TalkApp) getApplication();
        RequestQueue queue = app.getRequestQueue();
        queue.add(request);
    }

    // ============================== 의견작성 ==============================

    private void checkPenalty() {
        // Checks in order: the participation conditions, then non-empty text or an image, then on
        // poll posts an existing vote. Only then is the posting state shown and the user's chat
        // manner loaded; PenaltyChecker.possible, read after loading, decides whether writeOpinion
        // runs or the post is refused.
        String message = mEmoticonLayout.getEmoticonAppliedText(mOpinion);
        if (!useMyOpinion) {
            showNotConditionsDialog();
        } else if ((message == null || TextUtils.isEmpty(message)) && mPickedImageFile == null) {
            Toast.makeText(this, getString(R.string.empty_opinion), Toast.LENGTH_SHORT).show();
        } else if("Y".equalsIgnoreCase(mAgora.pollFlag) && !isMyChoose) {
            Toast.makeText(this, getString(R.string.opinion_guide), Toast.LENGTH_SHORT).show();
        }else{
            setPosting(true);
            PenaltyChecker.loadChatManner(
                    this, Account.getSavedAccount(this).userId,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (PenaltyChecker.possible) {
                                writeOpinion();
                            } else {
                                Toast.makeText(AgoraDetailActivity.this, R.string.deport,
                                        Toast.LENGTH_LONG).show();
                                setPosting(false);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Uploads the opinion as a multipart body with UTF-8 text parts, the recomment flag and the
     * agora code, plus the image when the picked file still exists. A "true" reply clears the box
     * and the image, reloads the post, the votes and page 0, then shows the list tab. Upload
     * progress feeds mPostProgress through the request's content-sent listener.
     */
    private void writeOpinion() {
        final String opinion = mEmoticonLayout.getEmoticonAppliedText(mOpinion);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),
                                                     Charsets.UTF_8);

        if (mPickedImageFile != null && mPickedImageFile.exists()) {
            builder.addPart("img", new FileBody(mPickedImageFile));
        }
        // "Y" when the recomment option is checked, otherwise "N".
        builder.addTextBody("commentFlag", mRecommentOption.isChecked() ? "Y" : "N", contentType);
        builder.addTextBody("opinion", String.valueOf(opinion), contentType);
        builder.addTextBody(KEY_AGORA, String.valueOf(mAgoraCd), contentType);

        AutoLoginRequest request = new AutoLoginRequest(
                AgoraDetailActivity.this,
                Request.Method.POST,
                URL_OPINION_WRITE,
                builder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setPosting(false);
                        // Only the exact string "true" counts as success here.
                        if ("true".equals(response)) {
                            mOpinion.setText("");
                            hideKeyboard(mOpinion);

                            mPickedImageFile = null;
                            mOpinionImage.setImageResource(R.drawable.ic_profile_default);
                            mImageContainer.setVisibility(View.GONE);

                            // Reloads the post so the counts are fresh, then the votes, then
                            // rebuilds the header and the first page before switching tabs.
                            setViewInfo(new Runnable() {
                                public void run() {
                                    adapter.setAnonymous(
                                            "N".equalsIgnoreCase(mAgora.profileOpenFlag));
                                    getVoteResult(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reset so the reload replaces the adapter items.
                                            page = 0;
                                            initListView();
                                            refreshListView(false, false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    changeTab(TAB_LIST);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            isDataChanged = true;
                            Toast.makeText(AgoraDetailActivity.this,
                                           R.string.agora_debate_completed, Toast.LENGTH_LONG)
                                 .show();
                        } else {
                            Toast.makeText(AgoraDetailActivity.this,
                                           R.string.posting_failed,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setPosting(false);
                        Toast.makeText(
                                AgoraDetailActivity.this,
                                R.string.network_unstable,
                                Toast.LENGTH_LONG)
                             .show();
                    }
                }
        );

        // Progress is measured as bytes sent against the full body length.
        mPostProgress.setMax((int) request.getContentLength());
        request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
            @Override
            public void onContentSent(int sent, int total) {
                mPostProgress.setProgress(sent);
            }
        });
        // The tag lets askCancelUploading cancel this request.
        request.setTag(TAG_REQUEST_POST);

        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().add(request);
    }

    /**
     * While posting, the write controls are hidden and the progress bar shown; it also sets
     * mIsUploading for the back button.
     */
    private void setPosting(boolean posting) {
        mOpinionWriteProgressBox.setVisibility(posting ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(posting ? View.VISIBLE : View.GONE);
        mIsUploading = posting;
    }

    /**
     * Confirming cancels the tagged upload, zeroes the progress and leaves the posting state.
     */
    private void askCancelUploading() {
        TalkDialog.Builder builder = new TalkDialog.Builder(AgoraDetailActivity.this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.ask_cancel_upload);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().cancelAll(TAG_REQUEST_POST);
                mPostProgress.setProgress(0);
                setPosting(false);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void showNotConditionsDialog() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.not_conditions);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Hides the soft keyboard using the given view's window token.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Resets paging, marks the chosen sort tab and reloads page 0 with the spinner. Codes other
     * than latest and likes select the comment tab, but the code itself is stored and sent
     * unchanged.
     */
    private void changeOrderType(String type){
        page = 0;
        if(ORDER_TYPE_LATEST.equalsIgnoreCase(type)){
            mOrderTypeLatest.setSelected(true);
            mOrderTypeComment.setSelected(false);
            mOrderTypeLike.setSelected(false);
        }else if(ORDER_TYPE_LIKES.equalsIgnoreCase(type)){
            mOrderTypeLatest.setSelected(false);
            mOrderTypeComment.setSelected(false);
            mOrderTypeLike.setSelected(true);
        }else{
            mOrderTypeLatest.setSelected(false);
            mOrderTypeComment.setSelected(true);
            mOrderTypeLike.setSelected(false);
        }
        mCurrentOrderType = type;
        refreshListView(true, false, null);
    }

    /**
     * Guards against opening a second translate cost dialog while one is showing.
     */
    private boolean isShowing = false;

    /**
     * 해당 아고라 제목 (작성글)을 번역한다.
     */
    private void contentTranslate() {

        // Translates the post title into the user's native language after a cost dialog; an empty
        // title or an open dialog only shows a toast. On confirm, the translation is stored
        // against the agora code and the title is redrawn. A null result shows the
        // not-enough-points dialog, and the third action opens the membership screen.
        if(mAgora ==null ||mAgora.title==null || mAgora.title.trim().isEmpty() || isShowing) {
            Toast.makeText(this,
                    R.string.no_content_to_translate,
                    Toast.LENGTH_LONG).show();
            return;
        }
        isShowing = true;
        // The cost is (characters without newlines / 25 + 1) times the translate point, so a
        // 60-character title costs 3 units.
        Points.showTranslateCostDialog(this, (mAgora.title.replace("\n", "").length()/25 +1) * Points.getTranslatePoint(this),
                new Runnable() {
            @Override
            public void run() {
                isShowing = false;
                final ProgressDialog prog = new ProgressDialog(AgoraDetailActivity.this);
                prog.setMessage(getString(R.string.translating));
                prog.show();

                TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                form.target = mAccount.nativeLang;
                form.texts = com.google.common.collect.Lists.newArrayList(mAgora.title);

                TranslateExecutor.translate(AgoraDetailActivity.this, form, new TranslateExecutor.OnTranslatedListener() {
                    @Override
                    public void onTranslated(List<TranslationsResource> translations) {
                        prog.dismiss();

                        if (translations == null) {
                            Points.showNotEnoughPointDialog(AgoraDetailActivity.this);
                            return;
                        }
                        // The title translation is saved with the agora code set and every other
                        // code as -1.
                        mAgoraDb.insert(mAgora.agoraCd, -1L, -1L, -1L, -1L,translations.get(0).getTranslatedText());
                        updateMessage();
                    }
                });
            }},null,
            new Runnable() {
                @Override
                public void run() {
                    isShowing = false;
                    Intent intent =new Intent(AgoraDetailActivity.this, MemberShipActivity.class);
                    startActivity(intent);
                }
            });
            isShowing = false;
    }

    /**
     * Shows the title alone or followed by its stored translation, and sets the button state. The
     * state is COMPLETE when a correction code above 0 exists, SAME when the translation equals
     * the title ignoring case, otherwise CORRECTION. With no record, or an empty translation, only
     * the plain title is shown and transType is left as it was.
     */
    private void updateMessage(){
        //타이틀 메시지의 번역 또는 교정.
        AgoraTranslated at = mAgoraDb.get(mAgora.agoraCd, AgoraDb.TYPE_AGORA);
        //기본:TRANS_TYPE_DEFAULT
        if(at ==null){
            mTitle.setText(mAgora.title);
        }else if(!at.translated.isEmpty() && at.translated.length()>0){
            String original = getString(R.string.format_translate, mAgora.title,
                    at.translated);

            SpannableStringBuilder spannable = new SpannableStringBuilder(original);
            // Colours the last translated.length() characters, which are the translation when the
            // format string ends with it.
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.le_title_blue)),
                    original.length() - at.translated.length(), original.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTitle.setText(spannable);

            //교정되었으면:TRANS_TYPE_COMPLETE
            if(at.correctionCd != null && at.correctionCd > 0){
                mBtnTranslate.setImageResource(R.drawable.btn_view_co);
                transType = TRANS_TYPE_COMPLETE;
            }
            else {
                if (at.translated.equalsIgnoreCase(mAgora.title)) {
                    mBtnTranslate.setImageResource(R.drawable.btn_practice_nor);
                    transType = TRANS_TYPE_SAME;
                }
                //번역된 문장이 다르면 교정:TRANS_TYPE_CORRECTION
                else {
                    mBtnTranslate.setImageResource(R.drawable.btn_practice);
                    transType = TRANS_TYPE_CORRECTION;
                }
            }
        }
        else{
            mTitle.setText(mAgora.title);
        }
    }

    /**
     * Same flow as contentTranslate for one poll choice: the translation is stored under the
     * choice's pollCd and redrawn in its row.
     */
    private void pollContentTranslate(final Poll poll, final AgoraVote value) {
        if(value.choice ==null || value.choice.trim().isEmpty() || isShowing) {
            Toast.makeText(this,
                    R.string.no_content_to_translate,
                    Toast.LENGTH_LONG).show();
            return;
        }
        isShowing = true;
        Points.showTranslateCostDialog(this, (value.choice.replace("\n", "").length()/25 +1) * Points.getTranslatePoint(this),
                new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                        final ProgressDialog prog = new ProgressDialog(AgoraDetailActivity.this);
                        prog.setMessage(getString(R.string.translating));
                        prog.show();

                        TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                        form.target = mAccount.nativeLang;
                        form.texts = com.google.common.collect.Lists.newArrayList(value.choice);

                        TranslateExecutor.translate(AgoraDetailActivity.this, form, new TranslateExecutor.OnTranslatedListener() {
                            @Override
                            public void onTranslated(List<TranslationsResource> translations) {
                                prog.dismiss();

                                if (translations == null) {
                                    Points.showNotEnoughPointDialog(AgoraDetailActivity.this);
                                    return;
                                }
                                // The choice translation is saved with only the pollCd slot
                                // filled.
                                mAgoraDb.insert(-1L, -1L, -1L, value.pollCd, -1L, translations.get(0).getTranslatedText());
                                updateMessage(poll, value);
                            }
                        });
                    }},null,
                new Runnable() {
                    @Override
                    public void run() {
                        isShowing = false;
                        Intent intent =new Intent(AgoraDetailActivity.this, MemberShipActivity.class);
                        startActivity(intent);
                    }
                });
        isShowing = false;
    }

    /**
     * Same rules as the title version, applied to one poll row; the state goes to pollTransType at
     * index seqNo - 1.
     */
    private void updateMessage(final Poll poll, final AgoraVote value){
        //투표 항목의 번역 또는 교정.
        AgoraTranslated at = mAgoraDb.get(value.pollCd, AgoraDb.TYPE_POLL);
        //기본:TRANS_TYPE_DEFAULT
        if(at ==null){
            poll.option.setText(value.choice);
        }else if(!at.translated.isEmpty() && at.translated.length()>0){
            String original = getString(R.string.format_translate, value.choice,
                    at.translated);

            SpannableStringBuilder spannable = new SpannableStringBuilder(original);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.le_title_blue)),
                    original.length() - at.translated.length(), original.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            poll.option.setText(spannable);
            //교정되었으면:TRANS_TYPE_COMPLETE
            if(at.correctionCd != null && at.correctionCd > 0){
                poll.translate.setImageResource(R.drawable.btn_view_co);
                pollTransType.set(value.seqNo-1, TRANS_TYPE_COMPLETE);
            }
            else {
                if (at.translated.equalsIgnoreCase(value.choice)) {
                    poll.translate.setImageResource(R.drawable.btn_practice_nor);
                    pollTransType.set(value.seqNo - 1, TRANS_TYPE_SAME);
                }
                //번역된 문장이 다르면 교정:TRANS_TYPE_CORRECTION
                else {
                    poll.translate.setImageResource(R.drawable.btn_practice);
                    pollTransType.set(value.seqNo - 1, TRANS_TYPE_CORRECTION);
                }
            }
        }
        else{
            poll.option.setText(value.choice);
        }
    }

    /**
     * Asks to post the stored title translation as a correction request with reqFlag "AGT", with
     * emoticons removed from both sentences. A reply that parses to a code other than -1 is saved
     * against the agora code, and the title button moves to the complete state.
     */
    private void correctionTitle() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject params = new JSONObject();

                try {
                    params.put("title", null);
                    params.put("point", 0);
                    params.put("correctionAllow", 3);
                    params.put("fb", "N");
                    params.put("reqCd", mAgora.agoraCd);
                    params.put("reqFlag", "AGT");

                    JSONArray postList = new JSONArray();
                    JSONObject sentence = new JSONObject();

                    AgoraTranslated trans = null;

                    if(mAgoraDb.isOpened()){
                        trans = mAgoraDb.get(mAgora.agoraCd, AgoraDb.TYPE_AGORA);
                    }
                    // The stored title translation supplies the practice sentence, with emoticons
                    // removed as they are from the native text.
                    sentence.put("practice", Emoticons.removeEmoticons(trans.translated, AgoraDetailActivity.this));
                    sentence.put("native", Emoticons.removeEmoticons(mAgora.title, AgoraDetailActivity.this));

                    postList.put(sentence);
                    params.put("sentList", postList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                        Request.Method.POST,
                        URL_CORRECTION,
                        params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                showProgressDlg(null, false);
                                Long correctionCd = Longs.tryParse(result);

                                // Besides a non-numeric reply, a reply of -1 also counts as a
                                // failed post here.
                                if (correctionCd != null && correctionCd != -1) {
                                    if (mAgoraDb.isOpened()) {
                                        mAgoraDb.updateCorrection(AgoraDb.TYPE_AGORA,
                                                mAgora.agoraCd,
                                                correctionCd);
                                    }
                                    updateMessage();
                                    Toast.makeText(AgoraDetailActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AgoraDetailActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgressDlg(null, false);
                                Toast.makeText(AgoraDetailActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        }
                );

                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * Same request as correctionTitle, for one poll choice with reqFlag "AGP"; any numeric reply
     * is saved against the choice's pollCd and its row is redrawn.
     */
    private void correctPoll(final Poll poll, final AgoraVote value) {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject params = new JSONObject();

                try {
                    params.put("title", null);
                    params.put("point", 0);
                    params.put("correctionAllow", 3);
                    params.put("fb", "N");
                    params.put("reqCd", value.pollCd);
                    params.put("reqFlag", "AGP");

                    JSONArray postList = new JSONArray();
                    JSONObject sentence = new JSONObject();

                    AgoraTranslated trans = null;

                    if(mAgoraDb.isOpened()){
                        trans = mAgoraDb.get(value.pollCd, AgoraDb.TYPE_POLL);
                    }
                    sentence.put("practice", Emoticons.removeEmoticons(trans.translated, AgoraDetailActivity.this));
                    sentence.put("native", Emoticons.removeEmoticons(value.choice, AgoraDetailActivity.this));

                    postList.put(sentence);
                    params.put("sentList", postList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                        Request.Method.POST,
                        URL_CORRECTION,
                        params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                showProgressDlg(null, false);
                                Long correctionCd = Longs.tryParse(result);

                                if (correctionCd != null) {
                                    if (mAgoraDb.isOpened()) {
                                        mAgoraDb.updateCorrection(AgoraDb.TYPE_POLL, value.pollCd, correctionCd);
                                    }
                                    updateMessage(poll, value);
                                    Toast.makeText(AgoraDetailActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AgoraDetailActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgressDlg(null, false);
                                Toast.makeText(AgoraDetailActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        }
                );

                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * Shows or dismisses the shared progress dialog; the message is used only when showing.
     */
    private synchronized void showProgressDlg(String message, boolean show) {
        if (show) {
            mProgDlg.setMessage(message);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    /**
     * Every correction view opens with the same request code, and onActivityResult finds out which
     * item it was by looking up the returned item code.
     */
    private void startCorrectionViewActivity(long itemId) {
        Intent intent = new Intent(this, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("postType", "practice_me");
        startActivityForResult(intent, REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA);
    }

    /**
     * Returns false on the first failed condition: an age outside the inclusive range, a gender
     * different from the flag, or a nation not among the comma-separated codes. With a range of 20
     * to 30, an age of 30 passes and 31 fails. The country test returns directly, so it is the
     * last check; with no flag on, the result is true.
     */
    private boolean checkParticipationConditions() {
        if (useOptionAge || useOptionGender || useOptionCountry) {
            if (useOptionAge) {
                int age = DateUtil.getIntAge(mAccount.birthday);
                if (age < mAgora.ageStart || age > mAgora.ageEnd) {
                    return false;
                }
            }
            if (useOptionGender) {
                if (!mAgora.genderFlag.equalsIgnoreCase(mAccount.gender)) {
                    return false;
                }
            }
            if (useOptionCountry) {
                String[] mCountry = mAgora.country.split(",");
                for (String country : mCountry) {
                    if (country.equalsIgnoreCase(mAccount.nation)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as oCorrectionClickOpinion for a comment: it compares the comment text and sends
     * reqFlag "AGC" with the comment code.
     */
    public void oCorrectionClickComment(final AgoraDetailSummary value){
        final AgoraTranslated trans = mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT);

        //변경된 글이 원본 번역데이터와 같으면 Return
        String original = Emoticons.removeEmoticons(value.content, AgoraDetailActivity.this).toLowerCase();
        String translated = trans.translated.toLowerCase();

        if(original.equals(translated)) {
            return;
        }

        final TalkDialog.Builder builder = new TalkDialog.Builder(AgoraDetailActivity.this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject params = new JSONObject();

                try {
                    params.put("title", null);
                    params.put("point", 0);
                    params.put("correctionAllow", 3);
                    params.put("fb", "N");
                    params.put("reqCd", value.commentCd);
                    params.put("reqFlag", "AGC");

                    JSONArray postList = new JSONArray();
                    JSONObject sentence = new JSONObject();

                    sentence.put("practice", trans.translated);
                    sentence.put("native", value.content);

                    postList.put(sentence);
                    params.put("sentList", postList);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(AgoraDetailActivity.this,
                        Request.Method.POST,
                        URL_CORRECTION,
                        params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                showProgressDlg(null, false);
                                Long correctionCd = Longs.tryParse(result);

                                if (correctionCd != null) {

                                    if (mAgoraDb.isOpened()) {
                                        mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, value.commentCd, correctionCd);
                                    }

                                    // Only items with a comment code are compared, since opinion
                                    // rows may have none.
                                    for (AgoraDetailSummary commentItem : adapter.getItems()) {
                                        if (commentItem.commentCd != null && commentItem.commentCd.equals(value.commentCd)) {
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }

                                    Toast.makeText(AgoraDetailActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AgoraDetailActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgressDlg(null, false);
                                Toast.makeText(AgoraDetailActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        }
                );

                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * Measures the keyboard once to size the emoticon panel. While the keyboard is hidden, the gap
     * between the root height and the visible bottom is saved as a baseline; the first gap above
     * 128 dp counts as a keyboard, and the panel height is that gap minus the baseline. With a 144
     * px baseline and a 920 px gap, the panel gets 776 px. The window is then set to keep the
     * keyboard hidden and not resize, so the panel can stand in for it.
     */
    private void setListenerToRootView() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                mRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = mRootView.getRootView().getHeight() - r.bottom;
                int rootViewHeight = mRootView.getBottom();
                int hiddenPanelHeight = rootViewHeight - r.bottom;
                // 128 dp at density 3 is 384 px; smaller gaps are treated as system bars.
                boolean isKeyboardShowing = heightDiff > mRootView.getResources().getDisplayMetrics().density * 128;

                if (!isSetKeyboardHeight) {
                    if (isKeyboardShowing) {
                        int keyboardHeight = heightDiff - Math.abs(mKeyboardHeightDiff);

                        mEmoticonLayout.setViewHeight(keyboardHeight);

                        isSetKeyboardHeight = true;
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    } else {
                        mKeyboardHeightDiff = heightDiff;
                    }
                }

                // 키보드가 보이면 이모티콘 박스 표시
                if(isKeyboardShowing && !mEmoticonLayout.isInvisible()){
                    // Shows the emoticon bar whenever the keyboard is up and the panel is not in
                    // its invisible state.
                    if(!mEmoticonLayout.isInvisible()){
                        mEmoticonBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Deletion needs a confirmation first.
     */
    private void askDeletePost(){
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_post);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePost();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Deletes the post only when it belongs to the saved account. A "true" reply returns
     * RESULT_DELETE with the code and counts and closes the screen; any other reply shows an error
     * and stays.
     */
    public void deletePost() {
        if(mAgora.userId.equals(Account.getSavedAccount(this).userId)) {
            setLoading(true);
            JSONObject postData = new JSONObject();
            try {
                postData.put(KEY_AGORA, mAgora.agoraCd);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AutoLoginRequest autoLoginRequest = new AutoLoginRequest(AgoraDetailActivity.this,
                    Request.Method.POST,
                    URL_AGORA_DELETE,
                    postData.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            setLoading(false);
                            if (!Boolean.parseBoolean(response)) {
                                Toast.makeText(AgoraDetailActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Intent data = new Intent();
                            data.putExtra(KEY_AGORA, mAgoraCd);
                            data.putExtra("opinionCnt", mAgora.opinionCnt);
                            data.putExtra("panelCnt", mAgora.panelCnt);
                            setResult(RESULT_DELETE, data);
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoading(false);
                            Toast.makeText(AgoraDetailActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        }
                    });

            TalkApp app = (TalkApp) getApplication();
            RequestQueue queue = app.getRequestQueue();
            queue.add(autoLoginRequest);
        }
    }
}
