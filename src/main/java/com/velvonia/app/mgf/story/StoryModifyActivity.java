package com.velvonia.app.mgf.story;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.youtube.DeveloperKey;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.api.client.util.Lists;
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
 * Edits an existing story on the write screen's layout: text with emoticons, the attachment, the
 * visibility and the correction request. Returns RESULT_OK with storyCd after a saved update.
 */
public class StoryModifyActivity extends TalkActionBarActivity implements View.OnClickListener,
        YouTubeThumbnailView.OnInitializedListener {

    private static final String TAG = "StoryModifyActivity";

    private static final String URL_STORY_VIEW = "https://lb.storyapp.example:9002/story/view";
    private static final String URL_STORY_UPDATE = "https://lb.storyapp.example:9002/story/update";
    private static final String URL_DETECT_LANGUAGE = "https://lb.storyapp.example:9002/translate/detect/language";

    /**
     * Values of useImageKind; 0 means the attachment came with the story or none was chosen.
     */
    private static final int PHOTO = 1;
    private static final int GALLERY = 2;
    private static final int YOUTUBE = 3;

    private static final int REQ_CODE_CROP = 0;
    private static final int TAG_REQUEST_POST = 1;

    /**
     * Spinner positions follow R.array.story_publish: 0 = A, 1 = G, 2 = F, 3 = P.
     */
    private static final String[] PUBLIC_TYPES = {"A", "G", "F", "P"};

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private NetworkImageView mProfile;
    private TextView mName;
    private RelativeLayout mImageBox;
    private ImageView mImage;
    private RelativeLayout mTakePhoto;
    private RelativeLayout mTakeGallery;
    private RelativeLayout mTakeYoutube;
    private LocalImagePicker mImagePicker;
    private ProgressBar mPostProgress;
    private ProgressBarDialog mProgDlg;
    private File mPickedImageFile;
    private Spinner mSpinnerPublish;
    private KEditText mEdtContent;
    private CheckBox mCheckCorrection;
    private RelativeLayout mYoutubeUrlBox;
    private EditText mYoutubeUrl;
    private Button mBtnOk, mBtnCancel;
    private Button mBtnPost;
    private ScrollView mScrollView;
    private RelativeLayout mTakeKeyboard;
    private TextView mTakeKeyboardFlag, mTakeGalleryFlag, mTakeYoutubeFlag, mTakePhotoFlag;
    private EmoticonLayout mEmoticonLayout;
    private LinearLayout mEmoticonBox;
    private RelativeLayout mRootView;
    InputMethodManager mInputManager;

    String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
    private YouTubeThumbnailView thumbnailView;
    private YouTubeThumbnailLoader thumbnailLoader;
    private String mYoutubeKey;

    private StorySummary mStorySummary;
    private boolean isStoryWorld = false;
    private boolean isImageEnable = false;
    private boolean isImageModify = false;
    private boolean mIsGif = false;
    private int useImageKind = 0;
    private boolean mIsUploading = false;

    private int RETRY_COUNT = 0;
    private final int MAX_RETRY_COUNT = 5;
    private final long RETRY_DELAY = 100L;

    private final int MIN_CORRECTION_LENGTH = 50;
    private final int MAX_CORRECTION_LENGTH = 200;
    private boolean useCorrection = false;
    private String mWriteLanguage;

    private boolean isEmoticonKeyboard = false;
    private int mKeyboardHeightDiff = 0;
    private boolean isSetKeyboardHeight = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_write);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        final long storyCd = intent != null ? intent.getLongExtra("storyCd", -1) : -1;
        if (storyCd == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        isStoryWorld = intent.getBooleanExtra("isStoryWorld", false);

        thumbnailView = (YouTubeThumbnailView) findViewById(R.id.youtubethumbnailview);
        try {
            thumbnailView.initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
        } catch (IllegalStateException ise) {
            Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mRequestQueue = ((TalkApp) getApplication()).getRequestQueue();
        mImageLoader = ((TalkApp) getApplication()).getImageLoader();
        mProgDlg = new ProgressBarDialog(this);

        mEdtContent = (KEditText) findViewById(R.id.edt_content);
        mProfile = (NetworkImageView) findViewById(R.id.profile);
        mName = (TextView) findViewById(R.id.name);
        mImage = (ImageView) findViewById(R.id.image);
        mTakePhoto = (RelativeLayout) findViewById(R.id.take_photo);
        mTakeGallery = (RelativeLayout) findViewById(R.id.take_gallery);
        mScrollView = (ScrollView) findViewById(R.id.story_write_scroll_view);
        mSpinnerPublish = (Spinner) findViewById(R.id.spinner_publish);
        mCheckCorrection = (CheckBox) findViewById(R.id.check_corrections);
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
        mPostProgress = (ProgressBar) findViewById(R.id.progress_post);
        mPostProgress.setVisibility(View.GONE);
        mBtnPost = (Button) findViewById(R.id.btn_post);
        mImagePicker = new LocalImagePicker(this, "/cache/pickimage/", true);

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mTakeYoutube.setOnClickListener(this);
        mYoutubeUrlBox.setOnClickListener(this);
        mTakeKeyboard.setOnClickListener(this);
        mTakePhoto.setOnClickListener(this);
        mTakeGallery.setOnClickListener(this);
        mBtnPost.setOnClickListener(this);

        // A story world story can only stay public, so only the first option is offered.
        ArrayAdapter<? extends CharSequence> adapter;
        if (isStoryWorld) {
            ArrayList<String> arr = Lists.newArrayList();
            arr.add(getResources().getStringArray(R.array.story_publish)[0]);
            adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, arr);
        } else {
            adapter = ArrayAdapter.createFromResource(this, R.array.story_publish, R.layout.simple_list_item_1);
        }
        mSpinnerPublish.setAdapter(adapter);
        mSpinnerPublish.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                TextView text = (TextView) parent.getChildAt(0);
                if (text != null) {
                    text.setTextColor(getResources().getColor(R.color.orange_default));
                }
                // Private stories are never offered for correction.
                if (index == 3) {
                    mCheckCorrection.setVisibility(View.GONE);
                    useCorrection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mEdtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.toString().trim().replace("\n", "").length();

                if (mSpinnerPublish.getSelectedItemPosition() == 3)
                    return;

                if (((len == 0) || (len >= MAX_CORRECTION_LENGTH)) && useCorrection) {
                    mCheckCorrection.setVisibility(View.GONE);
                    useCorrection = false;
                    if (len == 0)
                        mWriteLanguage = null;
                }

                // Correction is offered for lengths 51 to 199, once the language is known.
                if (len > MIN_CORRECTION_LENGTH && len < MAX_CORRECTION_LENGTH && !useCorrection) {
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

        initInputManager();
        initializeEmoticonLayout();
        setUserInfo();

        loadStory(storyCd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.modify_story);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mIsUploading)
                    askCancelUploading();
                else
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setUserInfo() {
        Account acc = Account.getSavedAccount(this);
        mName.setText(acc.name);
        mProfile.setImageUrl(String.format("https://cdn.storyapp.example/userProfile/%s/photo_thumb", acc.userId),
                mImageLoader);
    }

    private void showProgressDlg(boolean show) {
        if (show) {
            mProgDlg.setMessage(getString(R.string.wait_a_moment));
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    /**
     * The screen closes when the story cannot be loaded.
     */
    private void loadStory(long storyCd) {
        showProgressDlg(true);
        mScrollView.setVisibility(View.INVISIBLE);

        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_STORY_VIEW, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showProgressDlg(false);
                        try {
                            mStorySummary = new Gson().fromJson(response, StorySummary.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mStorySummary == null || mStorySummary.storyCd == null) {
                            Toast.makeText(StoryModifyActivity.this, R.string.story_deleted, Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        mScrollView.setVisibility(View.VISIBLE);
                        setStory();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressDlg(false);
                Toast.makeText(StoryModifyActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        mRequestQueue.add(request);
    }

    /**
     * Fills the form from the loaded story. A stored attachment counts as enabled with kind 0, so
     * any of the three buttons removes it.
     */
    private void setStory() {
        if (mStorySummary.content != null) {
            Emoticons.applyEmoticonInBackground(mEdtContent, mStorySummary.content);
        }

        if (!isStoryWorld) {
            for (int i = 0; i < PUBLIC_TYPES.length; i++) {
                if (PUBLIC_TYPES[i].equals(mStorySummary.publicType)) {
                    mSpinnerPublish.setSelection(i);
                    break;
                }
            }
        }

        if (mStorySummary.picNm != null && mStorySummary.picNm.length() > 0) {
            String url;
            if (StorySummary.CONTENT_TYPE_GIF.equals(mStorySummary.typeCd)) {
                mIsGif = true;
                url = String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB,
                        mStorySummary.userId, mStorySummary.storyCd, mStorySummary.picNm);
            } else {
                url = String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_THUMB,
                        mStorySummary.userId, mStorySummary.storyCd, mStorySummary.picNm);
            }

            if (StorySummary.CONTENT_TYPE_YOUTUBE.equals(mStorySummary.typeCd)) {
                mYoutubeKey = mStorySummary.youTubeUrl;
                mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
                mTakeYoutubeFlag.setText(getString(R.string.delete));
            } else {
                mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
                mTakeGalleryFlag.setText(getString(R.string.delete));
            }

            mImageBox.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
            mImageLoader.get(url, ImageLoader.getImageListener(mImage, 0, 0));
            isImageEnable = true;
        } else {
            mImageBox.setVisibility(View.GONE);
            mImage.setVisibility(View.GONE);
        }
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_photo:
                if (isImageEnable && useImageKind != GALLERY && useImageKind != YOUTUBE) {
                    disableImage();
                    break;
                }
                useImageKind = PHOTO;
                mImagePicker.cameraCapture();
                break;

            case R.id.take_gallery:
                if (isImageEnable && useImageKind != PHOTO && useImageKind != YOUTUBE) {
                    disableImage();
                    break;
                }
                useImageKind = GALLERY;
                mImagePicker.pickImage();
                break;

            case R.id.take_youtube:
                if (isImageEnable && useImageKind != GALLERY && useImageKind != PHOTO) {
                    disableImage();
                    break;
                }
                useImageKind = YOUTUBE;
                mYoutubeUrl.requestFocus();
                mInputManager.showSoftInput(mYoutubeUrl, 0);
                mEmoticonLayout.hide();
                mEmoticonBox.setVisibility(View.GONE);
                mYoutubeUrlBox.setVisibility(View.VISIBLE);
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
                hideKeyboard(mYoutubeUrl);
                useImageKind = 0;
                break;

            case R.id.btn_post:
                shareAndPost();
                break;

            case R.id.take_keyboard:
                if (isEmoticonKeyboard) {
                    if (mEmoticonLayout.isShowing()) {
                        mEmoticonLayout.invisible();
                    }
                    isEmoticonKeyboard = false;
                    mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
                    mTakeKeyboardFlag.setText(getString(R.string.emoticon));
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
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Removes the attachment and marks it as changed, so the update sends imgDelYn "Y".
     */
    private void disableImage() {
        mImageBox.setVisibility(View.GONE);
        mImage.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
        isImageEnable = false;
        isImageModify = true;
        mIsGif = false;
        mPickedImageFile = null;
        mTakePhotoFlag.setText(getString(R.string.camera));
        mTakeGalleryFlag.setText(getString(R.string.gallery));
        mTakeYoutubeFlag.setText(getString(R.string.youtube));
        mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
        mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0, 0, 0);
        mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_youtube_disabled, 0, 0, 0);
    }

    private void setPosting(boolean isPosting) {
        mBtnPost.setVisibility(isPosting ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(isPosting ? View.VISIBLE : View.GONE);
        mIsUploading = isPosting;
    }

    /**
     * Refused when the text is blank and there is neither a stored nor a new attachment.
     */
    private void shareAndPost() {
        if (mStorySummary == null) {
            return;
        }
        boolean hasStoredImage = isImageEnable && !isImageModify;
        if (TextUtils.isEmpty(mEmoticonLayout.getEmoticonAppliedText(mEdtContent).trim())
                && mPickedImageFile == null && !hasStoredImage) {
            Toast.makeText(this, R.string.empty_story, Toast.LENGTH_LONG).show();
            return;
        }

        if (Pref.isPossibleFunction(this, 1)) {
            postStory();
        } else {
            Pref.showMessage(this, 1);
        }
    }

    /**
     * Public stories (position 0) need a passing penalty check first.
     */
    private void postStory() {
        setPosting(true);

        if (mSpinnerPublish.getSelectedItemPosition() == 0) {
            PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
                @Override
                public void run() {
                    if (PenaltyChecker.possible) {
                        sendUpdate();
                    } else {
                        Toast.makeText(StoryModifyActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                        setPosting(false);
                    }
                }
            });
        } else {
            sendUpdate();
        }
    }

    private void sendUpdate() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

        int position = mSpinnerPublish.getSelectedItemPosition();
        String publicType = position > 0 && position < PUBLIC_TYPES.length ? PUBLIC_TYPES[position] : PUBLIC_TYPES[0];

        builder.addTextBody("storyCd", String.valueOf(mStorySummary.storyCd), ct);
        builder.addTextBody("publicType", publicType, ct);
        builder.addTextBody("content", mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);

        boolean hadImage = mStorySummary.picNm != null && mStorySummary.picNm.length() > 0;
        builder.addTextBody("imgDelYn", (hadImage && !isImageEnable) || isImageModify ? "Y" : "N", ct);

        // An unchanged attachment keeps the stored type.
        String typeCd;
        if (isImageModify) {
            if (isImageEnable) {
                if (useImageKind == YOUTUBE) {
                    typeCd = StorySummary.CONTENT_TYPE_YOUTUBE;
                } else {
                    typeCd = mIsGif ? StorySummary.CONTENT_TYPE_GIF : StorySummary.CONTENT_TYPE_IMAGE;
                }
            } else {
                typeCd = StorySummary.CONTENT_TYPE_TEXT;
            }
        } else {
            typeCd = mStorySummary.typeCd == null ? StorySummary.CONTENT_TYPE_TEXT : mStorySummary.typeCd;
        }
        builder.addTextBody("typeCd", typeCd, ct);
        builder.addTextBody("youTubeUrl", StorySummary.CONTENT_TYPE_YOUTUBE.equals(typeCd) && mYoutubeKey != null ? mYoutubeKey : "", ct);

        if (mPickedImageFile != null && mPickedImageFile.exists()) {
            builder.addPart("img", new FileBody(mPickedImageFile));
        }

        if (useCorrection && mCheckCorrection.isChecked() && mWriteLanguage != null) {
            builder.addTextBody("correctionYn", "Y", ct);
            builder.addTextBody("practiceLang", mWriteLanguage, ct);
        } else {
            builder.addTextBody("correctionYn", "N", ct);
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_STORY_UPDATE, builder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setPosting(false);
                        if ("true".equals(response)) {
                            Toast.makeText(StoryModifyActivity.this, R.string.story_modify_complete, Toast.LENGTH_LONG).show();
                            if (mPickedImageFile != null)
                                mPickedImageFile.delete();

                            Intent intent = new Intent();
                            intent.putExtra("storyCd", mStorySummary.storyCd);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            Toast.makeText(StoryModifyActivity.this, R.string.story_modify_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Up to MAX_RETRY_COUNT failures rebuild and resend the update.
                if (RETRY_COUNT < MAX_RETRY_COUNT) {
                    RETRY_COUNT++;
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (Exception e) {
                    }
                    postStory();
                } else {
                    setPosting(false);
                    Toast.makeText(StoryModifyActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        });

        mPostProgress.setMax((int) request.getContentLength());
        request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {
            @Override
            public void onContentSent(int current, int total) {
                mPostProgress.setProgress(current);
            }
        });
        request.setTag(TAG_REQUEST_POST);
        mRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int rc, Intent intent) {
        super.onActivityResult(requestCode, rc, intent);

        if (rc == RESULT_CANCELED) {
            useImageKind = (useImageKind == PHOTO) ? GALLERY : PHOTO;
        } else if (requestCode == REQ_CODE_CROP && rc == RESULT_OK) {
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

            mIsGif = false;
            isImageEnable = true;
            isImageModify = true;
        } else {
            // GIFs are used as picked; other images go through the picker and the crop screen.
            Uri inputUri = null;
            String fileType = null;
            if (intent != null) {
                inputUri = intent.getData() == null ? (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                        : intent.getData();
                if (intent.getData() != null) {
                    fileType = getContentResolver().getType(intent.getData());
                }
            }

            if ("image/gif".equals(fileType)) {
                File file = getUriToFile(inputUri);
                if (file.length() / 1024 > 10240) {
                    Toast.makeText(this, R.string.file_size_too_big, Toast.LENGTH_SHORT).show();
                } else {
                    setGifImage(file);
                }
            } else {
                mImagePicker.handleResult(requestCode, rc, intent, new LocalImagePicker.OnImagePickedListener() {
                    @Override
                    public void onImagePicked(File file) {
                        if (file == null) {
                            Toast.makeText(StoryModifyActivity.this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File croppedImageFile = LocalImagePicker.createTempImageFile(new File(getFilesDir(), "/cache/pickimage/"));
                        Intent cropIntent = new Intent(StoryModifyActivity.this, ImageCropActivity.class);
                        cropIntent.putExtra("image_input_file_path", file.getAbsolutePath());
                        cropIntent.putExtra("image_output_file_path", croppedImageFile.getAbsolutePath());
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
        mImage.setImageURI(Uri.fromFile(mPickedImageFile));

        if (isImageEnable) {
            mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
            mTakePhotoFlag.setText(getString(R.string.camera));
        }
        mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
        mTakeGalleryFlag.setText(getString(R.string.delete));

        mIsGif = true;
        isImageEnable = true;
        isImageModify = true;
    }

    private File getUriToFile(Uri uri) {
        final File file = LocalImagePicker.createTempImageFileGif(new File(getFilesDir(), "/cache/pickimage/"));
        String scheme = uri == null ? null : uri.getScheme();

        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0)
                    out.write(buf, 0, len);
                out.close();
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
        return file;
    }

    @Override
    public void onBackPressed() {
        if (mYoutubeUrlBox.getVisibility() == View.VISIBLE) {
            mYoutubeUrlBox.setVisibility(View.GONE);
            mYoutubeUrl.setText("");
            hideKeyboard(mYoutubeUrl);
            useImageKind = 0;
            return;
        }

        if (mEmoticonLayout.isShowing()) {
            isEmoticonKeyboard = false;
            mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getIdentifier("ic_emoticon_gray", "drawable", getPackageName()), 0, 0, 0);
            mTakeKeyboardFlag.setText(getString(R.string.emoticon));
            mEmoticonLayout.hide();
            mEmoticonBox.setVisibility(View.GONE);
            return;
        }

        if (mIsUploading)
            askCancelUploading();
        else
            super.onBackPressed();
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

    /**
     * The response body is the language code; on error no correction is offered.
     */
    private void getWriteContentLanguage(final Runnable callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("content", mEdtContent.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_DETECT_LANGUAGE, json.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mWriteLanguage = response;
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
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
        thumbnailLoader = loader;
        thumbnailLoader.setOnThumbnailLoadedListener(new ThumbnailLoadedListener());
    }

    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {
    }

    public Bitmap convertToBitmap(BitmapDrawable drawable, int wantedWidth, int wantedHeight) {
        Bitmap bitmap = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, wantedWidth, wantedHeight);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The loaded thumbnail is saved as the image sent with a YTU update.
     */
    private final class ThumbnailLoadedListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
            mYoutubeKey = null;
            disableImage();
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_youtube_url), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
            isImageEnable = true;
            isImageModify = true;
            mIsGif = false;
            File file = LocalImagePicker.createTempImageFile(new File(getFilesDir(), "/cache/pickimage/"));
            BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
            Bitmaps.saveBitmapAsFile(
                    convertToBitmap(drawable, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight()),
                    file.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100, true);
            mPickedImageFile = new File(file.getAbsolutePath());
        }
    }

    private void initializeEmoticonLayout() {
        mEmoticonLayout.setEditText(mEdtContent);
        mEmoticonLayout.setImageFeaturesVisibility(false);

        mEdtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mEmoticonLayout.setEditText((EditText) v);
                if (hasFocus && mEmoticonLayout.isShowing()) {
                    mEmoticonLayout.hide();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thumbnailLoader != null)
            thumbnailLoader.release();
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

    /**
     * Keyboard and emoticon panel switching, as on the write screen.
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
            public void onKeyboardClicked(boolean hasFocus) {
                if (hasFocus && mEmoticonLayout.isShowing()) {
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
                } else if (!hasFocus || mEmoticonLayout.isInvisible()) {
                    final boolean showKeyboard = hasFocus || mEmoticonLayout.isShowing() || mEmoticonLayout.isGone();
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

        mEmoticonBox.setVisibility(View.VISIBLE);
        isEmoticonKeyboard = false;
        setEmoticonFlag();
        mEmoticonLayout.invisible();
    }

    private void setEmoticonFlag() {
        mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
        mTakeKeyboardFlag.setText(getString(R.string.emoticon));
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
                boolean isKeyboardShowing = heightDiff > 128 * mRootView.getResources().getDisplayMetrics().density;

                if (!isSetKeyboardHeight) {
                    if (isKeyboardShowing) {
                        mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
                        isSetKeyboardHeight = true;
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } else {
                        mKeyboardHeightDiff = heightDiff;
                    }
                }
            }
        });
    }
}
