package com.velvonia.app.mgf.guestbook;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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
import android.widget.ImageView;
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
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.youtube.DeveloperKey;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a guestbook entry into the guestbook of the user passed as "userId". Uses the modify
 * screen's layout and returns RESULT_OK once the entry is posted.
 */
public class GuestbookWriteActivity extends TalkActionBarActivity
		implements View.OnClickListener, YouTubeThumbnailView.OnInitializedListener {

	private static final String TAG = "GuestbookWriteActivity";

	private static final String URL_GUESTBOOK_POST = "https://api.guestbook-app.example:9002/mypage/guestbook/registration";
	private static final String URL_DETECT_LANGUAGE = "https://api.guestbook-app.example:9002/translate/detect/language";

	/**
	 * Values of useImageKind; 0 means none chosen.
	 */
	private static final int PHOTO = 1;
	private static final int GALLERY = 2;
	private static final int YOUTUBE = 3;

	private static final int TAG_REQUEST_POST = 1;
	private static final int REQ_CODE_CROP = 0;

	private long mHostUserId;

	private KEditText mEdtContent;
	private ImageView mImage;
	private Button mBtnPost;
	private ProgressBar mPostProgress;
	private LocalImagePicker mImagePicker;
	private TextView mTakeGalleryFlag;
	private TextView mTakePhotoFlag;
	private TextView mTakeYoutubeFlag;
	private RelativeLayout mTakeGallery;
	private RelativeLayout mTakePhoto;
	private RelativeLayout mTakeYoutube;
	private RelativeLayout mYoutubeUrlBox;
	private RelativeLayout mImageBox;
	private Button mBtnOk;
	private Button mBtnCancel;
	private ScrollView mScrollView;
	private CheckBox mCheckCorrection;
	private EditText mYoutubeUrl;
	private RequestQueue mRequestQueue;
	private RelativeLayout mTakeKeyboard;
	private TextView mTakeKeyboardFlag;
	private RelativeLayout mRootView;
	private EmoticonLayout mEmoticonLayout;
	private LinearLayout mEmoticonBox;
	InputMethodManager mInputManager;

	private File mPickedImageFile;
	String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
	private String mYoutubeKey;
	private YouTubeThumbnailView thumbnailView;
	private YouTubeThumbnailLoader thumbnailLoader;
	private int RETRY_COUNT = 0;
	private final int MAX_RETRY_COUNT = 5;
	private final long RETRY_DELAY = 100L;
	private boolean isImageEnable = false;
	private boolean isGif = false;
	private int useImageKind = 0;
	private boolean mIsUploading = false;

	private String mWriteLanguage;
	private boolean useCorrection = false;
	private final int MIN_CORRECTION_LENGTH = 50;
	private final int MAX_CORRECTION_LENGTH = 200;

	private boolean isEmoticonKeyboard = false;
	private int mKeyboardHeightDiff = 0;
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
		mHostUserId = intent != null ? intent.getLongExtra("userId", -1) : -1;
		if (mHostUserId == -1) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		thumbnailView = (YouTubeThumbnailView) findViewById(R.id.youtubethumbnailview);
		try {
			thumbnailView.initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
		} catch (IllegalStateException e) {
			Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mRequestQueue = ((TalkApp) getApplication()).getRequestQueue();
		mEdtContent = (KEditText) findViewById(R.id.edt_content);
		mImage = (ImageView) findViewById(R.id.image);
		mTakePhoto = (RelativeLayout) findViewById(R.id.take_photo);
		mTakeGallery = (RelativeLayout) findViewById(R.id.take_gallery);
		mScrollView = (ScrollView) findViewById(R.id.story_write_scroll_view);
		mCheckCorrection = (CheckBox) findViewById(R.id.check_corrections);
		mPostProgress = (ProgressBar) findViewById(R.id.progress_post);
		mPostProgress.setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.GONE);
		mBtnPost = (Button) findViewById(R.id.btn_post);
		mImagePicker = new LocalImagePicker(this, "/cache/pickimage/", true);
		mTakeYoutube = (RelativeLayout) findViewById(R.id.take_youtube);
		mYoutubeUrlBox = (RelativeLayout) findViewById(R.id.youtube_url_box);
		mYoutubeUrl = (EditText) findViewById(R.id.edt_youtube_url);
		mBtnOk = (Button) findViewById(R.id.btn_ok);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mImageBox = (RelativeLayout) findViewById(R.id.image_box);
		mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);
		mEmoticonBox = (LinearLayout) findViewById(R.id.emoticon_box);
		mEmoticonBox.bringToFront();
		mTakeKeyboard = (RelativeLayout) findViewById(R.id.take_keyboard);
		mTakeKeyboardFlag = (TextView) findViewById(R.id.take_keyboard_flag);
		mTakeGalleryFlag = (TextView) findViewById(R.id.take_gallery_flag);
		mTakeYoutubeFlag = (TextView) findViewById(R.id.take_youtube_flag);
		mTakePhotoFlag = (TextView) findViewById(R.id.take_camera_flag);
		mRootView = (RelativeLayout) findViewById(R.id.main_layout);

		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mTakeYoutube.setOnClickListener(this);
		mYoutubeUrlBox.setOnClickListener(this);
		mTakePhoto.setOnClickListener(this);
		mTakeGallery.setOnClickListener(this);
		mBtnPost.setOnClickListener(this);
		mTakeKeyboard.setOnClickListener(this);

		mImageBox.setVisibility(View.GONE);
		mCheckCorrection.setVisibility(View.GONE);

		mEdtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.toString().trim().replace("\n", "").length();
				if ((length == 0 || length >= MAX_CORRECTION_LENGTH) && useCorrection) {
					mCheckCorrection.setVisibility(View.GONE);
					useCorrection = false;
					if (length == 0) {
						mWriteLanguage = null;
					}
				}

				// Correction is offered for lengths 51 to 199, once the language is known.
				if (length > MIN_CORRECTION_LENGTH && length < MAX_CORRECTION_LENGTH && !useCorrection) {
					useCorrection = true;
					if (mWriteLanguage == null) {
						getWriteContentLanguage(new Runnable() {
							@Override
							public void run() {
								checkContent();
							}
						});
					} else {
						checkContent();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		initializeEmoticonLayout();
		initInputManager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			actionBar.setTitle(getString(R.string.story_guestbook_write_title, name));
		} else {
			actionBar.setTitle(R.string.story_guestbook_label);
		}
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mIsUploading) {
					askCancelUploading();
				} else {
					finish();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.take_photo:
				if (isImageEnable && useImageKind != GALLERY && useImageKind != YOUTUBE) {
					disableImage();
				} else {
					useImageKind = PHOTO;
					mImagePicker.cameraCapture();
				}
				break;

			case R.id.take_gallery:
				if (isImageEnable && useImageKind != PHOTO && useImageKind != YOUTUBE) {
					disableImage();
				} else {
					useImageKind = GALLERY;
					mImagePicker.pickImage();
				}
				break;

			case R.id.take_youtube:
				if (isImageEnable && useImageKind != GALLERY && useImageKind != PHOTO) {
					disableImage();
				} else {
					useImageKind = YOUTUBE;
					mYoutubeUrl.requestFocus();
					mYoutubeUrlBox.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.btn_ok:
				// isImageEnable becomes true only once the thumbnail has loaded.
				String youtubeKey = getYoutubeId(mYoutubeUrl.getText().toString());
				if (youtubeKey != null) {
					disableImage();
					mYoutubeKey = youtubeKey;
					thumbnailView.setVisibility(View.VISIBLE);
					if (thumbnailLoader != null) {
						thumbnailLoader.setVideo(mYoutubeKey);
					}
					mImageBox.setVisibility(View.VISIBLE);

					mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
					mTakeYoutubeFlag.setText(getString(R.string.delete));

					mYoutubeUrlBox.setVisibility(View.GONE);
					mYoutubeUrl.setText("");
					hideKeyboard(mYoutubeUrl);
				} else {
					thumbnailView.setVisibility(View.GONE);
					Toast.makeText(this, R.string.invalid_youtube_url, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.btn_cancel:
				mYoutubeUrlBox.setVisibility(View.GONE);
				mYoutubeUrl.setText("");
				useImageKind = 0;
				break;

			case R.id.take_keyboard:
				if (isEmoticonKeyboard) {
					if (mEmoticonLayout.isShowing())
						mEmoticonLayout.invisible();
					isEmoticonKeyboard = false;
					setEmoticonFlag();
					mInputManager.showSoftInput(mEdtContent, 0);
				} else {
					if (!mEmoticonLayout.isShowing()) {
						mEmoticonLayout.show();
					}
					isEmoticonKeyboard = true;
					mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getIdentifier("ic_keyboard_white", "drawable", getPackageName()), 0, 0, 0);
					mTakeKeyboardFlag.setText(getString(R.string.keyboard));
					mInputManager.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
				}
				break;

			case R.id.btn_post:
				shareAndPost();
				break;
		}
	}

	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void disableImage() {
		mImageBox.setVisibility(View.GONE);
		mImage.setVisibility(View.GONE);
		thumbnailView.setVisibility(View.GONE);
		isImageEnable = false;
		isGif = false;
		mPickedImageFile = null;
		mTakePhotoFlag.setText(getString(R.string.camera));
		mTakeGalleryFlag.setText(getString(R.string.gallery));
		mTakeYoutubeFlag.setText(getString(R.string.youtube));
		mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
		mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0, 0, 0);
		mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_youtube_disabled, 0, 0, 0);
	}

	/**
	 * The checkbox shows only when the detected language differs from the native language.
	 */
	private void checkContent() {
		if (mWriteLanguage != null && !mWriteLanguage.equals(Account.getSavedAccount(this).nativeLang)) {
			mCheckCorrection.setVisibility(View.VISIBLE);

			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v.vibrate(200);

			mScrollView.smoothScrollBy(mEdtContent.getScrollY(), 110);
		}
	}

	private void setPosting(boolean b) {
		mBtnPost.setVisibility(b ? View.GONE : View.VISIBLE);
		mPostProgress.setVisibility(b ? View.VISIBLE : View.GONE);
		mIsUploading = b;
	}

	private void shareAndPost() {
		if (TextUtils.isEmpty(mEmoticonLayout.getEmoticonAppliedText(mEdtContent).trim()) && mPickedImageFile == null) {
			Toast.makeText(this, R.string.empty_content, Toast.LENGTH_LONG).show();
			return;
		}
		postGuestbook();
	}

	/**
	 * A body of "true" or a positive entry code counts as posted. Failures are retried up to
	 * MAX_RETRY_COUNT times.
	 */
	private void postGuestbook() {
		setPosting(true);

		MultipartEntityBuilder multi = MultipartEntityBuilder.create();
		multi.setCharset(Charsets.UTF_8);
		multi.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

		multi.addTextBody("userId", String.valueOf(mHostUserId), ct);
		multi.addTextBody("publicType", "A", ct);
		multi.addTextBody("content", mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);

		String typeCd;
		if (isImageEnable && mPickedImageFile != null) {
			if (useImageKind == YOUTUBE) {
				typeCd = "YTU";
				multi.addTextBody("youTubeUrl", mYoutubeKey, ct);
			} else {
				typeCd = isGif ? "GAN" : "PIC";
				multi.addTextBody("youTubeUrl", "", ct);
			}
		} else {
			typeCd = "TXT";
			multi.addTextBody("youTubeUrl", "", ct);
		}
		multi.addTextBody("typeCd", typeCd, ct);

		if (mPickedImageFile != null && mPickedImageFile.exists()) {
			multi.addPart("img", new FileBody(mPickedImageFile));
		}

		if (useCorrection && mCheckCorrection.isChecked() && mWriteLanguage != null) {
			multi.addTextBody("correctionYn", "Y", ct);
			multi.addTextBody("practiceLang", mWriteLanguage, ct);
		} else {
			multi.addTextBody("correctionYn", "N", ct);
		}

		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GUESTBOOK_POST, multi.build(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						setPosting(false);
						Long code = response == null ? null : Longs.tryParse(response.trim());
						if ("true".equals(response) || (code != null && code > 0)) {
							Toast.makeText(GuestbookWriteActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
							if (mPickedImageFile != null) {
								mPickedImageFile.delete();
							}
							setResult(RESULT_OK);
							finish();
						} else {
							Toast.makeText(GuestbookWriteActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (RETRY_COUNT < MAX_RETRY_COUNT) {
					++RETRY_COUNT;
					try {
						Thread.sleep(RETRY_DELAY);
					} catch (Exception e) {
					}
					postGuestbook();
				} else {
					setPosting(false);
					Toast.makeText(GuestbookWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}
			}
		});
		mPostProgress.setMax((int) request.getContentLength());
		request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
			@Override
			public void onContentSent(int writtenSoFar, int totalSize) {
				mPostProgress.setProgress(writtenSoFar);
			}
		});
		request.setTag(TAG_REQUEST_POST);
		mRequestQueue.add(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_CANCELED) {
			useImageKind = useImageKind == PHOTO ? GALLERY : PHOTO;
		} else if (requestCode == REQ_CODE_CROP && resultCode == RESULT_OK) {
			mPickedImageFile = new File(intent.getStringExtra("image_output_file_path"));
			mImage.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.GONE);
			mImageBox.setVisibility(View.VISIBLE);
			mImage.setImageURI(Uri.fromFile(mPickedImageFile));

			if (isImageEnable) {
				mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
				mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0, 0, 0);
				mTakePhotoFlag.setText(getString(R.string.camera));
				mTakeGalleryFlag.setText(getString(R.string.gallery));
			}
			if (useImageKind == PHOTO) {
				mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
				mTakePhotoFlag.setText(getString(R.string.delete));
			} else {
				mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
				mTakeGalleryFlag.setText(getString(R.string.delete));
			}
			isGif = false;
			isImageEnable = true;
		} else {
			Uri imageUri = null;
			String mimetype = null;
			if (intent != null) {
				imageUri = intent.getData() == null ? (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : intent.getData();
				if (intent.getData() != null) {
					mimetype = getContentResolver().getType(intent.getData());
				}
			}

			// GIFs skip cropping; the limit is 10 MB.
			if ("image/gif".equals(mimetype)) {
				File pickFile = getUriToFile(imageUri);
				if (pickFile.length() / 1024 > 1024 * 10) {
					Toast.makeText(this, R.string.file_size_too_big, Toast.LENGTH_SHORT).show();
				} else {
					setGifImage(pickFile);
				}
			} else {
				mImagePicker.handleResult(requestCode, resultCode, intent, new LocalImagePicker.OnImagePickedListener() {
					@Override
					public void onImagePicked(File imageFile) {
						if (imageFile == null) {
							Toast.makeText(GuestbookWriteActivity.this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
							return;
						}
						File outputFile = LocalImagePicker.createTempImageFile(new File(getFilesDir(), "/cache/pickimage/"));
						Intent cropIntent = new Intent(GuestbookWriteActivity.this, ImageCropActivity.class);
						cropIntent.putExtra("image_input_file_path", imageFile.getAbsolutePath());
						cropIntent.putExtra("image_output_file_path", outputFile.getAbsolutePath());
						startActivityForResult(cropIntent, REQ_CODE_CROP);
					}
				});
			}
		}
	}

	private void setGifImage(File file) {
		mPickedImageFile = file;
		mImage.setVisibility(View.VISIBLE);
		thumbnailView.setVisibility(View.GONE);
		mImageBox.setVisibility(View.VISIBLE);
		mImage.setImageURI(Uri.fromFile(file));

		if (isImageEnable) {
			mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
			mTakePhotoFlag.setText(getString(R.string.camera));
		}
		mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
		mTakeGalleryFlag.setText(getString(R.string.delete));
		isGif = true;
		isImageEnable = true;
	}

	private File getUriToFile(Uri uri) {
		File result = LocalImagePicker.createTempImageFileGif(new File(getFilesDir(), "/cache/pickimage/"));
		String scheme = uri == null ? null : uri.getScheme();

		if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
			InputStream is = null;
			try {
				is = getContentResolver().openInputStream(uri);
				OutputStream os = new FileOutputStream(result);
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) > 0) {
					os.write(buffer, 0, bytesRead);
				}
				os.close();
			} catch (Exception e) {
				Log.w(TAG, "Unable to open content: " + uri, e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.w(TAG, "Unable to close content: " + uri, e);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (mIsUploading) {
			askCancelUploading();
		} else if (mEmoticonLayout.isShowing()) {
			isEmoticonKeyboard = false;
			mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getIdentifier("ic_emoticon_gray", "drawable", getPackageName()), 0, 0, 0);
			mTakeKeyboardFlag.setText(getString(R.string.emoticon));
			mEmoticonLayout.hide();
			mEmoticonBox.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void askCancelUploading() {
		TalkDialog.Builder builder = new TalkDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.ask_cancel_upload);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mRequestQueue.cancelAll(TAG_REQUEST_POST);
				mPostProgress.setProgress(0);
				setPosting(false);
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	private void getWriteContentLanguage(final Runnable callback) {
		JSONObject requestParam = new JSONObject();
		try {
			requestParam.put("content", mEdtContent.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_DETECT_LANGUAGE, requestParam.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String lang) {
						mWriteLanguage = lang;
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

	private String getYoutubeId(String youTubeUrl) {
		Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(youTubeUrl);
		return matcher.find() ? matcher.group(1) : null;
	}

	@Override
	public void onInitializationSuccess(YouTubeThumbnailView provider, YouTubeThumbnailLoader loader) {
		thumbnailLoader = loader;
		thumbnailLoader.setOnThumbnailLoadedListener(new ThumbnailLoadedListener());
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView provider, YouTubeInitializationResult result) {
	}

	private final class ThumbnailLoadedListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {
		@Override
		public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason reason) {
			mYoutubeKey = null;
			disableImage();
			Toast.makeText(getApplicationContext(), getString(R.string.invalid_youtube_url), Toast.LENGTH_LONG).show();
		}

		/**
		 * The thumbnail is saved as the JPEG sent with the YTU entry.
		 */
		@Override
		public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
			isImageEnable = true;
			isGif = false;
			File file = LocalImagePicker.createTempImageFile(new File(getFilesDir(), "/cache/pickimage/"));
			BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
			Bitmaps.saveBitmapAsFile(convertToBitmap(drawable, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight()),
					file.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100, true);
			mPickedImageFile = new File(file.getAbsolutePath());
		}
	}

	public Bitmap convertToBitmap(BitmapDrawable drawable, int widthPixels, int heightPixels) {
		Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		drawable.setBounds(0, 0, widthPixels, heightPixels);
		drawable.draw(canvas);
		return mutableBitmap;
	}

	private void initializeEmoticonLayout() {
		mEmoticonLayout.setEditText(mEdtContent);
		mEmoticonLayout.setImageFeaturesVisibility(false);
		mEdtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && mEmoticonLayout.isShowing()) {
					mEmoticonLayout.hide();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (thumbnailLoader != null) {
			thumbnailLoader.release();
		}
	}

	@Override
	protected void onPause() {
		if (mInputManager != null) {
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

	private void setEmoticonFlag() {
		mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
		mTakeKeyboardFlag.setText(getString(R.string.emoticon));
	}

	/**
	 * Keyboard and emoticon panel switching, as on the modify screen.
	 */
	private void initInputManager() {
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		setListenerToRootView();

		mEdtContent.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
			@Override
			public void onImeBack(KEditText ctrl, String text) {
				if (!mInputManager.isActive() || mEmoticonLayout.isShowing()) {
					return;
				}
				isEmoticonKeyboard = false;
				mEmoticonBox.setVisibility(View.GONE);
				setEmoticonFlag();
				mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mEmoticonLayout.hide();
					}
				}, 100);
			}
		});

		mEdtContent.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
			@Override
			public void onKeyboardClicked(boolean isKeyboardShow) {
				if (isKeyboardShow && mEmoticonLayout.isShowing()) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mEmoticonBox.setVisibility(View.VISIBLE);
							isEmoticonKeyboard = true;
							mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
									getResources().getIdentifier("ic_keyboard_white", "drawable", getPackageName()), 0, 0, 0);
							mTakeKeyboardFlag.setText(getString(R.string.keyboard));
							mEmoticonLayout.show();
						}
					});
				} else if (!isKeyboardShow || mEmoticonLayout.isInvisible()) {
					final boolean showKeyboard = isKeyboardShow || mEmoticonLayout.isShowing() || mEmoticonLayout.isGone();
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mEmoticonBox.setVisibility(View.VISIBLE);
							isEmoticonKeyboard = false;
							setEmoticonFlag();
							mEmoticonLayout.invisible();
							if (showKeyboard)
								mInputManager.showSoftInput(mEdtContent, 0);
						}
					});
				}
			}
		});
	}

	/**
	 * Sizes the emoticon panel to the soft keyboard the first time the keyboard is seen.
	 */
	private void setListenerToRootView() {
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				int heightDiff = mRootView.getRootView().getHeight() - r.bottom;
				boolean isShown = heightDiff > (128 * mRootView.getResources().getDisplayMetrics().density);
				if (!isSetKeyboardHeight) {
					if (isShown) {
						mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
						isSetKeyboardHeight = true;
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
					} else {
						mKeyboardHeightDiff = heightDiff;
					}
				}
			}
		});
	}
}
