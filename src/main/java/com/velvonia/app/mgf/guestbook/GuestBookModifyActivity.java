/*
 * Edits an existing guest book entry. It reads the entry code from the launching intent, loads the
 * entry from the server and fills in the text and the attachment state. The user can then swap or
 * remove a camera photo, a gallery image (GIFs included) or a YouTube video, and send the changes
 * as one multipart POST. The fields isImageEnable, isImageModify, isGif, useImageKind and
 * mPickedImageFile hold the attachment choice: button taps, crop results, GIF picks and the
 * thumbnail loader set them, and postStory reads them to fill imgDelYn, typeCd, youTubeUrl and
 * img. Typing changes whether a correction request is sent and may start language detection, while
 * several listeners keep the emoticon panel and the soft keyboard in step.
 */
package com.velvonia.app.mgf.guestbook;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.youtube.DeveloperKey;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the YouTube thumbnail initialization callback, so onCreate
 * passes this to both.
 */
public class GuestBookModifyActivity extends TalkActionBarActivity
		implements View.OnClickListener , YouTubeThumbnailView.OnInitializedListener {

	private static final String TAG = "GuestBookModifyActivity";

	private static final String URL_GUESTBOOK_UPDATE = "https://api.guestbook-app.example:9002/mypage/guestbook/update";
	private static final String URL_REDIRECT = "http://www.guestbook-app.example/redirect.html";
	private static final String URL_GUESTBOOK_VIEW = "https://api.guestbook-app.example:9002/mypage/guestbook/view";
	private static final String URL_DEFAULT_ICON = "http://guestbook-app.example/icon.png";
	protected KEditText mEdtContent;
	private FadeInNetworkImageView mImage;
	private ImageLoader mImageLoader;
	private Button mBtnPost;
	protected ProgressBar mPostProgress;
	private LocalImagePicker mImagePicker;
	private TextView mTakeGalleryFlag;
	private TextView mTakePhotoFlag;
	private TextView mTakeYoutubeFlag;
	private TalkApp mApp;

	private RelativeLayout mTakeGallery;
	private RelativeLayout mTakePhoto;
	private RelativeLayout mTakeYoutube;
	private RelativeLayout mYoutubeUrlBox;
	protected RelativeLayout mImageBox;
	private Button mBtnOk;
	private Button mBtnCancel;
	/**
	 * Shares one numbering with PHOTO (1) and GALLERY (2) for useImageKind; 0 means no source has
	 * been chosen in this session.
	 */
	protected static final int YOUTUBE = 3;
	protected ScrollView mScrollView;
	private ProgressBar mProgress;
	protected CheckBox mCheckCorrection;
	protected StorySummary mStorySummary;
	private EditText mYoutubeUrl;
	protected RequestQueue mRequestQueue;
	private RelativeLayout mTakeKeyboard;
	private TextView mTakeKeyboardFlag;
	private RelativeLayout mRootView;
	protected EmoticonLayout mEmoticonLayout;

	// 태그
	protected static final int TAG_REQUEST_POST = 1;
	/**
	 * Request code for ImageCropActivity; onActivityResult checks it before handing any other
	 * result to the image picker.
	 */
	private static final int REQ_CODE_CROP = 0;
	protected File mPickedImageFile;
	String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
	protected String mYoutubeKey;
	private YouTubeThumbnailView thumbnailView;
	private YouTubeThumbnailLoader thumbnailLoader;
	/**
	 * Reset to 0 by shareAndPost and raised by postStory's error listener until it reaches
	 * MAX_RETRY_COUNT. A failing post is therefore sent at most six times, one attempt plus five
	 * retries, each retry RETRY_DELAY ms after the failure.
	 */
	protected int RETRY_COUNT = 0;
	protected final int MAX_RETRY_COUNT = 5;
	protected final long RETRY_DELAY = 100L;
	/**
	 * True while the entry has an attachment, whether loaded by setStory, cropped, a GIF or a
	 * loaded YouTube thumbnail; disableImage clears it.
	 */
	protected boolean isImageEnable = false;
	/**
	 * Set once the user replaces or removes an attachment. When it is still false, postStory
	 * resends the stored typeCd instead of working out a new one.
	 */
	private boolean isImageModify = false;
	protected boolean isGif = false;
	protected int useImageKind = 0; // 0:사용 안함 1:카메라 2:갤러리 3:유투브
	private static final int PHOTO = 1;
	private static final int GALLERY = 2;

	private LinearLayout mEmoticonBox;

	/**
	 * Kept in step by setPosting; while it is true, the home and back buttons ask before
	 * cancelling the upload.
	 */
	private boolean mIsUploading = false;

	/**
	 * Language code returned by the detection request; sent as practiceLang and cleared when the
	 * text becomes empty.
	 */
	protected String mWriteLanguage;
	private ArrayList<String> mLocalCode = new ArrayList<String>();


	/**
	 * Switched by the text watcher. It turns on when the trimmed, newline-free length is above 50
	 * and below 200, and off at 0 or at 200 and above. From 1 to 50 it keeps its last value, so
	 * deleting from 60 characters down to 30 leaves it on.
	 */
	protected boolean useCorrection = false;
	private final int MIN_CORRECTION_LENGTH = 50;
	private final int MAX_CORRECTION_LENGTH = 200;

	private boolean isEmoticonKeyboard = false; // 이모티콘 영역 보여지는지
	InputMethodManager mInputManager;

	/**
	 * Height difference measured while the keyboard is hidden; it is used as a baseline when
	 * sizing the emoticon panel.
	 */
	private int mKeyboardHeightDiff=0;

	/**
	 * Makes the emoticon panel height get set only once, on the first layout pass that shows a
	 * keyboard.
	 */
	private boolean isSetKeyboardHeight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guestbook_modify);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {

			setSupportActionBar(toolbar);

		}

		Intent intent = getIntent();

		mEdtContent = (KEditText) findViewById(R.id.edt_content);
		
		// Is -1 when there is no intent or it has no guestBookCd extra.
		final long guestBookCd = readGuestBookCd(intent);

		if(guestBookCd == -1){
			finish();
		}

		mApp = (TalkApp) getApplication();
		mImageLoader = ((TalkApp) getApplication()).getImageLoader();
		mImage = (FadeInNetworkImageView) findViewById(R.id.image);
		mTakePhoto = (RelativeLayout) findViewById(R.id.take_photo);
		mTakeGallery = (RelativeLayout) findViewById(R.id.take_gallery);
		mScrollView = (ScrollView) findViewById(R.id.story_write_scroll_view);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mRequestQueue = ((TalkApp)getApplication()).getRequestQueue();
		mCheckCorrection = (CheckBox) findViewById(R.id.check_corrections);
		mPostProgress = (ProgressBar) findViewById(R.id.progress_post);
		mPostProgress.setVisibility(View.GONE);
		mBtnPost = (Button) findViewById(R.id.btn_post);
		// Uses the same cache folder that crop outputs, copied GIFs and saved YouTube thumbnails
		// are written to.
		mImagePicker = new LocalImagePicker(this, "/cache/pickimage/", true);
		mTakeYoutube = (RelativeLayout) findViewById(R.id.take_youtube);
		mYoutubeUrlBox = (RelativeLayout) findViewById(R.id.youtube_url_box);
		mYoutubeUrl = (EditText) findViewById(R.id.edt_youtube_url);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mImageBox = (RelativeLayout) findViewById(R.id.image_box);

		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTakeYoutube.setOnClickListener(this);
		mYoutubeUrlBox.setOnClickListener(this);

		thumbnailView = (YouTubeThumbnailView) findViewById(R.id.youtubethumbnailview);

		// Initialization finishes asynchronously; thumbnailLoader is assigned only in
		// onInitializationSuccess, and the btn_ok branch uses it to load a video.
		try {
			thumbnailView
					.initialize(DeveloperKey.getInstance().getDeveloperKey(this),
							this);
		} catch (IllegalStateException e) {
			Toast.makeText(GuestBookModifyActivity.this,
					getString(R.string.error_player), Toast.LENGTH_SHORT).show();
			finish();
		}

		mTakePhoto.setOnClickListener(this);
		mTakeGallery.setOnClickListener(this);
		mBtnPost.setOnClickListener(this);

		mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);

		mEmoticonBox = (LinearLayout) findViewById(R.id.emoticon_box);

		mEmoticonBox.bringToFront();

		mTakeKeyboard = (RelativeLayout) findViewById(R.id.take_keyboard);
		mTakeKeyboardFlag = (TextView) findViewById(R.id.take_keyboard_flag);
		
		mTakeGalleryFlag = (TextView) findViewById(R.id.take_gallery_flag);
		mTakeYoutubeFlag = (TextView) findViewById(R.id.take_youtube_flag);
		mTakePhotoFlag = (TextView) findViewById(R.id.take_camera_flag);
		mRootView = (RelativeLayout) findViewById(R.id.main_layout);

		mTakeKeyboard.setOnClickListener(this);

		mEdtContent.addTextChangedListener(new TextWatcher() {

			String strCur;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Measures the text trimmed and with newlines removed, so "  ab\ncd " counts as 4.
				int length = s.toString().trim().replace("\n","").length();
				// Hides the correction checkbox and stops a correction request once the text is
				// emptied or reaches 200 characters. Emptying the text also forgets the detected
				// language, so it is detected again later.
				if ((length == 0 || length >= MAX_CORRECTION_LENGTH) && useCorrection) {

					mCheckCorrection.setVisibility(View.GONE);
					useCorrection = false;

					if( length == 0){
						mWriteLanguage = null;
					}
				}

				// Detection runs only when no language is known yet. Because useCorrection is
				// already true, a failed detection is not tried again until the length leaves the
				// range and comes back.
				if (length > MIN_CORRECTION_LENGTH && length < MAX_CORRECTION_LENGTH && !useCorrection) {
					useCorrection = true;
					if(mWriteLanguage == null){
						getWriteContentLanguage(new Runnable() {
							@Override
							public void run() {
								checkContent();
							}
						});
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				strCur = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		// The callback runs after both success and network error. The emoticon and keyboard wiring
		// waits for the load, and a missing summary (error or parse failure) closes the screen
		// before setStory could read it.
		loadStory(guestBookCd, new Runnable() {
			@Override
			public void run() {
				initializeEmoticonLayout();
				initInputManager();

				setUserInfo();
				if (mStorySummary == null) {
					finish();
					return;
				}
				setStory();
			}
		});

	}

	/**
	 * The code of the entry to edit, which loadStory loads.
	 */
	protected long readGuestBookCd(Intent intent) {
		// Uses -1 as the "missing" value, which onCreate checks for.
		return intent != null ? intent.getLongExtra("guestBookCd", -1) : -1;
	}

	/**
	 * Sets up the action bar as an up-navigation bar titled for editing instead of inflating menu
	 * items; returning true lets the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar actionBar = getSupportActionBar();

		// Enabling Up / Back navigation
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.edit_pots);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow behaves like back during an upload: it asks before cancelling instead
			// of leaving.
			case android.R.id.home:
			{
				if (mIsUploading)
				{
					askCancelUploading();
				}
				else
				{
					finish();
				}
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Each attachment button deletes when an attachment exists and useImageKind is its own
			// kind or 0; otherwise it starts that source. After setStory, useImageKind is still 0,
			// so any of the three buttons removes the loaded attachment. With a gallery image
			// (kind 2), tapping camera sets kind 1 and opens the camera, and the old image stays
			// until a new one arrives.
			case R.id.take_photo:

				if(isImageEnable && (useImageKind != GALLERY && useImageKind != YOUTUBE)){
					disableImage();
				} else {
					useImageKind = PHOTO;
					mImagePicker.cameraCapture();
				}
				break;

			case R.id.take_gallery:

				if(isImageEnable && (useImageKind != PHOTO && useImageKind != YOUTUBE)){
					disableImage();
				}else {
					useImageKind = GALLERY;
					mImagePicker.pickImage();
				}
				break;
			case R.id.take_youtube:
				if(isImageEnable && (useImageKind != GALLERY && useImageKind != PHOTO)){
					disableImage();
				} else {
					useImageKind = YOUTUBE;
					mYoutubeUrl.requestFocus();
					mYoutubeUrlBox.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.btn_ok:
				// A parsed id first clears the current attachment (isImageModify becomes true and
				// the picked file is dropped). The attachment counts as enabled only once
				// onThumbnailLoaded runs.
				mYoutubeKey = getYoutubeId(mYoutubeUrl.getText().toString());
				if (mYoutubeKey != null) {
					disableImage();
					thumbnailView.setVisibility(View.VISIBLE);
					thumbnailLoader.setVideo(mYoutubeKey);
					mImageBox.setVisibility(View.VISIBLE);

					mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
					mTakeYoutubeFlag.setText(getString(R.string.delete));


					mYoutubeUrlBox.setVisibility(View.GONE);
					mYoutubeUrl.setText("");
					hideKeyboard(mYoutubeUrl);

				} else {
					// An unparsable URL hides the thumbnail but leaves the URL box and its text in
					// place so the user can correct it.
					thumbnailView.setVisibility(View.GONE);
					Toast.makeText(this, R.string.invalid_youtube_url,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.btn_cancel:
				mYoutubeUrlBox.setVisibility(View.GONE);
				mYoutubeUrl.setText("");
				break;
			// Toggles between the emoticon panel and the soft keyboard; isEmoticonKeyboard records
			// which is showing, and the button label names the other one.
			case R.id.take_keyboard:
				if(isEmoticonKeyboard) {
					if (mEmoticonLayout.isShowing())
						mEmoticonLayout.invisible();
					isEmoticonKeyboard = false;
					mTakeKeyboardFlag
							.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(getString(R.string.emoticon));
					mInputManager.showSoftInput(mEdtContent, 0);
				} else {
					if (!mEmoticonLayout.isShowing()) {
						mEmoticonLayout.show();
					}

					isEmoticonKeyboard = true;
					mTakeKeyboardFlag
							.setCompoundDrawablesWithIntrinsicBounds( getResources().getIdentifier("ic_keyboard_white", "drawable", getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(getString(R.string.keyboard));
					mInputManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
				}
				break;
			case R.id.btn_post:
				shareAndPost();
				break;
		}
	}

	private void setUserInfo() {
		Account.getSavedAccount(GuestBookModifyActivity.this);

	}

	/**
	 * Clears every kind of attachment and restores the source button labels and icons. It sets
	 * isImageModify, so the next post sends imgDelYn Y and a freshly chosen typeCd. useImageKind
	 * is left unchanged.
	 */
	private void disableImage(){
		mImageBox.setVisibility(View.GONE);
		mImage.setVisibility(View.GONE);
		thumbnailView.setVisibility(View.GONE);
		isImageEnable = false;
		isImageModify = true;
		isGif = false;
		mPickedImageFile = null;
		mTakePhotoFlag.setText(getString(R.string.camera));
		mTakeGalleryFlag.setText(getString(R.string.gallery));
		mTakeYoutubeFlag.setText(getString(R.string.youtube));
		mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0 , 0 , 0);
		mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0 , 0 , 0);
		mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_youtube_disabled, 0 , 0 , 0);
	}

	/**
	 * Swaps the post button for the upload progress bar. It is called with true before sending,
	 * and with false on a response, after the last retry, on an empty text-only post, or when the
	 * user cancels.
	 */
	protected void setPosting(boolean b) {
		mBtnPost.setVisibility(b ? View.GONE : View.VISIBLE);
		mPostProgress.setVisibility(b ? View.VISIBLE : View.GONE);
		mIsUploading = b;
	}

	/**
	 * The multipart body is built inside the location callback, so nothing is queued until
	 * LocaleUtil reports back. Each retry calls this method again and rebuilds the whole body.
	 */
	protected void postStory() {
		setPosting(true);
		LocaleUtil.requestLocationInfo(GuestBookModifyActivity.this, new LocaleUtil.OnLocationInfoListener() {
			@Override
			public void onLocationReceived(Address address) {
				MultipartEntityBuilder multi = MultipartEntityBuilder
						.create();
				multi.setCharset(Charsets.UTF_8);
				multi.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);



				// 우선 공개 설정
				multi.addTextBody("publicType", "A");

				ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

				// 이미지 수정 여부를 판단

				if(mStorySummary.picNm != null && mStorySummary.picNm.length() > 0 && (!isImageEnable) || isImageModify){
					multi.addTextBody("imgDelYn", "Y", ct);
				} else {
					multi.addTextBody("imgDelYn", "N", ct);
				}



				// Uses the code from the loaded summary, not the intent extra.
				multi.addTextBody("guestBookCd",  String.valueOf(mStorySummary.guestBookCd), ct);


				String typeCd; // 스토리 종류에 따라서 변경


				// 컨텐츠 생성
				multi.addTextBody("content", mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);



				// 이미지 생성
				if (mPickedImageFile != null && mPickedImageFile.exists()) {
					// Only a file that still exists is attached. It comes from a crop, a copied
					// GIF or a saved YouTube thumbnail, and disableImage clears it.
					multi.addPart("img", new FileBody(mPickedImageFile));
				}

				// 이미지가 수정되었을 경우가 아닐때 : 기존 상태값 유지
				if(isImageModify){
					if(isImageEnable){
						if(useImageKind == YOUTUBE){
							typeCd = "YTU";
							multi.addTextBody("youTubeUrl", mYoutubeKey, ct);
						} else if(isGif){
							typeCd = "GAN";
							multi.addTextBody("youTubeUrl", "", ct);

						} else {
							typeCd = "PIC";
							multi.addTextBody("youTubeUrl", "", ct);
						}

					} else {
						if(TextUtils.isEmpty(mEdtContent.getText().toString().trim())){
							Toast.makeText(GuestBookModifyActivity.this, R.string.empty_story, Toast.LENGTH_LONG).show();
							setPosting(false);
							return;
						}else {
							typeCd = "TXT";
							multi.addTextBody("youTubeUrl", "", ct);
						}

					}
				} else {
					typeCd = mStorySummary.typeCd;
					if (!"YTU".equals(mStorySummary.typeCd) ) {
						multi.addTextBody("youTubeUrl", "", ct);
					}
				}

				// Falls back to TXT when the stored summary has no type.
				multi.addTextBody("typeCd", typeCd == null? "TXT" : typeCd, ct);

				// 첨삭 신청을 했을 경우
				if (useCorrection) {
					if (mCheckCorrection.isChecked()) {
						multi.addTextBody("correctionYn", "Y", ct);
						multi.addTextBody("practiceLang", mWriteLanguage, ct);
					} else {
						multi.addTextBody("correctionYn", "N", ct);
					}
				} else {
					multi.addTextBody("correctionYn", "N", ct);
				}


				AutoLoginRequest request = new AutoLoginRequest(GuestBookModifyActivity.this, Request.Method.POST, URL_GUESTBOOK_UPDATE, multi.build(), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						setPosting(false);

						// Success is the literal body "true". The edited entry code goes back to
						// the caller with RESULT_OK.
						if("true".equals(response)){
							Toast.makeText(GuestBookModifyActivity.this, R.string.guestbook_modify_complete, Toast.LENGTH_LONG).show();

							Intent intent = new Intent();
							intent.putExtra("guestBookCd", mStorySummary.guestBookCd);
							setResult(RESULT_OK, intent);
							finish();
						}else {
							Toast.makeText(GuestBookModifyActivity.this, R.string.guestbook_modify_failed, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// Each failure reposts the whole request 100 ms later on the main looper.
						// After five retries the progress bar is removed and a network warning is
						// shown.
						if (RETRY_COUNT < MAX_RETRY_COUNT) {
							++RETRY_COUNT;
							new Handler(getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									postStory();
								}
							}, RETRY_DELAY);

						} else {
							setPosting(false);
							Toast.makeText(GuestBookModifyActivity.this,
									R.string.network_unstable,
									Toast.LENGTH_LONG).show();
						}

					}
				});
				// The progress bar counts request body bytes: its maximum is the body length, and
				// the sent listener moves it forward.
				mPostProgress.setMax((int) request.getContentLength());
				request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
					@Override
					public void onContentSent(int writtenSoFar, int totalSize) {
						mPostProgress.setProgress(writtenSoFar);
					}
				});
				// The tag lets askCancelUploading drop this request with cancelAll.
				request.setTag(TAG_REQUEST_POST);
				mRequestQueue.add(request);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);



		// Applies to any request code, crop included. It restores useImageKind to the kind that
		// was showing: YouTube if a thumbnail attachment is visible, otherwise it swaps PHOTO and
		// GALLERY. For example, cancelling a gallery pick made while a camera photo was attached
		// sets the kind back to PHOTO.
		if (resultCode == RESULT_CANCELED) {
			useImageKind = (isImageEnable && thumbnailView.getVisibility() == View.VISIBLE) ? YOUTUBE : (useImageKind == PHOTO ? GALLERY : PHOTO);
		} else if (requestCode == REQ_CODE_CROP
				&& resultCode == RESULT_OK) {

			// The crop screen returns its output path and a preview URI. The output file becomes
			// the upload, and the delete label moves to the camera or gallery button according to
			// useImageKind.
			String filePath = intent.getStringExtra("image_output_file_path");
			mPickedImageFile = new File(filePath);
			mImage.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.GONE);
			mImageBox.setVisibility(View.VISIBLE);

			mImage.setImageURI(intent.getData());


			if(isImageEnable) {
				mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0 , 0 , 0);
				mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0 , 0 , 0);
			}

			if (useImageKind == PHOTO) {
				mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
				mTakePhotoFlag.setText(getString(R.string.delete));
			} else {
				mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
				mTakeGalleryFlag.setText(getString(R.string.delete));
			}
			isImageEnable = true;
			isImageModify = true;
			isGif = false;

			return;
		} else {

			// Picker results: the image URI comes from the returned data, or from EXTRA_OUTPUT
			// when there is none, while the MIME type can only be read from data. GIFs skip
			// cropping and are copied as they are.
			Uri mImageCaptureUri = null;
			String mimetype = null;
			if (intent != null) {
				mimetype = intent.getData() == null ? null : getContentResolver().getType(intent.getData());
				if(intent.getData() == null){
					mImageCaptureUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				}else{
					mImageCaptureUri = intent.getData();
				}
			}

			if ("image/gif".equals(mimetype)) {

				File pickFile = getUriToFile(mImageCaptureUri);

				long fileSize = 0;

				if(pickFile.length() > 0){
					// Converts bytes to whole KB by integer division before rounding. 10,485,760
					// bytes gives 10240 KB and is accepted, while 10,486,784 bytes gives 10241 KB
					// and is rejected as larger than 10 MB.
					fileSize = Math.round(pickFile.length()/1024);
				}

				// 10mb 크기 이상 체크
				if(pickFile.length() < 1){
					Toast.makeText(this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
				} else if(fileSize > (1024 * 10)){
					Toast.makeText(this, R.string.file_size_too_big, Toast.LENGTH_SHORT).show();
				} else {
					setGifImage(pickFile);
				}


			} else {
				// Other images go to the picker, then to ImageCropActivity with a new temp output
				// file; the crop result comes back to the REQ_CODE_CROP branch above.
				mImagePicker.handleResult(requestCode, resultCode, intent,
						new LocalImagePicker.OnImagePickedListener() {

							@Override
							public void onImagePicked(File imageFile) {
								if (imageFile == null) {

									Toast.makeText(GuestBookModifyActivity.this,
											R.string.cant_load_image,
											Toast.LENGTH_SHORT).show();
								} else {
									File outpuFile = LocalImagePicker
											.createTempImageFile(new File(
													getFilesDir(),
													"/cache/pickimage/"));
									Intent intent = new Intent(
											GuestBookModifyActivity.this,
											ImageCropActivity.class);

									intent.putExtra("image_input_file_path",
											imageFile.getAbsolutePath());
									intent.putExtra("image_output_file_path",
											outpuFile.getAbsolutePath());
									startActivityForResult(intent,
											REQ_CODE_CROP);
								}

							}
						});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back checks first for an upload (asks before cancelling), then for an open emoticon
		// panel (closes it and its bar), and only otherwise leaves the screen.
		if (mIsUploading) {
			askCancelUploading();
		} else {
			if(mEmoticonLayout.isShowing()){
				isEmoticonKeyboard = false;
				mTakeKeyboardFlag
						.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getIdentifier("ic_emoticon_gray", "drawable", getPackageName()), 0, 0, 0);
				mTakeKeyboardFlag.setText(getString(R.string.emoticon));
				mEmoticonLayout.hide();
				mEmoticonBox.setVisibility(View.GONE);
			} else
				super.onBackPressed();
		}
	}

	private void askCancelUploading() {
		TalkDialog.Builder builder = new TalkDialog.Builder(
				GuestBookModifyActivity.this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.ask_cancel_upload);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling drops the queued post and resets the progress bar and post
						// button; answering no only closes the dialog.
						mRequestQueue.cancelAll(TAG_REQUEST_POST);
						mPostProgress.setProgress(0);
						setPosting(false);
					}
				});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	private void shareAndPost() {
		String str = mEdtContent.getText().toString().trim();

		// A post is refused only when the text is blank, no new file was picked and the stored
		// entry has no picture name.
		if ((TextUtils.isEmpty(str) && str.trim().length() < 1 && mPickedImageFile == null && (mStorySummary.picNm == null || mStorySummary.picNm.length() < 1))) {
			Toast.makeText(this, R.string.empty_content, Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The retry counter is reset so each tap on post gets the full five retries.
		RETRY_COUNT = 0;
		postStory();

	}

	private void getWriteContentLanguage(final Runnable callback) {
			JSONObject requestParam = new JSONObject();
			try {
				// Sends the current text as JSON; the response body is taken as the language code
				// as it is.
				requestParam.put("content", mEdtContent.getText());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://api.guestbook-app.example:9002/translate/detect/language", requestParam
					.toString(), new Response.Listener<String>() {

				@Override
				public void onResponse(String lang) {
					mWriteLanguage = lang;
					// The callback, which leads to checkContent, runs only on success; a failed
					// detection leaves mWriteLanguage null.
					if (callback != null)
						callback.run();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
				}
			});
			mRequestQueue.add(request);
	}


	protected void loadStory(Long storyCd, final Runnable callback) {
		if (storyCd == null) {
			return;
		}

		// Shows the spinner in place of the form until the response or error arrives.
		setLoading(true);


		JSONObject requestParam = new JSONObject();
		try {
			requestParam.put("guestBookCd", storyCd);

		} catch (Exception e) {

		}

		AutoLoginRequest request = new AutoLoginRequest(GuestBookModifyActivity.this, Request.Method.POST, URL_GUESTBOOK_VIEW,
				requestParam.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				setLoading(false);
				try {


					// Parses the response with Gson. A parse exception is only logged, which
					// leaves mStorySummary as it was.
					mStorySummary = new Gson().fromJson(response, StorySummary.class);
					setLoading(false);

					// A summary without an entry code finishes the screen, but the callback below
					// still runs.
					if(mStorySummary.guestBookCd == null)
						finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
				if(callback != null)
					callback.run();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the callback runs with mStorySummary still null, which makes
				// onCreate's callback finish the screen.
				if(callback != null)
					callback.run();
			}
		});
		mApp.getRequestQueue().add(request);


	}

	protected void setLoading(boolean b) {
		mProgress.setVisibility(b ? View.VISIBLE : View.GONE);
		mScrollView.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	private void setStory() {


		// Emoticon markup is applied to the edit box in the background.
		if(mStorySummary.content != null){
			Emoticons.applyEmoticonInBackground(mEdtContent, mStorySummary.content);
		}

		// Any stored picture name enables the attachment. YTU entries mark the YouTube button as
		// delete and all others the gallery button; useImageKind stays 0.
		if(mStorySummary.picNm != null && mStorySummary.picNm.length() > 0){

			mImage.setVisibility(View.VISIBLE);
			if(mStorySummary.typeCd != null && mStorySummary.typeCd.equals("YTU")){

				mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
				mTakeYoutubeFlag.setText(getString(R.string.delete));
			} else {

				mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
				mTakeGalleryFlag.setText(getString(R.string.delete));
			}
			isImageEnable = true;

			if("GAN".equals(mStorySummary.typeCd)){
				isGif = true;
			}

			// The preview URL is built from the host user id, the entry code and the picture name
			// with a _thumb suffix, and is used for every attachment type, YTU included.
			String imgUrl = String.format("http://cdn.guestbook-app.example/gif/guestbookgif/%s/%s/%s_thumb", mStorySummary.hostUserId, mStorySummary.guestBookCd, mStorySummary.picNm);

			mImage.setImageUrl(imgUrl, mImageLoader);

		} else {
			mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0 , 0 , 0);
			mTakeGalleryFlag.setText(getString(R.string.gallery));
			mImage.setVisibility(View.GONE);
		}
	}

	private String getYoutubeId(String youTubeUrl) {
		// Uses find, so the URL may be surrounded by other text; CASE_INSENSITIVE also lets the
		// host be written in capitals.
		Pattern compiledPattern = Pattern.compile(pattern,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(youTubeUrl);

		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	@Override
	public void onInitializationSuccess(YouTubeThumbnailView provider,
			YouTubeThumbnailLoader loader) {
		// Keeps the loader for btn_ok and onDestroy, and wires up the listener that turns a loaded
		// thumbnail into the upload file.
		thumbnailLoader = loader;
		thumbnailLoader
				.setOnThumbnailLoadedListener(new ThumbnailLoadedListener());
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView provider,
			YouTubeInitializationResult result) {
	}

	/**
	 * Turns the YouTube thumbnail outcome into attachment state. An error clears the key and the
	 * attachment. A loaded thumbnail marks the attachment as changed and saves it as a JPEG temp
	 * file at quality 100, which postStory then sends as img together with youTubeUrl.
	 */
	private final class ThumbnailLoadedListener implements
			YouTubeThumbnailLoader.OnThumbnailLoadedListener {
		@Override
		public void onThumbnailError(YouTubeThumbnailView view,
				YouTubeThumbnailLoader.ErrorReason reason) {
			mYoutubeKey = null;
			disableImage();
			Toast.makeText(getApplicationContext(),
					getString(R.string.invalid_youtube_url), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {

			isImageEnable = true;
			isImageModify = true;
			isGif = false;

			File mFileTemp = LocalImagePicker.createTempImageFile(new File(
					getFilesDir(), "/cache/pickimage/"));
			// Redraws the thumbnail at its own pixel size into a new ARGB_8888 bitmap so that
			// Bitmaps can save it.
			BitmapDrawable bitmap = (BitmapDrawable) view.getDrawable();
			Bitmap resize = convertToBitmap(bitmap, bitmap.getBitmap()
					.getWidth(), bitmap.getBitmap().getHeight());
			Bitmaps.saveBitmapAsFile(resize, mFileTemp.getAbsolutePath(),
					Bitmap.CompressFormat.JPEG, 100, true);
			mPickedImageFile = new File(mFileTemp.getAbsolutePath());
		}
	}

	public Bitmap convertToBitmap(BitmapDrawable drawable, int widthPixels,
			int heightPixels) {
		// Draws the drawable with bounds stretched to the requested size, so a 480x360 bitmap
		// asked for at 240x180 comes out scaled down.
		Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		drawable.setBounds(0, 0, widthPixels, heightPixels);
		drawable.draw(canvas);

		return mutableBitmap;
	}

	private void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 강제로 키보드 숨기기
	}



	/**
	 * Copies a content or file URI into a new temp GIF file under the pick-image cache. For other
	 * schemes the temp file is returned without being written; when the copy fails it is deleted.
	 */
	private File getUriToFile(Uri mImageCaptureUri){

		String scheme = mImageCaptureUri.getScheme();

		File result = null;

		// The temp GIF file is created before the scheme check, so it is returned even for URIs
		// that are not copied.
		result = LocalImagePicker.createTempImageFileGif(new File(getFilesDir() , "/cache/pickimage/"));

		if (ContentResolver.SCHEME_CONTENT.equals(scheme)
				|| ContentResolver.SCHEME_FILE.equals(scheme)) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = getContentResolver().openInputStream(mImageCaptureUri);
				os = new FileOutputStream(result);
				byte[] buffer = new byte[1024];
				int bytesRead;
				// Copies in 1 KB chunks until read returns 0 or -1.
				while((bytesRead = is.read(buffer)) > 0){
					os.write(buffer, 0, bytesRead);
				}

				os.close();
				is.close();
			} catch (Exception e) {
				Log.w(TAG, "Unable to open content: " + mImageCaptureUri, e);
				result.delete();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.w(TAG, "Unable to close file: " + result, e);
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.w(TAG, "Unable to close content: " + mImageCaptureUri,
								e);
					}
				}
			}
		}

		return result;
	}

	private void setGifImage(File file){

		// The GIF is uploaded as it is, with no crop step. isGif makes postStory send GAN, and the
		// delete label always goes on the gallery button; useImageKind is not changed.
		mPickedImageFile = file;
		mImage.setVisibility(View.VISIBLE);
		thumbnailView.setVisibility(View.GONE);
		mImageBox.setVisibility(View.VISIBLE);

		mImage.setImageURI(Uri.fromFile(file));

		// 현재 게시물에 다른내용이 있다면 기존 아이콘을 초기화하고 새로바꿈

		if(isImageEnable) {
			mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0 , 0 , 0);
			mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0 , 0 , 0);
			mTakePhotoFlag.setText(getString(R.string.camera));
			mTakeGalleryFlag.setText(getString(R.string.gallery));
		}

		mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0 , 0 , 0);
		mTakeGalleryFlag.setText(getString(R.string.delete));
		isGif = true;
		isImageEnable = true;
		isImageModify = true;

	}



	private void initializeEmoticonLayout() {

		// Links the panel to the edit box so chosen emoticons are inserted there. Whenever the box
		// gains focus, the emoticon bar appears in keyboard mode: the panel is made invisible and
		// the soft keyboard is requested.
		mEmoticonLayout.setEditText(mEdtContent);
		mEmoticonLayout.setImageFeaturesVisibility(false);
		mEdtContent
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							mEmoticonBox.setVisibility(View.VISIBLE);
							isEmoticonKeyboard = false;
							mTakeKeyboardFlag
									.setCompoundDrawablesWithIntrinsicBounds(
											getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
							mTakeKeyboardFlag.setText(getString(R.string.emoticon));
							mEmoticonLayout.invisible();
							mInputManager.showSoftInput(mEdtContent, 0);

						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// The thumbnail loader is released when the activity is destroyed.
		if (thumbnailLoader != null) {
			thumbnailLoader.release();
		}
		super.onDestroy();
	}

	private void initInputManager() {
		// Called only from the load callback, so onPause skips its keyboard handling until the
		// entry has loaded.
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		setListenerToRootView();

		mEdtContent.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {

			@Override
			public void onImeBack(KEditText ctrl, String text) {
				// The IME back key is ignored when no input method is active or the emoticon panel
				// is showing. Otherwise the bar and keyboard are hidden and the panel is hidden
				// 100 ms later.
				if (!mInputManager.isActive() || mEmoticonLayout.isShowing()) {
					return;
				}
				isEmoticonKeyboard = false;
				mEmoticonBox.setVisibility(View.GONE);


				mTakeKeyboardFlag
						.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
				mTakeKeyboardFlag.setText(getString(R.string.emoticon));
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mEmoticonLayout.hide();
					}
				}, 100);
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});

		mEdtContent.setOnEditTextClickListener(new KEditText.EditTextClickListener() {

			@Override
			public void onKeyboardClicked(boolean isKeyboardShow) {
				// Each branch posts its changes to the handler so they run after the current click
				// has been handled; the flag comes from KEditText.
				if (isKeyboardShow) {

					// 이모티콘이 열려있는 경우
					if (mEmoticonLayout.isShowing()) {
						// 키보드로 변경
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								mEmoticonBox.setVisibility(View.VISIBLE);
								isEmoticonKeyboard = true;
								mTakeKeyboardFlag
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources().getIdentifier("ic_keyboard_white", "drawable", getPackageName()), 0, 0, 0);
								mTakeKeyboardFlag.setText(getString(R.string.keyboard));

								mEmoticonLayout.show();
							}
						});


					} else if (mEmoticonLayout.isInvisible()) {
						// 이모지케이션이 열려있지 않은 상태에서 클릭

						new Handler().post(new Runnable() {

							@Override
							public void run() {
								mEmoticonBox.setVisibility(View.VISIBLE);
								isEmoticonKeyboard = false;
								mTakeKeyboardFlag
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
								mTakeKeyboardFlag.setText(getString(R.string.emoticon));

								mEmoticonLayout.invisible();
								mInputManager.showSoftInput(mEdtContent, 0);
							}
						});

					}

				} else {
					// The panel is only made invisible here; in the else branch the soft keyboard
					// is also requested.
					if (!mEmoticonLayout.isShowing()
							&& !mEmoticonLayout.isGone()) {
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								mEmoticonBox.setVisibility(View.VISIBLE);
								mTakeKeyboardFlag
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
								mTakeKeyboardFlag.setText(getString(R.string.emoticon));
								mEmoticonLayout.invisible();
							}
						});



					} else {
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								mEmoticonBox.setVisibility(View.VISIBLE);
								isEmoticonKeyboard = false;
								mTakeKeyboardFlag
										.setCompoundDrawablesWithIntrinsicBounds(
												getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
								mTakeKeyboardFlag.setText(getString(R.string.emoticon));

								mEmoticonLayout.invisible();
								mInputManager.showSoftInput(mEdtContent, 0);
							}
						});
					}
				}
			}
		});
	}

	private void setListenerToRootView() {

		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				// The keyboard height is the root view height minus the bottom of the visible
				// window frame.
				int heightDiff = mRootView.getRootView().getHeight() - r.bottom;
				int contentViewTop = mRootView.getBottom();
				int visibleBottom = r.bottom;

				// a difference above 128dp means the soft keyboard is shown
				boolean isShown = heightDiff > (128 * mRootView.getResources().getDisplayMetrics().density);
				if (!isSetKeyboardHeight)
				{
					if (isShown)
					{
						// The panel is made as tall as the first measured keyboard minus the
						// baseline taken while it was hidden; for example, 1000 px with a 144 px
						// baseline gives 856 px.
						mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
						isSetKeyboardHeight = true;

						// From then on the window neither resizes nor pans for the keyboard, and
						// the keyboard starts hidden.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

					}
					else
					{
						// Layout passes without a keyboard keep updating the baseline until the
						// first keyboard appears.
						mKeyboardHeightDiff = heightDiff;
					}
				}
			}
		});




	}



	@Override
	protected void onPause() {
		// Hides the emoticon bar and keyboard when the screen is paused, and hides the panel 100
		// ms later.
		if( mInputManager != null ){
			mEmoticonBox.setVisibility(View.GONE);
			mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mEmoticonLayout.hide();
				}
			}, 100);
		}
		super.onPause();
	}

	/**
	 * An empty hook that runs after the write language is detected; subclasses can override it.
	 */
	protected void checkContent(){
		
	}
}
