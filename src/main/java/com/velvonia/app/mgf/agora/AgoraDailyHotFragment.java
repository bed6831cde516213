/*
 * Shows one agora post with its optional poll and a paged list of opinions and their comments, and
 * lets the user vote, write an opinion with an optional image, translate the title and poll
 * choices, and post corrections of those translations. Loading is a chain of Volley requests, each
 * started from the previous one's response callback: setViewInfo fills mAgora, then
 * getDailyHotList and getVoteResult start, and the vote callback builds the header through
 * initListView and loads the first page through refreshListView. mAgora, mVotes, mAgoraCd, page
 * and mCurrentSliderPos are shared by these callbacks and by the click handlers, so any method
 * that reads mAgora must run after a setViewInfo response. The slider arrows move
 * mCurrentSliderPos through mAgoraCdList, and changeDailyHot reruns the whole chain for the newly
 * chosen post. Activities are launched through the parent fragment, and their results come back
 * through onActivityResult or through public setters that repeat its branches.
 */
package com.velvonia.app.mgf.agora;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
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
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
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
import com.velvonia.app.mgf.util.fab.ScrollDetector;
import com.android.volley.Request;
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
import java.util.ArrayList;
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
 * Serves as the click listener for its own header views and poll rows, and also receives the
 * adapter's callbacks for opinion deletion, opening an opinion popup, opening a correction view
 * and requesting a correction.
 */
