/*
 * A fragment that fills a daily dashboard from one server record and lets the user act on it. The
 * Today record fetched by loadToday drives everything: once it arrives, hashtag stories and the
 * language list are requested, then the practice, correction, translation and what's-new sections
 * are drawn, then the user's chat manner is checked before partner recommendations load. mToday is
 * shared state that later responses and activity results patch in place before the matching init
 * method redraws a section. Starting a chat with a recommended partner runs a chain of network
 * callbacks: manner check, age check, penpal lookup, optional point penalty, then the chat screen.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.RecentlyPhotoAdapter;
import com.velvonia.app.mgf.adapter.RecommendUserAdapter;
import com.velvonia.app.mgf.adapter.TodayThemePhotoAdapter;
import com.velvonia.app.mgf.agora.AgoraWriteActivity;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.FriendshipSummary;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.data.Today;
import com.velvonia.app.mgf.data.TodayPost;
import com.velvonia.app.mgf.data.TodayTranslation;
import com.velvonia.app.mgf.exchange.ExchangePracticeActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationActivity;
import com.velvonia.app.mgf.exchange.ExchangeTranslationRequestWriteActivity;
import com.velvonia.app.mgf.exchange.ExchangeWritePostActivity;
import com.velvonia.app.mgf.exchange.ExchangeWriteRequestActivity;
import com.velvonia.app.mgf.exchange.ProofreadWriteActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.story.StoryTagActivity;
import com.velvonia.app.mgf.story.StoryWriteActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own view clicks and acts as the recommend adapter's listener for penpal requests and
 * chat starts. Most activities are started through the parent fragment's startActivityForResult,
 * with request codes that onActivityResult below matches.
 */
public class TodayFragmentOld extends Fragment implements View.OnClickListener, RecommendUserAdapter.OnRequestPenpalListener, RecommendUserAdapter.OnStartChatListener {

    private static final String TAG = "TodayFragmentOld";

    /**
     * Posted with no body by loadToday; the response is parsed as one Today object.
     */
    public static final String URL_TODAY = "https://api.chatpal.example:9002/mypage/today";

    /**
     * These four codes, plus the literal codes 1, 2, 100, 101, 301 and 1010 used in onClick,
     * identify which screen a result came from.
     */
    public static int REQ_FEED_POPUP = 3;
    public static int REQ_FIRST_POPUP = 4;
    private static final int REQ_PRACTICE_VIEW = 150;
    private static final int REQ_TRANSLATE_VIEW = 160;

    /**
     * Server endpoints for the dashboard's options, correction and translation actions, partner
     * recommendations and the theme hashtag story grid.
     */
    public static final String URL_TODAY_OPTION_UPDATE = "https://api.chatpal.example:9002/mypage/today/setup/update";
    public static final String URL_TODAY_CORRECTION_REPORT = "https://api.chatpal.example:9002/mypage/today/post/accuse";
    public static final String URL_TODAY_CORRECTION_GOOD = "https://api.chatpal.example:9002/mypage/today/post/good";
    public static final String URL_TODAY_TRANSLATE_REPORT = "https://api.chatpal.example:9002/mypage/today/translationreq/accuse";
    public static final String URL_TODAY_RECOMMEND_PARTNER = "https://api.chatpal.example:9002/mypage/today/partner/recommend";
    public static final String URL_TODAY_HASHTAG = "https://api.chatpal.example:9002/story/hashtag/grid/lastdtm";

    private TalkApp mApp;
    private Context mContext;
    private Account mAccount;

    /**
     * Partner list page counter. loadPartner sets it to the requested page and adds one after each
     * successful response. The adapter's load-more hook and addNativeAd's even/odd test both read
     * it.
     */
    private int mCurrentPage = 0;

    private TextView mTodayTheme;

    /**
     * The user's own manner record from the latest loadChatManner response. A failed request
     * leaves the previous value. It is set to null before a manner reset restarts startChat.
     */
    private ChatManner mMyChatManner;

    private FadeInNetworkImageView mCorrectionProfile;
    private TextView mCorrectionName;
    private TextView mCorrectionSubject;
    private TextView mCorrectionBalloon;
    private TextView mCorrectionPoint;
    private TextView mCorrectionDone;

    private FadeInNetworkImageView mTranslationProfile;
    private TextView mTranslationName;
    private TextView mTranslationSubject;
    private TextView mTranslationLang;
    private TextView mTranslationPoint;
    private TextView mTranslationDone;

    private RelativeLayout mPracticeBox;
    private RelativeLayout mCorrectionBox;
    private RelativeLayout mTranslationBox;
    private RelativeLayout mRecommendPartnerBox;
    private RelativeLayout mCorrectionBottomBox;
    private RelativeLayout mTranslationBottomBox;

    private RelativeLayout mRecentPhotoBox;

    private EditText mPractice;

    private FadeInNetworkImageView mMyCorrectionProfile;
    private FadeInNetworkImageView mMyTranslationProfile;

    private TextView mMyCorrectionName;
    private TextView mMyTranslationName;

    private TextView mMyCorrection;
    private TextView mMyTranslation;

    private TextView mBtnCorrection;
    private TextView mBtnTranslation;
    private TextView mCorrectionOther;

    private Button mBtnGood;
    private Button mBtnReport;
    private Button mBtnTranslateReport;

    private ProgressBar mProgressGood;
    private ProgressBar mProgressReport;
    private ProgressBar mProgressTranslateReport;

    /**
     * Supported translation languages, null until loadLanguageInfo responds. Display-name lookups
     * for the practice hint, the translation language pair and the partner adapter read it, so
     * those run only inside that callback.
     */
    private List<LanguagesResource> mLanguageList;

    private ImageLoader mImageLoader;

    private RecyclerView mListView;
    private RecentlyPhotoAdapter mRecentPhotoAdapter;

    private RecyclerView mPopularView;
    private TodayThemePhotoAdapter mThemePhotoAdapter;

    private RecyclerView mRecommendPartnerList;
    private RecommendUserAdapter mRecommendPartnerAdapter;

    private ProgressBarDialog mProgDlg;
    private TextView mTextTopic;
    private TextView mBtnPractice;
    private TextView mPracticePoint;
    private LinearLayout mWhatsNewBox;

    private RelativeLayout mGift;
    private RelativeLayout mFollowMe;
    private RelativeLayout mLetter;
    private RelativeLayout mNewPenpal;
    private RelativeLayout mNewFriend;
    private RelativeLayout mPenpalRequest;
    private RelativeLayout mFriendRequest;

    private TextView mTxtGift;
    private TextView mTxtFollowMe;
    private TextView mTxtLetter;
    private TextView mTxtNewFriend;
    private TextView mTxtPenpalRequest;
    private TextView mTxtNewPenpal;
    private TextView mTxtFriendRequest;

    /**
     * Paging cursor sent as lastDtm. It is reset to 0 for page 0 and afterwards holds loginDtmLong
     * of the last partner received.
     */
    private Long mPartnerLastDtm = 0L;
    /**
     * The full dashboard record, null until loadToday succeeds. Option updates, posted practice,
     * corrections, translations and reports overwrite parts of it in place.
     */
    private Today mToday;
    /**
     * Point balance written by getMyPoint. It keeps its previous value when that request fails.
     */
    private int mMyPoint = 0;

