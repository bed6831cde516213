/*
 * Shows the comment, like, share and gift lists of one story inside a vertical slider, lets the
 * user write comments with emoticons, user-name tags and an optional translation, and hands
 * updated counts back to the caller. onCreate reads the story code and the four counts from the
 * launching Intent, wires the views, and loads page 0 of the current tab through refreshListView,
 * which posts a JSON request and feeds the parsed items to StoryPopupAdapter. Sending runs
 * checkPenalty, then writeComment, then a reset refresh. Tab clicks go through changeTab, which
 * does nothing while mIsLoading is set. Closing by back press or by sliding returns the counts,
 * likeYn, the change flag and, when comments changed, the comment list as JSON.
 */
package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.StoryPopupAdapter;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.chat.tag.Tags;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.data.ResultObject;
import com.velvonia.app.mgf.data.StoryPointGiftDTO;
import com.velvonia.app.mgf.data.StoryPopupSummary;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderListActivity extends Activity implements StoryPopupAdapter.OnExchangePostClickedListener,
	StoryPopupAdapter.OnCorrectionViewClickListener, View.OnClickListener, StoryPopupAdapter.OnDeleteClickListener, StoryPopupAdapter.OnNameClickedListener{

	/**
	 * Each list endpoint takes a POST body holding storyCd and a zero-based page. refreshListView
	 * picks one of them by mCurrentTab.
	 */
	private static final String URL_STORY_LIKE_LIST = "https://api.service.example:9002/story/like/list";
	private static final String URL_STORY_SHARE_LIST = "https://api.service.example:9002/story/share/list";
	public static final String URL_STORY_COMMENT_LIST = "https://api.service.example:9002/story/comment/list";
	/**
	 * Receives a practice post built from one comment and its locally stored translation. The
	 * response body is parsed as the new post code.
	 */
	public static final String URL_STORY_COMMENT_CORRECTION = "https://api.service.example:9002/le/post/registration/stcomment";
	/**
	 * Takes a multipart form with storyCd and content. A response body that parses as true means
	 * the comment was saved.
	 */
	public static final String URL_WRITE_COMMENT = "https://api.service.example:9002/story/comment/add";
	private static final String URL_STORY_GIFT_LIST = "https://api.service.example:9002/pointgift/story/list";

	/**
	 * Tab indices. They double as the "storyTab" Intent extra and select the URL, the label, the
	 * empty-list text and the adapter mode. Only TAB_COMMENT shows the comment box.
	 */
	public static final int TAB_COMMENT = 0;
	public static final int TAB_LIKE = 1;
	public static final int TAB_SHARE = 2;
	public static final int TAB_GIFT = 3;

	/**
	 * Story key, -1 when the Intent has no "storyCd". It is sent with every list, comment and like
	 * request.
	 */
	private long mStoryCd;
	/**
	 * Next page to request. refreshListView sends the current value and then increments it. Its
	 * error path steps it back, so a failed page is requested again with the same number.
	 */
	private int page;
	/**
	 * URL picked by the latest refreshListView call for the current tab.
	 */
	private String mUrl;

	private VerticalSliderLayout mSlider;
	private ListView mListView;
    private TextView mInfoTextView;
	private ProgressBar mListEndProgress;
	private ProgressBar mProgress;
	private ProgressBar mSendingProgress;
	private ProgressBar mProgLike;
	private KEditText mEdtComment;
	private KEditText mEdtMessageTrans;
	private InputMethodManager mInputManager;
	private ImageButton mBtnSendComment;
	private ImageButton mBtnTranslate;
	private ImageButton mBtnCloseMessageTrans;
	private ImageButton mBtnFirstLike;
	private ProgressBarDialog mProgDlg;
    private Account mAccount;
	private TextView mGiftCount;
	private TextView mScrapCount;
	private TextView mLikeCount;
	private TextView mCommentCount;
	/**
	 * Comes from the "isOwner" extra and is handed to the adapter through setAllCommentDeletable.
	 */
	private boolean mIsOwner = false;

	/**
	 * True while the translated-message editor is open. checkPenalty and writeComment then send
	 * that editor's text instead of the original comment.
	 */
	private boolean mIsOpenedTranslateEditor = false;
    /**
     * Set after a comment is written or deleted. Both close paths report it, and only when it is
     * set do they attach the comment list as JSON.
     */
    private boolean mIsDataChanged = false;

	/**
	 * Latest adapter items of the comment tab. It is refreshed after each comment page and each
	 * deletion, and is serialized into the result only when mIsDataChanged is set.
	 */
	private List<StoryPopupSummary> mCommentlist;
	/**
	 * Set at the start of a list load and cleared on every completion path. While it is set,
	 * changeTab returns at once and both scroll checks report false, so the slider takes the drag.
	 */
	private boolean mIsLoading = false;

	private int mCurrentTab;
	/**
	 * Counts shown on the tab labels. They start from the Intent, and list loads never lower them
	 * below the number of items loaded for that tab.
	 */
	private int mLikeCnt;
	private int mCommentCnt;
	private int mScrapCnt;
	private int mGiftCnt;
	private ImageButton mSelectEmoticon;
	private EmoticonLayout mEmoticonLayout;
	/**
	 * "Y" once the user has liked the story. doLike returns early on it, and it is returned to the
	 * caller.
	 */
	private String mLikeYn;

	/**
	 * Maps user id to display name for every author seen in the comment list. The text watcher and
	 * onNameClicked pass it to Tags to find name tags in the editors.
	 */
	private Map<Long,String> mUserNameMap = Maps.newHashMap();
	/**
	 * Re-entrancy guard for the text watcher. The watcher calls setText itself, which would
	 * otherwise run the watcher again.
	 */
	private boolean isSame = false;
	/**
	 * Set while onNameClicked edits an editor, so the watcher leaves those changes alone.
	 */
	private boolean isNameClick = false;
	private StoryPopupAdapter adapter;
	/**
	 * Mirrors the sending state set by setWriting. The watcher skips tag removal while it is true.
	 */
	private boolean mIsWriting = false;
	// 1: comment editor, 2: translated message editor
	private int mCurrentEdit = 1;
	/**
	 * Height difference measured while the keyboard is closed. It serves as a baseline, so the
	 * emoticon panel height counts only the keyboard itself.
	 */
	private int mKeyboardHeightDiff = 0;
	/**
	 * Becomes true once the keyboard height has been measured. After that the root listener stops
	 * measuring, and the emoticon button hides the panel by switching back to the keyboard.
	 */
	private boolean isSetKeyboardHeight = false;
	private LinearLayout mStoryCommentBox;
	private String mNativeLang;
	/**
	 * Local store of comment translations and post codes. It is shared with the adapter and read
	 * when posting or opening corrections.
	 */
	private CommentDb mCommentDb;
	private View mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_list);

		Intent intent = getIntent();
		mStoryCd = intent.getLongExtra("storyCd", -1);

		mCurrentTab = intent.getIntExtra("storyTab", 0);
		mLikeCnt = intent.getIntExtra("likeCount", 0);
		mCommentCnt = intent.getIntExtra("commentCount", 0);
		mScrapCnt = intent.getIntExtra("scrapCount", 0);
		mGiftCnt = intent.getIntExtra("giftCount", 0);
		mNativeLang = intent.getStringExtra("nativeLang");
		mIsOwner = intent.getBooleanExtra("isOwner", false);
		mLikeYn = intent.getStringExtra("likeYn");

		mStoryCommentBox = (LinearLayout) findViewById(R.id.story_comment_box);
		mSlider = (VerticalSliderLayout) findViewById(R.id.slider);
		mListView = (ListView) findViewById(R.id.list);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mSendingProgress = (ProgressBar) findViewById(R.id.sending_progress);
		mProgLike = (ProgressBar) findViewById(R.id.prog_like);
		mBtnSendComment = (ImageButton) findViewById(R.id.btn_send_comment);
		mEdtComment = (KEditText) findViewById(R.id.edt_comment);
		mEdtMessageTrans = (KEditText) findViewById(R.id.message_trans);
		mGiftCount = (TextView) findViewById(R.id.gift_count);
		mScrapCount = (TextView) findViewById(R.id.scrap_count);
		mLikeCount = (TextView) findViewById(R.id.like_count);
		mCommentCount = (TextView) findViewById(R.id.comment_count);
		mInfoTextView = (TextView) findViewById(R.id.info_text);
		mBtnTranslate = (ImageButton) findViewById(R.id.btn_translate);
		mBtnFirstLike = (ImageButton) findViewById(R.id.btn_first_like);
		mSelectEmoticon = (ImageButton) findViewById(R.id.select_image);
		mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);

		// The like animation starts half a second later, through a runnable posted on the button
		// itself. The button then stays hidden until setEmptyInfoText finds an empty like list.
		final AnimationDrawable aniDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_like);
		mBtnFirstLike.setBackgroundDrawable(aniDrawable);
		mBtnFirstLike.postDelayed(new Runnable() {

			@Override
			public void run() {

				aniDrawable.start();
			}
		}, 500);

		mBtnTranslate.setOnClickListener(this);
		mBtnCloseMessageTrans = (ImageButton) findViewById(R.id.btn_close_message_trans);
		mBtnCloseMessageTrans.setOnClickListener(this);
		mListEndProgress = new ProgressBar(this);
		mListEndProgress.setVisibility(View.GONE);
		mProgDlg = new ProgressBarDialog(this);
		mCommentDb = new CommentDb(this);
		adapter = new StoryPopupAdapter(this,mCommentDb);
		adapter.setOnExchangePostClickedListener(this);
		adapter.setmOnCorrecionViewClickListener(this);
		adapter.setOnNameClickedListener(this);
		adapter.setOnDeleteClickListener(this);
		adapter.setAllCommentDeletable(mIsOwner);
		mListView.setAdapter(adapter);
		mListView.setOnItemSelectedListener(null);

		mBtnSendComment.setOnClickListener(this);
		mGiftCount.setOnClickListener(this);
		mLikeCount.setOnClickListener(this);
		mScrapCount.setOnClickListener(this);
		mCommentCount.setOnClickListener(this);
      mBtnFirstLike.setOnClickListener(this);
		mSelectEmoticon.setOnClickListener(this);

		mBtnFirstLike.setVisibility(View.GONE);

        // mAccount supplies the email used for verification, the user id used to block
        // self-tagging, and the source and target languages for translation.
        mAccount = Account.getSavedAccount(this);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mRoot = findViewById(R.id.root_view);

        // initTab asks mEmoticonLayout whether it is showing, so the emoticon layout is set up
        // first. initializeInputMethod attaches the text watcher, the editor listeners and the
        // keyboard-height listener once all the views exist.
        initializeEmoticonLayout();
	    initTab();
        initSlider();
        initializeInputMethod();

        // The first load shows the spinner, keeps page at 0 and passes no callback.
        refreshListView(true, false, null);
    }

	/**
	 * Writes each label as a bold count followed by its word; for example, 12 likes becomes
	 * "<b>12</b> " plus the like string. It then marks only the current tab as selected and shows
	 * the comment box on the comment tab only.
	 */
	private void initTab()
	{
		mLikeCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
			String.valueOf(mLikeCnt),
			getString(R.string.like))));

		mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
			String.valueOf(mCommentCnt),
			getString(R.string.comment))));

		mScrapCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
			String.valueOf(mScrapCnt),
			getString(R.string.scrap))));

		mGiftCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
				String.valueOf(mGiftCnt),
				getString(R.string.gift))));

		//탭 선택 시 mEmoticonLayout이 show표시되어 있는 경우 닫는다
		if(mEmoticonLayout.isShowing())
		{
			emoticonAnimation(true);
		}

		// A tab value outside the four constants leaves the selection and the box visibility as
		// they were.
		if(mCurrentTab == TAB_COMMENT)
		{
			mCommentCount.setSelected(true);
			mLikeCount.setSelected(false);
			mScrapCount.setSelected(false);
			mGiftCount.setSelected(false);
			mStoryCommentBox.setVisibility(View.VISIBLE);
		}
		else if(mCurrentTab == TAB_LIKE)
		{
			mCommentCount.setSelected(false);
			mLikeCount.setSelected(true);
			mScrapCount.setSelected(false);
			mGiftCount.setSelected(false);
			mStoryCommentBox.setVisibility(View.GONE);
		}
		else if(mCurrentTab == TAB_SHARE)
		{
			mCommentCount.setSelected(false);
			mLikeCount.setSelected(false);
			mScrapCount.setSelected(true);
			mGiftCount.setSelected(false);
			mStoryCommentBox.setVisibility(View.GONE);
		}
		else if(mCurrentTab == TAB_GIFT)
		{
			mCommentCount.setSelected(false);
			mLikeCount.setSelected(false);
			mScrapCount.setSelected(false);
			mGiftCount.setSelected(true);
			mStoryCommentBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Back first closes an open emoticon panel. Only when no panel is showing does it return the
	 * result and finish.
	 */
	@Override
	public void onBackPressed()
	{
		if(mEmoticonLayout != null && mEmoticonLayout.isShowing())
		{
			mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
			// The panel is hidden 100 ms after the keyboard is asked to hide. The fill-after
			// rotation leaves the emoticon button resting in its closed pose.
			new Handler().postDelayed(new Runnable()
			{
				public void run(){
					mEmoticonLayout.hide();
				}
			}, 100L);

			Animation aniSelect = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
			aniSelect.setFillEnabled(true);
			aniSelect.setFillAfter(true);
			mSelectEmoticon.startAnimation(aniSelect);

		}
		else
		{
			// These are the same extras that the slider-close path returns. The caller reads
			// likeCount, scrapCount, commentCount, giftCount, storyCd, likeYn and isDataChanged.
			Intent intent = new Intent();
			intent.putExtra("likeCount", mLikeCnt);
			intent.putExtra("scrapCount", mScrapCnt);
			intent.putExtra("commentCount", mCommentCnt);
			intent.putExtra("giftCount", mGiftCnt);
			intent.putExtra("storyCd", mStoryCd);
			intent.putExtra("likeYn", mLikeYn);
			intent.putExtra("isDataChanged", mIsDataChanged);

			if(mIsDataChanged)
			{
				// The comments travel as Gson JSON only after a write or a delete, so closing
				// without changes sends no list.
				intent.putExtra("jsonComments", new Gson().toJson(mCommentlist));
			}


			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * Closing the slider returns the same result as a back press. The touch listener decides, for
	 * each drag, whether the slider or the list gets it.
	 */
	private void initSlider() {
		mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {

			@Override
			public void onSliderClosed(VerticalSliderLayout slider) {

				Intent intent = new Intent();
				intent.putExtra("giftCount", mGiftCnt);
				intent.putExtra("likeCount", mLikeCnt);
				intent.putExtra("scrapCount", mScrapCnt);
				intent.putExtra("commentCount", mCommentCnt);
				intent.putExtra("giftCount", mGiftCnt);
				intent.putExtra("storyCd", mStoryCd);
				intent.putExtra("likeYn", mLikeYn);
				intent.putExtra("isDataChanged", mIsDataChanged);

				if(mIsDataChanged)
				{
					intent.putExtra("jsonComments", new Gson().toJson(mCommentlist));
				}


				setResult(RESULT_OK, intent);
				finish();
			}
		});
		mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {

			@Override
			public boolean onSliderTouched(VerticalSliderLayout slider, int direct) {

				// Moves of 10 or less are left to the list. For a positive direction the slider
				// takes the drag only when the list cannot scroll up, and for a negative one only
				// when it cannot scroll down. setSliderFixed gets the opposite value, so the
				// slider stays still while the list scrolls. Example: direct 25 with the list at
				// its top gives handle true, and the slider is not fixed.
				if (Math.abs(direct) > 10) {
					boolean handle = direct > 0 ? !isListScrollUpAvailable() : !isListScrollDownAvailable();
					slider.setSliderFixed(!handle);
					return handle;
				}

				return false;
			}
		});
	}

	/**
	 * True when the list has items and is either past its first row or has its first child partly
	 * above the top edge. It returns false during a load, and any exception, such as a missing
	 * child, also counts as no scroll.
	 */
	private boolean isListScrollUpAvailable() {

		if (mIsLoading)
			return false;

		try {
			if (mListView.getCount() != 0 && (mListView.getFirstVisiblePosition() != 0 || mListView.getChildAt(0).getTop() < 0))
				return true;
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Mirror of the upward check. It is true when the last row is not shown or when the last
	 * child's bottom reaches past the list height.
	 */
	private boolean isListScrollDownAvailable() {

		if (mIsLoading)
			return false;

		try {
			if (mListView.getCount() != 0 &&
				(mListView.getLastVisiblePosition() != mListView.getCount() - 1 ||
					mListView.getChildAt(mListView.getChildCount() - 1).getBottom() > mListView.getHeight()))
				return true;
		} catch (Exception e) {
			return false;
		}

		return false;
	}

    private synchronized void refreshListView(boolean showLoading, boolean reset, final Runnable callback) {
		// The first-like button is hidden for every load. setEmptyInfoText shows it again only for
		// an empty like list.
		mBtnFirstLike.setVisibility(View.GONE);
        mIsLoading = true;
        if (showLoading)
            setLoading(true);

        // reset restarts paging at page 0. With reset but no spinner, the method only clears the
        // loading state and sends nothing.
        if (reset) {
            page = 0;
        }

        if (reset && !showLoading) {
            setLoading(false);
	        mIsLoading = false;
            return;
        }

        JSONObject jObj = new JSONObject();
		// argPage keeps the page this request asked for, because page is incremented just below.
		// The response uses it to replace the items on page 0 and append them on later pages.
		// Example: page 2 is sent, page becomes 3, and the items are appended.
		final int argPage = page;
		if(mCurrentTab == TAB_COMMENT)
		{
			mUrl = URL_STORY_COMMENT_LIST;
		}
		else if(mCurrentTab == TAB_LIKE)
		{
			mUrl = URL_STORY_LIKE_LIST;
		}
		else if(mCurrentTab == TAB_SHARE)
		{
			mUrl = URL_STORY_SHARE_LIST;
		}
		else if(mCurrentTab == TAB_GIFT)
		{
			mUrl = URL_STORY_GIFT_LIST;
		}
		try {
			jObj.put("storyCd", mStoryCd);
			jObj.put("page", page++);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest stringRequest
			= new AutoLoginRequest(this, Request.Method.POST, mUrl,
			jObj.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(final String s) {
				// The callback runs before parsing, whatever the body holds.
				if (callback != null)
					callback.run();

                List<StoryPopupSummary> list = null;

			    // Gift responses come as a ResultObject wrapper of StoryPointGiftDTO. Each gift is
			    // copied field by field into a StoryPopupSummary, so the adapter handles a single
			    // item type. A false result or a null list leaves list null, which the code below
			    // treats as empty.
			    if (mCurrentTab == TAB_GIFT)
				{
					try {
						ResultObject<StoryPointGiftDTO> result = (new Gson()).fromJson(s
							, new TypeToken<ResultObject<StoryPointGiftDTO>>() {
						}.getType());
						if (result.getResult()) {
							if (result.getList() != null) {
								list = new ArrayList<StoryPopupSummary>();
							for (StoryPointGiftDTO dto : result.getList()) {
								StoryPopupSummary data = new StoryPopupSummary();
								data.userId = dto.getUserId();
								data.name = dto.getName();
								data.giftCd = dto.getGiftCd();
								data.giftPoint = dto.getGiftPoint();
								data.price = dto.getPrice();
								data.writeDtm = dto.getWriteDtm();
								data.message = dto.getMessage();
								data.nation = dto.getNation();
								list.add(data);
							}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A parse failure stops here. The finally block still clears the loading
						// state, and it does so after a good parse as well.
						return;
					}
					finally
					{
                        mIsLoading = false;
                        setLoading(false);
					}
				}
				else
				{
					try
					{
						// The other tabs return a bare JSON array of StoryPopupSummary.
						Type type = new TypeToken<List<StoryPopupSummary>>() {
						}.getType();
						list = (new Gson()).fromJson(s, type);
						// Comment authors' names are recorded on the UI thread for the name-tag
						// handling in the editors.
						if(mCurrentTab == TAB_COMMENT)
						{
							final List<StoryPopupSummary> summaryList = list;
							SliderListActivity.this.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									for(StoryPopupSummary summary : summaryList)
									{
										mUserNameMap.put(summary.userId, summary.name);
									}
								}
							});
						}
					}
					catch (Exception e)
					{
                        // A body that cannot be parsed clears the loading state and leaves the
                        // list as it was.
                        mIsLoading = false;
                        setLoading(false);
						return;
					}
				}

                // The empty message appears only when the first page is empty. An empty later page
                // only calls setHasMoreItemsEnd(false). setEmptyInfoText clears the loading state
                // in both cases.
                setEmptyInfoText(argPage == 0 && (list == null || list.isEmpty()));
				if (list == null || list.isEmpty()) {
					adapter.setHasMoreItemsEnd(false);
				} else {
					adapter.setCurrentTab(mCurrentTab);
					if(argPage == 0)
					{
						adapter.setItems(list);
					}
					else
					{
						adapter.addItems(list);
					}

					if(mCurrentTab == TAB_COMMENT)
					{
						// A page holds only part of the list, so the label and the stored count
						// take the items loaded so far only when they exceed the caller's total.
						mCommentCnt = Math.max(mCommentCnt, adapter.getCount());
						mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
							String.valueOf(mCommentCnt), getString(R.string.comment))));
						// Keeps the list that the close paths serialize in step with what the
						// adapter shows.
						mCommentlist = adapter.getItems();
					}
					else if(mCurrentTab == TAB_LIKE)
					{
						// Same rule as the comment count: 8 known likes with 3 loaded stays 8,
						// while 10 loaded raises it to 10.
						mLikeCnt = Math.max(mLikeCnt, adapter.getCount());
						mLikeCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
							String.valueOf(mLikeCnt), getString(R.string.like))));
					}
					else if(mCurrentTab == TAB_SHARE)
					{
						mScrapCnt = Math.max(mScrapCnt, adapter.getCount());
						mScrapCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
							String.valueOf(mScrapCnt), getString(R.string.scrap))));
					}
					else if(mCurrentTab == TAB_GIFT)
					{
						mGiftCnt = Math.max(mGiftCnt, adapter.getCount());
						mGiftCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
								String.valueOf(mGiftCnt), getString(R.string.gift))));
					}

					// The adapter is set on the list again after each page, and then the spinner
					// hides.
					mListView.setAdapter(adapter);
					setLoading(false);
                    mIsLoading = false;
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
                // On a network error the spinner is cleared, a toast is shown and the list is
                // detached. page is stepped back so that the same page number is sent next time: a
                // page-0 request raised page to 1, and this returns it to 0.
                setLoading(false);
                mIsLoading = false;
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
				mListView.setAdapter(null);
                page--;
            }
        });

        ((TalkApp)getApplication()).getRequestQueue().add(stringRequest);
    }

    /**
     * Swaps the spinner and the list. The info text is handled separately by setEmptyInfoText.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

	/**
	 * While writing, the send button is hidden and disabled and the sending spinner is shown, so
	 * further taps on the button are not delivered.
	 */
	private void setWriting(boolean writing) {
		mIsWriting = writing;
		mSendingProgress.setVisibility(writing ? View.VISIBLE : View.GONE);
		mBtnSendComment.setVisibility(writing ? View.GONE : View.VISIBLE);
		mBtnSendComment.setEnabled(!writing);
	}

    /**
     * First step of sending a comment. It checks email verification and that the text is not
     * empty, then runs an asynchronous manner check that either calls writeComment or shows the
     * deport notice.
     */
    private void checkPenalty() {
        if (!Account.checkEmailVerification(this, mAccount.email))
		return;

	    String comment;
	    // The text is taken from the translated editor when that editor is open, otherwise from
	    // the original one. Emoticons are applied and tag spans are turned into their "name" tag
	    // form before the emptiness test.
	    if (mIsOpenedTranslateEditor) {
			comment = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtMessageTrans.getText(),false),"name").toString();
	    } else {
			comment = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(),false),"name").toString();
	    }

	    if (comment == null || comment.isEmpty())
		    return;

		// The sending state is set before the asynchronous check, so the button stays disabled
		// until writeComment or the refusal clears it.
		setWriting(true);
        PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
            @Override
            public void run() {
                if (PenaltyChecker.possible) {
                    writeComment();
                } else {
                    Toast.makeText(SliderListActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
		            setWriting(false);
                }
            }
        });
    }

    /**
     * Rebuilds the text from the same editor, because the editor may have changed while the
     * penalty check was running.
     */
    private void writeComment() {
		String comment;
		if (mIsOpenedTranslateEditor)
		{
			comment = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtMessageTrans.getText(),false),"name").toString();
		}
		else
		{
			comment = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(),false),"name").toString();
		}

		// Content containing this phrase is refused locally with a failure toast, and no request
		// is sent.
		if(comment.contains("Points gift sent"))
		{
			setWriting(false);
			Toast.makeText(SliderListActivity.this, R.string.request_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		// Both parts are sent as UTF-8 plain text, so non-ASCII comments keep their characters.
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.setCharset(Charsets.UTF_8);
		ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
		entity.addTextBody("storyCd", String.valueOf(mStoryCd), contentType);
		entity.addTextBody("content", comment, contentType);

		AutoLoginRequest stringRequest
			= new AutoLoginRequest(this, Request.Method.POST, URL_WRITE_COMMENT,
			entity.build(), new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				// Only a body that parses as true counts as success. Any other body just
				// re-enables sending and shows no message.
				if(Boolean.parseBoolean(response))
				{
					// On success both editors are cleared, the translator is closed through its
					// close button's click path, and the keyboard is hidden. The list then reloads
					// from page 0 so the new comment appears, and mIsDataChanged makes the close
					// paths return the new list.
					mEdtComment.setText("");
					mEdtMessageTrans.setText("");
					mBtnCloseMessageTrans.performClick();
					mInputManager.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
					emoticonAnimation(false);
					mIsDataChanged = true;
                    setWriting(false);
					refreshListView(true, true, null);
				} else {
                    setWriting(false);
				}
			}


		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
                setWriting(false);
                Toast.makeText(SliderListActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});

		((TalkApp)getApplication()).getRequestQueue().add(stringRequest);
	}


	@Override
	public void onExchangePostClicked(StoryPopupSummary summary) {

		correctionAndRefresh(summary);
	}

    /**
     * After the user confirms a dialog, posts one comment and its stored translation as a practice
     * post. On success the matching item's corrections list is replaced, so the adapter can show
     * the comment as posted.
     */
    private void correctionAndRefresh(final StoryPopupSummary value) {

        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject jObj = new JSONObject();
                JSONObject sent;

                try {
                    // Fixed post settings: no title, zero points, correctionAllow 3 and fb "N",
                    // together with the comment's code.
                    jObj.put("title", null);
                    jObj.put("point", 0);
                    jObj.put("correctionAllow", 3);
                    jObj.put("fb", "N");
					jObj.put("commentCd", value.commentCd);

	                JSONArray sentList = new JSONArray();
	                CommentTranslated trans = null;

					// The translation must already be in the local store. Without it the progress
					// dialog closes and posting fails before any request is made.
					if(mCommentDb.isOpened())
					{
						trans = mCommentDb.get(value.commentCd.longValue());
					}
					if(trans == null)
					{
						showProgressDlg(null, false);
						Toast.makeText(SliderListActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
						return;
					}
	                sent = new JSONObject();
	                // practice carries the stored translation and native carries the comment's own
	                // text, both with emoticons removed.
	                sent.put("practice", Emoticons.removeEmoticons(trans.translated, SliderListActivity.this));
	                sent.put("native", Emoticons.removeEmoticons(value.content, SliderListActivity.this));

	                sentList.put(sent);
                    jObj.put("sentList", sentList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(SliderListActivity.this,
                        Request.Method.POST, URL_STORY_COMMENT_CORRECTION,
                        jObj.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        showProgressDlg(null, false);

                        // Longs.tryParse gives null for a non-numeric body, and that counts as a
                        // failed post.
                        Long postCode = Longs.tryParse(s);
                        if(postCode == null)
                        {
                            Toast.makeText(SliderListActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
							if(mCommentDb.isOpened())
							{
								// Saves the post code with the comment, so oCorrectionViewClick
								// can open the post later.
								mCommentDb.insertOrUpdate(value.commentCd, null, String.valueOf(postCode));
							}

                            // Only the first item with the same commentCd is updated. Its list
                            // becomes a single entry holding the completed label and the new post
                            // code.
                            for(StoryPopupSummary summary : adapter.getItems())
                            {
                                if(!summary.commentCd.equals(value.commentCd))
	                                continue;

                                StoryPopupSummary.StoryCommentCorrections corrections = new StoryPopupSummary.StoryCommentCorrections();
				                corrections.correction = getString(R.string.complete_correction);
				                corrections.postCd = postCode;

				                List<StoryPopupSummary.StoryCommentCorrections> listCorrections = new ArrayList<StoryPopupSummary.StoryCommentCorrections>();
				                listCorrections.add(corrections);

                                summary.correctionListForStoryComments = listCorrections;
		                        adapter.notifyDataSetChanged();
                                break;
                            }
                            Toast.makeText(SliderListActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showProgressDlg(null, false);
                        Toast.makeText(SliderListActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
                ((TalkApp)getApplication()).getRequestQueue().add(request);
            }
        });
        builder.show();
    }

    /**
     * msg is used only when show is true. Passing false just dismisses the dialog.
     */
    private synchronized void showProgressDlg(final String msg, final boolean show) {

        if (show) {
            mProgDlg.setMessage(msg);
            mProgDlg.show();
        }else
            mProgDlg.dismiss();
    }

	/**
	 * Opens the practice post for a comment. The locally stored post code is preferred; when it is
	 * null or -1, the first entry of the item's corrections list supplies the post code. The
	 * result comes back under request code 51.
	 */
	@Override
	public void oCorrectionViewClick(StoryPopupSummary value) {
		Intent intent = new Intent(this, ExchangePracticeDetailActivity.class);
		CommentDb commentDb = new CommentDb(this);
		CommentTranslated trans = commentDb.get(value.commentCd);

		if(trans.postCode == null || trans.postCode == -1)
		{
			intent.putExtra("itemId", value.correctionListForStoryComments.get(0).postCd);
		}
		else
		{
			intent.putExtra("itemId", mCommentDb.get(value.commentCd.longValue()).postCode);
		}

		intent.putExtra("commentId", value.commentCd);
		intent.putExtra("postType", "practice_me");

		startActivityForResult(intent, 51);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 with a commentId clears the corrections of the matching item. A missing
		// id, read as -1, does nothing.
		if(requestCode == 51 && resultCode == 10)
		{
			Long commentCd = data.getLongExtra("commentId", -1);
			if(commentCd == -1)
				return;

			for(StoryPopupSummary summary : adapter.getItems())
			{
				if(!summary.commentCd.equals(commentCd))
					continue;

				summary.correctionListForStoryComments = null;
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onClick(final View view) {

		switch(view.getId())
		{
			case R.id.btn_translate:
				translateEdtMessage();
				break;

			case R.id.btn_first_like:
                doLike();
				break;

			case R.id.btn_close_message_trans:
				setTranslatorState(false);
				break;

			// The send button goes through checkPenalty before any comment is written.
			case R.id.btn_send_comment:
                checkPenalty();
				break;

			case R.id.comment_count:
				changeTab(TAB_COMMENT);
				break;

			case R.id.like_count:
				changeTab(TAB_LIKE);
				break;

			case R.id.scrap_count:
				changeTab(TAB_SHARE);
				break;

			case R.id.gift_count:
				changeTab(TAB_GIFT);
				break;

			// The emoticon button closes an open panel and opens a closed one. Before the keyboard
			// height is known, the panel is simply hidden; after that, closing switches back to
			// the keyboard.
			case R.id.select_image:
				if(mEmoticonLayout.isShowing())
				{
					if(!isSetKeyboardHeight)
					{
						mEmoticonLayout.hide();
						Animation aniSelect = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
						aniSelect.setFillEnabled(true);
						aniSelect.setFillAfter(true);
						mSelectEmoticon.startAnimation(aniSelect);
					}
					else
					{
						emoticonAnimation(true);
					}

				}
				else
				{
					emoticonAnimation(false);
				}
				break;

            default:
                break;
		}
	}

	/**
	 * A tab switch is ignored while a load is running, because the pending response reads
	 * mCurrentTab to parse and count its items. Otherwise the labels and selection are updated and
	 * page 0 of the new tab is loaded.
	 */
	private void changeTab(int tab)
	{
		if(mIsLoading)
			return;

		mCurrentTab = tab;
		initTab();
		refreshListView(true, true, null);
	}

    /**
     * Both branches end the loading state. For an empty first page the list is hidden and the
     * tab's empty message is shown, and the like tab also shows the first-like button.
     */
    private void setEmptyInfoText(final boolean emptyList) {

        int msgResId = 0;

        if (emptyList) {

	        setLoading(false);
	        mIsLoading = false;
	        mListView.setVisibility(View.GONE);
	        mInfoTextView.setVisibility(View.VISIBLE);
	        mInfoTextView.setText(null);

            switch(mCurrentTab){
	            case TAB_COMMENT:
					msgResId = R.string.empty_comment;
		            break;
	            case TAB_LIKE:
					mBtnFirstLike.setVisibility(View.VISIBLE);
		            msgResId = R.string.empty_likes;
					break;
	            case TAB_SHARE:
		            msgResId = R.string.empty_scrap;
		            break;
		        case TAB_GIFT:
					msgResId = R.string.empty_gift;
			        break;
            }
	        mInfoTextView.setText(msgResId);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mInfoTextView.setVisibility(View.GONE);
	        setLoading(false);
	        mIsLoading = false;
        }
    }

	private void initializeInputMethod() {
		mEdtComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Tapping the comment field while the list's last row is fully visible scrolls to
				// the last item 200 ms later, keeping the end of the list in view. An empty list
				// skips this, and errors such as a missing child are ignored.
				if (mListView.getCount() == 0)
					return;

				try {
					if (mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 &&
						mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
						mListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.setSelection(mListView.getCount()-1);
							}
						}, 200);
					}
				} catch (Exception e) {
					return;
				}
			}
		});

		// One watcher serves both editors, and mCurrentEdit tells which one is being edited.
		TextWatcher textWatcher = new TextWatcher() {
			private Editable strBefore;
			private int intBefore;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Copies the text before the change, so a name tag that the edit broke can be
				// found and removed from the old text.
				strBefore = new SpannableStringBuilder(s);
				intBefore = s.length();
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				refreshControlDrawables();
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Skipped during onNameClicked edits. Re-entry caused by the watcher's own setText
				// calls is blocked by isSame.
				if(isNameClick)
				{
					return;
				}

				if(isSame)
                {
                    return;
                }
                isSame = true;

				// Tags are looked up in the old text. If the text grew and the caret is more than
				// one past the tag start, or the text shrank and the caret is at or after the
				// start, the old text is used. When the adjusted caret is below tag.len, the span
				// from tag.start to tag.len is cut and the editor is reset with the caret at
				// tag.start. Only the first such tag is handled.
				List<Tags.TagFindResult> findResult = Tags.findConvertTags(strBefore, mUserNameMap);
				if(findResult != null && !mIsWriting)
				{
					for(Tags.TagFindResult tag : findResult)
					{
						int selectionStart = mCurrentEdit == 1 ? mEdtComment.getSelectionStart() : mEdtMessageTrans.getSelectionStart();
						if(tag !=null)
						{
							if(intBefore < editable.length())
							{
								if(selectionStart - 1 > tag.start)
								{
									// A grown text moves the caret back by one, so an insert that
									// puts the caret at 6 is tested as 5.
									if(strBefore.length() < editable.length())
										selectionStart = selectionStart-1;
									if(selectionStart < tag.len)
									{
										// name convert message
										strBefore.replace(tag.start,tag.len,"");

										if(mCurrentEdit == 1)
										{
											mEdtComment.setText(strBefore);
											mEdtComment.setSelection(tag.start);
										}

										else
										{
											mEdtMessageTrans.setText(strBefore);
											mEdtMessageTrans.setSelection(tag.start);
										}
										break;
									}
								}
							}
							else if(intBefore > editable.length())
							{
								if(selectionStart>= tag.start)
								{
									if(strBefore.length() < editable.length())
										selectionStart = selectionStart-1;
									if(selectionStart < tag.len)
									{
										// name convert message
										strBefore.replace(tag.start,tag.len,"");

										if(mCurrentEdit == 1)
										{
											mEdtComment.setText(strBefore);
											mEdtComment.setSelection(tag.start);
										}

										else
										{
											mEdtMessageTrans.setText(strBefore);
											mEdtMessageTrans.setSelection(tag.start);
										}
										break;
									}
								}
							}
						}
					}
				}

                // When the text really changed, the current editor's content is converted to tag
                // form, and Tags.applyUserTagSpan applies the tag spans to that editor again.
                if(!strBefore.equals(editable))
                {
	                String message = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(mCurrentEdit == 1
			                ? mEdtComment.getText() : mEdtMessageTrans.getText(),false),"name").toString();

                    Tags.applyUserTagSpan(SliderListActivity.this, mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, mUserNameMap, message);
                }

				isSame = false;
			}
		};
		mEdtComment.addTextChangedListener(textWatcher);
		mEdtMessageTrans.addTextChangedListener(textWatcher);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Starts measuring the keyboard height, which sizes the emoticon panel.
		setListenerToRootView();

		mEdtComment.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override
			public void onImeBack(KEditText ctrl, String text) {
				// The IME back key hides the keyboard and then the panel 100 ms later, the same
				// way a back press does.
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
				new Handler().postDelayed(new Runnable()
				{
					public void run(){
						mEmoticonLayout.hide();
					}
				}, 100L);
			}
		});

		mEdtMessageTrans.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override
			public void onImeBack(KEditText ctrl, String text) {
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
				new Handler().postDelayed(new Runnable()
				{
					public void run(){
						mEmoticonLayout.hide();
					}
				}, 100L);
			}
		});

		// Handles a tap on the comment editor. It records that editor as the current one, then,
		// based on the focus and panel state, keeps the panel, keeps it invisible while showing
		// the keyboard, or switches from the panel to the keyboard. The work is posted to the main
		// looper so it runs after the current event.
		mEdtComment.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
			@Override
			public void onKeyboardClicked(boolean focusedOnEttitText)
			{
				mCurrentEdit = 1;

				if(focusedOnEttitText)
				{
					if(mEmoticonLayout.isShowing())
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {
								mEmoticonLayout.show();
							}
						});
					}
					else
					{
						if(mEmoticonLayout.isInvisible())
						{
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									mEmoticonLayout.invisible();
									mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,0);
								}
							});

						}
					}
				}
				else
				{
					if(mEmoticonLayout.isShowing() || mEmoticonLayout.isGone())
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {

								emoticonAnimation(true);
							}
						});

					}
					else
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,0);
								mEmoticonLayout.invisible();
							}
						});
					}
				}
			}
		});

		// Same tap handling for the translated editor, which records itself as editor 2.
		mEdtMessageTrans.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
			@Override
			public void onKeyboardClicked(boolean focusedOnEttitText)
			{
				mCurrentEdit = 2;

				if(focusedOnEttitText)
				{
					if(mEmoticonLayout.isShowing())
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {
								mEmoticonLayout.show();
							}
						});
					}
					else
					{
						if(mEmoticonLayout.isInvisible())
						{
							new Handler().post(new Runnable()
							{
								@Override
								public void run()
								{
									mEmoticonLayout.invisible();
									mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,0);
								}
							});

						}
					}
				}
				else
				{
					if(mEmoticonLayout.isShowing() || mEmoticonLayout.isGone())
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {

								emoticonAnimation(true);
							}
						});

					}
					else
					{
						new Handler().post(new Runnable()
						{
							@Override
							public void run() {
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,0);
								mEmoticonLayout.invisible();
							}
						});
					}
				}
			}
		});

		// Focusing the comment field requires email verification; if that fails, focus is dropped.
		// A focused editor becomes the emoticon target, and the keyboard replaces the panel.
		mEdtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused && !Account.checkEmailVerification(SliderListActivity.this, mAccount.email)) {
					mEdtComment.clearFocus();
					return;
				}

				mCurrentEdit = 1;
				mEmoticonLayout.setEditText((EditText)view);

				if(focused)
				{
					emoticonAnimation(true);
				}
			}
		});

		mEdtMessageTrans.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {

				// The translated editor runs no verification check when it gains focus.
				mCurrentEdit = 2;
				mEmoticonLayout.setEditText((EditText)view);

				if(focused)
				{
					emoticonAnimation(true);
				}
			}
		});
	}

	/**
	 * Opening grays the original text, shows the translated editor and its close button, and
	 * focuses it with the caret at the end. Closing restores the colour and empties and hides the
	 * translated editor. The icons are refreshed after the flag changes, because
	 * refreshControlDrawables reads it.
	 */
	private void setTranslatorState(boolean open) {
		if (open) {
			mEdtComment.setTextColor(getResources().getColor(R.color.gray_disabled));
			mEdtMessageTrans.setVisibility(View.VISIBLE);
			mBtnCloseMessageTrans.setVisibility(View.VISIBLE);
			mEdtMessageTrans.requestFocus();
			mEdtMessageTrans.setSelection(mEdtMessageTrans.length());
		} else {
			mEdtComment.setTextColor(getResources().getColor(R.color.black_default));
			mEdtMessageTrans.setText("");
			mEdtMessageTrans.setVisibility(View.GONE);
			mBtnCloseMessageTrans.setVisibility(View.GONE);
		}

		mIsOpenedTranslateEditor = open;
		refreshControlDrawables();
	}

    /**
     * Both icons turn gray when both editors are empty, or when the translator is open with an
     * empty translation; otherwise both are orange. For example, original "hi" with the translator
     * open and empty gives gray. The first line's choice is always overwritten by the branch
     * below.
     */
    private void refreshControlDrawables() {
        mBtnTranslate.setImageResource(mEdtComment.length() == 0 ? R.drawable.btn_translator_gray : R.drawable.btn_translator_orange);
        if (mEdtComment.length() == 0 && mEdtMessageTrans.length() == 0 || (mIsOpenedTranslateEditor && mEdtMessageTrans.length() == 0)) {
            mBtnTranslate.setImageResource(R.drawable.btn_translator_gray);
            mBtnSendComment.setImageResource(R.drawable.ic_airplane);
        } else {
            mBtnTranslate.setImageResource(R.drawable.btn_translator_orange);
            mBtnSendComment.setImageResource(R.drawable.ic_airplane_orange);
        }
    }

    /**
     * Translates the original comment, with emoticons applied in the true mode, from the account's
     * native language to its practice language. A null result shows the not-enough-points dialog.
     * Otherwise the first translation fills the translated editor, which becomes the emoticon
     * target, and the translator opens.
     */
    private void translateEdtMessage() {
        String word = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(), true).toString();
        if (word == null || word.isEmpty()) {
            Toast.makeText(this, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }
        showProgressDlg(getString(R.string.translating), true);

        TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
        form.source = mAccount.nativeLang;
        form.target = mAccount.practiceLang;
        form.texts = Lists.newArrayList(word);
        TranslateExecutor.translate(this, form, new TranslateExecutor.OnTranslatedListener() {

            @Override
            public void onTranslated(List<TranslationsResource> translations) {
	            showProgressDlg(null, false);
				if (translations == null)
				{
					Points.showNotEnoughPointDialog(SliderListActivity.this);
					return;
				}
                String transSent = translations.get(0).getTranslatedText();
                mEdtMessageTrans.setText(transSent);
				mEmoticonLayout.setEditText(mEdtMessageTrans);
                mEdtMessageTrans.requestFocus();
                setTranslatorState(true);
            }
        });
    }
    
    private void doLike() {
        // A like is sent only once per story; because of equalsIgnoreCase, "y" also counts as
        // liked.
        if ("Y".equalsIgnoreCase(mLikeYn)) {
            return;
        }

        // The spinner replaces the button during the request, and the button comes back on any
        // response. On success likeYn becomes "Y" and the list reloads from page 0.
        mProgLike.setVisibility(View.VISIBLE);
        mBtnFirstLike.setVisibility(View.GONE);

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("storyCd", mStoryCd);
        } catch (JSONException e) { e.printStackTrace(); }

        AutoLoginRequest stringRequest
                = new AutoLoginRequest(this, Request.Method.POST, "https://api.service.example:9002/story/like/add",
                jObj.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                mProgLike.setVisibility(View.GONE);
                mBtnFirstLike.setVisibility(View.VISIBLE);

                boolean result = Boolean.parseBoolean(response);
                if (result) {
                    mLikeYn = "Y";
                    refreshListView(true, true, null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mProgLike.setVisibility(View.GONE);
                mBtnFirstLike.setVisibility(View.VISIBLE);
            }
        });

	    ((TalkApp)getApplication()).getRequestQueue().add(stringRequest);
    }

	/**
	 * The comment editor is the first emoticon target and the image features are hidden. Whenever
	 * the panel closes, the emoticon button rotates back.
	 */
	private void initializeEmoticonLayout()
	{
		mEmoticonLayout.setEditText(mEdtComment);
		mEmoticonLayout.setImageFeaturesVisibility(false);
		mEmoticonLayout.setOnEmoticonLayoutClosed(new EmoticonLayout.OnEmoticonLayoutClosed() {
			@Override
			public void onEmoticonLayoutClosed(EmoticonLayout layout) {
				Animation aniSelect = AnimationUtils.loadAnimation(SliderListActivity.this, R.anim.button_rotate_diable);
				aniSelect.setFillEnabled(true);
				aniSelect.setFillAfter(true);
				mSelectEmoticon.startAnimation(aniSelect);
			}
		});

	}

	/**
	 * true switches from the panel to the keyboard: the panel is made invisible, the current
	 * editor is focused, the keyboard is shown and the icon rotates back. false does the reverse:
	 * it hides the keyboard, shows the panel and plays the enable rotation.
	 */
	private void emoticonAnimation(boolean value)
	{
		if(value)
		{
			mEmoticonLayout.invisible();

			if(mCurrentEdit == 1)
			{
				mEdtComment.requestFocus();
			}
			else
			{
				mEdtMessageTrans.requestFocus();
			}
			mInputManager.showSoftInput( mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,0);
			Animation aniSelect = AnimationUtils.loadAnimation(SliderListActivity.this, R.anim.button_rotate_diable);
			aniSelect.setFillEnabled(true);
			aniSelect.setFillAfter(true);
			mSelectEmoticon.startAnimation(aniSelect);

		}
		else
		{
			mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
			mEmoticonLayout.show();
			Animation aniSelect = AnimationUtils.loadAnimation(SliderListActivity.this, R.anim.button_rotate_enalbe);
			aniSelect.setFillEnabled(true);
			aniSelect.setFillAfter(true);
			mSelectEmoticon.startAnimation(aniSelect);
		}
	}

	/**
	 * After the adapter removes a comment, the count is set to the remaining items, whereas list
	 * loads never lower it. For example, 25 known with 20 loaded becomes 19 after one deletion.
	 */
	@Override
	public void onDeleteClicked(boolean isDeleted)
	{
		if(isDeleted)
		{
			mIsDataChanged = true;
			mCommentlist = adapter.getItems();

			mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s",
				String.valueOf(mCommentlist.size()),
				getString(R.string.comment))));

			mCommentCnt = mCommentlist.size();
		}
	}
	/**
	 * Inserts a tag for the tapped author into the current editor. It first removes a tag around
	 * the caret, much as the watcher does, while isNameClick pauses the watcher. A null summary
	 * does only that removal. No tag is added when one with the same id and name is already
	 * present or when the author is the current user, and isNameClick is reset on every exit.
	 */
	@Override
	public void onNameClicked(StoryPopupSummary summary)
	{
		isNameClick = true;

		Editable strBefore =  mCurrentEdit == 1 ? mEdtComment.getText() : mEdtMessageTrans.getText();
		List<Tags.TagFindResult> findResult = Tags.findConvertTags(strBefore, mUserNameMap);
		if(findResult != null)
		{
			for (Tags.TagFindResult tag : findResult)
			{
				int selectionStart = mCurrentEdit == 1 ? mEdtComment.getSelectionStart() : mEdtMessageTrans.getSelectionStart();

				if (tag != null && selectionStart > tag.start)
				{
					if(selectionStart-1 < tag.len)
					{
						// name convert message
						strBefore.replace(tag.start, tag.len, "");

						if (mCurrentEdit == 1) {
							mEdtComment.setText(strBefore);
							mEdtComment.setSelection(tag.start);
						} else {
							mEdtMessageTrans.setText(strBefore);
							mEdtMessageTrans.setSelection(tag.start);
						}
						break;
					}
				}
			}
		}

		if(summary == null)
		{
			isNameClick = false;
			return;
		}

		String message = Tags.makeTagForegroundColorSpan(mEmoticonLayout.getEmoticonAppliedStringBuilder(
			(mCurrentEdit == 1 ? mEdtComment.getText() : mEdtMessageTrans.getText()),false),"name").toString();
		// Existing tags appear in the converted text as "<cd:" id "><name:" name "> ", so this
		// string matches a tag already written for this author.
		if(message.contains(String.format("<cd:%s><name:%s> ", summary.userId, summary.name))
			|| mAccount.userId.equals(summary.userId))
		{
			isNameClick = false;
			return;
		}

		Tags.insertUserNameTag(summary.name,summary.userId,mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans,SliderListActivity.this);
		isNameClick = false;
	}

	/**
	 * Measures the keyboard height once. heightDiff is the root view height minus the bottom of
	 * the visible frame. While it stays under 128 dp it is kept as the baseline; the first time it
	 * goes above, the panel height becomes heightDiff minus the absolute baseline. Example at
	 * density 3: the threshold is 384 px, a baseline of 126 and an open value of 1026 give a 900
	 * px panel.
	 */
	private void setListenerToRootView()
	{
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mRoot.getWindowVisibleDisplayFrame(r);
				int heightDiff = mRoot.getRootView().getHeight() - r.bottom;
				int visibleBottomOfLayout = mRoot.getBottom();
				int totalHeightofLayout = r.bottom;

				boolean isOpen = heightDiff > 128 * mRoot.getResources().getDisplayMetrics().density;
				if(!isSetKeyboardHeight)
				{
					if( isOpen )
					{
						mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
						isSetKeyboardHeight = true;
						// From then on the keyboard starts hidden and the window no longer resizes
						// for it, so the emoticon panel can take the keyboard's place.
						SliderListActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
					}
					else
					{
						mKeyboardHeightDiff = heightDiff;
					}
				}
			}
		});
	}

}
