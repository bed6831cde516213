/*
 * Shows a guest book entry's comments or likes in a slide-down popup, fetching pages with POST
 * requests and feeding them to GuestBookPopupAdapter. Users can write comments, translate a draft
 * into a second box, tag users by tapping names, post a comment for correction and like the entry.
 * mCurrentTab picks the list URL and which counter a response updates, and mCurrentEdit (1 or 2)
 * tells the shared watcher, the emoticon panel and the tag helpers which edit box to act on.
 * mIsLoading blocks tab switches and slider scroll checks while a request runs. Closing by back
 * press or slider returns the counts, the like flag and, if anything changed, the comment list as
 * JSON.
 */
package com.velvonia.app.mgf.guestbook;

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
import com.velvonia.app.mgf.adapter.GuestBookPopupAdapter;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.chat.tag.Tags;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.data.StoryPopupSummary;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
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

/**
 * The activity is itself the adapter's listener for posting, opening corrections, deleting and
 * name taps, so list rows call straight back into it. One onClick method handles every button
 * registered with "this".
 */
public class GuestBookPopupActivity extends Activity implements GuestBookPopupAdapter.OnExchangePostClickedListener,
		GuestBookPopupAdapter.OnCorrectionViewClickListener, View.OnClickListener, GuestBookPopupAdapter.OnDeleteClickListener,
		GuestBookPopupAdapter.OnNameClickedListener {

	/**
	 * Tab indices are compared against mCurrentTab, which starts from the "storyTab" extra. The
	 * comment tab shows the input box and the like tab hides it.
	 */
	public static final int TAB_COMMENT = 0;
	public static final int TAB_LIKE = 1;

	/**
	 * The write endpoint takes a multipart form with guestBookCd and content and answers with a
	 * body parsed as a boolean. The correction endpoint takes JSON and answers with a body parsed
	 * as a long post code.
	 */
	public static final String URL_WRITE_COMMENT = "https://api.server.example:9002/mypage/guestbook/comment/add";
	public static final String URL_GUESTBOOK_COMMENT_CORRECTION = "https://api.server.example:9002/le/post/registration/common";
	/**
	 * Both list endpoints take JSON {guestBookCd, page} and return a JSON array that Gson maps to
	 * StoryPopupSummary.
	 */
	private static final String URL_GUESTBOOK_COMMENT_LIST = "https://api.server.example:9002/mypage/guestbook/comment/list";
	private static final String URL_GUESTBOOK_LIKE_LIST = "https://api.server.example:9002/mypage/guestbook/like/list";
	/**
	 * Taken from the "isOwner" extra and passed to the adapter, which decides from it whether
	 * every comment may be deleted.
	 */
	private boolean mIsOwner = false;

	private View mRoot;
	private VerticalSliderLayout mSlider;
	private GuestBookPopupAdapter adapter;
	private ProgressBar mProgress, mProgLike, mListEndProgress, mSendingProgress;
	private ListView mListView;
	private EmoticonLayout mEmoticonLayout;
	private LinearLayout mStoryCommentBox;
	private TextView mLikeCount, mCommentCount, mInfoTextView;
	private ImageButton mBtnSendComment, mBtnTranslate, mBtnCloseMessageTrans, mBtnFirstLike;
	private KEditText mEdtComment, mEdtMessageTrans;
	private ProgressBarDialog mProgDlg;

	/**
	 * These counters feed the tab labels and the result intent. Each successful list response
	 * overwrites the matching counter with the number of items in that response.
	 */
	private int mCommentCnt;
	private int mLikeCnt;

	private int mCurrentTab;
	/**
	 * The entry id, sent with every request. It is -1 when the caller gave no "guestBookCd" extra.
	 */
	private long mGuestBookCd;
	private String mNativeLang;
	/**
	 * "Y" (any case) means the user already liked the entry, and doLike then does nothing. It is
	 * null when the extra is absent.
	 */
	private String mLikeYn;
	private String mUrl;
	/**
	 * Next page index to request. It is read and then incremented as each request is built, reset
	 * to 0 on a reset refresh, and decremented on a network error so the same page is asked for
	 * again.
	 */
	private int page;
	private Account mAccount;
	private ImageButton mSelectEmoticon;
	private CommentDb mCommentDb;
	/**
	 * Holds the last comment response, or the adapter's items after a delete. It is serialized to
	 * JSON for the caller only when mIsDataChanged is set.
	 */
	private List<StoryPopupSummary> mCommentlist;
	/**
	 * mIsOpenedTranslateEditor decides whether the translation box or the comment box is sent.
	 * mIsDataChanged becomes true after a successful write or delete.
	 */
	private boolean mIsOpenedTranslateEditor = false, mIsDataChanged = false;
	/**
	 * Maps user id to display name, filled from loaded comment rows. Tags.findConvertTags and
	 * applyUserTagSpan use it to recognise name tags in the drafts.
	 */
	private Map<Long, String> mUserNameMap = Maps.newHashMap();
	private boolean isSame = false; // afterTextChanged 안에서 setText로 인해 다시 호출되는 것을 막음
	/**
	 * While onNameClicked edits the text, this flag makes afterTextChanged return at once so the
	 * two do not rewrite each other.
	 */
	private boolean isNameClick = false;
	/**
	 * Set for the whole life of a list request. While it is true, changeTab is ignored and both
	 * scroll checks report false.
	 */
	private boolean mIsLoading = false;
	/**
	 * While a send is in progress, the text watcher skips tag removal.
	 */
	private boolean mIsWriting = false;
	private int mCurrentEdit = 1; // edittext recognition. 1 is edt_comment, 2 is message_trans
	InputMethodManager mInputManager;
	private int mKeyboardHeightDiff = 0; // 키보드가 보이지 않을 때의 높이 차이
	/**
	 * Becomes true once the keyboard height has been measured in setListenerToRootView. After that
	 * the emoticon button toggles straight to the keyboard.
	 */
	private boolean isSetKeyboardHeight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guestbook_popup_list);

		Intent intent = getIntent();
		// Missing int extras default to 0 and boolean to false. Missing string extras (nativeLang,
		// likeYn) stay null.
		mGuestBookCd = intent.getLongExtra("guestBookCd", -1);
		mCurrentTab = intent.getIntExtra("storyTab", 0);
		mLikeCnt = intent.getIntExtra("likeCount", 0);
		mCommentCnt = intent.getIntExtra("commentCount", 0);
		mNativeLang = intent.getStringExtra("nativeLang");
		mIsOwner = intent.getBooleanExtra("isOwner", false);
		mLikeYn = intent.getStringExtra("likeYn");


		mStoryCommentBox = (LinearLayout) findViewById(R.id.story_comment_box);
		mSlider = ((VerticalSliderLayout) findViewById(R.id.slider));
		mListView = ((ListView) findViewById(R.id.list));
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mSendingProgress = (ProgressBar) findViewById(R.id.sending_progress);
		mProgLike = ((ProgressBar) findViewById(R.id.prog_like));
		mBtnSendComment = ((ImageButton) findViewById(R.id.btn_send_comment));
		mEdtComment = ((KEditText) findViewById(R.id.edt_comment));
		mEdtMessageTrans = ((KEditText) findViewById(R.id.message_trans));
		mLikeCount = ((TextView) findViewById(R.id.like_count));
		mCommentCount = ((TextView) findViewById(R.id.comment_count));
		mInfoTextView = ((TextView) findViewById(R.id.info_text));
		mBtnTranslate = ((ImageButton) findViewById(R.id.btn_translate));
		mBtnFirstLike = (ImageButton) findViewById(R.id.btn_first_like);

		mSelectEmoticon = ((ImageButton) findViewById(R.id.select_image));

		mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);

		// The like animation is started through postDelayed 500 ms later rather than directly, so
		// it runs after the button has been attached and laid out.
		AnimationDrawable aniDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_like);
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

		// The same CommentDb is given to the adapter and is used here to read a comment's
		// translated text and to store the post code returned after posting for correction.
		mCommentDb = new CommentDb(this);
		adapter = new GuestBookPopupAdapter(this, mCommentDb);
		adapter.setOnExchangePostClickedListener(this);
		adapter.setmOnCorrecionViewClickListener(this);
		adapter.setOnNameClickedListener(this);
		adapter.setOnDeleteClickListener(this);
		adapter.setAllCommentDeletable(mIsOwner);

		mListView.setAdapter(adapter);

		mListView.setOnItemSelectedListener(null);
		mBtnSendComment.setOnClickListener(this);
		mLikeCount.setOnClickListener(this);
		mCommentCount.setOnClickListener(this);
		mBtnFirstLike.setOnClickListener(this);
		mSelectEmoticon.setOnClickListener(this);
		// The first-like button stays hidden until setEmptyInfoText finds an empty like list.
		mBtnFirstLike.setVisibility(View.GONE);
		mAccount = Account.getSavedAccount(GuestBookPopupActivity.this);
		mRoot = findViewById(R.id.root_view);
		// The order matters: the emoticon panel gets its edit box first, initTab sets the labels,
		// and initializeInputMethod assigns mInputManager and the keyboard listeners. The last
		// call then loads page 0 of the current tab with the spinner shown.
		initializeEmoticonLayout();
		initTab();
		initSlider();
		initializeInputMethod();
		refreshListView(true, false, null);
	}

	/**
	 * Each label is HTML with a bold count followed by a word. For example, mLikeCnt 3 gives
	 * "<b>3</b> " plus the like string. An open emoticon panel is switched back to the keyboard
	 * before the tab's label is selected and the comment box is shown or hidden.
	 */
	private void initTab() {
		mLikeCount.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mLikeCnt), getString(R.string.like))));
		mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mCommentCnt), getString(R.string.comment))));
		if (mEmoticonLayout.isShowing()) {
			emoticonAnimation(true);
		}

		if (mCurrentTab == TAB_COMMENT) {
			mCommentCount.setSelected(true);
			mLikeCount.setSelected(false);
			mStoryCommentBox.setVisibility(View.VISIBLE);
		} else if (mCurrentTab == TAB_LIKE) {
			mCommentCount.setSelected(false);
			mLikeCount.setSelected(true);
			mStoryCommentBox.setVisibility(View.GONE);
		}

	}

	/**
	 * A first back press with the emoticon panel open only closes it. The keyboard is hidden, the
	 * panel is hidden 100 ms later, and the emoticon icon is rotated back. Only a back press with
	 * no panel open returns the result and finishes.
	 */
	@Override public void onBackPressed() {
		if (mEmoticonLayout != null) {
			if (mEmoticonLayout.isShowing()) {
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				final Handler b_handler = new Handler();
				b_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mEmoticonLayout.hide();
					}
				}, 100);
				Animation rotate = AnimationUtils.loadAnimation(GuestBookPopupActivity.this, R.anim.button_rotate_diable);
				rotate.setFillEnabled(true);
				rotate.setFillAfter(true);
				mSelectEmoticon.startAnimation(rotate);
				return;
			}
		}

		// These result extras match the slider-close path in initSlider. The caller gets the same
		// data whichever way the popup is closed.
		Intent intent = new Intent();
		intent.putExtra("likeCount", mLikeCnt).putExtra("commentCount", mCommentCnt).putExtra("guestBookCd", mGuestBookCd).putExtra
				("likeYn", mLikeYn).putExtra("isDataChanged", mIsDataChanged);

		if (mIsDataChanged) {
			String jsons = new Gson().toJson(mCommentlist);
			intent.putExtra("jsonComments", jsons);
		}

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void initSlider() {
		// Closing the slider by dragging ends the popup exactly as a back press does, with
		// RESULT_OK and the same extras.
		mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {

			@Override
			public void onSliderClosed(VerticalSliderLayout view) {
				Intent intent = new Intent();
				intent.putExtra("likeCount", mLikeCnt).putExtra("commentCount", mCommentCnt).putExtra("guestBookCd", mGuestBookCd)
						.putExtra
								("likeYn", mLikeYn).putExtra("isDataChanged", mIsDataChanged);

				if (mIsDataChanged) {
					String jsons = new Gson().toJson(mCommentlist);
					intent.putExtra("jsonComments", jsons);
				}

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// A drag of 10 px or less is never claimed. For a larger drag, the slider takes the
		// gesture only when the list cannot scroll further that way. For example, diff 25 (up)
		// with the list at its top gives enable true, so the slider is unfixed and the method
		// returns true. If the list can still scroll, the slider stays fixed and the list scrolls.
		mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {

			@Override
			public boolean onSliderTouched(VerticalSliderLayout v, int diff) {
				if (Math.abs(diff) > 10) {
					boolean enable = false;
					if (diff > 0) { // up
						enable = !isListScrollUpAvailable();
					} else { // down
						enable = !isListScrollDownAvailable();
					}
					v.setSliderFixed(enable ? false : true);
					return enable;
				}
				return false;
			}
		});
	}

	/**
	 * Returns true when the list is scrolled away from its top: either the first visible row is
	 * not row 0 or row 0 is partly above the view. An empty list, a running load or any exception,
	 * such as a missing child view, counts as not scrollable.
	 */
	private boolean isListScrollUpAvailable() {
		if (mIsLoading) {
			return false;
		}
		try {
			if (mListView.getCount() != 0) {
				if (mListView.getFirstVisiblePosition() != 0 || mListView.getChildAt(0).getTop() < 0) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Mirrors the upward check for the bottom. It returns true when the last row is not visible or
	 * sticks out below the list's height.
	 */
	private boolean isListScrollDownAvailable() {
		if (mIsLoading) {
			return false;
		}
		try {
			if (mListView.getCount() != 0) {
				if (mListView.getLastVisiblePosition() != mListView.getCount() - 1 || mListView.getChildAt(mListView.getChildCount() - 1)
						.getBottom() > mListView.getHeight()) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * With doReset but not doSetLoading, it only resets the page to 0 and clears loading without
	 * sending anything. argPage keeps the page index before the increment, so the response knows
	 * whether to replace the adapter's items (page 0) or append to them. The optional callback
	 * runs first thing in a successful response.
	 */
	private synchronized void refreshListView(final boolean doSetLoading, final boolean doReset, final Runnable callback) {
		mBtnFirstLike.setVisibility(View.GONE);
		mIsLoading = true;
		if (doSetLoading) {
			setLoading(true);
		}
		if (doReset) {
			page = 0;
		}

		if (doReset && !doSetLoading) {
			setLoading(false);
			mIsLoading = false;
			return;
		}

		JSONObject jsonObject = new JSONObject();
		final int argPage = page;

		if (mCurrentTab == TAB_COMMENT) {
			mUrl = URL_GUESTBOOK_COMMENT_LIST;
		} else if (mCurrentTab == TAB_LIKE) {
			mUrl = URL_GUESTBOOK_LIKE_LIST;
		}
		try {
			jsonObject.put("guestBookCd", mGuestBookCd);
			jsonObject.put("page", page++);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(GuestBookPopupActivity.this, Request.Method.POST, mUrl, jsonObject.toString(),

				new Response.Listener<String>() {
					@Override public void onResponse(String response) {
						if (callback != null) {
							callback.run();
						}

						// A body Gson cannot parse ends the load quietly with the spinner cleared.
						// For comments, names are added to mUserNameMap on the UI thread so later
						// tag lookups can find them.
						List<StoryPopupSummary> tmp;
						try {
							Type listType = new TypeToken<List<StoryPopupSummary>>() {
							}.getType();
							tmp = new Gson().fromJson(response, listType);
							if (mCurrentTab == TAB_COMMENT) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										for (StoryPopupSummary summary : tmp) {
											mUserNameMap.put(summary.userId, summary.name);
										}
									}
								});
							}
						} catch (Exception e) {
							mIsLoading = false;
							setLoading(false);
							return;
						}

						// The empty notice appears only when page 0 comes back empty. An empty
						// later page just tells the adapter there is nothing more, and
						// setEmptyInfoText(false) still clears the loading state.
						setEmptyInfoText(argPage == 0 && (tmp == null || tmp.isEmpty()));
						if (tmp == null || tmp.isEmpty()) {
							adapter.setHasMoreItemsEnd(false);
						} else {
							adapter.setCurrentTab(mCurrentTab);
							if (argPage == 0) {
								adapter.setItems(tmp);
							} else {
								adapter.addItems(tmp);
							}
							if (mCurrentTab == TAB_COMMENT) {
								// The label and counter are set to the size of this response. For
								// example, 7 rows give "<b>7</b> " plus the comment string, and
								// mCommentlist becomes those 7 rows.
								mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(tmp.size()), getString(R
										.string.comment))));
								mCommentCnt = tmp.size();
								mCommentlist = tmp;
							} else if (mCurrentTab == TAB_LIKE) {
								mLikeCount.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(tmp.size()), getString(R
										.string.like))));
								mLikeCnt = tmp.size();
							}

							mListView.setAdapter(adapter);
							setLoading(false);
							mIsLoading = false;
						}
					}
				}

				, new Response.ErrorListener() {
			// On failure the list is detached from its adapter and page is stepped back. The next
			// refresh then requests the same page again.
			@Override public void onErrorResponse(VolleyError error) {
				setLoading(false);
				mIsLoading = false;
				Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
				mListView.setAdapter(null);
				page--;
			}
		}
		);

		((TalkApp) getApplication()).getRequestQueue().add(request);
	}

	/**
	 * The spinner and the list are never visible together.
	 */
	private void setLoading(boolean loading) {
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	/**
	 * While writing, the send button is replaced by a spinner and disabled, which stops a second
	 * send from starting.
	 */
	private void setWriting(boolean isWriting) {
		mIsWriting = isWriting;
		mSendingProgress.setVisibility(isWriting ? View.VISIBLE : View.GONE);
		mBtnSendComment.setVisibility(isWriting ? View.GONE : View.VISIBLE);
		mBtnSendComment.setEnabled(!isWriting);
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// 글을 서버에 전송하기 전에 매너점수를 먼저 확인함.
	private void checkPenalty() {

		// Builds the text the same way writeComment does: emoticons are applied, then name spans
		// are converted to tag text. It takes the translation box while the translator is open,
		// otherwise the comment box. Empty text sends nothing and leaves the button enabled.
		String message;
		if (mIsOpenedTranslateEditor) {
			SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtMessageTrans.getText(), false);
			message = Tags.makeTagForegroundColorSpan(messages, "name").toString();
		} else {
			SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(), false);
			message = Tags.makeTagForegroundColorSpan(messages, "name").toString();
		}

		if (message == null || message.isEmpty()) {
			return;
		}
		setWriting(true);

		// 매너점수 체크
		PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
			@Override public void run() {
				// PenaltyChecker.possible is read only after loadChatManner calls back. When it is
				// false, a toast is shown and the send button comes back without any request.
				if (PenaltyChecker.possible) {
					writeComment();
				} else {
					Toast.makeText(GuestBookPopupActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
					setWriting(false);
				}
			}
		});
	}

	private void writeComment() {
		// The message is rebuilt here rather than passed in from checkPenalty, so it reflects the
		// box contents when the manner check returns.
		String message;
		if (mIsOpenedTranslateEditor) {
			SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtMessageTrans.getText(), false);
			message = Tags.makeTagForegroundColorSpan(messages, "name").toString();
		} else {
			SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(), false);
			message = Tags.makeTagForegroundColorSpan(messages, "name").toString();
		}

		setWriting(true);

		// Both form fields are sent as UTF-8 text/plain parts so non-ASCII content arrives intact.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charsets.UTF_8);
		ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

		builder.addTextBody("guestBookCd", String.valueOf(mGuestBookCd), contentType);
		builder.addTextBody("content", message, contentType);
		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_WRITE_COMMENT, builder.build(),
				new Response.Listener<String>() {
					@Override public void onResponse(String response) {
						// Only a body of "true" (any case) counts as success. Then both boxes are
						// cleared, the translator is closed by running the close button's click,
						// emoticonAnimation(false) is called, the data-changed flag is set, and
						// the list is reloaded from page 0. Any other body only restores the send
						// button.
						if (Boolean.parseBoolean(response)) {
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
			@Override public void onErrorResponse(VolleyError error) {
				setWriting(false);
				Toast.makeText(GuestBookPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		}
		);
		((TalkApp) getApplication()).getRequestQueue().add(request);
	}

	@Override public void onExchangePostClicked(final StoryPopupSummary value) {
		correctionAndRefresh(value);
	}

	/**
	 * Asks for confirmation, then sends the comment's stored translation as "practice" and its
	 * original text as "native" for correction. Without a CommentTranslated row in the open
	 * CommentDb, it reports failure and sends nothing. org.json's put with a null value removes
	 * the key, so "title" is absent from the body.
	 */
	private void correctionAndRefresh(final StoryPopupSummary value) {
		TalkDialog.Builder builder = new TalkDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.chat_message_post);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				showProgressDlg(getString(R.string.wait_a_moment), true);

				JSONObject json = new JSONObject();
				try {
					json.put("title", null);
					json.put("point", 0);
					json.put("correctionAllow", 3);
					json.put("fb", "N");
					json.put("reqCd", value.commentCd);
					json.put("reqFlag", "GBC");
					JSONArray sentArray = new JSONArray();
					CommentTranslated ct = mCommentDb.isOpened() ? mCommentDb.get(value.commentCd.longValue()) : null;
					if (ct == null) {
						showProgressDlg(null, false);
						Toast.makeText(GuestBookPopupActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
						return;
					}
					String practice = ct.translated;
					String nt = value.content;
					sentArray.put(new JSONObject()
							.put("practice", Emoticons.removeEmoticons(practice, GuestBookPopupActivity.this))
							.put("native", Emoticons.removeEmoticons(nt, GuestBookPopupActivity.this)));
					json.put("sentList", sentArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AutoLoginRequest request = new AutoLoginRequest(GuestBookPopupActivity.this, Request.Method.POST,
						URL_GUESTBOOK_COMMENT_CORRECTION, json.toString(), new Response.Listener<String>() {
					@Override public void onResponse(String response) {
						showProgressDlg(null, false);
						// Longs.tryParse yields null for a body that is not a number, which is
						// treated as failure. On success, the post code is saved for the comment,
						// and the matching row's corrections are replaced by one entry carrying
						// the "complete" label and that post code, so the row redraws at once.
						Long postCd = Longs.tryParse(response);
						if (postCd != null) {
							if (mCommentDb.isOpened()) {
								mCommentDb.insertOrUpdate(value.commentCd, null, String.valueOf(postCd));
							}
							List<StoryPopupSummary> list = adapter.getItems();
							for (StoryPopupSummary summary : list) {
								if (summary.commentCd.equals(value.commentCd)) {
									StoryPopupSummary.StoryCommentCorrections correction = new StoryPopupSummary.StoryCommentCorrections();
									correction.correction = getString(R.string.complete_correction);
									correction.postCd = postCd;
									List<StoryPopupSummary.StoryCommentCorrections> listCorrections = new ArrayList<>();
									listCorrections.add(correction);
									summary.correctionListForStoryComments = listCorrections;
									adapter.notifyDataSetChanged();
									break;
								}
							}
							Toast.makeText(GuestBookPopupActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(GuestBookPopupActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override public void onErrorResponse(VolleyError error) {
						showProgressDlg(null, false);
						Toast.makeText(GuestBookPopupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				});
				((TalkApp) getApplication()).getRequestQueue().add(request);
			}

		});

		builder.show();
	}

	/**
	 * When hiding, the message argument is ignored.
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
	 * Opens the practice detail screen for this comment's correction post. It uses the post code
	 * stored in CommentDb when present and not -1; otherwise it uses the postCd of the row's first
	 * correction entry. Request code 51 is matched in onActivityResult.
	 */
	@Override
	public void oCorrectionViewClick(StoryPopupSummary model) {
		Intent intent = new Intent(this,ExchangePracticeDetailActivity.class);
		CommentDb db = new CommentDb(this);
		CommentTranslated commentTranslated = db.get(model.commentCd);
		if (commentTranslated.postCode != null && commentTranslated.postCode != -1) {
			intent.putExtra("itemId", mCommentDb.get(model.commentCd.longValue()).postCode);
		} else {

			intent.putExtra("itemId", model.correctionListForStoryComments.get(0).postCd);
		}
		intent.putExtra("commentId",model.commentCd);
		intent.putExtra("postType","practice_me");
		startActivityForResult(intent,51);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 51 && resultCode == 10) {
			Long cmCode = data.getLongExtra("commentId",-1);
			if (cmCode != -1 ) {
				List<StoryPopupSummary> list = adapter.getItems();
				for (StoryPopupSummary summary : list) {
					if (summary.commentCd.equals(cmCode)) {
						summary.correctionListForStoryComments = null;
						adapter.notifyDataSetChanged();
						break;
					}
				}

			}
		}
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_send_comment:
				checkPenalty();
				break;
			case R.id.btn_translate:
				translateEdtMessage();
				break;
			case R.id.btn_close_message_trans:
				setTranslatorState(false);
				break;
			case R.id.like_count:
				changeTab(TAB_LIKE);
				break;
			case R.id.comment_count:
				changeTab(TAB_COMMENT);
				break;
			case R.id.btn_first_like:
				doLike();
				break;
			// emoticon Setting
			case R.id.select_image:
				if (mEmoticonLayout.isShowing()) {
					if (isSetKeyboardHeight) {
						emoticonAnimation(true);
					} else {
						mEmoticonLayout.hide();
						Animation rotate = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
						rotate.setFillEnabled(true);
						rotate.setFillAfter(true);
						mSelectEmoticon.startAnimation(rotate);
					}
				} else {
					emoticonAnimation(false);
				}
				break;

		}
	}

	/**
	 * Ignored while a list request runs. Otherwise it updates the labels and reloads page 0 of the
	 * new tab with the spinner.
	 */
	private void changeTab(int selectedIndex) {
		if(mIsLoading) {
			return;
		}
		mCurrentTab = selectedIndex;
		initTab();
		refreshListView(true, true, null);
	}

	/**
	 * Both branches clear the loading state, so either ends a refresh. When empty, the tab's
	 * message is shown instead of the list, and on the like tab the first-like button appears.
	 */
	private void setEmptyInfoText(boolean isEmpty) {
		if (!isEmpty) {
			mListView.setVisibility(View.VISIBLE);
			mInfoTextView.setVisibility(View.GONE);
			setLoading(false);
			mIsLoading = false;
			return;
		}
		setLoading(false);
		mIsLoading = false;
		mListView.setVisibility(View.GONE);
		mInfoTextView.setVisibility(View.VISIBLE);
		mInfoTextView.setText(null);
		int res = 0;
		switch (mCurrentTab) {
			case TAB_COMMENT:
				res = R.string.empty_comment;
				break;
			case TAB_LIKE:
				res = R.string.empty_likes;
				mBtnFirstLike.setVisibility(View.VISIBLE);

				break;
		}
		mInfoTextView.setText(res);
	}

	private void initializeInputMethod() {

		// 리스트 끝을 보고 있을 때 입력창을 터치하면 가장 최신의 글이 계속 보이도록 마지막 항목으로 이동함
		mEdtComment.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Jumps to the last row only when the last row is already fully visible, that is,
				// it is the adapter's last item and its bottom fits in the list. The 200 ms delay
				// lets the layout settle after the tap. Any exception, such as a missing child
				// view, is ignored.
				if (mListView.getCount() == 0) {
					return;
				}
				try {
					if (mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 && mListView.getChildAt(
							mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
						mListView.postDelayed(new Runnable() {
							public void run() {
								mListView.setSelection(mListView.getCount() - 1);
							}
						}, 200);
					}
				} catch (Exception e) {

				}
			}
		});


		// One watcher serves both boxes and uses mCurrentEdit to know which box changed.
		// beforeTextChanged keeps a copy and the length of the old text, and afterTextChanged
		// works from that copy.
		TextWatcher textWatcher = new TextWatcher() {

			private Editable strBefore;
			private int intBefore;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				strBefore = new SpannableStringBuilder(s);
				intBefore = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshControlDrawables();
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (isNameClick) return;

				if (isSame) return;

				isSame = true;

				// Removes a name tag as a whole when an edit lands inside it. Tags are found in
				// the old text. replace uses len as the end offset, so the span from start to len
				// is dropped from the old text, which is then set back with the cursor at the
				// tag's start. For example, with a tag spanning 0 to 12, typing at cursor 5 makes
				// cursorPos 4, which is below 12, so the whole tag goes. Only the first matching
				// tag is handled.
				List<Tags.TagFindResult> searchResult = Tags.findConvertTags(strBefore, mUserNameMap);
				if (null != searchResult && !mIsWriting) {
					for (Tags.TagFindResult searchTagInfo : searchResult) {
						int cursorPos = 0;
						if (mCurrentEdit == 1) {
							cursorPos = mEdtComment.getSelectionStart();
						} else if (mCurrentEdit == 2) {
							cursorPos = mEdtMessageTrans.getSelectionStart();
						}
						if ((searchTagInfo != null) && (intBefore < s.length()) && (cursorPos - 1 > searchTagInfo.start)) {
							if (strBefore.length() < s.length()) {
								cursorPos = cursorPos - 1;
							}
							if (cursorPos < searchTagInfo.len) {
								strBefore.replace(searchTagInfo.start, searchTagInfo.len, "");
								if (mCurrentEdit == 1) {

									mEdtComment.setText(strBefore);
									mEdtComment.setSelection(searchTagInfo.start);
								} else if (mCurrentEdit == 2) {
									mEdtMessageTrans.setText(strBefore);
									mEdtMessageTrans.setSelection(searchTagInfo.start);
								}
								break;
							}

						} else if ((searchTagInfo != null) && (intBefore > s.length()) && (cursorPos >= searchTagInfo.start)) {
							if (strBefore.length() < s.length()) {
								cursorPos = cursorPos - 1;
							}
							if (cursorPos < searchTagInfo.len) {
								strBefore.replace(searchTagInfo.start, searchTagInfo.len, "");
								if (mCurrentEdit == 1) {
									mEdtComment.setText(strBefore);
									mEdtComment.setSelection(searchTagInfo.start);
								} else if (mCurrentEdit == 2) {
									mEdtMessageTrans.setText(strBefore);
									mEdtMessageTrans.setSelection(searchTagInfo.start);
								}
								break;
							}

						}
					}
				}

				// When the text really changed, the draft is converted to tag text and the
				// user-tag spans are reapplied to the active box. The setText calls inside would
				// re-enter this watcher, which isSame prevents.
				if (!strBefore.equals(s)) {
					SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(
							(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans).getText(), false);
					Tags.applyUserTagSpan(GuestBookPopupActivity.this, mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, mUserNameMap,
							Tags.makeTagForegroundColorSpan(messages, "name").toString());
				}
				isSame = false;
			}
		};

		mEdtComment.addTextChangedListener(textWatcher);
		mEdtMessageTrans.addTextChangedListener(textWatcher);

		mInputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Installed after mInputManager is assigned, since the layout listener drives the emoticon
		// panel's height.
		setListenerToRootView();

		// Edittext keyboard back button Setting
		mEdtComment.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override public void onImeBack(KEditText ctrl, String text) {

				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				final Handler b_handler = new Handler();
				b_handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						mEmoticonLayout.hide();

					}
				}, 100);

			}
		});

		mEdtMessageTrans.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override public void onImeBack(KEditText ctrl, String text) {

				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				final Handler b_handler = new Handler();
				b_handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						mEmoticonLayout.hide();

					}
				}, 100);

			}
		});

		// Edittext Click Setting
		mEdtComment.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
			// isKeyboard comes from KEditText. Each branch is posted to a Handler so it runs after
			// the current touch event. In keyboard mode, a showing panel is shown again, and an
			// invisible one stays invisible while the keyboard is shown. Otherwise, a showing or
			// gone panel switches to the keyboard, and an invisible one brings the keyboard up.
			@Override public void onKeyboardClicked(boolean isKeyboard) {
				mCurrentEdit = 1;
				if (isKeyboard) {
					if (mEmoticonLayout.isShowing()) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mEmoticonLayout.show();
							}
						});

					} else if (mEmoticonLayout.isInvisible()) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mEmoticonLayout.invisible();
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, 0);
							}
						});
					}
				} else {
					if ((mEmoticonLayout.isShowing()) || (mEmoticonLayout.isGone())) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								emoticonAnimation(true);
							}
						});
					} else {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, 0);
								mEmoticonLayout.invisible();
							}
						});

					}

				}
			}
		});

		// Same handling as the comment box, but it marks the translation box (2) as the active
		// editor.
		mEdtMessageTrans.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
			@Override public void onKeyboardClicked(boolean isKeyboard) {
				mCurrentEdit = 2;
				if (isKeyboard) {
					if (mEmoticonLayout.isShowing()) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mEmoticonLayout.show();
							}
						});

					} else if (mEmoticonLayout.isInvisible()) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mEmoticonLayout.invisible();
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, 0);
							}
						});
					}
				} else {

					if ((mEmoticonLayout.isShowing()) || (mEmoticonLayout.isGone())) {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								emoticonAnimation(true);
							}
						});
					} else {
						final Handler b_handler = new Handler();
						b_handler.post(new Runnable() {
							@Override
							public void run() {
								mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, 0);
								mEmoticonLayout.invisible();
							}
						});

					}
				}
			}
		});

		// Edittext FocusChangelistener Setting
		mEdtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Focus changes in either direction mark this box as active and point the emoticon
			// panel at it. Gaining focus also switches to keyboard mode.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mCurrentEdit = 1;
				mEmoticonLayout.setEditText((EditText) v);
				if (hasFocus) {
					emoticonAnimation(true);
				}

			}
		});

		mEdtMessageTrans.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mCurrentEdit = 2;
				mEmoticonLayout.setEditText((EditText) v);
				if (hasFocus) {
					emoticonAnimation(true);
				}

			}
		});

	}

	/**
	 * Opening greys out the comment box, shows the translation box and puts the cursor at its end.
	 * Closing clears and hides it. The flag chooses which box checkPenalty and writeComment send.
	 */
	private void setTranslatorState(boolean on) { // activate translator layout
		if (on) {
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
		mIsOpenedTranslateEditor = on;

		refreshControlDrawables();
	}

	private void refreshControlDrawables() { // translate and send button image update
		mBtnTranslate.setImageResource(mEdtComment.length() == 0 ? R.drawable.btn_translator_gray : R.drawable.btn_translator_orange);

		// Orange icons mean there is something to send: text in either box, or, with the
		// translator open, text in the translation box. For example, "hi" in the comment box with
		// the translator closed gives orange. An open translator with an empty translation box
		// gives grey.
		if ((mEdtComment.length() == 0 && mEdtMessageTrans.length() == 0) || (mIsOpenedTranslateEditor && mEdtMessageTrans.length()
				== 0)) {
			// no message
			mBtnTranslate.setImageResource(R.drawable.btn_translator_gray);
			mBtnSendComment.setImageResource(R.drawable.ic_airplane);
		} else {
			// any messages
			mBtnTranslate.setImageResource(R.drawable.btn_translator_orange);
			mBtnSendComment.setImageResource(R.drawable.ic_airplane_orange);
		}
	}

	/**
	 * Translates the comment box text, with emoticons applied, from the account's native language
	 * to its practice language. A null result shows the not-enough-points dialog. Otherwise the
	 * first translation fills the translation box, the box gets focus and the translator opens.
	 */
	private void translateEdtMessage() {
	String source = mEmoticonLayout.getEmoticonAppliedStringBuilder(mEdtComment.getText(),true).toString();
		if (source == null || source.isEmpty()) {
			Toast.makeText(this, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
			return;
		}

		showProgressDlg(getString(R.string.translating), true);

		TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
		form.source = mAccount.nativeLang;
		form.target = mAccount.practiceLang;
		form.texts = Lists.newArrayList(source);
		TranslateExecutor.translate(this, form, new TranslateExecutor.OnTranslatedListener() {
			@Override public void onTranslated(List<TranslationsResource> translatedText) {
				showProgressDlg(null, false);
				if (translatedText == null) {
					Points.showNotEnoughPointDialog(GuestBookPopupActivity.this);
				} else {
					String translatedString = translatedText.get(0).getTranslatedText();
					mEdtMessageTrans.setText(translatedString);
					mEmoticonLayout.setEditText(mEdtMessageTrans);
					mEdtMessageTrans.requestFocus();
					setTranslatorState(true);
				}
			}
		});
	}

	/**
	 * Sends a like only when mLikeYn is not "Y". The button comes back after any response, and a
	 * "true" body marks the entry liked and reloads page 0 of the current tab. That reload hides
	 * the button again.
	 */
	private void doLike() {
		if("Y".equalsIgnoreCase(mLikeYn)) {
			return;
		}
		mProgLike.setVisibility(View.VISIBLE);
		mBtnFirstLike.setVisibility(View.GONE);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("guestBookCd", mGuestBookCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://api.server.example:9002/mypage/guestbook/like/add",
				jsonObject.toString(),
				new Response.Listener<String>() {
					@Override public void onResponse(String response) {
						mProgLike.setVisibility(View.GONE);
						mBtnFirstLike.setVisibility(View.VISIBLE);
						boolean doLike = Boolean.parseBoolean(response);
						if (doLike) {
							mLikeYn = "Y";
							refreshListView(true, true, null);
						}
					}
				}, new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
				mProgLike.setVisibility(View.GONE);
				mBtnFirstLike.setVisibility(View.VISIBLE);
			}
		}
		);

		((TalkApp) getApplication()).getRequestQueue().add(request);
	}

	/**
	 * The panel starts attached to the comment box with image features off. When the panel closes
	 * itself, the emoticon icon is rotated back.
	 */
	private void initializeEmoticonLayout() {
		mEmoticonLayout.setEditText(mEdtComment);
		mEmoticonLayout.setImageFeaturesVisibility(false);
		mEmoticonLayout.setOnEmoticonLayoutClosed(new EmoticonLayout.OnEmoticonLayoutClosed() {
			@Override public void onEmoticonLayoutClosed(EmoticonLayout view) {
				Animation rotate = AnimationUtils.loadAnimation(GuestBookPopupActivity.this, R.anim.button_rotate_diable);
				rotate.setFillEnabled(true);
				rotate.setFillAfter(true);
				mSelectEmoticon.startAnimation(rotate);
			}
		});
	}

	/**
	 * true switches to keyboard mode: the panel becomes invisible, the active box takes focus, the
	 * soft keyboard is requested and the icon gets the disable rotation. false hides the keyboard,
	 * shows the panel and applies the enable rotation. fillAfter keeps the icon in its final
	 * angle.
	 */
	private void emoticonAnimation(boolean on) {
		if (on) {
			mEmoticonLayout.invisible();
			if (mCurrentEdit == 1) {
				mEdtComment.requestFocus();
			} else {
				mEdtMessageTrans.requestFocus();
			}
			mInputManager.showSoftInput(mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, 0);
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
			rotate.setFillEnabled(true);
			rotate.setFillAfter(true);
			mSelectEmoticon.startAnimation(rotate);

		} else {
			mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

			mEmoticonLayout.show();
			Animation rotate = AnimationUtils.loadAnimation(this, R.anim.button_rotate_enalbe);
			rotate.setFillEnabled(true);
			rotate.setFillAfter(true);
			mSelectEmoticon.startAnimation(rotate);
		}
	}

	/**
	 * The adapter has already removed the row when deleted is true. The list, label and counter
	 * are recomputed from its items, and the change is flagged for the caller.
	 */
	@Override
	public void onDeleteClicked(boolean deleted) {
		if(deleted) {
			mIsDataChanged = true;
			mCommentlist = adapter.getItems();
			mCommentCount.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mCommentlist.size()), getString(R.string.comment))));
			mCommentCnt = mCommentlist.size();
		}
	}

	/**
	 * isNameClick keeps the text watcher out while this edits the text. If the cursor sits inside
	 * an existing tag (past its start and before len), that tag is removed first. A tag for the
	 * tapped user is then inserted unless it is the current account or the converted text already
	 * holds the same "<cd:id><name:name> " form, for example "<cd:42><name:abc> " for user 42
	 * named abc.
	 */
	@Override
	public void onNameClicked(StoryPopupSummary summary) { // 프로필뷰가 아닌 댓글 글로 이름 삽입

		isNameClick = true;
		Editable currentText = mCurrentEdit == 1 ? mEdtComment.getText() : mEdtMessageTrans.getText();
		List<Tags.TagFindResult> searchResult = Tags.findConvertTags(currentText, mUserNameMap);

		if (null != searchResult) {
			for (Tags.TagFindResult searchTagInfo : searchResult) {
				int cursorPos = mCurrentEdit == 1 ? mEdtComment.getSelectionStart() : mEdtMessageTrans.getSelectionStart();
				if ((searchTagInfo != null) && (cursorPos > searchTagInfo.start) && (cursorPos - 1 < searchTagInfo.len)) {
					currentText.replace(searchTagInfo.start, searchTagInfo.len, "");
					if (mCurrentEdit == 1) {
						mEdtComment.setText(currentText);
						mEdtComment.setSelection(searchTagInfo.start);
					} else {
						mEdtMessageTrans.setText(currentText);
						mEdtMessageTrans.setSelection(searchTagInfo.start);
					}
					break;
				}

			}
		}

		//현재 글에 사용자가 없는 상황에서만 동작
		if (summary != null && summary.userId != mAccount.userId) {
			SpannableStringBuilder messages = mEmoticonLayout.getEmoticonAppliedStringBuilder(mCurrentEdit == 1 ? mEdtComment.getText() : mEdtMessageTrans.getText(), false);
			String inPutText = Tags.makeTagForegroundColorSpan(messages, "name").toString();
			if (!inPutText.contains(String.format("<cd:%s><name:%s> ", summary.userId, summary.name)))
				Tags.insertUserNameTag(summary.name, summary.userId, mCurrentEdit == 1 ? mEdtComment : mEdtMessageTrans, this);
		}
		isNameClick = false;
	}



	/**
	 * Measures the keyboard once. heightDiff is the root view height minus the visible frame's
	 * bottom. A diff above 128 dp counts as the keyboard being up; at density 3 that is above 384
	 * px. While the keyboard is down, the diff is kept as a baseline. The first time it is up, the
	 * panel height becomes diff minus the baseline, for example 1000 - 144 = 856. The soft input
	 * mode is then fixed to always hidden with no resizing, and isSetKeyboardHeight stops any
	 * further measuring.
	 */
	private void setListenerToRootView() {
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						mRoot.getWindowVisibleDisplayFrame(r);

						int heightDiff = mRoot.getRootView().getHeight() - r.bottom;
						int bottom = mRoot.getBottom();
						int visibleBottom = r.bottom;

						boolean isShow = (heightDiff > 128 * mRoot.getResources().getDisplayMetrics().density);

						if (!isSetKeyboardHeight) {
							if (isShow) {
								mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
								isSetKeyboardHeight = true;
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
							} else {
								mKeyboardHeightDiff = heightDiff;
							}
						}
					}
				});
	}

}