    public TodayFragmentOld() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onAttach(Context context) {
        // The context and saved account are captured here because onCreateView and every request
        // builder read mContext and mAccount.
        super.onAttach(context);
        mContext = context;
        mAccount = Account.getSavedAccount(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object provides the shared Volley request queue that every request in
        // this class is added to.
        mApp = (TalkApp) getActivity().getApplication();
        View viewGroup = inflater.inflate(R.layout.fragment_today_old, null);

        mTodayTheme = (TextView) viewGroup.findViewById(R.id.theme_today);
        mImageLoader = ((TalkApp) mContext.getApplicationContext()).getImageLoader();

        CircularNetworkImageView imageProfile = (CircularNetworkImageView) viewGroup.findViewById(R.id.image_profile);

        // The header avatar is the thumbnail built from the account's user id and default picture
        // name.
        String profileUrl = String.format("https://cdn.chatpal.example/userProfile/%s/%s_thumb", mAccount.userId, mAccount.defaultProfilePic);
        imageProfile.setImageUrl(profileUrl, mImageLoader);

        mTodayTheme.setOnClickListener(this);
        viewGroup.findViewById(R.id.btn_today_option).setOnClickListener(this);
        // A single progress dialog, shown and hidden through showProgressDlg during the
        // penpal-request flow.
        mProgDlg = new ProgressBarDialog(mContext);

        mPracticeBox = (RelativeLayout) viewGroup.findViewById(R.id.practice_box);
        mCorrectionBox = (RelativeLayout) viewGroup.findViewById(R.id.correction_box);
        mTranslationBox = (RelativeLayout) viewGroup.findViewById(R.id.translation_box);

        mCorrectionBottomBox = (RelativeLayout) viewGroup.findViewById(R.id.correction_bottom_box);
        mTranslationBottomBox = (RelativeLayout) viewGroup.findViewById(R.id.translation_bottom_box);

        mRecentPhotoBox = (RelativeLayout) viewGroup.findViewById(R.id.recent_photo_box);
        mRecommendPartnerBox = (RelativeLayout) viewGroup.findViewById(R.id.recommend_partner_box);

        mBtnGood = (Button) viewGroup.findViewById(R.id.good);
        mBtnReport = (Button) viewGroup.findViewById(R.id.report);
        mBtnTranslateReport = (Button) viewGroup.findViewById(R.id.report_translate);

        mProgressGood = (ProgressBar) viewGroup.findViewById(R.id.good_progress);
        mProgressReport = (ProgressBar) viewGroup.findViewById(R.id.report_progress);
        mProgressTranslateReport = (ProgressBar) viewGroup.findViewById(R.id.report_translate_progress);

        mBtnGood.setOnClickListener(this);
        mBtnReport.setOnClickListener(this);
        mBtnTranslateReport.setOnClickListener(this);

        mPracticePoint = (TextView) viewGroup.findViewById(R.id.practice_point);
        mCorrectionPoint = (TextView) viewGroup.findViewById(R.id.correction_point);
        mTranslationPoint = (TextView) viewGroup.findViewById(R.id.translation_point);

        mBtnPractice = (TextView) viewGroup.findViewById(R.id.btn_practice_post);
        mBtnCorrection = (TextView) viewGroup.findViewById(R.id.btn_correction_post);
        mBtnTranslation = (TextView) viewGroup.findViewById(R.id.btn_translation_post);

        mPractice = (EditText) viewGroup.findViewById(R.id.txt_practice);

        mCorrectionProfile = (FadeInNetworkImageView) viewGroup.findViewById(R.id.image_profile_correction);
        mTranslationProfile = (FadeInNetworkImageView) viewGroup.findViewById(R.id.image_profile_translation);

        mMyCorrectionProfile = (FadeInNetworkImageView) viewGroup.findViewById(R.id.image_profile_my_correction);
        mMyTranslationProfile = (FadeInNetworkImageView) viewGroup.findViewById(R.id.image_profile_my_translation);

        mCorrectionName = (TextView) viewGroup.findViewById(R.id.correction_name);
        mTranslationName = (TextView) viewGroup.findViewById(R.id.translation_name);

        mMyCorrectionName = (TextView) viewGroup.findViewById(R.id.correction_my_name);
        mMyTranslationName = (TextView) viewGroup.findViewById(R.id.translation_my_name);

        mTextTopic = (TextView) viewGroup.findViewById(R.id.txt_topic);
        mCorrectionSubject = (TextView) viewGroup.findViewById(R.id.correction_subject);
        mTranslationSubject = (TextView) viewGroup.findViewById(R.id.translation_subject);
        mCorrectionBalloon = (TextView) viewGroup.findViewById(R.id.correction_balloon);
        mTranslationLang = (TextView) viewGroup.findViewById(R.id.translation_lang);

        mMyCorrection = (TextView) viewGroup.findViewById(R.id.my_correction);
        mMyTranslation = (TextView) viewGroup.findViewById(R.id.my_translation);

        mCorrectionDone = (TextView) viewGroup.findViewById(R.id.correction_done);
        mTranslationDone = (TextView) viewGroup.findViewById(R.id.translation_done);

        mCorrectionOther = (TextView) viewGroup.findViewById(R.id.btn_other_correction);

        //최근사진 목록 설정
        mRecentPhotoAdapter = new RecentlyPhotoAdapter(mContext);
        mListView = (RecyclerView) viewGroup.findViewById(R.id.recent_list);

        // Anonymous subclass whose load-more hook fetches mCurrentPage. After a response that
        // counter is already one past the page just loaded, so for example page 1 follows page 0.
        mRecommendPartnerAdapter = new RecommendUserAdapter(mContext) {
            @Override
            public void requestPartnerList() {
                loadPartner(mCurrentPage);
            }
        };
        //인기 목록 설정
        mPopularView = (RecyclerView) viewGroup.findViewById(R.id.popular_list);
        // Tapping the hashtag header of the theme grid opens the tag screen, but only after the
        // Today record has arrived with a hashtag.
        mThemePhotoAdapter = new TodayThemePhotoAdapter(this, new TodayThemePhotoAdapter.OnTodayThemeAdapterListener() {
            @Override
            public void showSearchingHashtag() {
                if (mToday != null && mToday.hashtag != null) {
                    startActivity(new Intent(mContext, StoryTagActivity.class).putExtra("tag", mToday.hashtag));
                }
            }
        });
        mRecommendPartnerList = (RecyclerView) viewGroup.findViewById(R.id.horizontal_recommend_partner_list);
        mRecommendPartnerList.setAdapter(mRecommendPartnerAdapter);

        viewGroup.findViewById(R.id.btn_close_practice).setOnClickListener(this);
        viewGroup.findViewById(R.id.btn_close_correction).setOnClickListener(this);
        viewGroup.findViewById(R.id.btn_close_translation).setOnClickListener(this);

        mCorrectionProfile.setOnClickListener(this);
        mTranslationProfile.setOnClickListener(this);

        mBtnPractice.setOnClickListener(this);
        mBtnCorrection.setOnClickListener(this);
        mBtnTranslation.setOnClickListener(this);

        viewGroup.findViewById(R.id.btn_correction_more).setOnClickListener(this);
        viewGroup.findViewById(R.id.btn_translation_more).setOnClickListener(this);

        viewGroup.findViewById(R.id.btn_other_practice).setOnClickListener(this);
        mCorrectionOther.setOnClickListener(this);
        viewGroup.findViewById(R.id.btn_other_translation).setOnClickListener(this);
        viewGroup.findViewById(R.id.search_partner).setOnClickListener(this);

        mPracticePoint.setOnClickListener(this);
        mCorrectionPoint.setOnClickListener(this);
        mTranslationPoint.setOnClickListener(this);

        initWhatsNew(viewGroup);

        // Keeps the practice submit button in step with the text field.
        mPractice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed first, so input made only of spaces disables the button like
                // an empty field.
                String str = s.toString().trim();
                if (str.length() < 1) {
                    mBtnPractice.setEnabled(false);
                    // On releases before Lollipop, setting a background can replace the view's
                    // padding with the drawable's own. The padding is read first and written back
                    // after the background change.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        int top = mBtnPractice.getPaddingTop();
                        int left = mBtnPractice.getPaddingLeft();
                        int right = mBtnPractice.getPaddingRight();
                        int bottom = mBtnPractice.getPaddingBottom();

                        mBtnPractice.setBackgroundResource(R.drawable.btn_gray_border);
                        mBtnPractice.setPadding(left, top, right, bottom);
                    } else
                        mBtnPractice.setBackgroundResource(R.drawable.btn_gray_border);

                    mBtnPractice.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
                } else if (!mBtnPractice.isEnabled()) {
                    mBtnPractice.setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        int top = mBtnPractice.getPaddingTop();
                        int left = mBtnPractice.getPaddingLeft();
                        int right = mBtnPractice.getPaddingRight();
                        int bottom = mBtnPractice.getPaddingBottom();

                        mBtnPractice.setBackgroundResource(R.drawable.btn_light_red);
                        mBtnPractice.setPadding(left, top, right, bottom);
                    } else
                        mBtnPractice.setBackgroundResource(R.drawable.btn_red);

                    mBtnPractice.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                }
            }
        });

        // The date and the post shortcuts need no server data, so they are set up before loading
        // starts.
        initDate(viewGroup);
        initPostBox(viewGroup);

        // The hashtag grid and the language list are requested once mToday exists, because both
        // read it. initData waits for the language list, since the practice hint and the
        // translation language pair need display names.
        loadToday(new Runnable() {
            @Override
            public void run() {
                // 인기있는 스토리 데이터 받아오기
                requestRecentStories(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // Everything that draws Today content runs inside this callback, after
                // mLanguageList is set.
                loadLanguageInfo(new Runnable() {
                    @Override
                    public void run() {
                        initData();

                        setUpWhatsNew();
                        // Partner recommendations load only if the user's own manner record passes
                        // the checks below.
                        loadChatManner(mAccount.userId, new Runnable() {
                            @Override
                            public void run() {
                                // The average is score divided by countUser as a float. With score
                                // 35 and countUser 10 it is 3.5, which falls in the open range 0
                                // to 3.8 and hides partners. With countUser 0 the result is NaN or
                                // infinity, neither of which is inside that range. A chatYn of
                                // "N", or a penaltyCnt above zero, also keeps the partner section
                                // from loading.
                                if (mMyChatManner == null) return;
                                float score = (float) mMyChatManner.score / mMyChatManner.countUser;
                                if( !("N".equalsIgnoreCase(mMyChatManner.chatYn)) && (mAccount.penaltyCnt == null || mAccount.penaltyCnt <= 0) &&
                                        !(score > 0 && score < 3.8)) {
                                    initPartnerView();
                                }
                            }
                        });
                    }
                });
            }
        });
        return viewGroup;
    }

    /**
     * Shows the section option dialog with one checkbox each for practice, translation and
     * correction. When setup data exists, each box starts checked only if its flag is exactly "Y".
     * Confirming sends all three states to updateTodayOption.
     */
    private void showOptionPopup() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dlg_today_option);
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                CheckBox checkBoxPractice = (CheckBox) dialog.findViewById(R.id.today_option_practice);
                CheckBox checkBoxTranslation = (CheckBox) dialog.findViewById(R.id.today_option_translation);
                CheckBox checkBoxCorrection = (CheckBox) dialog.findViewById(R.id.today_option_correction);

                // The argument order is practice, translation, correction, which differs from the
                // order of the JSON keys sent by updateTodayOption.
                updateTodayOption(checkBoxPractice.isChecked(),
                        checkBoxTranslation.isChecked(), checkBoxCorrection.isChecked());
            }
        });

        if(mToday != null && mToday.userTodaySetupDTO != null) {
            CheckBox checkBoxPractice = (CheckBox) dialog.findViewById(R.id.today_option_practice);
            checkBoxPractice.setChecked("Y".equals(mToday.userTodaySetupDTO.practiceYn));
            CheckBox checkBoxTranslation = (CheckBox) dialog.findViewById(R.id.today_option_translation);
            checkBoxTranslation.setChecked("Y".equals(mToday.userTodaySetupDTO.translationYn));
            CheckBox checkBoxCorrection = (CheckBox) dialog.findViewById(R.id.today_option_correction);
            checkBoxCorrection.setChecked("Y".equals(mToday.userTodaySetupDTO.correctionYn));
        }
        dialog.show();
    }

    /**
     * Posts the three section flags as "Y" or "N" for the current user. Only a response that
     * Boolean.parseBoolean reads as true, that is the text "true" in any letter case, copies the
     * flags into mToday and reapplies section visibility. Any other response or a network error
     * shows the unstable-network toast and leaves the local flags as they were.
     */
    private void updateTodayOption(final boolean practice, final boolean translation, final boolean correction){
        JSONObject body = new JSONObject();
        try {
            body.put("userId", mAccount.userId);
            body.put("practiceYn", practice ? "Y":"N");
            body.put("correctionYn", correction ? "Y":"N");
            body.put("translationYn", translation ? "Y":"N");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest updateTodayOptionRequest = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_TODAY_OPTION_UPDATE, body.toString() , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean result = Boolean.parseBoolean(response);
                if(result){
                    mToday.userTodaySetupDTO.practiceYn = practice ? "Y":"N";
                    mToday.userTodaySetupDTO.correctionYn = correction ? "Y":"N";
                    mToday.userTodaySetupDTO.translationYn = translation ? "Y":"N";
                    initHideAndShow();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.network_unstable),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, mContext.getString(R.string.network_unstable),
                        Toast.LENGTH_SHORT).show();
            }
        });

        mApp.getRequestQueue().add(updateTodayOptionRequest);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_partner:
                getParentFragment().startActivityForResult(new Intent(mContext, PartnerSearchActivity.class), REQ_FIRST_POPUP);
                break;
            case R.id.correction_point:
                showPointHint(v, mContext.getString(R.string.earn_point_proofreading));
                break;
            case R.id.translation_point:
                showPointHint(v, mContext.getString(R.string.earn_point_translation));
                break;
            case R.id.practice_point:
                showPointHint(v, mContext.getString(R.string.earn_point_practice));
                break;
            case R.id.btn_close_practice:
            case R.id.btn_close_correction:
            case R.id.btn_close_translation:
                // All three close buttons share one confirmation dialog. The view id tells it
                // which section to turn off.
                showHidePopup(v.getId());
                break;
            case R.id.btn_today_option:
                showOptionPopup();
                break;
            case R.id.btn_other_practice: {
                Intent intent = new Intent(mContext, ExchangePracticeActivity.class);
                intent.putExtra("tabPositionSecondary", 2);
                getParentFragment().startActivityForResult(intent, REQ_PRACTICE_VIEW);
            }
            break;
            case R.id.btn_other_translation:
                // The translation count is a boxed number, so it is unboxed with intValue for the
                // popup's int count.
                showPopupView(v.getId(),mToday.translationReqDTO.translationCnt.intValue(),
                        getTitle(R.id.btn_other_translation));
                break;
            case R.id.btn_other_correction:
                showPopupView(v.getId(), mToday.postDTO.correctCnt, getTitle(R.id.btn_other_correction));
                break;
            case R.id.btn_practice_post:
                writeDailypick();
                break;
            case R.id.btn_correction_post: {
                Intent intent = new Intent(mContext, ProofreadWriteActivity.class);
                intent.putExtra("postCode", mToday.postDTO.postCd);
                // Code 2 brings the written correction back to onActivityResult, which draws it in
                // the correction section.
                getParentFragment().startActivityForResult(intent, 2);
            }
            break;
            case R.id.btn_translation_post: {
                Intent intent = new Intent(mContext, ExchangeWriteRequestActivity.class);
                intent.putExtra("translationReqCd", mToday.translationReqDTO.translationReqCd);
                getParentFragment().startActivityForResult(intent, 100);
            }
            break;
            case R.id.post_story:
            case R.id.theme_today: {
                // Story writing needs the day's theme and tag, so the tap does nothing until the
                // Today record exists.
                if (mToday == null) break;
                Intent intent = new Intent(mContext, StoryWriteActivity.class);
                intent.putExtra("theme", mToday.storyTheme);
                intent.putExtra("tag", mToday.hashtag);
                getParentFragment().startActivityForResult(intent, 101);
            }
            break;
            case R.id.post_translate:
                getParentFragment().startActivityForResult(new Intent(mContext, ExchangeTranslationRequestWriteActivity.class), 1);
                break;
            case R.id.post_debate:
                getParentFragment().startActivityForResult(new Intent(mContext, AgoraWriteActivity.class), 301);
                break;
            case R.id.post_correction:
                getParentFragment().startActivityForResult(new Intent(mContext, ExchangeWritePostActivity.class), 1010);
                break;
            case R.id.btn_correction_more: {
                Intent intent = new Intent(mContext, ExchangePracticeActivity.class);
                intent.putExtra("tabPositionSecondary", 0);
                getParentFragment().startActivityForResult(intent, REQ_PRACTICE_VIEW);
            }
            break;
            case R.id.btn_translation_more: {
                Intent intent = new Intent(mContext, ExchangeTranslationActivity.class);
                intent.putExtra("tabPositionSecondary", 0);
                getParentFragment().startActivityForResult(intent, REQ_TRANSLATE_VIEW);
            }
            break;
            case R.id.good:
                goodCorrection();
                break;
            case R.id.report:
                askReport();
                break;
            case R.id.report_translate:
                askTranslateReport();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mToday.postDTO.correctContent = data.getStringExtra("correct");
                mToday.postDTO.correctYn = "Y";
                initCorrection();
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mToday.translationReqDTO.content = data.getStringExtra("translate");
                mToday.translationReqDTO.translationYn = "Y";
                initTranslation();
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            NewMyPageFragment parent = (NewMyPageFragment) getParentFragment();
            parent.setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_STORY);
        } else if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            NewMyPageFragment parent = (NewMyPageFragment) getParentFragment();
            parent.setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_DEBATE);
        } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            NewMyPageFragment parent = (NewMyPageFragment) getParentFragment();
            parent.setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_CORRECTION);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            NewMyPageFragment parent = (NewMyPageFragment) getParentFragment();
            parent.setPage(NewMyPageFragment.TAB_MY_CONTENT, false, MyFeedFragment.TAB_CONTENT_TRANSLATION);
        }
    }

    /**
     * Binds the seven what's-new rows and gives them one shared click listener. Every row except
     * letters opens the feed popup with its count. Each tap then sets that count to zero locally
     * and redraws, so the tapped row disappears. The letter row instead switches the parent to the
     * penpal tab, passing -1 as the sub-tab.
     */
    private void initWhatsNew(View viewGroup){
        mWhatsNewBox        = (LinearLayout)viewGroup.findViewById(R.id.whats_new_box);

        mGift               = (RelativeLayout)viewGroup.findViewById(R.id.feed_gift_box);              // 선물
        mFollowMe           = (RelativeLayout)viewGroup.findViewById(R.id.feed_follow_box);            // 팔로
        mLetter             = (RelativeLayout)viewGroup.findViewById(R.id.feed_letter_box);            // 편지
        mNewPenpal          = (RelativeLayout)viewGroup.findViewById(R.id.feed_penpal_box);
        mNewFriend          = (RelativeLayout)viewGroup.findViewById(R.id.feed_friend_box);
        mPenpalRequest      = (RelativeLayout)viewGroup.findViewById(R.id.feed_penpal_request_box);    // 펜팔요청
        mFriendRequest      = (RelativeLayout)viewGroup.findViewById(R.id.feed_friend_request_box);    // 친구요청

        mTxtGift            = (TextView)viewGroup.findViewById(R.id.feed_gift);                        // 선물
        mTxtFollowMe        = (TextView)viewGroup.findViewById(R.id.feed_follow);                      // 내 팔로워
        mTxtLetter          = (TextView)viewGroup.findViewById(R.id.feed_letter);                      // 우편함
        mTxtNewFriend       = (TextView)viewGroup.findViewById(R.id.feed_friend);
        mTxtPenpalRequest   = (TextView)viewGroup.findViewById(R.id.feed_penpal_request);
        mTxtNewPenpal       = (TextView)viewGroup.findViewById(R.id.feed_penpal);
        mTxtFriendRequest   = (TextView)viewGroup.findViewById(R.id.feed_friend_request);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.feed_gift_box :
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.giftCnt,getTitle(R.id.feed_gift_box));
                        mToday.userWhatsNewDTO.giftCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_follow_box :
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.followCnt,getTitle(R.id.follow_box));
                        mToday.userWhatsNewDTO.followCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_letter_box : {
                        ((NewMyPageFragment) getParentFragment()).setPage(NewMyPageFragment.TAB_PENPAL, false, -1);
                        mToday.userWhatsNewDTO.letterCnt = 0;
                        setUpWhatsNew();
                    }
                    break;
                    case R.id.feed_penpal_box :
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.penpalCnt,getTitle(R.id.penpal_box));
                        mToday.userWhatsNewDTO.penpalCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_friend_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.friendCnt,getTitle(R.id.friend_box));
                        mToday.userWhatsNewDTO.friendCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_penpal_request_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.penpalRequestCnt,getTitle(R.id.feed_penpal_request_box));
                        mToday.userWhatsNewDTO.penpalRequestCnt = 0;
                        setUpWhatsNew();
                        break;
                    case R.id.feed_friend_request_box:
                        showPopupView(v.getId(), mToday.userWhatsNewDTO.friendRequestCnt,getTitle(R.id.feed_friend_request_box));
                        mToday.userWhatsNewDTO.friendRequestCnt = 0;
                        setUpWhatsNew();
                        break;
                }
            }
        };

        mGift.setOnClickListener(listener);
        mFollowMe.setOnClickListener(listener);
        mLetter.setOnClickListener(listener);
        mNewPenpal.setOnClickListener(listener);
        mNewFriend.setOnClickListener(listener);
        mPenpalRequest.setOnClickListener(listener);
        mFriendRequest.setOnClickListener(listener);
    }

    /**
     * Opens the feed popup for one kind of item, keyed by the tapped view's id. The current user
     * is passed as both the viewer and the subject, with arg as the displayed title. The extra
     * post or translation code is added only for the two "other" buttons, and only when that code
     * is present in mToday.
     */
    private void showPopupView(int id, int cnt, String arg){

        Intent intent = new Intent(mContext, FeedPopupActivity.class);
        intent.putExtra("kind",id);
        intent.putExtra("myid",mAccount.userId);
        intent.putExtra("userId", mAccount.userId);
        intent.putExtra("userName", arg);
        intent.putExtra("count",cnt);

        if(id ==R.id.btn_other_correction && mToday!=null && mToday.postDTO!=null &&
                mToday.postDTO.postCd!=null){
            intent.putExtra("postOrTranslationCd", mToday.postDTO.postCd);
        }

        if(id ==R.id.btn_other_translation && mToday!=null && mToday.translationReqDTO!=null&&
                mToday.translationReqDTO.translationReqCd!=null){
            intent.putExtra("postOrTranslationCd", mToday.translationReqDTO.translationReqCd);
        }

        // Started through the parent fragment, so the result is delivered to the parent with code
        // REQ_FEED_POPUP.
        getParentFragment().startActivityForResult(intent, REQ_FEED_POPUP);
    }

    /**
     * Shows each what's-new row only when its count is positive, with the count formatted into the
     * row text, and shows the whole box when at least one row is visible. For example giftCnt 2
     * with every other count 0 shows only the gift row, reading from the gift string with "2". It
     * does nothing before the Today record and its what's-new part exist.
     */
    public void setUpWhatsNew(){
        if(mToday==null || mToday.userWhatsNewDTO==null) return;
        boolean showWhatsNew = false;
        if(mToday.userWhatsNewDTO.giftCnt>0){
            mGift.setVisibility(View.VISIBLE);
            mTxtGift.setText(mContext.getString(R.string.feed_gift_received, String.valueOf(mToday.userWhatsNewDTO.giftCnt)));
            showWhatsNew = true;
        } else {
            mGift.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.followCnt>0){
            mFollowMe.setVisibility(View.VISIBLE);
            mTxtFollowMe.setText(mContext.getString(R.string.feed_follow_me, String.valueOf(mToday.userWhatsNewDTO.followCnt)));
            showWhatsNew = true;
        } else {
            mFollowMe.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.penpalCnt>0){
            mNewPenpal.setVisibility(View.VISIBLE);
            mTxtNewPenpal.setText(mContext.getString(R.string.feed_penpal, String.valueOf(mToday.userWhatsNewDTO.penpalCnt)));
            showWhatsNew = true;
        } else {
            mNewPenpal.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.friendCnt>0){
            mNewFriend.setVisibility(View.VISIBLE);
            mTxtNewFriend.setText(mContext.getString(R.string.feed_friend, String.valueOf(mToday.userWhatsNewDTO.friendCnt)));
            showWhatsNew = true;
        } else {
            mNewFriend.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.penpalRequestCnt>0){
            mPenpalRequest.setVisibility(View.VISIBLE);
            mTxtPenpalRequest.setText(mContext.getString(R.string.feed_request_penpal, String.valueOf(mToday.userWhatsNewDTO.penpalRequestCnt)));
            showWhatsNew = true;
        } else {
            mPenpalRequest.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.friendRequestCnt>0){
            mFriendRequest.setVisibility(View.VISIBLE);
            mTxtFriendRequest.setText(mContext.getString(R.string.feed_request_friend, String.valueOf(mToday.userWhatsNewDTO.friendRequestCnt)));
            showWhatsNew = true;
        } else {
            mFriendRequest.setVisibility(View.GONE);
        }

        if(mToday.userWhatsNewDTO.letterCnt>0){
            mLetter.setVisibility(View.VISIBLE);
            mTxtLetter.setText(mContext.getString(R.string.feed_letter, String.valueOf(mToday.userWhatsNewDTO.letterCnt)));
            showWhatsNew = true;
        } else {
            mLetter.setVisibility(View.GONE);
        }
        if(showWhatsNew) mWhatsNewBox.setVisibility(View.VISIBLE);
        else mWhatsNewBox.setVisibility(View.GONE);

    }

    /**
     * Posts with no body and replaces mToday with the parsed response. The callback runs only on a
     * successful response. The error listener is empty, so on failure nothing after this step
     * runs.
     */
    public void loadToday(final Runnable callback) {
        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_TODAY, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mToday = new Gson().fromJson(response, new TypeToken<Today>(){}.getType());
                if (callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * Maps a view id to the title string passed to the feed popup. Any id not listed falls back to
     * the account's name.
     */
    private String getTitle(int id){
        String title;
        switch(id){
            case R.id.friend_box:
                title = mContext.getString(R.string.friends);
                break;
            case R.id.penpal_box:
                title = mContext.getString(R.string.penpal);
                break;
            case R.id.follow_box:
                title = mContext.getString(R.string.follower);
                break;
            case R.id.btn_other_correction:
                title = mContext.getString(R.string.proofreading);
                break;
            case R.id.btn_other_translation:
                title = mContext.getString(R.string.translation);
                break;
            case R.id.feed_gift_box:
                title = mContext.getString(R.string.gift);
                break;
            case R.id.feed_letter_box:
                title = mContext.getString(R.string.letter);
                break;
            case R.id.feed_penpal_request_box:
                title = mContext.getString(R.string.request_penpal);
                break;
            case R.id.feed_friend_request_box:
                title = mContext.getString(R.string.request_friends);
                break;
            default:
                title = mAccount.name;
                break;
        }
        return title;
    }

    /**
     * Fills the header with the device's current date in the default locale: numeric
     * year.month.day, plus the full weekday name from the "EEEE" pattern.
     */
    private void initDate(View viewGroup) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

        Date today = new Date();
        String todayDate = dateFormat.format(today);
        String todayDay = dayFormat.format(today);

        TextView txtToday = (TextView) viewGroup.findViewById(R.id.today_date);
        txtToday.setText(todayDate);

        TextView txtDayOfWeek = (TextView) viewGroup.findViewById(R.id.today_day_of_week);
        txtDayOfWeek.setText(todayDay);
    }

    /**
     * Must run after loadLanguageInfo, because the adapter receives mLanguageList here. It
     * registers this fragment for the adapter's penpal and chat callbacks, then loads page 0,
     * which also resets the paging cursor.
     */
    private void initPartnerView(){
        mRecommendPartnerAdapter.setLanguage(mLanguageList);
        mRecommendPartnerAdapter.setOnRequestPenpalListener(this);
        mRecommendPartnerAdapter.setOnStartChatListener(this);
        loadPartner(0);
    }

    private void initPostBox(View viewGroup) {
        viewGroup.findViewById(R.id.post_story).setOnClickListener(this);
        viewGroup.findViewById(R.id.post_debate).setOnClickListener(this);
        viewGroup.findViewById(R.id.post_correction).setOnClickListener(this);
        viewGroup.findViewById(R.id.post_translate).setOnClickListener(this);
    }

    /**
     * Draws the daily practice card. Until a practice has been posted, meaning the content is
     * empty or practiceYn is not "Y", the field is editable and shows a guide hint. After posting,
     * the posted text is shown read-only and the submit button is hidden.
     */
    private void initDailyPick() {
        if (mToday == null || mToday.dailyPickDTO == null) return;
        if (!TextUtils.isEmpty(mToday.dailyPickDTO.theme)) {
            mTextTopic.setText(mToday.dailyPickDTO.theme);
        }

        if (TextUtils.isEmpty(mToday.dailyPickDTO.content) || !"Y".equals(mToday.dailyPickDTO.practiceYn)){
            String label;
            // The hint names the target language. An account practicing "EN" is asked to translate
            // into its native language instead, so practiceLang "EN" with nativeLang "KO" labels
            // the hint with the display name of "KO".
            if (mAccount.practiceLang.equalsIgnoreCase("EN")) {
                label = TranslateExecutor.getDisplayNameByCode(mLanguageList, mAccount.nativeLang);
            } else {
                label = TranslateExecutor.getDisplayNameByCode(mLanguageList, mAccount.practiceLang);
            }

            String prefix = mContext.getString(R.string.dailypick_guide_title, mContext.getString(R.string.translate), label);
            SpannableStringBuilder sb = new SpannableStringBuilder(prefix);
            // The label is found inside the formatted guide text and set bold and dark, so it
            // stands out from the rest of the hint.
            int start = prefix.indexOf(label);
            int end = start + label.length();
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.g1_black)), start>-1?start:0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mPractice.setHint(sb);

            mPractice.setEnabled(true);
            mBtnPractice.setVisibility(View.VISIBLE);

        } else {
            mPractice.setText(mToday.dailyPickDTO.content);

            mPractice.setEnabled(false);
            mBtnPractice.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the correction section from mToday.postDTO and returns early if either is missing. The
     * author's avatar uses the generic photo path when no picture name is set, and the thumbnail
     * path otherwise.
     */
    private void initCorrection() {
        if(mToday ==null|| mToday.postDTO ==null) return;

        if (TextUtils.isEmpty(mToday.postDTO.profilePicNm)) {
            mCorrectionProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/photo", mToday.postDTO.userId),
                    mImageLoader);
        } else {
            mCorrectionProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/%s_thumb", mToday.postDTO.userId, mToday.postDTO.profilePicNm),
                    mImageLoader);
        }

        mCorrectionName.setText(mToday.postDTO.name);
        if (mToday.postDTO.nation != null) {
            // The flag icon is the drawable named by the lowercase nation code. getIdentifier
            // returns 0 when no such drawable exists, and passing 0 sets no icon.
            mCorrectionName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mToday.postDTO.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        }
        mCorrectionSubject.setText(mToday.postDTO.practiceContent);

        // The counter reads "correctCnt / correctionAllow", and only its first character is
        // colored black. In "3 / 5" that is the "3".
        SpannableStringBuilder stringBuilder =
                new SpannableStringBuilder(String.format("%s / %s",
                        mToday.postDTO.correctCnt, mToday.postDTO.correctionAllow));
        stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.black)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCorrectionBalloon.setText(stringBuilder);
        // The button for viewing other corrections appears only when at least one correction
        // exists.
        if(mToday.postDTO.correctCnt==0){
            mCorrectionOther.setVisibility(View.GONE);
        } else {
            mCorrectionOther.setVisibility(View.VISIBLE);
        }

        // Once the user's own correction exists, it replaces the write button: the done label, the
        // user's name, flag and avatar, and the correction text with emoticons applied are shown
        // in the bottom box.
        if (!TextUtils.isEmpty(mToday.postDTO.correctContent) && "Y".equals(mToday.postDTO.correctYn)) {
            mCorrectionDone.setVisibility(View.VISIBLE);
            mBtnCorrection.setVisibility(View.GONE);

            mMyCorrectionName.setText(mAccount.name);
            if (mAccount.nation != null) {
                mMyCorrectionName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mAccount.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
            }

            mMyCorrectionProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/%s_thumb", mAccount.userId, mAccount.defaultProfilePic), mImageLoader);

            mMyCorrection.setText(mToday.postDTO.correctContent);
            Emoticons.applyEmoticonInBackground(mMyCorrection, mToday.postDTO.correctContent, false, null, mContext);

            mCorrectionBottomBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same drawing steps as initCorrection, but for the translation request. The language line
     * reads "native > practice", using display names from mLanguageList.
     */
    private void initTranslation() {
        if(mToday ==null|| mToday.translationReqDTO ==null) return;

        if (TextUtils.isEmpty(mToday.translationReqDTO.profilePicNm)) {
            mTranslationProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/photo", mToday.translationReqDTO.userId),
                    mImageLoader);
        } else {
            mTranslationProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/%s_thumb", mToday.translationReqDTO.userId, mToday.translationReqDTO.profilePicNm),
                    mImageLoader);
        }

        mTranslationName.setText(mToday.translationReqDTO.name);
        if (mToday.translationReqDTO.nation != null) {
            mTranslationName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mToday.translationReqDTO.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        }

        mTranslationSubject.setText(mToday.translationReqDTO.reqContent);
        mTranslationLang
                .setText(TranslateExecutor.getDisplayNameByCode(mLanguageList, mToday.translationReqDTO.nativeLang)
                        + " > " + TranslateExecutor.getDisplayNameByCode(mLanguageList, mToday.translationReqDTO.practiceLang));

        if (!TextUtils.isEmpty(mToday.translationReqDTO.content) && "Y".equals(mToday.translationReqDTO.translationYn)) {
            mTranslationDone.setVisibility(View.VISIBLE);
            mBtnTranslation.setVisibility(View.GONE);

            mMyTranslationName.setText(mAccount.name);
            if (mAccount.nation != null) {
                mMyTranslationName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mAccount.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
            }

            mMyTranslationProfile.setImageUrl(String.format("https://cdn.chatpal.example/userProfile/%s/%s_thumb", mAccount.userId, mAccount.defaultProfilePic), mImageLoader);

            mMyTranslation.setText(mToday.translationReqDTO.content);
            Emoticons.applyEmoticonInBackground(mMyTranslation, mToday.translationReqDTO.content, false, null, mContext);

            mTranslationBottomBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each section is visible only when its setup flag is "Y" and its data object came with the
     * record. It requires mToday and its setup DTO to be non-null.
     */
    private void initHideAndShow() {
        //practiceBox
        mPracticeBox.setVisibility("Y".equals(mToday.userTodaySetupDTO.practiceYn)&& mToday.dailyPickDTO!=null? View.VISIBLE : View.GONE);
        mCorrectionBox.setVisibility("Y".equals(mToday.userTodaySetupDTO.correctionYn)&& mToday.postDTO!=null?View.VISIBLE : View.GONE);
        mTranslationBox.setVisibility("Y".equals(mToday.userTodaySetupDTO.translationYn)&& mToday.translationReqDTO!=null? View.VISIBLE : View.GONE);
    }

    /**
     * Fills every section from mToday once the language list is ready. An empty story theme shows
     * the default prompt in gray; a set theme is shown in blue.
     */
    private void initData() {
        if(mToday==null) return;

        String theme = TextUtils.isEmpty(mToday.storyTheme) ? mContext.getString(R.string.whats_up) : mToday.storyTheme;
        mTodayTheme.setText(theme);
        mTodayTheme.setTextColor(ContextCompat.getColor(mContext, TextUtils.isEmpty(mToday.storyTheme) ? R.color.g1_font_gray : R.color.le_title_blue));

        initDailyPick();
        initCorrection();
        initTranslation();

        initHideAndShow();

        // The practice reward comes from Points. The translation and correction rewards are fixed
        // labels of "+100".
        int practicePoint = Points.getDailypickPoint(mContext);
        mPracticePoint.setText("+"+practicePoint);
        mTranslationPoint.setText("+100");
        mCorrectionPoint.setText("+100");

    }

    /**
     * Fetches language names in the device's language and stores them before running the callback.
     * Nothing here runs the callback when no languages arrive.
     */
    private void loadLanguageInfo(final Runnable callback) {
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(),
                new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> languages) {
                        mLanguageList = languages;
                        if(callback != null) {
                            callback.run();
                        }
                    }
                });
    }

    /**
     * Asks for confirmation before hiding one section. On confirm, the closed section's flag
     * becomes false and the other two keep their current values. For example, closing correction
     * while all three are "Y" sends practice true, translation true, correction false.
     */
    private void showHidePopup(final int kind) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dlg_today_hide);
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                updateTodayOption(kind != R.id.btn_close_practice &&
                                "Y".equals(mToday.userTodaySetupDTO.practiceYn),
                        kind != R.id.btn_close_translation &&
                                "Y".equals(mToday.userTodaySetupDTO.translationYn),
                        kind != R.id.btn_close_correction &&
                                "Y".equals(mToday.userTodaySetupDTO.correctionYn));

            }
        });
        dialog.show();
    }

    /**
     * Posts the practice text in the language chosen by the same EN-to-native rule as the hint,
     * tied to the day's dailyPickCd. Empty text returns without a request.
     */
    private void writeDailypick() {
        final String message = mPractice.getText().toString();
        if (TextUtils.isEmpty(mPractice.getText())) {
            return;
        }

        String practiceLang;
        if (mAccount.practiceLang.equalsIgnoreCase("EN")) {
            practiceLang = mAccount.nativeLang;
        } else {
            practiceLang = mAccount.practiceLang;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("practiceLang", practiceLang);
            body.put("content", message);
            body.put("dailyPickCd", mToday.dailyPickDTO.dailyPickCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest writeDailyPickRequest = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/le/dailypick/practice/registration",
                body.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Boolean.valueOf treats only "true", in any letter case, as success. On
                        // success the local record stores the text and "Y", so the redraw below
                        // locks the field showing the posted text. On failure the same redraw
                        // leaves the field editable.
                        if (Boolean.valueOf(response)) {
                            mToday.dailyPickDTO.practiceYn = "Y";
                            mToday.dailyPickDTO.content = message;

                            Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }

                        initDailyPick();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();

            }
        });
        mApp.getRequestQueue().add(writeDailyPickRequest);

    }

    /**
     * Shows a one-item vertical quick-action popup anchored at the tapped view, holding the reward
     * text with a transparent icon.
     */
    private void showPointHint(View v, String text) {
        ActionItem editItem = new ActionItem(1, text, ContextCompat.getDrawable(mContext, R.drawable.transparent));

        QuickAction mQuickAction = new QuickAction(mContext, QuickAction.VERTICAL);
        mQuickAction.addActionItem(editItem, true, 5);
        mQuickAction.show(v);
    }

    /**
     * Needs the external storage read permission. Once granted, it reads up to the ten newest
     * images by date taken and offers them as story starters. If the permission is denied, the
     * list view is hidden.
     */
    private void setRecentPhoto() {
        PermissionChecker instance = PermissionChecker.getInstance();
        instance.setPermissions("android.permission.READ_EXTERNAL_STORAGE");
        instance.setMessage(getString(R.string.permission_denied_phone_state_message));
        instance.setListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "Permission: onPermissionGranted");
                String[] projection = new String[] {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.MIME_TYPE
                };
                // The LIMIT clause is carried inside the sort-order argument, because this query
                // call has no separate limit parameter.
                final Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC LIMIT 10");

                List<String> imageUrls = Lists.newArrayList();

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column index 1 is DATA, the file path in the projection above.
                        imageUrls.add(cursor.getString(1));
                    }
                    cursor.close();
                }

                if (imageUrls != null && imageUrls.size()>0) {
                    String imageUrlJson = new Gson().toJson(imageUrls);
                    // The paths are saved per user as JSON. If the newest photos match the last
                    // saved list, the box stays hidden; it appears only when the set of recent
                    // photos has changed.
                    if (imageUrlJson.equals(Pref.load(mContext, "pref_key_str_recent_photos" + mAccount.userId, ""))) {
                        mRecentPhotoBox.setVisibility(View.GONE);
                    } else {
                        Pref.save(mContext, "pref_key_str_recent_photos" + mAccount.userId, imageUrlJson);
                        mRecentPhotoBox.setVisibility(View.VISIBLE);

                        // 최근사진목록에 데이터 설정
                        mRecentPhotoAdapter.setItems(imageUrls);
                        mRecentPhotoAdapter.setOnPhotoClickListener(new RecentlyPhotoAdapter.OnPhotoItemClickListener() {
                            @Override
                            public void onPhotoClicked(String url) {
                                // Tapping a photo opens story writing with that image, using code
                                // 101, so a posted story switches the parent to the story tab.
                                Intent intent = new Intent(mContext, StoryWriteActivity.class);
                                intent.putExtra("image", url);
                                getParentFragment().startActivityForResult(intent, 101);
                            }
                        });
                        mListView.setAdapter(mRecentPhotoAdapter);
                        mRecentPhotoAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.d(TAG, "Permission: onPermissionDenied, list=" + deniedPermissions.toString());
                mListView.setVisibility(View.GONE);
            }
        });
        instance.checkPermissions(mContext);
    }

    /**
     * Loads one page of recommended partners, using the last partner's login time as the cursor.
     * Page 0 replaces the list, resets the adapter's finished state, and hides the whole box when
     * nothing comes back. Later pages append, or mark the adapter finished when empty. Each
     * successful response moves mCurrentPage one past the page loaded.
     */
    private void loadPartner(final int page) {
        mCurrentPage = page;
        JSONObject body = new JSONObject();
        if (page == 0) {
            mPartnerLastDtm = 0L;
        }
        try {
            body.put("lastDtm", mPartnerLastDtm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_TODAY_RECOMMEND_PARTNER, body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<AccountStory> partnerList = null;
                try {
                    // A response such as "false" cannot be parsed as a list. The exception is
                    // swallowed and partnerList stays null, which the branches below treat as
                    // empty.
                    partnerList = new Gson().fromJson(response, new TypeToken<ArrayList<AccountStory>>() {
                    }.getType());
                } catch (Exception ignored) {
                }
                if (page == 0) {
                    if (partnerList != null && !partnerList.isEmpty() && !"false".equals(response)) {
                        mRecommendPartnerBox.setVisibility(View.VISIBLE);

                        mRecommendPartnerAdapter.setFinish(false);
                        mRecommendPartnerAdapter.setItems(partnerList);

                        // The next request continues after this partner's login time.
                        mPartnerLastDtm = partnerList.get(partnerList.size()-1).loginDtmLong;
                        addNativeAd();
                    } else {
                        mRecommendPartnerAdapter.setItems(null);
                        mRecommendPartnerBox.setVisibility(View.GONE);
                        mRecommendPartnerAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (partnerList != null && !partnerList.isEmpty()) {
                        mRecommendPartnerAdapter.addItems(partnerList);
                        mRecommendPartnerAdapter.notifyDataSetChanged();
                        mPartnerLastDtm = partnerList.get(partnerList.size()-1).loginDtmLong;
                        addNativeAd();
                    } else {
                        mRecommendPartnerAdapter.setFinish(true);
                    }
                }

                // The increment runs after addNativeAd, so addNativeAd sees the page just loaded.
                // Pages 0, 2, 4 and so on are the even ones.
                mCurrentPage++;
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
     * Requests the story grid for the first hashtag in the day's hashtag text, starting from
     * lastDtm 0.
     */
    private void requestRecentStories(final Runnable callback) {
        JSONObject body = new JSONObject();
        try {
            String strTag = mToday.hashtag;
            StringBuilder sb = new StringBuilder(strTag);
            // The pattern matches a '#' followed by Java \w characters, which by default are only
            // ASCII letters, digits and underscore. "#travel #food" yields "#travel". A tag
            // starting with a non-ASCII letter finds no match, and then the body is sent as an
            // empty JSON object.
            Pattern pattern = Pattern.compile("#\\w+");
            Matcher matcher = pattern.matcher(sb);
            if(matcher.find()) {
                String result = matcher.group();
                if(!TextUtils.isEmpty(result)) {
                    // Only the full-width sign is removed here, so an ASCII '#' matched by the
                    // pattern stays in the value sent.
                    String data = result.replaceAll("＃", "");
                    body.put("hashtag", data);
                    body.put("lastDtm", 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_TODAY_HASHTAG,
                body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                List<StorySummary> list = null;
                try {
                    list = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>(){}.getType());
                } catch (Exception ignored) {
                }

                // The grid is shown only when the parsed list is non-empty. An unparsable response
                // counts as empty.
                if (list != null && !list.isEmpty()) {
                    mPopularView.setVisibility(View.VISIBLE);
                } else {
                    mPopularView.setVisibility(View.GONE);
                }

                if (list != null && !list.isEmpty()) {
                    mThemePhotoAdapter.setItems(list);
                    mPopularView.setAdapter(mThemePhotoAdapter);

                    // The callback runs only after items are bound, not on an empty list or an
                    // error.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                mPopularView.setVisibility(View.GONE);
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Appends one ad item to the partner list after even-numbered pages. Nothing is added for
     * accounts with membershipYn "Y", or when the ad helper returns no view.
     */
    private void addNativeAd() {
        if ("Y".equals(mAccount.membershipYn)) {
            return;
        }

        if (mCurrentPage % 2 != 0) {
            return;
        }

        View nativeAdView = FaceBookAdRequester.getRecommendAd(mContext);
        if (nativeAdView != null) {
            AccountStory nativeAdData = new AccountStory();
            // A userId of -1 and contentType 1 mark this item as an ad row rather than a partner.
            nativeAdData.userId = -1L;
            nativeAdData.contentType = 1;
            nativeAdData.nativeAd = nativeAdView;

            List<AccountStory> items = Lists.newArrayList();
            items.add(nativeAdData);
            mRecommendPartnerAdapter.addItems(items);
        }
    }

    /**
     * Confirms a penpal request to userId, then checks whether that user accepts new penpals. If
     * so, the local function gate with code 2 decides between sending the request and showing its
     * message. Each path that ends the flow, including the rejection toast, hides the progress
     * dialog.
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
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
                isNewPenpalAvailable(userId, new Runnable() {
                    @Override
                    public void run() {
                        if (Pref.isPossibleFunction(mContext, 2)) {
                            //RequestPenpal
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
     * show sets the message and shows the shared dialog; otherwise the message is ignored and the
     * dialog is dismissed.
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
     * Sends the penpal request and hides the progress dialog on every outcome. A "true" response
     * reports completion, and any other response is reported as already being penpals.
     */
    private void requestPenpal(JSONObject json) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatpal.example:9002/le/penpal/request/add", json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgressDlg(null, false);
                boolean result = Boolean.parseBoolean(response);
                if (result) {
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

    /**
     * Fetches the target user's settings and runs availCallback only when isNewPenpalAvailable
     * returns true. An unparsable or null response, a refusal or a network error all run
     * invalidCallback; a network error also shows a toast.
     */
    private void isNewPenpalAvailable(Long userId, final Runnable availCallback, final Runnable invalidCallback) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest setupRequest = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatpal.example:9002/user/setup/view", json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Settings userInfo = null;
                try {
                    userInfo = new Gson().fromJson(response, Settings.class);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                if (userInfo == null) {
                    if (invalidCallback != null) {
                        invalidCallback.run();
                    }
                    return;
                }

                if (userInfo.isNewPenpalAvailable()) {
                    if (availCallback != null) {
                        availCallback.run();
                    }
                } else {
                    if (invalidCallback != null) {
                        invalidCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (invalidCallback != null) {
                    invalidCallback.run();
                }
            }
        });
        mApp.getRequestQueue().add(setupRequest);

    }

    /**
     * Starts a chat with a recommended user behind a progress dialog. The user's own manner record
     * is reloaded first. A chat restriction blocks the chat with an offer to reset it for points.
     * An age check may then warn before doChat continues.
     */
    private void startChat(final AccountStory user) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.wait_a_moment));
        progressDialog.show();
        loadChatManner(Account.getSavedAccount(mContext).userId, new Runnable() {
            @Override
            public void run() {
                // chatYn "N" means chatting is restricted. The dialog shows the penalty time
                // relative to now and cannot be cancelled by tapping outside it.
                if (mMyChatManner != null && mMyChatManner.chatYn != null &&
                        "N".equalsIgnoreCase(mMyChatManner.chatYn)) {
                    progressDialog.dismiss();
                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_restrain,
                            DateFormats.getRelativeTime(mMyChatManner.penaltyDtmLong).toString()));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                    builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.show();
                            // The reset cost is compared with a fresh balance. For example,
                            // initPoint 500 with mMyPoint 300 offers the earn-points screen
                            // instead of the reset.
                            final int initPoint = Points.getChatMannerInitPoint(mContext);
                            getMyPoint(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    TalkDialog.Builder confirmBuilder = new TalkDialog.Builder(mContext);
                                    confirmBuilder.setTitle(R.string.chat_manner_init);
                                    confirmBuilder.setMessage(mContext.getString(R.string.chat_restrain_info, initPoint, mMyPoint));
                                    if(mMyPoint < initPoint) {
                                        confirmBuilder.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mMyChatManner = null;
                                                startActivity(new Intent(mContext, EarnPointActivity.class));
                                            }
                                        });
                                    } else {
                                        confirmBuilder.setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        initChatManner(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // After the reset request finishes, whatever its
                                                                // result, the manner record is cleared and startChat
                                                                // runs again from the start, reloading it.
                                                                mMyChatManner = null;
                                                                startChat(user);
                                                            }
                                                        });
                                                    }
                                                });
                                    }
                                    confirmBuilder.setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {}
                                            });
                                    confirmBuilder.show();
                                }
                            });
                        }
                    });

                    builder.setCancelable(false);
                    builder.show();

                } else if(Integer.parseInt(AgeUtil.getRealAge(user.birthday)) < 17 && Integer.parseInt(AgeUtil.getRealAge(mAccount.birthday)) > 16) {
                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_alert, user.name, AgeUtil.getRealAge(user.birthday)));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doChat(user, progressDialog);
                                }
                            });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    doChat(user, progressDialog);
                }
            }
        });
    }

    /**
     * Chooses the chat type and any point penalty. A user already on the penpal list gets a penpal
     * room directly. Otherwise a user with a low average manner score is charged a penalty first.
     * Each branch ends with the chat opening or the penalty-request dialog, and the progress
     * dialog closes when the chat callback runs or the flow stops. AccountStory values from
     * startChat are passed in here as Account.
     */
    private void doChat(final Account user, final ProgressDialog progressDialog) {
        checkPenpalListForChat(user.userId, new Runnable() {
            @Override
            public void run() {
                // The response can arrive after the fragment has lost its context, so the flow
                // stops there with only the progress dialog closed.
                if(mContext==null) {
                    progressDialog.dismiss();
                    return;
                }
                // The penalty applies only once at least scoreCount ratings exist. Tiers use the
                // float average score/countUser: below 2.0 uses M162, below 2.5 uses M161, below
                // 3.0 uses M160, and 3.0 or more has no penalty. For example, score 22 over 10
                // ratings is 2.2, which gives M161, standard "2.5" and the penalty25 amount.
                if(mMyChatManner!=null && mMyChatManner.countUser >= mMyChatManner.scoreCount) {
                    String code = null;
                    String standard = "3.0";
                    String points = 0+"";
                    if((float) mMyChatManner.score/mMyChatManner.countUser < 2.0) {
                        code = "M162";
                        standard = "2.0";
                        points = Points.getPenalty20(mContext)+"";
                    } else if((float) mMyChatManner.score/mMyChatManner.countUser < 2.5) {
                        code = "M161";
                        standard = "2.5";
                        points = Points.getPenalty25(mContext)+"";
                    } else if((float) mMyChatManner.score/mMyChatManner.countUser < 3.0) {
                        code = "M160";
                        standard = "3.0";
                        points = Points.getPenalty30(mContext)+"";
                    }
                    if(code != null) {
                        final String finalCode = code;
                        final String finalStandard = standard;
                        final String finalPoints = points;
                        getMyPoint(new Runnable() {
                            @Override
                            public void run() {
                                boolean noPoint = false;
                                // The user lacks points when the balance minus the penalty is
                                // negative. A balance of 30 with a penalty of 50 gives -20.
                                if(mMyPoint - Integer.parseInt(finalPoints) < 0) {
                                    noPoint = true;
                                }
                                TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                                builder.setTitle(R.string.info);

                                // With enough points the dialog states the penalty amount. When
                                // points are short, the message names only the score standard and
                                // OK opens the earn-points screen.
                                String point = noPoint ? String.valueOf(Math.abs(mMyPoint - Integer.parseInt(finalPoints))) : String.valueOf(finalPoints);
                                String message = noPoint ? mContext.getString(R.string.chat_penalty_nopoint, finalStandard) : mContext.getString(R.string.chat_penalty, finalStandard, point);

                                SpannableStringBuilder sb = new SpannableStringBuilder(message);
                                // The first occurrence of the standard, and when points suffice of
                                // the amount, is colored red within the message.
                                int start = message.indexOf(finalStandard);
                                sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), start, start + finalStandard.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if(!noPoint) {
                                    start = message.indexOf(point);
                                    sb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), start, start + point.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                builder.setMessage(sb);
                                final boolean finalNoPoint = noPoint;
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(finalNoPoint) {
                                            mContext.startActivity(new Intent(mContext, EarnPointActivity.class));
                                            progressDialog.dismiss();
                                        } else {
                                            // The penalty is charged before chatting. If it fails,
                                            // only the progress dialog closes. If it succeeds, the
                                            // same chat gate as the no-penalty path decides
                                            // between opening a standard chat and showing the
                                            // penalty-request dialog.
                                            chatPenalty(finalCode, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (Pref.checkChat(mContext)) {
                                                        ChatMessageActivityV2.startChat(mContext, user.name, user.userId,
                                                                ChatRoomV2.Type.STANDARD, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                                    } else {
                                                        checkPenaltyChatRequest(user.name, user.userId, progressDialog);
                                                    }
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
                                // Closing the dialog in any way also closes the progress dialog.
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
                        // Pref.checkChat decides whether a standard chat can open directly.
                        // Otherwise checkPenaltyChatRequest asks the user to pay points or
                        // upgrade.
                        if (Pref.checkChat(mContext)) {
                            ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type.STANDARD,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                        } else {
                            checkPenaltyChatRequest(user.name, user.userId, progressDialog);
                        }
                    }
                } else {
                    if (Pref.checkChat(mContext)) {
                        ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type.STANDARD,
                                new Runnable() {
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
        }, new Runnable() {
            @Override
            public void run() {
                // Existing penpals skip every manner, penalty and gate check and open a
                // penpal-type room.
                ChatMessageActivityV2.startChat(mContext, user.name, user.userId, ChatRoomV2.Type.PENPAL,
                        new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Charges the manner penalty identified by code. "NEED_MORE_USER_POINT" shows a
     * not-enough-points toast and then fails. A response that Boolean.valueOf reads as true
     * succeeds. Any other response, an exception while handling, or a network error runs
     * failedCallback.
     */
    private void chatPenalty(String code, final Runnable successCallback, final Runnable failedCallback) {
        JSONObject body = new JSONObject();
        try {
            body.put("pointCd", code);
        } catch (JSONException ignored) {
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/point/manner/minus", body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    if(response != null && "NEED_MORE_USER_POINT".equals(response)) {
                        Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_LONG).show();
                        if (failedCallback != null) {
                            failedCallback.run();
                        }
                    } else if(Boolean.valueOf(response)) {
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
                    if (failedCallback != null) {
                        failedCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (failedCallback != null) {
                    failedCallback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Requests a reset of the user's manner score and toasts the outcome. A "false" response
     * counts as failure and anything else as success. The callback runs after either outcome and
     * after a network error, so callers continue either way.
     */
    private void initChatManner(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/ch/manner/score/clear", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if("false".equals(response)) {
                    Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
                }
                if(callback!=null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null) {
                    callback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Posts the target userId together with the current user's id as fromId. The parsed ChatManner
     * is stored in mMyChatManner before the callback. A network error runs the callback with the
     * old value kept, then shows a toast.
     */
    private void loadChatManner(long userId, final Runnable callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("fromId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
            if(callback!=null) {
                callback.run();
            }
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/ch/manner/score/user/plusmyscore", body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mMyChatManner = new Gson().fromJson(response, ChatManner.class);
                if(callback!=null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback!=null) {
                    callback.run();
                }
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Reads the point balance into mMyPoint. "false" means 0, and any other response is parsed as
     * an int. The callback also runs after a network error, with the previous balance unchanged.
     */
    private void getMyPoint(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/user/point", null, new Response.Listener<String>() {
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
                if(callback!=null) {
                    callback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Fetches the user's penpal list. If any entry's userId equals userId, penpalCallback runs;
     * otherwise chatCallback runs, as it also does when the response cannot be parsed. A network
     * error runs neither callback and only shows a toast.
     */
    private void checkPenpalListForChat(final Long userId, final Runnable chatCallback, final Runnable penpalCallback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/le/penpal/list", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If the fragment no longer has a context when the response arrives, neither
                // callback runs.
                if(mContext==null) {
                    return;
                }
                try {
                    List<FriendshipSummary> friendshipSummaryList =
                            new Gson().fromJson(response, new TypeToken<ArrayList<FriendshipSummary>>(){}.getType());
                    for(FriendshipSummary user : friendshipSummaryList) {
                        if(user.userId != null && userId.equals(user.userId)) {
                            if (penpalCallback != null) {
                                penpalCallback.run();
                            }
                            return;
                        }
                    }

                    if (chatCallback != null){
                        chatCallback.run();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                    if (chatCallback != null){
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
    public void onRequestPenpal(AccountStory user) {
        // Adapter callback for a partner card's penpal button; only the user's id is needed.
        askRequestPenpal(user.userId);
    }

    @Override
    public void onStartChat(AccountStory user) {
        // Adapter callback for a partner card's chat button; starts the full check chain.
        startChat(user);
    }

    /**
     * Offers two ways to open a chat when the direct-chat gate refuses: pay the chat-request
     * penalty, whose amount is shown on the button, or open the membership screen. Closing this
     * dialog in any way also closes the caller's progress dialog.
     */
    private void checkPenaltyChatRequest(final String name, final Long userId, final ProgressDialog progressDialog) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_chat_penalty);
        Button btnPoint = (Button) dialog.findViewById(R.id.btn_point);
        btnPoint.setText(mContext.getString(R.string.format_point, Points.getChatRequestPenaltyPoint(mContext)));

        dialog.findViewById(R.id.btn_point).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyPoint(new Runnable() {
                    @Override
                    public void run() {
                        int penaltyPoint = Points.getChatRequestPenaltyPoint(mContext);
                        // A fresh balance decides the path. If the balance is below the penalty,
                        // for example 40 against 50, the earn-points screen opens instead of
                        // charging.
                        boolean noPoint = mMyPoint - penaltyPoint < 0;
                        if(dialog!=null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if(noPoint) {
                            Toast.makeText(mContext, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
                            mContext.startActivity(new Intent(mContext, EarnPointActivity.class));
                            progressDialog.dismiss();
                        } else {
                            // Only after the charge succeeds is a standard chat opened. A failed
                            // charge shows the unstable-network toast and ends the flow.
                            payChatPoint(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.completed, Toast.LENGTH_SHORT).show();
                                    ChatMessageActivityV2.startChat(mContext, name, userId, ChatRoomV2.Type.STANDARD,
                                            new Runnable() {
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
                                    if(dialog!=null && dialog.isShowing()) {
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
                if(dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                progressDialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        // The dialog is shown only if it is not already showing.
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Charges the chat-request penalty. Only the exact response "false" or a network error counts
     * as failure; any other response runs successCallback.
     */
    private void payChatPoint(final Runnable successCallback, final Runnable failedCallback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://api.chatpal.example:9002/point/chat/new/request", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if("false".equals(response)) {
                    if(failedCallback!=null) {
                        failedCallback.run();
                    }
                } else {
                    if(successCallback!=null) {
                        successCallback.run();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(failedCallback!=null) {
                    failedCallback.run();
                }
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Asks for confirmation, then swaps the report button for a spinner until reportCorrection
     * finishes.
     */
    public void askReport() {
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBtnReport.setVisibility(View.INVISIBLE);
                mProgressReport.setVisibility(View.VISIBLE);
                reportCorrection();
            }
        });
    }

    /**
     * Reports the day's correction post. A non-empty response is the updated post, which replaces
     * mToday.postDTO and is redrawn before the success toast. An empty response or a network error
     * shows the unstable-network toast. The button and spinner are restored on every path.
     */
    public void reportCorrection() {
        JSONObject body = new JSONObject();
        try {
            body.put("postCd", mToday.postDTO.postCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_TODAY_CORRECTION_REPORT,
                body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !TextUtils.isEmpty(response)) {
                    final TodayPost post = new Gson().fromJson(response, new TypeToken<TodayPost>() {
                    }.getType());
                    mToday.postDTO = post;
                    initCorrection();

                    Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
                    mProgressReport.setVisibility(View.GONE);
                    mBtnReport.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    mProgressReport.setVisibility(View.GONE);
                    mBtnReport.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mProgressReport.setVisibility(View.GONE);
                mBtnReport.setVisibility(View.VISIBLE);
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Sends a like for the day's correction post with a spinner in place of the button. A
     * non-empty response replaces mToday.postDTO with the updated post and redraws the section
     * without a toast. An empty response or an error shows the unstable-network toast. The button
     * comes back on every path.
     */
    public void goodCorrection() {
        mProgressGood.setVisibility(View.VISIBLE);
        mBtnGood.setVisibility(View.INVISIBLE);

        JSONObject body = new JSONObject();
        try {
            body.put("postCd", mToday.postDTO.postCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_TODAY_CORRECTION_GOOD,
                body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !TextUtils.isEmpty(response)) {
                    final TodayPost post = new Gson().fromJson(response, new TypeToken<TodayPost>() {
                    }.getType());
                    mToday.postDTO = post;
                    initCorrection();

                    mProgressGood.setVisibility(View.GONE);
                    mBtnGood.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    mProgressGood.setVisibility(View.GONE);
                    mBtnGood.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mProgressGood.setVisibility(View.GONE);
                mBtnGood.setVisibility(View.VISIBLE);
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Same confirm-then-spinner step as askReport, for the day's translation request.
     */
    public void askTranslateReport() {
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                mBtnTranslateReport.setVisibility(View.INVISIBLE);
                mProgressTranslateReport.setVisibility(View.VISIBLE);
                reportTranslate();
            }
        });

    }

    /**
     * Reports the day's translation request by its translationReqCd. A non-empty response is
     * parsed as the updated request, replaces mToday.translationReqDTO and is redrawn. The report
     * button returns and the spinner hides on every outcome.
     */
    public void reportTranslate() {
        JSONObject body = new JSONObject();
        try {
            body.put("translationReqCd", mToday.translationReqDTO.translationReqCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_TODAY_TRANSLATE_REPORT,
                body.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !TextUtils.isEmpty(response)) {
                    final TodayTranslation translation= new Gson().fromJson(response, new TypeToken<TodayTranslation>() {
                    }.getType());
                    mToday.translationReqDTO = translation;
                    initTranslation();

                    Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
                    mBtnTranslateReport.setVisibility(View.VISIBLE);
                    mProgressTranslateReport.setVisibility(View.GONE);
                } else {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    mBtnTranslateReport.setVisibility(View.VISIBLE);
                    mProgressTranslateReport.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mBtnTranslateReport.setVisibility(View.VISIBLE);
                mProgressTranslateReport.setVisibility(View.GONE);
            }
        });

        mApp.getRequestQueue().add(request);
    }
}