public class AgoraDailyHotFragment extends Fragment implements View.OnClickListener,
	AgoraDetailAdapter.OnDeleteClickListener,
	AgoraDetailAdapter.OnAgoraPopupViewClickListener,
	AgoraDetailAdapter.OnCorrectionViewClickListener,
	AgoraDetailAdapter.OnCorrectionClickListener {
	/**
	 * Argument keys read in createView. A key that is missing from the arguments is read as -1.
	 */
	public static final String KEY_AGORA = "agoraCd";
	public static final String KEY_OPINION = "opinionCd";
	/**
	 * Request code for ImageCropActivity. onActivityResult and setCrop take the cropped file from
	 * its result.
	 */
	public static final int REQ_CODE_CROP = 0;
	/**
	 * Tag whose requests askCancelUploading cancels on the shared request queue.
	 */
	public static final int TAG_REQUEST_POST = 1;
	/**
	 * Sort codes sent as orderType in the list request. They are also stored as tags on the three
	 * sort tabs, so onClick can pass the tapped tab's code to changeOrderType.
	 */
	public static final String ORDER_TYPE_LIKES = "G";
	public static final String ORDER_TYPE_COMMENT = "C";
	public static final String ORDER_TYPE_LATEST = "L";
	/**
	 * Endpoints that receive POST requests through AutoLoginRequest. The daily-hot endpoint is
	 * used only while mAgoraCd is -1, and the view endpoint is used for a known code.
	 */
	public static final String URL_OPINION_WRITE = "https://api.talk.example:9002/agora/opinion/add";
	public static final String URL_OPINION_LIST = "https://api.talk.example:9002/agora/opinion/list";
	/**
	 * The first placeholder takes the agora code. The second takes the picture name for post
	 * images, or the choice seqNo for poll choice images.
	 */
	private static final String FORMAT_URL_AGORA_IMAGE = "https://cdn.talk.example/agora/%s/%s";
	private static final String FORMAT_URL_CHOICE_IMAGE = "https://cdn.talk.example/agora/poll/%s/%s";
	public static final int REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA = 1;
	private static final String URL_DAILY_HOT = "https://api.talk.example:9002/agora/dailyhot";
	private static final String URL_DAILY_CD = "https://api.talk.example:9002/agora/new/cd";
	private static final String URL_CORRECTION = "https://api.talk.example:9002/le/post/registration/common";
	public static final String URL_AGORA_VIEW = "https://api.talk.example:9002/agora/view";
	public static final String URL_VOTE = "https://api.talk.example:9002/agora/panel/vote";
	public static final String URL_VOTE_RESULT = "https://api.talk.example:9002/agora/panel/vote/result";
	public static final String URL_REPORT = "https://api.talk.example:9002/agora/accuse/add";
	/**
	 * Second tag key on each poll translate button, which holds the row's Poll holder. The
	 * button's plain tag holds its AgoraVote.
	 */
	public static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	public static final int REQ_CODE_SHOW_POPUP_VIEW = 50;
	public static final int REQ_TRANSLATE = 2;
	/**
	 * Tab ids compared with mCurrentTab. The list tab is the starting tab.
	 */
	private static final int TAB_WRITE = 1;
	private static final int TAB_LIST = 0;
	/**
	 * State of a translate button. DEFAULT means nothing is stored yet, so a tap buys a
	 * translation. CORRECTION means the stored translation differs from the original, so a tap
	 * offers a correction post. COMPLETE means a correction exists, so a tap opens it. SAME means
	 * the translation equals the original, and onClick has no branch for it.
	 */
	private static final int TRANS_TYPE_DEFAULT = 1;
	private static final int TRANS_TYPE_COMPLETE = 3;
	private static final int TRANS_TYPE_CORRECTION = 2;
	private static final int TRANS_TYPE_SAME = 4;
	/**
	 * -1 selects the daily-hot post. After each setViewInfo response it holds the code the server
	 * returned.
	 */
	public Long mAgoraCd;
	private String mCurrentOrderType = ORDER_TYPE_LATEST;
	private Context mContext;
	private RelativeLayout mContentBox;
	private RelativeLayout mBottomBox;
	private RelativeLayout mPollBox;
	private NetworkImageView mProfileImage;
	private TextView mReport;
	private TextView mName;
	private TextView mAge;
	private TextView mTopCategory;
	private RelativeLayout mInfoBox;
	private TextView mTitle;
	private TextView mComment;
	private TextView mVote;
	private TextView mTerms;
	private TextView mAgoraPublic;
	private TextView mPollCount;
	private LinearLayout mPoll;
	private RoundedNetworkImageView mImage;
	private LinearLayout mPollDual;
	private NetworkImageView mMyImage;
	private LocalImagePicker mLocalImagePicker;
	private ViewGroup mImageContainer;
	private View mLine;
	private TextView mMyName;
	private TextView mMyAge;
	private Button mBtnRemoveImage;
	private ImageButton mBtnTranslate;
	/**
	 * Post currently shown. changeDailyHot sets it to null, and it stays null until the next
	 * setViewInfo response.
	 */
	private AgoraDetail mAgora;
	private KEditText mOpinion;
	private TextView mOpinionLength;
	private CheckBox mRecommentOption;
	private Button mTranslate;
	private Button mOpinionWrite;
	private RelativeLayout mmOpinionListBox;
	private RelativeLayout mOpinionWriteBox;
	private RelativeLayout mOpinionWriteProgressBox;
	private ProgressBar mPostProgress;
	private TextView mOpinionGuide;
	private ListView mListView;
	private TextView mTabList;
	private TextView mTabWrite;
	private LinearLayout mAgoraOptionBox;
	private EmoticonLayout mEmoticonLayout;
	private ProgressBar mListEndProgress;
	private RelativeLayout mTakeCamera;
	private RelativeLayout mTakeGallery;
	private RelativeLayout mTakeKeyboard;
	private RelativeLayout mRootView;
	private LinearLayout mEmoticonBox;
	private ImageView mOpinionImage;
	private TextView mTakeKeyboardFlag;
	private AgoraDetailAdapter adapter;
	private View mHeaderView;
	private InputMethodManager mInputManager;
	private Account mAccount;
	/**
	 * Local store of translations and correction codes. Entries are looked up by item code and
	 * kind: agora, poll, opinion, comment or correction.
	 */
	private AgoraDb mAgoraDb;
	private TextView mOrderTypeComment;
	private TextView mOrderTypeLatest;
	private TextView mOrderTypeLike;
	/**
	 * Shared dialog that showProgressDlg shows and dismisses around correction posts.
	 */
	private ProgressBarDialog mProgDlg;
	/**
	 * Poll choice whose correction view was opened last. A deletion reported by that view resets
	 * this choice's correction code.
	 */
	private AgoraVote mVoteVlaue;
	private Poll mVotePoll;
	private TextView infoText;
	/**
	 * Opinion or comment whose correction view was opened last. A deletion result resets its
	 * opinion or comment code.
	 */
	private AgoraDetailSummary mAgoraDetailSummary;
	/**
	 * Cropped image attached to the next opinion. Null means the opinion is sent without an image
	 * part.
	 */
	private File mPickedImageFile;
	/**
	 * Length of the poll bar animation in ms. The runnable ticks every 30 ms, so 2000 / 30 gives
	 * 66 as the maximum frame count in integer division.
	 */
	private int ANIMATION_DURATION = 2000;
	/**
	 * Bar colours indexed by choice seqNo - 1. Only five are added, so seqNo must lie between 1
	 * and 5.
	 */
	private List<Integer> mPollColors = Lists.newArrayList();
	private int mCurrentTab = TAB_LIST;
	private int transType = TRANS_TYPE_DEFAULT;
	private List<AgoraVote> mVotes;
	/**
	 * Translate-button state of each poll choice, indexed by seqNo - 1 in the same way as
	 * mPollColors.
	 */
	private List<Integer> pollTransType = Lists.newArrayList();
	/**
	 * Set while the fragment is paused, so the global layout listener ignores keyboard changes.
	 */
	private boolean isPause = false;
	/**
	 * True while a vote request is pending. It blocks further votes and slider moves until the
	 * response or error clears it.
	 */
	private boolean isVoting = false;
	/**
	 * The user has already chosen a poll option. This blocks another vote and is required before
	 * an opinion can be written on a poll post.
	 */
	private boolean isMyChoose = false;
	/**
	 * True while the emoticon panel is shown in place of the soft keyboard. It decides which label
	 * and icon the toggle button shows.
	 */
	private boolean isEmoticonKeyboard = false;
	private boolean isUploading = false;
	/**
	 * Set to true after a deletion, a successful vote or a successful opinion post.
	 */
	private boolean isDataChanged = false;
	/**
	 * Participation conditions that the current post actually uses, computed in initListView and
	 * read by checkParticipationConditions.
	 */
	private boolean useOptionAge = false;
	private boolean useOptionCountry = false;
	private boolean useOptionGender = false;
	/**
	 * Whether the user meets the post's conditions. When false, the opinion box is disabled and
	 * voting or writing shows the not-conditions dialog.
	 */
	private boolean useMyOpinion = true;
	/**
	 * Guard that stops a second translate-cost dialog while one is being set up.
	 */
	private boolean isShowing = false;
	/**
	 * Animation state for each poll bar. One entry is appended per created poll view, and each
	 * runnable keeps the index of its own entry.
	 */
	private List<Boolean> mAnimating;
	private List<Integer> mStep;
	/**
	 * Next list page to request. refreshListView sends the current value and then increments it.
	 */
	private int page = 0;
	/**
	 * True during a changeDailyHot reload, so the arrow clicks are ignored.
	 */
	private boolean mIsLoading = false;
	private ProgressBar mProgress;
	private int mLastFirstVisibleItem;
	private ImageLoader mImageLoader;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	/**
	 * 0 means no category. Otherwise it is a 1-based index into mLocalCode, so catePos 2 sends
	 * mLocalCode.get(1).
	 */
	private int catePos = 0;
	/**
	 * Index of the shown post in mAgoraCdList. It is -1 when the post is not in that list.
	 */
	private int mCurrentSliderPos = 0;
	private ArrayList<String> mLocalCode = new ArrayList<>();
	/**
	 * Filled asynchronously by loadNationAndLanguageInfo. While it is null, country names show as
	 * "Unknown".
	 */
	private List<Country> mCountries;

	private List<Long> mAgoraCdList;
	/**
	 * Kept so that initKeyboard can remove the previous listener before it adds a new one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;
	/**
	 * Kept so that initListView can detach the previous watcher before it attaches a new one.
	 */
	private TextWatcher mOpinionWatcher;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
												 final Bundle savedInstanceState) {
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		return createView(inflater);
	}

	/**
	 * Binds the views, creates the adapter and starts the loading chain. The list itself is only
	 * filled once the chained requests have answered.
	 */
	private View createView(final LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.activity_agora_daily_hot, null);

		Bundle bundle = getArguments();
		// Without arguments mOpinionCd keeps its field default of 0, so no opinion popup is opened
		// later.
		if (bundle != null) {
			mAgoraCd = bundle.getLong(KEY_AGORA, -1);
			mOpinionCd = bundle.getLong(KEY_OPINION, -1);
		} else {
			mAgoraCd = -1l;
		}

		// Created before any poll view is built, because createAndAddPollView appends to both
		// lists.
		mAnimating = Lists.newArrayList();
		mStep = Lists.newArrayList();

		mAccount = Account.getSavedAccount(mContext);
		mAgoraDb = new AgoraDb(mContext);

		mProgDlg = new ProgressBarDialog(mContext);
		mImageLoader = ((TalkApp) mContext.getApplicationContext()).getImageLoader();

		mListView = (ListView) view.findViewById(R.id.list);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mEmoticonLayout = (EmoticonLayout) view.findViewById(R.id.emoticon_layout);
		mEmoticonBox = (LinearLayout) view.findViewById(R.id.emoticon_box);
		mEmoticonBox.bringToFront();

		mTakeKeyboard = (RelativeLayout) view.findViewById(R.id.take_keyboard);
		mTakeCamera = (RelativeLayout) view.findViewById(R.id.take_camera);
		mTakeGallery = (RelativeLayout) view.findViewById(R.id.take_gallery);

		mLeftArrow = (ImageView) view.findViewById(R.id.arrow_left);
		mRightArrow = (ImageView) view.findViewById(R.id.arrow_right);

		mTakeKeyboardFlag = (TextView) view.findViewById(R.id.take_keyboard_flag);
		infoText = (TextView) view.findViewById(R.id.info_text);
		// The header is inflated separately and added to the list, so the post and poll scroll
		// together with the opinions.
		mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.header_daily_hot, null);
		File cacheDir = new File("/agora/images/");
		// The picker's cache path is later joined to the app's files directory when a temporary
		// crop file is created.
		mLocalImagePicker = new LocalImagePicker((Activity) mContext, cacheDir.getAbsolutePath(), false);
		mTakeKeyboard.setOnClickListener(this);
		mTakeGallery.setOnClickListener(this);
		mTakeCamera.setOnClickListener(this);

		mRootView = (RelativeLayout) view.findViewById(R.id.main_layout);
		adapter = new AgoraDetailAdapter(mContext);
		adapter.setOnDeleteClickListener(this);
		adapter.setOnAgoraPopupViewClickListener(this);
		adapter.setOnCorrecionClickListener(this);
		adapter.setOnCorrecionViewClickListener(this);

		// The header is added before setAdapter, because older platform versions reject
		// addHeaderView after an adapter is set.
		mListView.addHeaderView(mHeaderView);
		mListView.setAdapter(adapter);
		mInputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Must run after mListView and adapter exist, because it adds the footer and sets the
		// adapter's close-to-end listener. It must also run before initListView, which fills the
		// header views it binds.
		initHeaderView(mHeaderView);

		// Runs independently of the chain. The country list is only needed when the info dialog is
		// opened.
		loadNationAndLanguageInfo();
		setViewInfo(new Runnable() {
			@Override
			public void run() {
				// Started inside the callback because its response reads mAgora.agoraCd. It runs
				// concurrently with getVoteResult.
				getDailyHotList(null);
				adapter.setAnonymous("N".equalsIgnoreCase(mAgora.profileOpenFlag));
				getVoteResult(new Runnable() {
					@Override
					public void run() {
						// The view setup waits for the vote results, because initListView builds
						// the poll rows from mVotes.
						initializeEmoticonLayout();
						initListView();
						initKeyboard();
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {
								// An opinion code passed in the arguments opens that opinion's
								// popup once the first page has loaded.
								if (mOpinionCd > 0) {
									agoraPopupView();
								}
								// Switches to the write tab when the first page comes back empty.
								if (mOpinionList == null || mOpinionList.size() == 0) {
									changeTab(TAB_WRITE);
								}
							}
						});
					}
				});
			}
		});

		return view;
	}

	/**
	 * Fetches the post. When a callback is given it runs in place of hiding the progress, so the
	 * callback must hide it itself. On error only the progress is hidden and the chain stops
	 * there.
	 */
	public void setViewInfo(final Runnable callback) {
		setLoading(true);

		JSONObject params = new JSONObject();
		try {
			params.put("agoraCd", mAgoraCd);
			// With no category this puts a null value, and org.json drops the key instead of
			// storing it.
			params.put("categoryCd", catePos > 0 ? mLocalCode.get(catePos - 1) : null);
		} catch (JSONException e) {
			setLoading(false);

			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			mAgoraCd == -1 ? URL_DAILY_HOT : URL_AGORA_VIEW,
			params.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				// Responses that arrive after the fragment is detached or being removed are
				// ignored, because they would touch views and a context that are gone.
				if (isDetached() || isRemoving()) {
					return;
				}

				mAgora = new Gson().fromJson(response, AgoraDetail.class);
				// Replaces -1 with the real code, so the vote, list and write requests that follow
				// target the shown post.
				mAgoraCd = mAgora.agoraCd;

				if (callback != null) {
					callback.run();
				} else {
					setLoading(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				setLoading(false);
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Fetches the codes of the daily-hot posts for the slider, filtered by the current category,
	 * and positions the slider within them.
	 */
	public void getDailyHotList(final Runnable callback) {
		setLoading(true);

		JSONObject params = new JSONObject();
		try {
			params.put("categoryCd", catePos > 0 ? mLocalCode.get(catePos - 1) : null);
		} catch (JSONException e) {
			setLoading(false);

			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			URL_DAILY_CD, params, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				if (isDetached() || isRemoving()) {
					return;
				}

				Type type = new TypeToken<List<Long>>() {
				}.getType();
				mAgoraCdList = new Gson().fromJson(response, type);

				// With a category chosen, the slider starts at the first code and reloads that
				// post. Without one it only locates the already loaded post: for the list [11, 12,
				// 13] and the shown code 12 the position is 1, so both arrows show. A code not in
				// the list gives -1 and hides both arrows.
				if (catePos > 0) {
					mCurrentSliderPos = 0;
					changeDailyHot(true);
				} else {
					mCurrentSliderPos = mAgoraCdList.indexOf(mAgora.agoraCd);

					changeDailyHot(false);
				}

				if (callback != null) {
					callback.run();
				} else {
					setLoading(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				setLoading(false);
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	private void loadNationAndLanguageInfo() {
		// The Handler is built in createView on the main thread, so handleMessage runs there. A
		// null msg.obj is treated as a failed fetch.
		LocaleUtil.fetchCountry(mContext, new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if (msg.obj == null) {
					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
				} else {
					mCountries = (List<Country>) msg.obj;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds the header's views and listeners and sets up the footer, the scroll arrows and lazy
	 * paging.
	 */
	private void initHeaderView(final View view) {
		mContentBox = (RelativeLayout) view.findViewById(R.id.agora_image_box);
		mProfileImage = (NetworkImageView) view.findViewById(R.id.profile_img);
		mProfileImage.setErrorImageResId(R.drawable.ic_launcher);
		mProfileImage.setDefaultImageResId(R.drawable.ic_launcher);
		mReport = (TextView) view.findViewById(R.id.report);
		mReport.setOnClickListener(this);
		mName = (TextView) view.findViewById(R.id.name);
		mAge = (TextView) view.findViewById(R.id.age);
		mLine = view.findViewById(R.id.line1);
		mTopCategory = (TextView) view.findViewById(R.id.category);
		mBottomBox = (RelativeLayout) view.findViewById(R.id.agora_bottom_box);
		mInfoBox = (RelativeLayout) view.findViewById(R.id.info_box);
		mInfoBox.setOnClickListener(this);
		mPollBox = (RelativeLayout) view.findViewById(R.id.agora_poll_box);
		mPollCount = (TextView) view.findViewById(R.id.agora_poll_count);
		mPollCount.setOnClickListener(this);
		mPoll = (LinearLayout) view.findViewById(R.id.agora_poll);
		mPollDual = (LinearLayout) view.findViewById(R.id.agora_poll_dual);
		mImage = (RoundedNetworkImageView) view.findViewById(R.id.agora_image);
		mTitle = (TextView) view.findViewById(R.id.agora_title);
		mComment = (TextView) view.findViewById(R.id.agora_comments);
		mVote = (TextView) view.findViewById(R.id.agora_votes);
		mTerms = (TextView) view.findViewById(R.id.agora_terms);
		mAgoraPublic = (TextView) view.findViewById(R.id.agora_public);
		mPostProgress = (ProgressBar)view.findViewById(R.id.progress_post);
		// Container of the write controls. setPosting swaps it with the upload progress bar.
		mOpinionWriteProgressBox = (RelativeLayout)view.findViewById(R.id.opinion_write_box);

		mBtnTranslate = (ImageButton) view.findViewById(R.id.title_translate);
		mOrderTypeComment = (TextView) view.findViewById(R.id.list_tab_comment);
		mOrderTypeLatest = (TextView) view.findViewById(R.id.list_tab_latest);
		mOrderTypeLike = (TextView) view.findViewById(R.id.list_tab_like);
		mOrderTypeLike.setTag(AgoraDailyHotFragment.ORDER_TYPE_LIKES);
		mOrderTypeComment.setTag(AgoraDailyHotFragment.ORDER_TYPE_COMMENT);
		mOrderTypeLatest.setTag(AgoraDailyHotFragment.ORDER_TYPE_LATEST);
		mOrderTypeLike.setOnClickListener(this);
		mOrderTypeComment.setOnClickListener(this);
		mOrderTypeLatest.setOnClickListener(this);
		// Matches the default order type, which is latest.
		mOrderTypeLatest.setSelected(true);

		mPostProgress.setVisibility(View.GONE);

		mOpinionImage = (ImageView) view.findViewById(R.id.opinion_image);
		mImageContainer = (ViewGroup) view.findViewById(R.id.image_container);
		mBtnRemoveImage = (Button) view.findViewById(R.id.btn_remove_image);
		mBtnRemoveImage.setOnClickListener(this);
		mAgoraOptionBox = (LinearLayout) view.findViewById(R.id.agora_opinion_box);
		mTabList = (TextView) view.findViewById(R.id.tab_agora_opinion);
		mTabWrite = (TextView) view.findViewById(R.id.tab_opinion_write);
		mmOpinionListBox = (RelativeLayout) view.findViewById(R.id.opinion_list_box);
		mOpinionWriteBox = (RelativeLayout) view.findViewById(R.id.opinion_list_write_box);
		mOpinionGuide = (TextView) view.findViewById(R.id.opinion_guide);
		mMyImage = (NetworkImageView) view.findViewById(R.id.my_img);
		mMyName = (TextView) view.findViewById(R.id.my_name);
		mMyAge = (TextView) view.findViewById(R.id.my_age);
		mTranslate = (Button) view.findViewById(R.id.translate);
		mOpinion = (KEditText) view.findViewById(R.id.comment);
		mOpinionLength = (TextView) view.findViewById(R.id.comment_length);
		mRecommentOption = (CheckBox) view.findViewById(R.id.recomment_option);
		mOpinionWrite = (Button) view.findViewById(R.id.btn_write_comment);
		mBtnTranslate = (ImageButton) view.findViewById(R.id.title_translate);

		mLeftArrow.setOnClickListener(this);
		mRightArrow.setOnClickListener(this);
		mBtnTranslate.setOnClickListener(this);

		// Footer spinner shown only while the next page is being fetched.
		mListEndProgress = new ProgressBar(mContext);
		mListView.addFooterView(mListEndProgress);
		mListEndProgress.setVisibility(View.GONE);

		mTabList.setOnClickListener(this);
		mTabWrite.setOnClickListener(this);
		mTranslate.setOnClickListener(this);
		mOpinionWrite.setOnClickListener(this);
		mInfoBox.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
															final long id) {
			}
		});

		// Arrows reappear on a downward scroll according to the slider position: the left arrow
		// only when the position is above 0, the right arrow when it is 0 or more. An upward
		// scroll hides both arrows.
		mListView.setOnTouchListener(new ScrollDetector(mContext) {
			@Override
			public void onScrollDown() {
				if (mLeftArrow.getVisibility() != View.VISIBLE && mCurrentSliderPos > 0) {
					mLeftArrow.setVisibility(View.VISIBLE);
				}
				if (mRightArrow.getVisibility() != View.VISIBLE && mCurrentSliderPos >= 0) {
					mRightArrow.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScrollUp() {
				if (mLeftArrow.getVisibility() == View.VISIBLE) {
					mLeftArrow.setVisibility(View.GONE);
				}
				if (mRightArrow.getVisibility() == View.VISIBLE) {
					mRightArrow.setVisibility(View.GONE);
				}
			}
		});

		// Called by the adapter as the list nears its end. It fetches the next page with the
		// footer spinner and hides the spinner when the page has arrived.
		adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
			@Override
			public boolean onCloseToEnd(final long id, final int position) {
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

		// Five bar colours, picked by choice seqNo - 1.
		mPollColors.add(R.color.agora_tab_1);
		mPollColors.add(R.color.agora_tab_2);
		mPollColors.add(R.color.agora_tab_3);
		mPollColors.add(R.color.agora_tab_4);
		mPollColors.add(R.color.agora_tab_5);
	}

	@Override
	public void onClick(final View v) {
		// Dispatches by view id. Poll rows and their translate buttons are created in
		// createAndAddPollView with this fragment as their listener.
		switch (v.getId()) {
			case R.id.btn_remove_image:
				mPickedImageFile = null;
				mOpinionImage.setImageResource(R.drawable.ic_profile_default);
				mImageContainer.setVisibility(View.GONE);
				break;
			case R.id.graph_rel_box:
				// The row's tag is the choice seqNo. A vote is allowed only when no vote is
				// pending and the user has not chosen yet, and ineligible users get the
				// not-conditions dialog instead.
				if (!isVoting && !isMyChoose) {
					if (!useMyOpinion) {
						showNotConditionsDialog();
						break;
					}
					askVote(Integer.parseInt(v.getTag().toString()));
				}
				break;
			case R.id.tab_agora_opinion:
				changeTab(TAB_LIST);
				break;
			case R.id.tab_opinion_write:
				changeTab(TAB_WRITE);
				break;
			case R.id.translate:
				// Opens the translator with the draft. The REQ_TRANSLATE result replaces the
				// draft.
				translate(mOpinion.getText().toString());
				break;
			case R.id.take_keyboard:
				// Toggles between the emoticon panel and the soft keyboard. The button's icon and
				// label always name the input that is not showing.
				if (isEmoticonKeyboard) {
					mEmoticonLayout.hide();
					mInputManager.showSoftInput(mOpinion, InputMethodManager.SHOW_FORCED);
					isEmoticonKeyboard = false;
					mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
						mContext.getResources().getIdentifier("ic_emoticon_white",
							"drawable", mContext.getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(mContext.getString(R.string.emoticon));
				} else {
					mEmoticonLayout.show();
					mInputManager.hideSoftInputFromWindow(mOpinion.getWindowToken(), 0);
					isEmoticonKeyboard = true;
					mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
						mContext.getResources().getIdentifier("ic_keyboard_white",
							"drawable", mContext.getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(mContext.getString(R.string.keyboard));
				}
				break;
			case R.id.take_gallery:
				mLocalImagePicker.pickImage(getParentFragment());
				break;
			case R.id.take_camera:
				mLocalImagePicker.cameraCapture(getParentFragment());
				break;
			case R.id.list_tab_latest:
			case R.id.list_tab_comment:
			case R.id.list_tab_like:
				changeOrderType(v.getTag().toString());
				break;
			case R.id.agora_poll_count:
				Intent intent = new Intent(mContext, AgoraStatsPopupActivity.class);
				// The stats popup receives the whole post serialised as JSON.
				intent.putExtra("agora", new Gson().toJson(mAgora));
				startActivity(intent);
				break;
			case R.id.btn_write_comment:
				checkPenalty();
				break;
			case R.id.report:
				askReport();
				break;
			case R.id.info_box:
				showInfoDialog();
				break;
			case R.id.opinion_translate:
				AgoraVote vote = (AgoraVote) v.getTag();
				Poll poll = (Poll) v.getTag(R.id.view_holder);
				// The choice's state at seqNo - 1 decides the action: translate, offer a
				// correction, or open an existing correction. A choice in the SAME state does
				// nothing.
				if (pollTransType.get(vote.seqNo - 1) == TRANS_TYPE_DEFAULT) {
					pollContentTranslate(poll, vote);
				} else if (pollTransType.get(vote.seqNo - 1) == TRANS_TYPE_CORRECTION) {
					correctPoll(poll, vote);
				} else if (pollTransType.get(vote.seqNo - 1) == TRANS_TYPE_COMPLETE) {
					// Remembered so that a deletion reported by the correction view can reset this
					// choice.
					mVoteVlaue = vote;
					mVotePoll = poll;
					startCorrectionViewActivity(mAgoraDb.get(vote.pollCd, AgoraDb.TYPE_POLL).correctionCd);
				}
				break;
			case R.id.title_translate:
				if (transType == TRANS_TYPE_DEFAULT) {
					contentTranslate();
				} else if (transType == TRANS_TYPE_CORRECTION) {
					correctionTitle();
				} else if (transType == TRANS_TYPE_COMPLETE) {
					startCorrectionViewActivity(mAgoraDb.get(mAgoraCd, AgoraDb.TYPE_AGORA).correctionCd);
				}
				break;
			case R.id.arrow_left:
				if (!mIsLoading && !isVoting) {
					// The new position is checked against the list in changeDailyHot. For a list
					// of size 3, moving right from position 2 gives 3, so the list is hidden and
					// the info text shows instead.
					mCurrentSliderPos--;

					changeDailyHot(true);
				}
				break;
			case R.id.arrow_right:
				if (!mIsLoading && !isVoting) {
					mCurrentSliderPos++;

					changeDailyHot(true);
				}
				break;
		}
	}

	/**
	 * Switches between the opinion list and the write box. Selecting the current tab again does
	 * nothing.
	 */
	private void changeTab(final int tab) {
		if (tab == mCurrentTab) {
			return;
		}

		// The paddings are saved first because setting a background drawable replaces the view's
		// padding with the drawable's padding. They are restored at the end.
		int paddingLeft = mTabList.getPaddingLeft();
		int paddingTop = mTabList.getPaddingTop();
		int paddingRight = mTabList.getPaddingRight();
		int paddingBottom = mTabList.getPaddingBottom();
		if (tab == TAB_LIST) {
			mOpinionWriteBox.setVisibility(View.GONE);
			mmOpinionListBox.setVisibility(View.VISIBLE);

			mTabList.setBackgroundDrawable(mContext.getResources().
				getDrawable(R.drawable.shape_agora_tab_left_white));
			mTabWrite.setBackgroundDrawable(mContext.getResources().
				getDrawable(R.drawable.shape_agora_tab_right_gray));
			mCurrentTab = TAB_LIST;
			// The list tab always reloads from page 0 with the full progress shown.
			page = 0;
			mEmoticonLayout.hide();
			mEmoticonBox.setVisibility(View.GONE);
			mInputManager.hideSoftInputFromWindow(mOpinion.getWindowToken(), 0);
			mInputManager.showSoftInput(mOpinion, InputMethodManager.SHOW_FORCED);
			isEmoticonKeyboard = false;
			mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
				mContext.getResources().getIdentifier("ic_emoticon_white",
					"drawable", mContext.getPackageName()), 0, 0, 0);
			mTakeKeyboardFlag.setText(mContext.getString(R.string.emoticon));

			refreshListView(true, false, null);
		} else {
			// The write tab empties the list, so returning to the list tab starts from a fresh
			// first page.
			adapter.setItems(null);
			adapter.notifyDataSetChanged();

			mOpinionWriteBox.setVisibility(View.VISIBLE);
			mmOpinionListBox.setVisibility(View.GONE);

			mTabList.setBackgroundDrawable(mContext.getResources().
				getDrawable(R.drawable.shape_agora_tab_left_gray));
			mTabWrite.setBackgroundDrawable(mContext.getResources().
				getDrawable(R.drawable.shape_agora_tab_right_white));
			mCurrentTab = TAB_WRITE;
		}
		mTabList.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		mTabWrite.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public void onPause() {
		// mInputManager is null until createView has run, so the views are only touched once they
		// exist.
		if (mInputManager != null) {
			mInputManager.hideSoftInputFromWindow(mOpinion.getWindowToken(), 0);
			mEmoticonBox.setVisibility(View.GONE);
			mEmoticonLayout.hide();
		}
		isPause = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		isPause = false;
		super.onResume();
	}

	private void initializeEmoticonLayout() {
		// Rebinds the emoticon panel to the opinion box. This is repeated on every post reload.
		mOpinion.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override
			public void onImeBack(final KEditText v, final String text) {
				if (mInputManager.isActive()) {
					if (!mEmoticonLayout.isShowing()) {
						mEmoticonLayout.hide();
						mInputManager.hideSoftInputFromWindow(mOpinion.getWindowToken(), 0);
					}
				}
			}
		});
		mEmoticonLayout.setEditText(mOpinion);
		mEmoticonLayout.setImageFeaturesVisibility(false);
		mOpinion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				mEmoticonLayout.setEditText((EditText) v);
			}
		});
		// When the panel closes, the toggle button's icon and label are reset to offer emoticons
		// again.
		mEmoticonLayout.setOnEmoticonLayoutClosed(new EmoticonLayout.OnEmoticonLayoutClosed() {
			@Override
			public void onEmoticonLayoutClosed(final EmoticonLayout layout) {
				if (mEmoticonLayout.isShowing()) {
					mEmoticonLayout.hide();
					mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
						mContext.getResources().getIdentifier("ic_emoticon_white",
							"drawable", mContext.getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(mContext.getString(R.string.emoticon));
				}
			}
		});
	}

	private void translate(String original) {
		Intent intent = new Intent(mContext, TranslatorActivity.class);
		intent.putExtra("translate_input", original);

		getParentFragment().startActivityForResult(intent, REQ_TRANSLATE);
	}

	/**
	 * Detects the soft keyboard from layout changes. It shows the emoticon toolbar and hides the
	 * ad while the keyboard is up.
	 */
	private void initKeyboard() {
		// Removes the listener from a previous post, so reloads do not stack listeners on the root
		// view.
		if (mKeyboardListener != null) {
			mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardListener);
		}
		mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (isPause) {
					return;
				}
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = mRootView.getRootView().getHeight();
				// 키보드 크기 계산
				double keypadHeight = screenHeight - r.bottom;


				// The keyboard counts as open when the gap exceeds 15% of the root height. For a
				// height of 2000 and a frame bottom of 1300, the gap of 700 is above 300, so it
				// counts as open.
				if (keypadHeight > screenHeight * 0.15) {
					mEmoticonBox.setVisibility(View.VISIBLE);
					((MainActivity) mContext).hideAd();
					if (isEmoticonKeyboard) {
						isEmoticonKeyboard = false;
						mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
							mContext.getResources().getIdentifier("ic_emoticon_white",
								"drawable", mContext.getPackageName()), 0, 0, 0);
						mTakeKeyboardFlag.setText(mContext.getString(R.string.emoticon));
					}
				} else {
					// When the keyboard closes, the toolbar and ad are restored unless the
					// emoticon panel took the keyboard's place, in which case the toggle offers
					// the keyboard instead.
					if (!mEmoticonLayout.isShowing()) {
						((MainActivity) mContext).showAd();
						mEmoticonBox.setVisibility(View.GONE);
					} else {
						isEmoticonKeyboard = true;
						mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
							mContext.getResources().getIdentifier("ic_keyboard_white",
								"drawable", mContext.getPackageName()), 0, 0, 0);
						mTakeKeyboardFlag.setText(mContext.getString(R.string.keyboard));
					}
				}
			}
		};
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
	}

	/**
	 * Fills the header from mAgora, mVotes and mAccount, builds the poll rows and resets the write
	 * box. It requires mAgora to be loaded.
	 */
	private void initListView() {
		// User id 0 is shown under the app name, with no report button, no age and no profile
		// link.
		if (mAgora.userId == 0) {
			// Pointing the image view at a placeholder URL replaces any pending load from a
			// previous post before the image is cleared.
			mProfileImage.setImageUrl("http:/", mImageLoader);
			mProfileImage.setImageResource(0);
			mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mName.setText(mContext.getString(R.string.app_name));
			mReport.setVisibility(View.GONE);
			mAge.setText("");
			mProfileImage.setOnClickListener(null);
		} else {
			mProfileImage.setImageUrl(String.format("https://cdn.talk.example/userProfile" +
				"/%s/photo_thumb", mAgora.userId), mImageLoader);
			mProfileImage.setDefaultImageResId(R.drawable.ic_profile_default);
			mName.setText(mAgora.name);
			makeUserStoryLinkable(mProfileImage);
			// The report button is hidden on the user's own post.
			if (mAgora.userId.equals(mAccount.userId)) {
				mReport.setVisibility(View.GONE);
			} else {
				mReport.setVisibility(View.VISIBLE);
			}
			if (mAgora.nation != null) {
				// The flag drawable is looked up by the lower-cased nation code. An unknown code
				// makes getIdentifier return 0, which shows no drawable.
				mName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mAgora.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
			} else {
				mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			if (mAgora.birthday != null && mAgora.birthday != 0) {
				mAge.setText(DateUtil.getAge(mAgora.birthday));
			}
		}
		mImage.setImageUrl("http:/", mImageLoader);
		mImage.setImageResource(0);
		// A post without a picture shows the drawable named after its lower-cased category code.
		if (mAgora.picNm == null) {
			int resId = mContext.getResources().getIdentifier(mAgora.categoryCd.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
			mImage.setImageResource(resId);
		} else {
			mImage.setImageUrl(String.format(FORMAT_URL_AGORA_IMAGE, mAgora.agoraCd, mAgora.picNm), mImageLoader);
		}

		updateMessage();
		mComment.setText(String.valueOf(mAgora.opinionCnt));
		if ("Y".equalsIgnoreCase(mAgora.pollFlag)) {
			mVote.setText(String.valueOf(mAgora.panelCnt));
			mVote.setVisibility(View.VISIBLE);
		} else {
			mVote.setVisibility(View.GONE);
		}
		mTopCategory.setText(getAgoraCategoryName(mAgora.categoryCd));
		if ("Y".equalsIgnoreCase(mAgora.panelConditionFlag)) {
			StringBuffer tempTerms = new StringBuffer();
			if (mAgora.country != null && !mAgora.country.trim().isEmpty()) {
				tempTerms.append(mContext.getString(R.string.country) + ", ");
				useOptionCountry = true;
			} else {
				useOptionCountry = false;
			}
			// Age counts as a condition only when both bounds are present and narrower than 0 to
			// 100. For example, 20 to 100 counts.
			if (mAgora.ageStart != null && mAgora.ageEnd != null &&
				(mAgora.ageStart > 0 || mAgora.ageEnd < 100)) {
				tempTerms.append(mContext.getString(R.string.age) + ", ");
				useOptionAge = true;
			} else {
				useOptionAge = false;
			}
			// "A" is the gender value meaning everyone, so any other value restricts
			// participation.
			if (!mAgora.genderFlag.equalsIgnoreCase("A")) {
				tempTerms.append(mContext.getString(R.string.gender) + ", ");
				useOptionGender = true;
			} else {
				useOptionGender = false;
			}
			// Cuts the trailing ", ". If panelConditionFlag is "Y" but none of country, age or
			// gender applies, the buffer is empty and the text falls back to everyone.
			mTerms.setText(tempTerms.length() >= 2 ? tempTerms.toString().substring(0, tempTerms.length() - 2)
				: mContext.getString(R.string.everyone));
			// Eligibility is recomputed only for posts with conditions. Otherwise useMyOpinion
			// keeps its value, which starts true and is reset to true by changeDailyHot.
			useMyOpinion = checkParticipationConditions();
		} else {
			mTerms.setText(mContext.getString(R.string.everyone));
		}
		// The anonymous label and its separator show only when the author's profile is not open.
		if ("Y".equalsIgnoreCase(mAgora.profileOpenFlag)) {
			mLine.setVisibility(View.GONE);
			mAgoraPublic.setVisibility(View.GONE);
		} else {
			mLine.setVisibility(View.VISIBLE);
			mAgoraPublic.setVisibility(View.VISIBLE);
		}
		// Poll rows are built only when the vote results have loaded.
		if ("Y".equalsIgnoreCase(mAgora.pollFlag) && mVotes != null) {
			mPollBox.setVisibility(View.VISIBLE);
			mPoll.removeAllViews();
			mPollDual.removeAllViews();
			View pollView;
			// Fewer than three image choices use the side-by-side layout. Every other poll uses
			// the stacked layout.
			if (mVotes.size() < 3 && mAgora.pollChoiceType.equalsIgnoreCase("I")) {
				mPollDual.setVisibility(View.VISIBLE);
				for (AgoraVote vote : mVotes) {
					// add at seqNo - 1 requires that index to be no larger than the list size, so
					// the votes must arrive ordered by seqNo.
					pollTransType.add(vote.seqNo - 1, TRANS_TYPE_DEFAULT);
					// Any choice marked as the user's own locks voting and allows an opinion to be
					// written.
					if ("Y".equalsIgnoreCase(vote.myChoiceYN)) {
						isMyChoose = true;
					}
					pollView = createAndAddPollView(vote, R.layout.row_agora_detail_option_dual);
					mPollDual.addView(pollView);
				}
			} else {
				mPoll.setVisibility(View.VISIBLE);
				for (AgoraVote vote : mVotes) {
					pollTransType.add(vote.seqNo - 1, TRANS_TYPE_DEFAULT);
					if ("Y".equalsIgnoreCase(vote.myChoiceYN)) {
						isMyChoose = true;
					}
					pollView = createAndAddPollView(vote, R.layout.row_agora_detail_option);
					mPoll.addView(pollView);
				}
			}
			mPollCount.setText(mContext.getString(R.string.vote_results, String.valueOf(mAgora.panelCnt)));
		} else {
			// Without a poll, the guide that shows the user's chosen option is hidden as well.
			mPollBox.setVisibility(View.GONE);
			mPoll.setVisibility(View.GONE);
			mPollDual.setVisibility(View.GONE);
			mOpinionGuide.setVisibility(View.GONE);
		}

		mMyImage.setImageUrl(String.format("https://cdn.talk.example/userProfile" +
			"/%s/photo_thumb", mAccount.userId), mImageLoader);
		mMyImage.setDefaultImageResId(R.drawable.ic_profile_default);
		mMyName.setText(mAccount.name);
		if (mAccount.nation != null) {
			mMyName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(mAccount.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
		} else {
			mMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// A birthday of 0 means it is not set, so the age label is left unchanged.
		if (mAccount.birthday != 0) {
			mMyAge.setText(DateUtil.getAge(mAccount.birthday));
		}
		// Ineligible users get a disabled box whose hint explains why.
		if (!useMyOpinion) {
			mOpinion.setEnabled(false);
			mOpinion.setHint(mContext.getString(R.string.not_conditions));
			mOpinion.setHintTextColor(mContext.getResources().getColor(R.color.agora_tab_2));
		} else {
			mOpinion.setEnabled(true);
			mOpinion.setHint(mContext.getString(R.string.hint_opinion));
			mOpinion.setHintTextColor(mContext.getResources().getColor(R.color.le_hint));
		}
		mTabList.setText(mContext.getString(R.string.opinion, String.valueOf(mAgora.opinionCnt)));
		mOpinionLength.setText("(0/500)");
		if (mOpinionWatcher != null) {
			mOpinion.removeTextChangedListener(mOpinionWatcher);
		}
		// Limits the opinion to 500 characters, counted after trimming and with newlines removed.
		mOpinionWatcher = new TextWatcher() {
			String strCur;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// If the text exceeds the limit it is rolled back to the copy taken before the
				// edit. For example, 498 characters plus a pasted 5 gives 503, so the 498 are
				// restored. setText re-enters this watcher with the restored text, which then
				// updates the counter.
				int len = s.toString().trim().replace("\n", "").length();
				if (len > 500) {
					mOpinion.setText(strCur);
					Toast.makeText(mContext, mContext.getResources().getString(R.string.sentence_chars), Toast.LENGTH_SHORT).show();
				} else {
					mOpinionLength.setText(String.format("(%d/%d)", len, 500));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				strCur = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		mOpinion.addTextChangedListener(mOpinionWatcher);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results that reach this fragment directly. Each branch is selected by the
		// request code and usually by RESULT_OK as well.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_TRANSLATE && resultCode == Activity.RESULT_OK) {
			mOpinion.setText(data.getStringExtra("translate_result"));
			mOpinion.setSelection(mOpinion.length());
		} else if (requestCode == REQ_CODE_CROP && resultCode == Activity.RESULT_OK) {
			// The cropped file path comes from the extra and the preview comes from the result
			// URI. The container is brought forward so it sits above the write box.
			String mFilePath = data.getStringExtra("image_output_file_path");
			Uri mImageUri = data.getData();
			mPickedImageFile = new File(mFilePath);
			mOpinionImage.setImageURI(mImageUri);
			mImageContainer.setVisibility(View.VISIBLE);
			mImageContainer.bringToFront();
			mBtnRemoveImage.bringToFront();
		} else if (requestCode == REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA &&
			resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
			if (mAgoraDb.isOpened()) {
				long id = data.getLongExtra("itemId", -1);
				AgoraTranslated agoraTranslated = mAgoraDb.get(id, AgoraDb.TYPE_CORRECTION);
				if (agoraTranslated.agoraCd > 0) {
					mAgoraDb.updateCorrection(AgoraDb.TYPE_AGORA, mAgoraCd, -1l);
					updateMessage();
				} else if (agoraTranslated.pollCd > 0) {
					// Poll corrections are reset through the choice remembered when the view was
					// opened. Opinion and comment corrections use mAgoraDetailSummary.
					if (mVoteVlaue != null) {
						mAgoraDb.updateCorrection(AgoraDb.TYPE_POLL, mVoteVlaue.pollCd, -1l);
						updateMessage(mVotePoll, mVoteVlaue);
					}
				} else if (agoraTranslated.opinionCd > 0) {
					mAgoraDb.updateCorrection(AgoraDb.TYPE_OPINION, mAgoraDetailSummary.opinionCd, -1l);
					adapter.notifyDataSetChanged();
				} else if (agoraTranslated.commentCd > 0) {
					mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, mAgoraDetailSummary.commentCd, -1l);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == REQ_CODE_SHOW_POPUP_VIEW && resultCode == Activity.RESULT_OK) {
			// The popup returns an opinion's new comment count. Only the matching row is updated,
			// and a -1 in either extra skips the update.
			int opiCnt = data.getIntExtra("commentCnt", -1);
			long opiCd = data.getLongExtra("opinionCd", -1);
			if (opiCnt != -1 && opiCd != -1) {
				for (AgoraDetailSummary adsm : adapter.getItems()) {
					if (adsm.opinionCd.equals(opiCd)) {
						adsm.commentCnt = opiCnt;
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		} else {
			// Every other request code is treated as a picker result. A picked image is sent to
			// crop with a new temporary output file, and the crop result returns as REQ_CODE_CROP.
			mLocalImagePicker.handleResult(requestCode, resultCode, data,
				new LocalImagePicker.OnImagePickedListener() {
					@Override
					public void onImagePicked(File imageFile) {
						if (imageFile == null) {
							Toast.makeText(mContext, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
							return;
						}
						File cacheDir = new File(mContext.getFilesDir(), mLocalImagePicker.getCacheDirPath());
						File tempImageFile = LocalImagePicker.createTempImageFile(cacheDir);

						Intent cropIntent = new Intent(mContext, ImageCropActivity.class);
						cropIntent.putExtra("image_input_file_path", imageFile.getAbsolutePath());
						cropIntent.putExtra("image_output_file_path", tempImageFile.getAbsolutePath());
						getParentFragment().startActivityForResult(cropIntent, REQ_CODE_CROP);
					}
				});
		}
	}

	/**
	 * Fetches one page of opinions for mAgoraCd in the current order. The first page replaces the
	 * adapter's items and later pages are appended. With resetIfNoMoreItems set and showProgress
	 * clear, it only hides the loading state and sends nothing.
	 */
	public synchronized void refreshListView(final boolean showProgress, final boolean resetIfNoMoreItems,
																					 final Runnable callback) {
		if (showProgress) {
			setLoading(true);
		}
		if (resetIfNoMoreItems && !showProgress) {
			setLoading(false);
		} else {
			JSONObject params = new JSONObject();
			// argPage records the page being requested, so the response can tell a first page from
			// a later one after page has moved on.
			final int argPage = page;
			try {
				params.put("agoraCd", mAgoraCd);
				// The post-increment sends the current page and then advances it. With page at 0,
				// the request asks for 0 and page becomes 1.
				params.put("page", page++);
				params.put("orderType", mCurrentOrderType);
			} catch (JSONException e) {
				setLoading(false);

				e.printStackTrace();
			}

			AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				URL_OPINION_LIST, params.toString(), new Response.Listener<String>() {
				@Override
				public void onResponse(final String response) {
					if (isDetached() || isRemoving()) {
						return;
					}

					setLoading(false);

					Type type = new TypeToken<List<AgoraDetailSummary>>() {
					}.getType();
					List<AgoraDetailSummary> tempOpinions = new Gson().fromJson(response, type);
					List<AgoraDetailSummary> opinionList = Lists.newArrayList();

					// Flattens each opinion followed by its comments into one list. The type tags
					// set here are what oCorrectionClick uses to choose the opinion or comment
					// path.
					for (AgoraDetailSummary opinion : tempOpinions) {
						AgoraDetailSummary container = new AgoraDetailSummary();
						opinion.type = "opinion";
						opinionList.add(opinion);
						if (opinion.opinionCommentList != null && opinion.opinionCommentList.size() > 0) {
							for (AgoraDetailSummary comment : opinion.opinionCommentList) {
								comment.type = "comment";
								opinionList.add(comment);
							}
						}
					}
					// mOpinionList holds only the newest page. The createView callback reads it to
					// decide whether to open the write tab.
					mOpinionList = opinionList;

					// The callback runs before the adapter is updated.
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
						// An empty page tells the adapter that there are no more items to load.
						adapter.setHasMoreItemsEnd(false);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError error) {
					setLoading(false);

					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();

					// Steps page back so the next call retries the failed page. The adapter stays
					// attached.
					page--;
				}
			});
			((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
		}
	}

	/**
	 * The progress spinner and the list are shown exclusively, so the list is hidden while
	 * loading.
	 */
	private void setLoading(boolean isLoading) {
		mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	private void makeUserStoryLinkable(final View view) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = null;
				// Tapping the author's image opens the user's own page for their own post, or the
				// author's story with their id otherwise.
				if (mAccount.userId != null && mAccount.userId.equals(mAgora.userId)) {
					intent = new Intent(mContext, MyPageActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", mAgora.userId);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Looks up the category name through two parallel resource arrays. The name is read one
	 * position after the code's position, so the code at position 0 yields categoryArr[1]. An
	 * unmatched code returns "Unknown".
	 */
	private String getAgoraCategoryName(final String categoryCode) {
		String[] categoryCodeArr = mContext.getResources().getStringArray(R.array.agora_category_code);
		String[] categoryArr = mContext.getResources().getStringArray(R.array.agora_category);
		String categoryName;
		int index = 0;
		for (String item : categoryCodeArr) {
			if (item.equals(categoryCode)) {
				categoryName = categoryArr[++index];
				return categoryName;
			} else {
				++index;
			}
		}
		return "Unknown";
	}

	/**
	 * Loads the poll's choices and counts into mVotes and then runs the callback. On error it
	 * hides the progress and shows a toast, and the callback is not run.
	 */
	private void getVoteResult(final Runnable callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("agoraCd", mAgoraCd);
		} catch (JSONException e) {
			setLoading(false);

			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			URL_VOTE_RESULT, params.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				if (isDetached() || isRemoving()) {
					return;
				}

				Type type = new TypeToken<List<AgoraVote>>() {
				}.getType();
				mVotes = new Gson().fromJson(response, type);
				if (callback != null) {
					callback.run();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				setLoading(false);

				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	@Override
	public void onDeleteClicked(final int opinionCnt) {
		isDataChanged = true;

		mAgora.opinionCnt = opinionCnt;
		mComment.setText(String.valueOf(mAgora.opinionCnt));
		mTabList.setText(mContext.getString(R.string.opinion, String.valueOf(mAgora.opinionCnt)));
	}

	@Override
	public void onAgoraPopupViewClick(AgoraDetailSummary ads) {
		// Opening an opinion requires either meeting the conditions or being the post's author.
		if (checkParticipationConditions() || mAccount.userId.equals(mAgora.userId)) {
			Intent intent = new Intent(mContext, AgoraDetailPopupActivity.class);
			intent.putExtra("agoraCd", ads.agoraCd);
			intent.putExtra("opinionCd", ads.opinionCd);
			intent.putExtra("nativeLang", ads.nativeLang);
			// The boolean extra is true when the post's profile is not open, which is the same
			// value given to adapter.setAnonymous.
			intent.putExtra("profileOpenFlag", "N".equalsIgnoreCase(mAgora.profileOpenFlag));
			getParentFragment().startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
		} else {
			showNotConditionsDialog();
		}
	}

	/**
	 * Opens the opinion passed in the arguments, using the account's native language and without
	 * an eligibility check.
	 */
	public void agoraPopupView() {
		Intent intent = new Intent(mContext, AgoraDetailPopupActivity.class);
		intent.putExtra("agoraCd", mAgoraCd);
		intent.putExtra("opinionCd", mOpinionCd);
		intent.putExtra("nativeLang", mAccount.nativeLang);
		intent.putExtra("profileOpenFlag", "N".equalsIgnoreCase(mAgora.profileOpenFlag));
		getParentFragment().startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
	}

	@Override
	public void oCorrectionClick(final AgoraDetailSummary summary) {
		// The type set in refreshListView decides whether the comment code or the opinion code is
		// used.
		if (summary.type.equals("comment")) {
			oCorrectionClickComment(summary);
		} else {
			oCorrectionClickOpinion(summary);
		}
	}

	/**
	 * Posts the stored translation of an opinion for correction. A translation for this opinion
	 * must already be stored.
	 */
	public void oCorrectionClickOpinion(final AgoraDetailSummary summary) {
		final AgoraTranslated agoraTranslated = mAgoraDb.get(summary.opinionCd, AgoraDb.TYPE_OPINION);
		// Nothing is posted when the translation equals the opinion once emoticons are removed and
		// case is ignored.
		if (Emoticons.removeEmoticons(summary.opinion, mContext).toLowerCase().equals(
			agoraTranslated.translated.toLowerCase())) {
			return;
		}
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.chat_message_post);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
				JSONObject params = new JSONObject();
				try {
					// Correction request body, shared in form by all four correction paths. reqCd
					// and reqFlag name the item, and the single sentence pairs the translation as
					// practice with the original as native.
					params.put("title", null);
					params.put("point", 0);
					params.put("correctionAllow", 3);
					params.put("fb", "N");
					params.put("reqCd", summary.opinionCd);
					params.put("reqFlag", "AGO");
					JSONArray sentList = new JSONArray();
					JSONObject sentence = new JSONObject();
					sentence.put("practice", agoraTranslated.translated)
						.put("native", summary.opinion);
					sentList.put(sentence);
					params.put("sentList", sentList);
				} catch (JSONException e) {
					showProgressDlg(null, false);
					e.printStackTrace();
				}
				AutoLoginRequest request = new AutoLoginRequest(
					mContext,
					Request.Method.POST,
					URL_CORRECTION,
					params.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							if (isDetached() || isRemoving()) {
								return;
							}

							showProgressDlg(null, false);
							// The response body is the new correction code. A non-numeric body
							// counts as a failure.
							Long cd = Longs.tryParse(response);
							if (cd != null) {
								if (mAgoraDb.isOpened()) {
									// Storing the code turns this opinion's button into a
									// view-correction button. The adapter is refreshed only if the
									// opinion is in the loaded list.
									mAgoraDb.updateCorrection(AgoraDb.TYPE_OPINION, summary.opinionCd, cd);
								}
								for (AgoraDetailSummary item : adapter.getItems()) {
									if (item.opinionCd.equals(summary.opinionCd)) {
										adapter.notifyDataSetChanged();
										break;
									}
								}
								Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							showProgressDlg(null, false);
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
					}
				);
				((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
			}
		});
		builder.show();
	}

	@Override
	public void oCorrectionViewClick(final AgoraDetailSummary summary, final long itemId) {
		mAgoraDetailSummary = summary;
		startCorrectionViewActivity(itemId);
	}

	/**
	 * Repeats the picker branch of onActivityResult for results that arrive elsewhere, sending a
	 * picked image on to cropping.
	 */
	public void imagePicked(Intent data, int requestCode, int resultCode) {
		mLocalImagePicker.handleResult(requestCode, resultCode, data,
			new LocalImagePicker.OnImagePickedListener() {
				@Override
				public void onImagePicked(File imageFile) {
					if (imageFile == null) {
						Toast.makeText(mContext, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
						return;
					}
					File cacheDir = new File(mContext.getFilesDir(), mLocalImagePicker.getCacheDirPath());
					File tempImageFile = LocalImagePicker.createTempImageFile(cacheDir);

					Intent cropIntent = new Intent(mContext, ImageCropActivity.class);
					cropIntent.putExtra("image_input_file_path", imageFile.getAbsolutePath());
					cropIntent.putExtra("image_output_file_path", tempImageFile.getAbsolutePath());
					getParentFragment().startActivityForResult(cropIntent, REQ_CODE_CROP);
				}
			});
	}

	/**
	 * Returns whether the emoticon panel was showing and has now been hidden.
	 */
	public boolean hideEmoticonLayout() {
		if (mEmoticonLayout != null && mEmoticonLayout.isShowing()) {
			mEmoticonLayout.hide();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes effect on the next setViewInfo or getDailyHotList request.
	 */
	public void setCatePos(int catePos) {
		this.catePos = catePos;
	}

	/**
	 * Holds the views of one poll row. The translate button carries it under TAG_KEY_VIEW_HOLDER.
	 */
	private class Poll {
		public ImageView optionSelect;
		public LinearLayout graph_box;
		public RelativeLayout graph_rel_box;
		public FadeInNetworkImageView image;
		public TextView graph;
		public TextView ratio;
		public TextView count;
		public TextView option;
		public ImageButton translate;
	}

	/**
	 * Inflates one poll row and fills it with the choice's colour, image, selection mark, animated
	 * bar, ratio and any stored translation. The caller adds the row to a container.
	 */
	private View createAndAddPollView(AgoraVote vote, int layout) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View pollView = inflater.inflate(layout, null, false);

		final Poll poll = new Poll();
		poll.graph_rel_box = (RelativeLayout) pollView.findViewById(R.id.graph_rel_box);
		poll.optionSelect = (ImageView) pollView.findViewById(R.id.graph_shape);
		// The seqNo tag is what onClick passes to askVote.
		poll.graph_rel_box.setTag(vote.seqNo);
		poll.graph_box = (LinearLayout) pollView.findViewById(R.id.graph_box);
		poll.graph = (TextView) pollView.findViewById(R.id.graph);
		poll.ratio = (TextView) pollView.findViewById(R.id.text_ratio);
		poll.count = (TextView) pollView.findViewById(R.id.text_count);
		poll.option = (TextView) pollView.findViewById(R.id.text_option);
		poll.translate = (ImageButton) pollView.findViewById(R.id.opinion_translate);
		poll.graph.setBackgroundResource(mPollColors.get(vote.seqNo - 1));
		poll.graph_rel_box.setOnClickListener(this);
		poll.translate.setOnClickListener(this);
		poll.translate.setTag(vote);
		poll.translate.setTag(TAG_KEY_VIEW_HOLDER, poll);

		poll.image = (FadeInNetworkImageView) pollView.findViewById(R.id.image);
		if (mAgora.pollChoiceType.equalsIgnoreCase("I")) {
			poll.image.setVisibility(View.VISIBLE);
			// In the side-by-side layout, image choices get a separator and half the width each
			// through a weight of 50.
			if (layout == R.layout.row_agora_detail_option_dual) {
				pollView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
				pollView.setLayoutParams(new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 50f));
			}
			poll.image.setImageUrl(String.format(FORMAT_URL_CHOICE_IMAGE, vote.agoraCd,
				vote.seqNo), mImageLoader);
		} else {
			poll.image.setVisibility(View.GONE);
			if (layout == R.layout.row_agora_detail_option_dual) {
				pollView.findViewById(R.id.line2).setVisibility(View.GONE);
			}
		}

		if ("Y".equalsIgnoreCase(vote.myChoiceYN)) {
			poll.optionSelect.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.btn_radio_sel));
			mOpinionGuide.setText(vote.choice);
			mOpinionGuide.setTextColor(mContext.getResources().getColor(
				mPollColors.get(vote.seqNo - 1)));
		} else {
			poll.optionSelect.setImageDrawable(mContext.getResources().getDrawable(
				R.drawable.btn_radio_nor));
		}

		// The bar is sized as a share of the container's weight sum. With a sum of 100, 3 votes
		// out of 12 give 25.
		final float weight = poll.graph_box.getWeightSum();
		final float voteRatio;

		if (vote.voteCnt > 0) {
			// The cast to float prevents integer division. Zero votes skip the division, so a post
			// with no votes never divides by zero.
			voteRatio = (float) vote.voteCnt / mAgora.panelCnt * weight;
		} else {
			voteRatio = 0;
		}

		final Handler mAnimationHandler = new Handler();
		final int animatingPos;
		mAnimating.add(true);
		// The first step is round(66 / 2) = 33. The step counts down by one per tick to a minimum
		// of 1.
		mStep.add(Math.round((ANIMATION_DURATION / 30) / 2));
		animatingPos = mAnimating.size() - 1;
		mAnimationHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each 30 ms tick adds max / (max - limit * step) to the weight. For a ratio of
				// 25, limit is 25 / 66 ≈ 0.38, so the first tick adds 66 / 53.5 ≈ 1.23 and the
				// last ticks add about 1.01.
				float max = ANIMATION_DURATION / 30;
				float limit = voteRatio / max;
				LinearLayout.LayoutParams graphParams = (LinearLayout.LayoutParams) poll.graph.getLayoutParams();
				int step = mStep.get(animatingPos);
				float limitF = limit * step * -1;
				float calc = max / (limitF + max);

				graphParams.weight += calc;
				// The weight is clamped to the target ratio and the animation entry is cleared,
				// which stops the reposting.
				if (graphParams.weight >= voteRatio) {
					mAnimating.set(animatingPos, false);
					graphParams.weight = voteRatio;
				}

				mStep.set(animatingPos, step > 1 ? step - 1 : 1);
				poll.graph_box.requestLayout();
				if (mAnimating.get(animatingPos)) {
					mAnimationHandler.postDelayed(this, 30);
				}
			}
		}, 30);

		// A bar that fills a weight sum of 100 in the side-by-side layout gets white labels, since
		// the labels then sit on the coloured bar.
		if (voteRatio == 100f && layout == R.layout.row_agora_detail_option_dual) {
			poll.ratio.setTextColor(mContext.getResources().getColor(R.color.white));
			poll.count.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		poll.ratio.setText(Math.round(voteRatio) + "%");
		poll.count.setText("(" + vote.voteCnt + ")");

		// Applies any stored translation to the option text and sets the translate button's state.
		updateMessage(poll, vote);
		return pollView;
	}

	/**
	 * Sends the vote. On success it rebuilds the poll rows from the local mVotes without reloading
	 * them from the server.
	 */
	private void setVote(final int seqNo) {
		isVoting = true;
		JSONObject params = new JSONObject();
		try {
			params.put("seqNo", seqNo);
			params.put("agoraCd", mAgoraCd);
		} catch (JSONException e) {
			e.printStackTrace();
			// If the body cannot be built, the pending flag is cleared, since no response will
			// ever clear it.
			isVoting = false;
			return;
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			URL_VOTE, params.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				if (isDetached() || isRemoving()) {
					return;
				}

				// Boolean.parseBoolean accepts "true" in any case. Any other body is treated as a
				// failure.
				if (Boolean.parseBoolean(response)) {
					mPoll.removeAllViews();
					mPollDual.removeAllViews();
					View pollView;
					// The total and the chosen choice's count are raised locally, so the new
					// ratios are computed from these counts.
					++mAgora.panelCnt;
					mPollCount.setText(mContext.getString(R.string.vote_results,
						String.valueOf(mAgora.panelCnt)));
					if (mVotes.size() < 3 && mAgora.pollChoiceType.equalsIgnoreCase("I")) {
						mPollDual.setVisibility(View.VISIBLE);
						for (AgoraVote vote : mVotes) {
							if (seqNo == vote.seqNo) {
								vote.myChoiceYN = "Y";
								++vote.voteCnt;
								mOpinionGuide.setText(vote.choice);
							}

							pollView = createAndAddPollView(vote, R.layout.row_agora_detail_option_dual);
							mPollDual.addView(pollView);
						}
					} else {
						mPoll.setVisibility(View.VISIBLE);
						for (AgoraVote vote : mVotes) {
							if (seqNo == vote.seqNo) {
								vote.myChoiceYN = "Y";
								++vote.voteCnt;
								mOpinionGuide.setText(vote.choice);
							}
							pollView = createAndAddPollView(vote, R.layout.row_agora_detail_option);
							mPoll.addView(pollView);
						}
					}
					isMyChoose = true;
					isDataChanged = true;
				} else {
					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}
				isVoting = false;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
				isVoting = false;
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Shows the participation conditions. The colour marks which conditions actually restrict
	 * entry.
	 */
	private void showInfoDialog() {
		Dialog dialog = new Dialog(mContext);
		dialog.setTitle(mContext.getString(R.string.participation_conditions));
		dialog.setContentView(R.layout.dlg_agora_info);
		String gender;
		if (mAgora.genderFlag.equals("A")) {
			gender = mContext.getString(R.string.all);
		} else {
			// Any value other than "A" or "M" is shown as female.
			gender = mAgora.genderFlag.equals("M") ?
				mContext.getString(R.string.agora_male) : mContext.getString(R.string.agora_female);
		}
		TextView genderTextView = (TextView) dialog.findViewById(R.id.gender_text);
		genderTextView.setText(gender);

		String age;
		// Missing bounds are written back into mAgora as 0 and 100, so later checks see these
		// defaults.
		if (mAgora.ageStart == null) {
			mAgora.ageStart = 0;
		}
		if (mAgora.ageEnd == null) {
			mAgora.ageEnd = 100;
		}
		age = mAgora.ageStart + " ~ " + mAgora.ageEnd;
		TextView ageTextView = (TextView) dialog.findViewById(R.id.age_text);
		ageTextView.setText(age);

		TextView countryTextView = (TextView) dialog.findViewById(R.id.country_text);
		if (mAgora.country != null && !mAgora.country.isEmpty()) {
			countryTextView.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
			// The countries are stored as comma-separated codes. Each code is mapped to a name,
			// and the trailing comma is cut: codes "A,B" become "NameA,NameB," and then
			// "NameA,NameB".
			String[] countryCodes = mAgora.country.split(",");
			String countryCodeToName = "";
			for (String code : countryCodes) {
				countryCodeToName += getDisplayNameByCode(mCountries, code) + ",";
			}
			countryTextView.setText(
				countryCodeToName.substring(0, countryCodeToName.length() - 1));
		} else {
			countryTextView.setText(mContext.getString(R.string.all));
			countryTextView.setTextColor(mContext.getResources().getColor(R.color.le_title));
		}

		if (mAgora.ageStart > 0 || mAgora.ageEnd < 100) {
			ageTextView.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
		} else {
			ageTextView.setTextColor(mContext.getResources().getColor(R.color.le_title));
		}
		if (mAgora.genderFlag.equalsIgnoreCase("A")) {
			genderTextView.setTextColor(mContext.getResources().getColor(R.color.le_title));
		} else {
			genderTextView.setTextColor(mContext.getResources().getColor(R.color.le_title_blue));
		}
		dialog.show();
	}

	/**
	 * Matches codes ignoring case. It returns "Unknown" when the list is not loaded yet or has no
	 * match.
	 */
	private String getDisplayNameByCode(List<Country> countries, String targetCode) {
		if (countries != null) {
			for (Country country : countries) {
				if (country.getCode().equalsIgnoreCase(targetCode)) {
					return country.getName();
				}
			}
		}
		return "Unknown";
	}

	private void askReport() {
		DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reportPost();
			}
		});
	}

	private void askVote(final int seqNo) {
		DialogUtil.alertMessage(mContext, R.string.notification, R.string.ask_vote, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setVote(seqNo);
			}
		});
	}

	/**
	 * Reports the post. The success toast shows only for a "true" body.
	 */
	private void reportPost() {
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("agoraCd", mAgora.agoraCd);
		} catch (JSONException e) {
			e.printStackTrace();
			setLoading(false);
		}
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			URL_REPORT, params.toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				setLoading(false);

				if (Boolean.parseBoolean(response)) {
					Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				setLoading(false);

				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Validates in a fixed order before posting: eligibility first, then non-empty text or an
	 * image, then that the user has voted on a poll post. Only then does the server penalty check
	 * decide whether writeOpinion runs.
	 */
	private void checkPenalty() {
		final String emoticonAppliedText = mEmoticonLayout.getEmoticonAppliedText(mOpinion);
		if (!useMyOpinion) {
			showNotConditionsDialog();
		} else if ((emoticonAppliedText == null || TextUtils.isEmpty(emoticonAppliedText))
			&& mPickedImageFile == null) {
			Toast.makeText(mContext, getString(R.string.empty_opinion), Toast.LENGTH_SHORT).show();
		} else if ("Y".equalsIgnoreCase(mAgora.pollFlag) && !isMyChoose) {
			Toast.makeText(mContext, getString(R.string.opinion_guide), Toast.LENGTH_SHORT).show();
		} else {
			// The upload progress shows before the asynchronous penalty check, and a refusal
			// restores the write box.
			setPosting(true);
			PenaltyChecker.loadChatManner(mContext, Account.getSavedAccount(mContext).userId, new Runnable() {
				@Override
				public void run() {
					if (PenaltyChecker.possible) {
						writeOpinion();
					} else {
						Toast.makeText(mContext, R.string.deport, Toast.LENGTH_LONG).show();
						setPosting(false);
					}
				}
			});
		}
	}

	/**
	 * Posts the opinion as multipart with UTF-8 text parts. The image part is added only when the
	 * picked file still exists.
	 */
	private void writeOpinion() {
		String emoticonAppliedText = mEmoticonLayout.getEmoticonAppliedText(mOpinion);

		MultipartEntityBuilder requestEntityBuilder = MultipartEntityBuilder.create();
		requestEntityBuilder.setCharset(Charsets.UTF_8);
		requestEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType type = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

		if (mPickedImageFile != null && mPickedImageFile.exists()) {
			FileBody fileBody = new FileBody(mPickedImageFile);
			requestEntityBuilder.addPart("img", fileBody);
		}
		// commentFlag is "Y" when the checkbox is ticked.
		requestEntityBuilder.addTextBody("commentFlag", mRecommentOption.isChecked() ? "Y" : "N", type);
		requestEntityBuilder.addTextBody("opinion", String.valueOf(emoticonAppliedText), type);
		requestEntityBuilder.addTextBody("agoraCd", String.valueOf(mAgoraCd), type);

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
			URL_OPINION_WRITE, requestEntityBuilder.build(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				if (isDetached() || isRemoving()) {
					return;
				}

				setPosting(false);

				// Only the exact body "true" counts as success.
				final boolean result = "true".equals(response);
				if (result) {

					mOpinion.setText("");
					hideKeyboard(mOpinion);
					mPickedImageFile = null;

					mOpinionImage.setImageResource(R.drawable.ic_profile_default);
					mImageContainer.setVisibility(View.GONE);

					// On success the post, votes and first page are reloaded in sequence, and the
					// list tab opens at the end so the new opinion shows.
					setViewInfo(new Runnable() {
						@Override
						public void run() {
							adapter.setAnonymous("N".equalsIgnoreCase(mAgora.profileOpenFlag));
							getVoteResult(new Runnable() {
								@Override
								public void run() {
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
					Toast.makeText(mContext, R.string.agora_debate_completed, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				setPosting(false);

				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});

		// The progress bar's maximum is the request size in bytes, and each sent-bytes callback
		// moves the bar to that count.
		mPostProgress.setMax((int) request.getContentLength());
		request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
			@Override
			public void onContentSent(final int bytesSent, final int contentLength) {
				mPostProgress.setProgress(bytesSent);
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * The parameter shadows the field. It swaps the write box for the upload progress bar and
	 * records the posting state.
	 */
	private void setPosting(final boolean isUploading) {
		mOpinionWriteProgressBox.setVisibility(isUploading ? View.GONE : View.VISIBLE);
		mPostProgress.setVisibility(isUploading ? View.VISIBLE : View.GONE);
		this.isUploading = isUploading;
	}

	/**
	 * Asks for confirmation, then cancels the tagged requests and resets the upload progress.
	 */
	private void askCancelUploading() {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);

		builder.setTitle(R.string.notification);
		builder.setMessage(R.string.ask_cancel_upload);
		builder.setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					((TalkApp) mContext.getApplicationContext()).getRequestQueue().cancelAll(TAG_REQUEST_POST);

					mPostProgress.setProgress(0);
					setPosting(false);
				}
			});
		builder.setNegativeButton(android.R.string.no, null);

		builder.show();
	}

	private void showNotConditionsDialog() {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.notification);
		builder.setMessage(R.string.not_conditions);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void hideKeyboard(final View v) {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
			Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Resets paging and highlights the chosen tab, then reloads from page 0. Any code other than
	 * latest or likes selects the comment order.
	 */
	private void changeOrderType(final String orderType) {
		page = 0;
		if (ORDER_TYPE_LATEST.equalsIgnoreCase(orderType)) {
			mOrderTypeLatest.setSelected(true);
			mOrderTypeComment.setSelected(false);
			mOrderTypeLike.setSelected(false);
		} else if (ORDER_TYPE_LIKES.equalsIgnoreCase(orderType)) {
			mOrderTypeLatest.setSelected(false);
			mOrderTypeComment.setSelected(false);
			mOrderTypeLike.setSelected(true);
		} else {
			mOrderTypeLatest.setSelected(false);
			mOrderTypeComment.setSelected(true);
			mOrderTypeLike.setSelected(false);
		}
		mCurrentOrderType = orderType;
		refreshListView(true, false, null);
	}

	/**
	 * Buys a translation of the title into the account's native language after showing its point
	 * cost. The result is stored locally and shown with the title.
	 */
	private void contentTranslate() {
		if (mAgora.title == null || mAgora.title.trim().isEmpty() || isShowing) {
			Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
			return;
		}
		isShowing = true;
		// The cost is one unit per started 25 characters with newlines removed: 60 characters give
		// 60 / 25 + 1 = 3 units times the per-unit points.
		int translatePoint = (mAgora.title.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);
		Points.showTranslateCostDialog(mContext, translatePoint, new Runnable() {
			@Override
			public void run() {
				isShowing = false;
				final ProgressDialog prog = new ProgressDialog(mContext);
				prog.setMessage(mContext.getString(R.string.translating));
				prog.show();
				TranslateExecutor.RequestForm requestForm = new TranslateExecutor.RequestForm();
				requestForm.target = mAccount.nativeLang;
				requestForm.texts = com.google.common.collect.Lists.newArrayList(mAgora.title);
				TranslateExecutor.translate(mContext, requestForm, new TranslateExecutor.OnTranslatedListener() {
					@Override
					public void onTranslated(List<TranslationsResource> resources) {
						prog.dismiss();
						if (resources != null) {
							// The title is stored under the agora code, with -1 in the other code
							// slots.
							mAgoraDb.insert(mAgora.agoraCd, -1L, -1L, -1L, -1L, resources.get(0).getTranslatedText());
							updateMessage();
						} else {
							// A null result is reported as not having enough points.
							Points.showNotEnoughPointDialog(mContext);
						}
					}
				});
			}
		}, null, new Runnable() {
			@Override
			public void run() {
				isShowing = false;
				final Intent intent = new Intent(mContext, MemberShipActivity.class);
				startActivity(intent);
			}
		});
		isShowing = false;
	}

	private void updateMessage() {
		// Kind 1 with the agora code is the title lookup in this class. Once a translation exists,
		// it is shown with the title and the translate button offers its correction.
		AgoraTranslated agoraTranslated = mAgoraDb.get(mAgora.agoraCd, AgoraDb.TYPE_AGORA);
		if (agoraTranslated == null) {
			mTitle.setText(mAgora.title);
			mBtnTranslate.setImageResource(R.drawable.btn_translator_gray);
			transType = TRANS_TYPE_DEFAULT;
		} else {
			mTitle.setText(mContext.getString(R.string.format_translate, mAgora.title, agoraTranslated.translated));
			// An existing correction sets COMPLETE. A translation equal to the title, ignoring
			// case, sets SAME. Any other translation sets CORRECTION.
			if (agoraTranslated.correctionCd != null && agoraTranslated.correctionCd > 0) {
				mBtnTranslate.setImageResource(R.drawable.btn_view_co);
				transType = TRANS_TYPE_COMPLETE;
			} else if (agoraTranslated.translated.equalsIgnoreCase(mAgora.title)) {
				mBtnTranslate.setImageResource(R.drawable.btn_practice_nor);
				transType = TRANS_TYPE_SAME;
			} else {
				mBtnTranslate.setImageResource(R.drawable.btn_practice);
				transType = TRANS_TYPE_CORRECTION;
			}
		}
	}

	/**
	 * Same flow as contentTranslate, but for one poll choice. The translation is stored under the
	 * choice's poll code.
	 */
	private void pollContentTranslate(final Poll poll, final AgoraVote vote) {
		if (vote.choice == null || vote.choice.trim().isEmpty() || isShowing) {
			Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
			return;
		}
		isShowing = true;
		int translatePoint = (vote.choice.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);
		Points.showTranslateCostDialog(mContext, translatePoint, new Runnable() {
			@Override
			public void run() {
				isShowing = false;
				final ProgressDialog prog = new ProgressDialog(mContext);
				prog.setMessage(mContext.getString(R.string.translating));
				prog.show();
				TranslateExecutor.RequestForm requestForm = new TranslateExecutor.RequestForm();
				requestForm.target = mAccount.nativeLang;
				requestForm.texts = com.google.common.collect.Lists.newArrayList(vote.choice);
				TranslateExecutor.translate(mContext, requestForm, new TranslateExecutor.OnTranslatedListener() {
					@Override
					public void onTranslated(List<TranslationsResource> resources) {
						prog.dismiss();
						if (resources != null) {
							mAgoraDb.insert(-1L, -1L, -1L, vote.pollCd, -1L, resources.get(0).getTranslatedText());
							updateMessage(poll, vote);
						} else {
							Points.showNotEnoughPointDialog(mContext);
						}
					}
				});
			}
		}, null, new Runnable() {
			@Override
			public void run() {
				isShowing = false;
				final Intent intent = new Intent(mContext, MemberShipActivity.class);
				startActivity(intent);
			}
		});
		isShowing = false;
	}

	/**
	 * Shows a choice's text with its stored translation appended, and sets the choice's translate
	 * state the same way updateMessage does for the title.
	 */
	private void updateMessage(Poll poll, AgoraVote vote) {
		AgoraTranslated agoraTranslated = mAgoraDb.get(vote.pollCd, AgoraDb.TYPE_POLL);
		if (agoraTranslated == null) {
			poll.option.setText(vote.choice);
		} else {
			if (agoraTranslated.translated.isEmpty() || agoraTranslated.translated.length() <= 0) {
				poll.option.setText(vote.choice);
			} else {
				String combinedMsg = getString(R.string.format_translate, vote.choice, agoraTranslated.translated);
				SpannableStringBuilder ssb = new SpannableStringBuilder(combinedMsg);
				// The colour span covers the last part of the combined text, as long as the
				// translation. For a combined length of 30 and a translation of 8, the span covers
				// 22 to 30. This relies on the format ending with the translation.
				ssb.setSpan(
					new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)),
					combinedMsg.length() - agoraTranslated.translated.length(),
					combinedMsg.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				poll.option.setText(ssb);
				if (agoraTranslated.correctionCd != null && agoraTranslated.correctionCd > 0) {
					poll.translate.setImageResource(R.drawable.btn_view_co);
					pollTransType.set(vote.seqNo - 1, TRANS_TYPE_COMPLETE);
				} else if (agoraTranslated.translated.equalsIgnoreCase(vote.choice)) {
					poll.translate.setImageResource(R.drawable.btn_practice_nor);
					pollTransType.set(vote.seqNo - 1, TRANS_TYPE_SAME);
				} else {
					poll.translate.setImageResource(R.drawable.btn_practice);
					pollTransType.set(vote.seqNo - 1, TRANS_TYPE_CORRECTION);
				}
			}
		}
	}

	/**
	 * Posts the stored title translation for correction. Emoticons are removed from both sentences
	 * first.
	 */
	private void correctionTitle() {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.chat_message_post);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
				JSONObject params = new JSONObject();
				try {
					params.put("title", null);
					params.put("point", 0);
					params.put("correctionAllow", 3);
					params.put("fb", "N");
					params.put("reqCd", mAgora.agoraCd);
					params.put("reqFlag", "AGT");
					JSONArray sentList = new JSONArray();
					JSONObject sentence = new JSONObject();
					AgoraTranslated agoraTranslated = mAgoraDb.isOpened() ? mAgoraDb.get(mAgora.agoraCd, AgoraDb.TYPE_AGORA) : null;
					sentence.put("practice", Emoticons.removeEmoticons(agoraTranslated.translated, mContext))
						.put("native", Emoticons.removeEmoticons(mAgora.title, mContext));
					sentList.put(sentence);
					params.put("sentList", sentList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AutoLoginRequest request = new AutoLoginRequest(
					mContext,
					Request.Method.POST,
					URL_CORRECTION,
					params.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							showProgressDlg(null, false);
							if (isDetached() || isRemoving()) {
								return;
							}

							Long cd = Longs.tryParse(response);
							// For the title, a returned code of -1 also counts as a failure.
							if (cd != null && cd != -1) {
								if (mAgoraDb.isOpened()) {
									mAgoraDb.updateCorrection(AgoraDb.TYPE_AGORA, mAgora.agoraCd, cd);
								}
								updateMessage();
								Toast.makeText(mContext, R.string.post_completed,
									Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							showProgressDlg(null, false);
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
					}
				);
				((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
			}
		});
		builder.show();
	}

	/**
	 * Posts a choice's stored translation for correction and then refreshes that row.
	 */
	private void correctPoll(final Poll poll, final AgoraVote vote) {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.chat_message_post);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
				JSONObject params = new JSONObject();
				try {
					params.put("title", null);
					params.put("point", 0);
					params.put("correctionAllow", 3);
					params.put("fb", "N");
					params.put("reqCd", vote.pollCd);
					params.put("reqFlag", "AGP");
					JSONArray sentList = new JSONArray();
					JSONObject sentence = new JSONObject();
					AgoraTranslated agoraTranslated = mAgoraDb.isOpened() ? mAgoraDb.get(vote.pollCd, AgoraDb.TYPE_POLL) : null;
					sentence.put("practice", Emoticons.removeEmoticons(agoraTranslated.translated, mContext))
						.put("native", Emoticons.removeEmoticons(vote.choice, mContext));
					sentList.put(sentence);
					params.put("sentList", sentList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AutoLoginRequest request = new AutoLoginRequest(
					mContext,
					Request.Method.POST,
					URL_CORRECTION,
					params.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							showProgressDlg(null, false);
							if (isDetached() || isRemoving()) {
								return;
							}

							Long cd = Longs.tryParse(response);
							if (cd != null) {
								if (mAgoraDb.isOpened()) {
									mAgoraDb.updateCorrection(AgoraDb.TYPE_POLL, vote.pollCd, cd);
								}
								updateMessage(poll, vote);
								Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							showProgressDlg(null, false);
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
					}
				);
				((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
			}
		});
		builder.show();
	}

	/**
	 * Shows the shared progress dialog with a message, or dismisses it.
	 */
	private synchronized void showProgressDlg(String msg, boolean blVisible) {
		if (blVisible) {
			mProgDlg.setMessage(msg);
			mProgDlg.show();
		} else {
			mProgDlg.dismiss();
		}
	}

	/**
	 * Opens a correction. Its result returns with the code that onActivityResult checks for a
	 * deleted post.
	 */
	private void startCorrectionViewActivity(long itemId) {
		Intent intent = new Intent(mContext, ExchangePracticeDetailActivity.class);
		intent.putExtra("itemId", itemId);
		intent.putExtra("postType", "practice_me");

		getParentFragment().startActivityForResult(intent, REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA);
	}

	/**
	 * Checks the account against the post's active conditions. The age range is inclusive: for 20
	 * to 30, age 30 passes and 31 fails. Gender must match ignoring case, and the nation must be
	 * one of the comma-separated countries. A post with no active condition always passes.
	 */
	private boolean checkParticipationConditions() {
		if (useOptionAge || useOptionGender || useOptionCountry) {
			if (useOptionAge) {
				int userAge = DateUtil.getIntAge(mAccount.birthday);
				if (userAge < mAgora.ageStart || userAge > mAgora.ageEnd) {
					return false;
				}
			}
			if (useOptionGender) {
				if (!mAgora.genderFlag.equalsIgnoreCase(mAccount.gender)) {
					return false;
				}
			}
			// The country check runs last and returns its own result, so a user who passes age and
			// gender can still fail here.
			if (useOptionCountry) {
				String[] countries = mAgora.country.split(",");
				for (String country : countries) {
					if (country.equalsIgnoreCase(mAccount.nation)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Same flow as oCorrectionClickOpinion, but keyed by the comment code and comparing against
	 * the comment's content.
	 */
	public void oCorrectionClickComment(final AgoraDetailSummary summary) {
		final AgoraTranslated agoraTranslated = mAgoraDb.get(summary.commentCd, AgoraDb.TYPE_COMMENT);
		if (Emoticons.removeEmoticons(summary.content, mContext).toLowerCase().equals(
			agoraTranslated.translated.toLowerCase())) {
			return;
		}
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.chat_message_post);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				showProgressDlg(mContext.getString(R.string.wait_a_moment), true);
				JSONObject params = new JSONObject();
				try {
					params.put("title", null);
					params.put("point", 0);
					params.put("correctionAllow", 3);
					params.put("fb", "N");
					params.put("reqCd", summary.commentCd);
					params.put("reqFlag", "AGC");
					JSONArray sentList = new JSONArray();
					JSONObject sentence = new JSONObject();
					sentence.put("practice", agoraTranslated.translated)
						.put("native", summary.content);
					sentList.put(sentence);
					params.put("sentList", sentList);
				} catch (JSONException e) {
					showProgressDlg(null, false);
					e.printStackTrace();
				}
				AutoLoginRequest request = new AutoLoginRequest(
					mContext,
					Request.Method.POST,
					URL_CORRECTION,
					params.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(final String response) {
							showProgressDlg(null, false);
							if (isDetached() || isRemoving()) {
								return;
							}

							Long cd = Longs.tryParse(response);
							if (cd != null) {
								if (mAgoraDb.isOpened()) {
									mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, summary.commentCd, cd);
								}
								for (AgoraDetailSummary item : adapter.getItems()) {
									// Comment codes can be null on opinion rows, so the null check
									// comes before the comparison.
									if (item.commentCd != null && item.commentCd.equals(summary.commentCd)) {
										adapter.notifyDataSetChanged();
										break;
									}
								}
								Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							showProgressDlg(null, false);
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
					}
				);
				((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
			}
		});
		builder.show();
	}

	/**
	 * 0 without arguments and -1 for a missing key. Only a positive value opens a popup after the
	 * first load.
	 */
	private long mOpinionCd;

	/**
	 * The latest fetched page as a flattened list of opinions and comments.
	 */
	private List mOpinionList;

	/**
	 * Setting the write tab first defeats changeTab's same-tab early return, which forces a reload
	 * of the list from page 0. This happens only when the list tab is showing.
	 */
	public void setPopupResult(Intent data) {
		if (mCurrentTab == TAB_LIST) {
			mCurrentTab = TAB_WRITE;
			changeTab(TAB_LIST);
		}
	}

	/**
	 * Repeats the REQ_TRANSLATE branch: it replaces the draft and moves the cursor to the end.
	 */
	public void setTranslatorResult(String result) {
		mOpinion.setText(result);
		mOpinion.setSelection(mOpinion.length());
	}

	/**
	 * Repeats the crop branch of onActivityResult for a result delivered elsewhere.
	 */
	public void setCrop(Intent data) {
		String mFilePath = data.getStringExtra("image_output_file_path");
		Uri mImageUri = data.getData();

		mPickedImageFile = new File(mFilePath);
		mOpinionImage.setImageURI(mImageUri);

		mImageContainer.setVisibility(View.VISIBLE);
		mImageContainer.bringToFront();
		mBtnRemoveImage.bringToFront();
	}

	/**
	 * Repeats the deleted-correction branch of onActivityResult, with null checks on each code
	 * before it is compared.
	 */
	public void setShowCorrectView(Intent data) {
		if (mAgoraDb.isOpened()) {
			long id = data.getLongExtra("itemId", -1);
			AgoraTranslated agoraTranslated = mAgoraDb.get(id, AgoraDb.TYPE_CORRECTION);
			if (agoraTranslated.agoraCd != null && agoraTranslated.agoraCd > 0) {
				mAgoraDb.updateCorrection(AgoraDb.TYPE_AGORA, mAgoraCd, -1l);
				updateMessage();
			} else if (agoraTranslated.pollCd != null && agoraTranslated.pollCd > 0) {
				if (mVoteVlaue != null) {
					mAgoraDb.updateCorrection(AgoraDb.TYPE_POLL, mVoteVlaue.pollCd, -1l);
					updateMessage(mVotePoll, mVoteVlaue);
				}
			} else if (agoraTranslated.opinionCd != null && agoraTranslated.opinionCd > 0) {
				mAgoraDb.updateCorrection(AgoraDb.TYPE_OPINION, mAgoraDetailSummary.opinionCd, -1l);
				adapter.notifyDataSetChanged();
			} else if (agoraTranslated.commentCd != null && agoraTranslated.commentCd > 0) {
				mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, mAgoraDetailSummary.commentCd, -1l);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets the arrows from the slider position: -1 hides both, 0 shows only the right arrow, and
	 * higher positions show both. With isReload set it loads the post at that position.
	 */
	private void changeDailyHot(final boolean isReload) {
		if (mCurrentSliderPos < 0) {
			mLeftArrow.setVisibility(View.GONE);
			mRightArrow.setVisibility(View.GONE);
		} else if (mCurrentSliderPos == 0) {
			mLeftArrow.setVisibility(View.GONE);
			mRightArrow.setVisibility(View.VISIBLE);
		} else {
			mLeftArrow.setVisibility(View.VISIBLE);
			mRightArrow.setVisibility(View.VISIBLE);
		}

		if (isReload) {
			// A position inside the list reloads that post. A position outside it hides the list
			// and shows the info text instead.
			if (mAgoraCdList.size() > 0 && mAgoraCdList.size() > mCurrentSliderPos) {
				mAgoraCd = mAgoraCdList.get(mCurrentSliderPos);
				// State tied to the previous post is reset before the chain starts. mAgora stays
				// null until setViewInfo answers.
				useMyOpinion = true;
				mOpinion.setText("");
				isVoting = false;
				isMyChoose = false;
				mAgora = null;
				mIsLoading = true;
				setViewInfo(new Runnable() {
					@Override
					public void run() {
						adapter.setAnonymous("N".equalsIgnoreCase(mAgora.profileOpenFlag));
						getVoteResult(new Runnable() {
							@Override
							public void run() {
								// Paging restarts at 0, and the emoticon and keyboard listeners
								// are rebound for the new post.
								page = 0;
								initializeEmoticonLayout();
								initKeyboard();
								adapter.setItems(null);

								// Reattaches the adapter to the list view.
								mListView.setAdapter(adapter);
								refreshListView(true, false, new Runnable() {
									@Override
									public void run() {
										// The header is rebuilt once the first page has arrived.
										// Clearing mIsLoading then unblocks the arrows.
										initListView();
										changeTab(TAB_LIST);
										mIsLoading = false;
										mListView.setVisibility(View.VISIBLE);
										infoText.setVisibility(View.GONE);
									}
								});
							}
						});
					}
				});
			} else {
				mListView.setVisibility(View.GONE);
				infoText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only the local category codes are kept. catePos indexes into them.
	 */
	public void setLanguageInfo(ArrayList<String> countries, ArrayList<String> languages, ArrayList<String> localCode) {
		mLocalCode = localCode;
	}
}
