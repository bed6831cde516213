/*
 * Lets the user write and post a story made of text with emoticons plus at most one attachment: a
 * camera photo, a gallery image (GIFs included) or a YouTube link. onCreate reads the intent
 * extras and wires the views. The attach buttons go through LocalImagePicker, the crop screen and
 * onActivityResult, while a YouTube link becomes a JPEG of its loaded thumbnail. A post runs
 * shareAndPost, then postStory(), then postStory(true), which waits for a location, builds a
 * multipart body and queues it with a tag that allows cancelling. Fields such as isImageEnable,
 * useImageKind, mPickedImageFile, mIsGif and mIsUploading hold the state these callbacks share,
 * and each async step rechecks mIsUploading.
 */
package com.velvonia.app.mgf.story;

import android.content.ContentResolver;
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
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Pref;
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
 * Implements the click listener for every button on the screen and the YouTube thumbnail view's
 * init listener. The thumbnail loader arrives later, through onInitializationSuccess.
 */
public class StoryWriteActivity extends TalkActionBarActivity implements View.OnClickListener,
        YouTubeThumbnailView.OnInitializedListener {

    private static final String TAG = "StoryWriteActivity";

    private static final String URL_DEFAULT_ICON = "http://storyapp.example/icon.png";
    /**
     * Endpoint that receives the multipart story built in postStory(boolean). Its JSON reply is
     * parsed into StorySummary, and a storyCd of 0 counts as a failure.
     */
    private static final String URL_STORY_POST = "https://lb.storyapp.example:9002/story/registration/return/storycd";
    private static final String URL_STORY_CATEGORY = "https://lb.storyapp.example:9002/story/category/list";
    private static final String URL_REDIRECT = "http://www.storyapp.example/redirect_app.html";
    /**
     * These three values are what useImageKind holds. 0 means no kind is chosen, as after Cancel
     * in the URL box or when the image came from the intent extra.
     */
    private static final int PHOTO = 1;
    private static final int GALLERY = 2;
    protected static final int YOUTUBE = 3;

    /**
     * Request code for ImageCropActivity. onActivityResult treats any result that is not cancelled
     * and not this code as a raw camera or gallery result.
     */
    private static final int REQ_CODE_CROP = 0;
    /**
     * Tag set on the post request, so askCancelUploading can drop it through cancelAll without
     * touching other queued requests.
     */
    protected static final int TAG_REQUEST_POST = 1;

    protected RequestQueue mRequestQueue;

    private NetworkImageView mProfile;
    private TextView mName;
    protected RelativeLayout mImageBox;
    protected ImageView mImage;
    private RelativeLayout mTakePhoto;
    private RelativeLayout mTakeGallery;
    private RelativeLayout mTakeYoutube;
    private LocalImagePicker mImagePicker;
    protected ProgressBar mPostProgress;
    /**
     * File sent as the img part. It is set from the image extra, a crop result, a copied GIF or a
     * saved YouTube thumbnail. Null means there is nothing to upload, which shareAndPost uses to
     * decide whether a story is empty.
     */
    protected File mPickedImageFile;
    protected Spinner mSpinnerPublish;
    protected KEditText mEdtContent;
    protected CheckBox mCheckCorrection;
    private RelativeLayout mYoutubeUrlBox;
    private EditText mYoutubeUrl;
    private Button mBtnOk, mBtnCancel;
    private Button mBtnPost;
    protected ScrollView mScrollView;
    private RelativeLayout mTakeKeyboard;
    protected TextView mTakeKeyboardFlag, mTakeGalleryFlag, mTakeYoutubeFlag, mTakePhotoFlag;
    private String mTheme, mThemeTag, mInitCategory;
    private TextView mThemeTitle, mThemeLeft;

    String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
    /**
     * Counts failed post attempts. While it is below MAX_RETRY_COUNT, the error listener schedules
     * another full attempt RETRY_DELAY milliseconds later.
     */
    protected int RETRY_COUNT = 0;
    protected final int MAX_RETRY_COUNT = 5;
    private final long RETRY_DELAY = 100L;

    protected ImageLoader mImageLoader;
    protected YouTubeThumbnailView thumbnailView;
    private YouTubeThumbnailLoader thumbnailLoader;
    protected String mYoutubeKey;
    protected boolean isImageEnable = false;    // 이미지 사용여부
    protected int useImageKind = 0;    // 이미지 종류
    /**
     * True between setPosting(true) and setPosting(false). The penalty, location and retry
     * callbacks return early when it is false, which is how cancelling stops work that was still
     * pending.
     */
    private boolean mIsUploading = false;
    private ArrayList<String> mCodeList;
    private ArrayList<String> mLocalCode = new ArrayList<String>();
    private ArrayList<String> mLocalName = new ArrayList<String>();
    /**
     * Both limits apply to the length after trimming and removing newlines. Correction is offered
     * only when that length is strictly between 50 and 200.
     */
    private final int MIN_CORRECTION_LENGTH = 50;
    private final int MAX_CORRECTION_LENGTH = 200;
    /**
     * True while the text length is in the correction range. postStory sends correctionYn "Y" only
     * when this flag is set and the checkbox is checked.
     */
    protected boolean useCorrection = false;
    /**
     * Language code returned by the detection request. It stays null until detection succeeds and
     * is set back to null when the text becomes empty.
     */
    protected String mWriteLanguage;
    /**
     * Set when a "subject" extra is present. It limits the visibility spinner to its first entry.
     */
    protected boolean isStoryWorld = false;
    protected EmoticonLayout mEmoticonLayout;
    private LinearLayout mEmoticonBox;
    /**
     * True only after setGifImage. It makes the post's type code GAN instead of PIC, and every
     * other attachment path sets it back to false.
     */
    protected boolean mIsGif = false;
    /**
     * Tracks whether the emoticon panel, rather than the soft keyboard, is the active input. The
     * take_keyboard button flips it.
     */
    private boolean isEmoticonKeyboard = false;
    /**
     * Height difference measured while the keyboard is hidden. It is subtracted from the first
     * keyboard-visible measurement to get the emoticon panel height.
     */
    private int mKeyboardHeightDiff = 0;
    private boolean isSetKeyboardHeight = false;
    private RelativeLayout mRootView;
    InputMethodManager mInputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_write);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        mEdtContent = (KEditText) findViewById(R.id.edt_content);

        if (intent != null) {
            // Category, theme and tag are optional extras. Any of them may be null, and the
            // TextUtils checks below handle that.
            mInitCategory = intent.getStringExtra("category");

            // A subject turns the story into a reply to that subject: it becomes an orange hint
            // and switches on story-world mode, which limits the visibility options.
            if (intent.getStringExtra("subject") != null) {
                mEdtContent.setHint(intent.getStringExtra("subject"));
                mEdtContent.setHintTextColor(getResources().getColor(R.color.orange_default_hint));
                isStoryWorld = true;
            }

            mTheme = intent.getStringExtra("theme");
            mThemeTag = intent.getStringExtra("tag");
        }

        thumbnailView = (YouTubeThumbnailView) findViewById(R.id.youtubethumbnailview);
        // Initialization is asynchronous, and the loader is delivered later to
        // onInitializationSuccess. If the key lookup or initialize throws IllegalStateException,
        // the user sees an error toast and the activity finishes.
        try {
            thumbnailView.initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
        } catch (IllegalStateException ise) {
            Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            finish();
        }

        mProfile = (NetworkImageView) findViewById(R.id.profile);
        mName = (TextView) findViewById(R.id.name);

        mImageLoader = ((TalkApp) getApplication()).getImageLoader();
        mImage = (ImageView) findViewById(R.id.image);
        mTakePhoto = (RelativeLayout) findViewById(R.id.take_photo);
        mTakeGallery = (RelativeLayout) findViewById(R.id.take_gallery);
        mScrollView = (ScrollView) findViewById(R.id.story_write_scroll_view);
        mSpinnerPublish = (Spinner) findViewById(R.id.spinner_publish);
        mRequestQueue = ((TalkApp) getApplication()).getRequestQueue();
        mCheckCorrection = (CheckBox) findViewById(R.id.check_corrections);

        mTakeYoutube = (RelativeLayout) findViewById(R.id.take_youtube);
        mYoutubeUrlBox = (RelativeLayout) findViewById(R.id.youtube_url_box);
        mYoutubeUrl = (EditText) findViewById(R.id.edt_youtube_url);
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        mImageBox = (RelativeLayout) findViewById(R.id.image_box);
        mThemeTitle = (TextView) findViewById(R.id.theme_title);
        mThemeLeft = (TextView) findViewById(R.id.theme_left);

        mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);
        mEmoticonBox = (LinearLayout) findViewById(R.id.emoticon_box);
        // Raises the emoticon box above its siblings in the layout so the panel draws over the
        // content.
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
        mTakeKeyboard.setOnClickListener(this);

        // Must run after the edit text, emoticon views, keyboard flag and root view are found,
        // because it installs listeners on them and sets their initial state.
        initInputManager();

        // A ready-made image from the caller is shown right away, and the gallery button becomes
        // its delete button. useImageKind stays 0, so onClick treats the camera and gallery
        // buttons as delete for it.
        if (intent.getStringExtra("image") != null) {
            mImage.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
            mImageBox.setVisibility(View.VISIBLE);

            mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
            mTakeGalleryFlag.setText(getString(R.string.delete));

            isImageEnable = true;

            mPickedImageFile = new File(intent.getStringExtra("image"));
            mImage.setImageURI(Uri.fromFile(mPickedImageFile));
        }

        ArrayAdapter<? extends CharSequence> adapter = null;

        // In story-world mode the loop copies entries until the count reaches 1. With four entries
        // in story_publish, the adapter holds only the first, so the first visibility option is
        // the only one offered.
        if (isStoryWorld) {
            String[] publicTypes = getResources().getStringArray(R.array.story_publish);
            ArrayList<String> arr = Lists.newArrayList();
            int count = 0;
            for (String type : publicTypes) {
                if (count == 1)
                    break;

                arr.add(type);
                count++;
            }
            adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, arr);
        } else {
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.story_publish, R.layout.simple_list_item_1);
        }

        mSpinnerPublish.setAdapter(adapter);

        mPostProgress = (ProgressBar) findViewById(R.id.progress_post);
        mPostProgress.setVisibility(View.GONE);

        mBtnPost = (Button) findViewById(R.id.btn_post);

        mImagePicker = new LocalImagePicker(this, "/cache/pickimage/", true);

        mTakePhoto.setOnClickListener(this);
        mTakeGallery.setOnClickListener(this);
        mBtnPost.setOnClickListener(this);
        mSpinnerPublish.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long tmp) {

                // Recolours the spinner's displayed item each time a choice is made.
                TextView text = (TextView) arg0.getChildAt(0);
                if (text != null) {
                    text.setTextColor(getResources().getColor(R.color.orange_default));
                }

                // Position 3 is the option postStory sends as private ("P"). It hides the
                // correction checkbox and switches correction off.
                if (index == 3) {
                    mCheckCorrection.setVisibility(View.GONE);
                    useCorrection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mEdtContent.addTextChangedListener(new TextWatcher() {
            String strCur;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Measures content without outer spaces or newlines. For example "  hi\nthere "
                // trims to "hi\nthere", then drops the newline to "hithere", giving length 7.
                int len = s.toString().trim().replace("\n", "").length();

                // While the private option is selected, the correction state is not changed at
                // all.
                if (mSpinnerPublish.getSelectedItemPosition() == 3)
                    return;

                // Leaving the range by emptying the text also forgets the detected language.
                // Reaching 200 or more keeps it, so coming back into range does not detect the
                // language again.
                if (((len == 0) || (len >= MAX_CORRECTION_LENGTH)) && useCorrection) {
                    mCheckCorrection.setVisibility(View.GONE);
                    useCorrection = false;
                    if (len == 0)
                        mWriteLanguage = null;
                }

                // On entering the 51 to 199 range, detection runs only if the language is unknown,
                // and its callback calls checkContent. If the language is already known,
                // checkContent is not called here, so the checkbox keeps its current visibility.
                if (len > MIN_CORRECTION_LENGTH && len < MAX_CORRECTION_LENGTH && !useCorrection) {
                    useCorrection = true;
                    if (mWriteLanguage == null) {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                strCur = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        boolean isRepost = isStoryWorld;
        // A theme shows its title together with the label and divider next to it.
        if (!TextUtils.isEmpty(mTheme)) {
            mThemeTitle.setVisibility(View.VISIBLE);
            mThemeLeft.setVisibility(View.VISIBLE);
            findViewById(R.id.vline2).setVisibility(View.VISIBLE);
            mThemeTitle.setText(mTheme);
        }
        // A tag pre-fills the text with two newlines after it and puts the cursor at the end.
        // shareAndPost then refuses to post without an image.
        if (!TextUtils.isEmpty(mThemeTag)) {
            mEdtContent.setText(mThemeTag + "\n\n");
            mEdtContent.setSelection(mEdtContent.getText().length());
        }

        initializeEmoticonLayout();
        setUserInfo();
    }

    /**
     * Shows the correction checkbox only when a language was detected and it differs from the
     * saved account's native language. It vibrates for 200 ms and scrolls the page 110 pixels
     * vertically, the second argument of smoothScrollBy.
     */
    private void checkContent() {

        if (mWriteLanguage != null && !Account.getSavedAccount(this).nativeLang.equals(mWriteLanguage)) {
            mCheckCorrection.setVisibility(View.VISIBLE);

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(200);

            mScrollView.smoothScrollBy(mEdtContent.getScrollY(), 110);
        }
    }

    /**
     * Configures the action bar title and back arrow only. No menu items are inflated, and
     * returning true still shows the bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.write_story);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // During an upload, the back arrow asks before abandoning the post instead of
                // closing at once.
                if (mIsUploading)
                    askCancelUploading();
                else
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.take_photo:
                // Each attach button works as a toggle. It deletes the attachment when one is
                // active and the stored kind is its own or 0. For example, with a gallery image
                // active (kind GALLERY), pressing camera skips this branch and opens the camera to
                // replace it.
                if ((isImageEnable && useImageKind != GALLERY && useImageKind != YOUTUBE)) {
                    disableImage();
                    break;
                }
                // The kind is stored before the picker starts, so onActivityResult knows which
                // button to mark as delete.
                useImageKind = PHOTO;
                mImagePicker.cameraCapture();
                break;

            case R.id.take_gallery:
                if ((isImageEnable && useImageKind != PHOTO && useImageKind != YOUTUBE)) {
                    disableImage();
                    break;
                }
                useImageKind = GALLERY;
                mImagePicker.pickImage();
                break;

            case R.id.take_youtube:

                if ((isImageEnable && useImageKind != GALLERY && useImageKind != PHOTO)) {
                    disableImage();
                    break;
                }

                useImageKind = YOUTUBE;

                // Opens the URL entry box with the keyboard, and first closes the emoticon panel
                // so the two do not overlap.
                mYoutubeUrl.requestFocus();
                mInputManager.showSoftInput(mYoutubeUrl, 0);

                mEmoticonLayout.hide();
                mEmoticonBox.setVisibility(View.GONE);

                mYoutubeUrlBox.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_ok:

                // A valid id first clears any previous attachment, then asks the loader for the
                // thumbnail. isImageEnable and mPickedImageFile are set only later, in
                // onThumbnailLoaded. If the loader has not arrived yet, no thumbnail is requested
                // and nothing becomes attached.
                mYoutubeKey = getYoutubeId(mYoutubeUrl.getText().toString());
                if (mYoutubeKey != null) {
                    disableImage();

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
                    // When no id matches, the input box stays open so the user can fix the URL.
                    thumbnailView.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.invalid_youtube_url, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.btn_cancel:
                mYoutubeUrlBox.setVisibility(View.GONE);
                mYoutubeUrl.setText("");

                hideKeyboard(mYoutubeUrl);

                // Clearing the kind undoes the kind set when the YouTube button opened the box.
                useImageKind = 0;
                break;

            case R.id.btn_post:
                shareAndPost();
                break;
            case R.id.take_keyboard:
                // Switches between the emoticon panel and the soft keyboard. The icon and label
                // show what the next press switches to: keyboard while the panel is active,
                // emoticon while typing.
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
     * Shows the saved account's name and loads its profile thumbnail, whose URL is built from the
     * user id, through the app-wide ImageLoader.
     */
    private void setUserInfo() {

        Account acc = Account.getSavedAccount(this);
        mName.setText(acc.name);

        mProfile.setImageUrl(String.format("https://cdn.storyapp.example/userProfile/%s/photo_thumb", acc.userId),
                mImageLoader);
    }

    /**
     * Returns the screen to the no-attachment state and restores all three button labels and
     * icons. It leaves useImageKind unchanged and does not delete the file on disk.
     */
    private void disableImage() {

        mImageBox.setVisibility(View.GONE);
        mImage.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
        isImageEnable = false;
        mIsGif = false;
        mPickedImageFile = null;
        mTakePhotoFlag.setText(getString(R.string.camera));
        mTakeGalleryFlag.setText(getString(R.string.gallery));
        mTakeYoutubeFlag.setText(getString(R.string.youtube));
        mTakePhotoFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_white, 0, 0, 0);
        mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gallery_white, 0, 0, 0);
        mTakeYoutubeFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_youtube_disabled, 0, 0, 0);
    }

    /**
     * Swaps the post button for the progress bar. The same flag is what every pending callback
     * checks to see whether the upload is still wanted.
     */
    protected void setPosting(boolean isPosting) {

        mBtnPost.setVisibility(isPosting ? View.GONE : View.VISIBLE);
        mPostProgress.setVisibility(isPosting ? View.VISIBLE : View.GONE);

        mIsUploading = isPosting;
    }

    protected void postStory() {

        setPosting(true);

        // Only position 0 (sent as "A") runs the penalty check first. The runnable returns if the
        // user cancelled meanwhile and reads the static PenaltyChecker.possible set by the load.
        if (mSpinnerPublish.getSelectedItemPosition() == 0) {
            PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {

                @Override
                public void run() {

                    if (!mIsUploading)
                        return;

                    if (PenaltyChecker.possible) {
                        postStory(true);
                    } else {
                        Toast.makeText(StoryWriteActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                        setPosting(false);
                    }
                }
            });
        } else {
            postStory(true);
        }
    }

    /**
     * All request building happens inside the location callback, so the post starts only after a
     * location attempt finishes. A null Address simply omits the coordinates.
     */
    protected void postStory(boolean needLocation) {

        final String KEY_CATEGORY_CD = "categoryCd";
        final String KEY_TYPE_CD = "typeCd";
        final String KEY_PUBLIC_TYPE = "publicType";
        final String KEY_CONTENT = "content";
        final String KEY_IMAGE = "img";
        final String KEY_LATITUDE = "latitude";
        final String KEY_LONGITUDE = "longitude";

        final String KEY_CORRECTION_YN = "correctionYn";
        final String KEY_PRACTICE_LANG = "practiceLang";

        final String VALUE_TYPE_CD_DEFAULT = "TXT";
        final String VALUE_TYPE_CD_PICTURE = "PIC";
        final String VALUE_TYPE_CD_VIDEO = "YTU";
        final String VALUE_TYPE_CD_GIF = "GAN";

        final String VALUE_PUBLIC_TYPE_ALL = "A";
        final String VALUE_PUBLIC_TYPE_GROUP = "G";
        final String VALUE_PUBLIC_TYPE_FRIEND = "F";
        final String VALUE_PUBLIC_TYPE_PRIVATE = "P";
        final String VALUE_YOUTUBE_URL = "youTubeUrl";

        LocaleUtil.requestLocationInfo(this, new LocaleUtil.OnLocationInfoListener() {

            @Override
            public void onLocationReceived(Address data) {

                if (!mIsUploading)
                    return;

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                // The builder charset and a UTF-8 text/plain type on each text part keep non-ASCII
                // content and emoticon text intact.
                builder.setCharset(Charsets.UTF_8);
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

                String value;
                // Maps the spinner position to a code: 1 gives G, 2 gives F, 3 gives P, and 0 or
                // any other position gives A.
                if (mSpinnerPublish.getSelectedItemPosition() == 1) {
                    value = VALUE_PUBLIC_TYPE_GROUP;
                } else if (mSpinnerPublish.getSelectedItemPosition() == 2) {
                    value = VALUE_PUBLIC_TYPE_FRIEND;
                } else if (mSpinnerPublish.getSelectedItemPosition() == 3) {
                    value = VALUE_PUBLIC_TYPE_PRIVATE;
                } else {
                    value = VALUE_PUBLIC_TYPE_ALL;
                }

                builder.addTextBody(KEY_PUBLIC_TYPE, value, ct);
                builder.addTextBody(KEY_CONTENT, mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);

                // the publish type is needed in the result, so the type code gets its own variable
                final String publishType = value;

                String typeCd;
                // A YouTube attachment is sent as YTU with its id. Because onThumbnailLoaded also
                // set mPickedImageFile, the thumbnail JPEG goes along as img. Other attachments
                // are GAN or PIC, and no attachment gives TXT.
                if (isImageEnable) {
                    if (useImageKind == YOUTUBE) {
                        typeCd = VALUE_TYPE_CD_VIDEO;
                        builder.addTextBody(VALUE_YOUTUBE_URL, mYoutubeKey, ct);
                    } else {
                        typeCd = mIsGif ? VALUE_TYPE_CD_GIF : VALUE_TYPE_CD_PICTURE;
                    }
                } else {
                    typeCd = VALUE_TYPE_CD_DEFAULT;
                }
                builder.addTextBody(KEY_TYPE_CD, typeCd, ct);

                // The category is always this fixed code, and it is added without the UTF-8
                // content type used by the other text parts.
                builder.addTextBody(KEY_CATEGORY_CD, "C99990");

                if (data != null) {
                    builder.addTextBody(KEY_LATITUDE, String.valueOf(data.getLatitude()), ct);
                    builder.addTextBody(KEY_LONGITUDE, String.valueOf(data.getLongitude()), ct);
                }

                // The file part is added only if the file still exists, so a removed temp file
                // leads to a post without an image.
                if (mPickedImageFile != null && mPickedImageFile.exists()) {
                    builder.addPart(KEY_IMAGE, new FileBody(mPickedImageFile));
                }

                // The practice language is sent only with "Y". Every other case sends "N" alone.
                if (useCorrection) {
                    if (mCheckCorrection.isChecked()) {
                        builder.addTextBody(KEY_CORRECTION_YN, "Y", ct);
                        builder.addTextBody(KEY_PRACTICE_LANG, mWriteLanguage, ct);
                    } else {
                        builder.addTextBody(KEY_CORRECTION_YN, "N", ct);
                    }
                } else {
                    builder.addTextBody(KEY_CORRECTION_YN, "N", ct);
                }

                AutoLoginRequest request = new AutoLoginRequest(StoryWriteActivity.this,
                        Request.Method.POST, URL_STORY_POST, builder.build(),

                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                // An empty or unparseable body that yields null, or a storyCd of
                                // 0, ends the upload with a failure toast and leaves the screen
                                // open for another try.
                                StorySummary story = new Gson().fromJson(response, StorySummary.class);

                                if (story == null) {
                                    setPosting(false);
                                    Toast.makeText(StoryWriteActivity.this, R.string.story_post_failed, Toast.LENGTH_LONG)
                                            .show();
                                } else if (story.storyCd == 0) {
                                    setPosting(false);
                                    Toast.makeText(StoryWriteActivity.this, R.string.story_post_failed, Toast.LENGTH_LONG)
                                            .show();
                                } else {

                                    try {    // sleep 1 sec.
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }
                                    Toast.makeText(StoryWriteActivity.this, R.string.story_post_completed, Toast.LENGTH_LONG)
                                            .show();

                                    // After a successful post, the uploaded file is deleted,
                                    // whatever its source, including a path passed in through the
                                    // image extra.
                                    if (mPickedImageFile != null)
                                        mPickedImageFile.delete();

                                    Intent intent = new Intent();
                                    // The caller receives the visibility code (A, G, F or P)
                                    // captured before the request was sent.
                                    intent.putExtra("publicType", publishType);
                                    setResult(RESULT_OK, intent);
                                    setPosting(false);
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Each retry restarts from postStory(), so the penalty check and location
                        // lookup run again. With RETRY_COUNT going from 0 to 4, five retries are
                        // scheduled 100 ms apart, and the sixth failure shows the unstable-network
                        // toast.
                        if (RETRY_COUNT < MAX_RETRY_COUNT) {

                            RETRY_COUNT++;

                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postStory();
                                }
                            }, RETRY_DELAY);
                        } else {
                            setPosting(false);
                            Toast.makeText(StoryWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // The progress bar's maximum is the request's total byte length, so the sent-bytes
                // callback maps directly onto it.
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
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int rc, Intent intent) {

        super.onActivityResult(requestCode, rc, intent);

        // A cancelled picker or crop swaps the stored kind: PHOTO becomes GALLERY, and any other
        // value becomes PHOTO.
        if (rc == RESULT_CANCELED) {
            useImageKind = (useImageKind == PHOTO) ? GALLERY : PHOTO;
        } else if (requestCode == REQ_CODE_CROP && rc == RESULT_OK) {

            String imagePath = intent.getStringExtra("image_output_file_path");
            mPickedImageFile = new File(imagePath);

            mImage.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.GONE);
            mImageBox.setVisibility(View.VISIBLE);

            mImage.setImageURI(intent.getData());

            // When an attachment already existed, both buttons are reset first, so only the button
            // of the current kind shows delete. Any kind other than PHOTO marks the gallery
            // button.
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

        } else {
            // For a raw picker result, the MIME type is read only from a data URI. The file
            // location comes from the data URI or, failing that, from the EXTRA_OUTPUT extra.
            Uri inputUri = null;
            String fileType = null;

            if (intent != null) {
                fileType = intent.getData() == null ? null : getContentResolver().getType(intent.getData());
                inputUri =
                        intent.getData() == null ? (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                                : intent.getData();
            }

            // GIFs skip cropping, which would lose the animation, and are copied into app storage
            // as they are.
            if ("image/gif".equals(fileType)) {
                File file = getUriToFile(inputUri);

                int size = 0;

                if (file != null && file.length() > 0) {
                    // Integer division happens before rounding, so the size is whole KiB rounded
                    // down. For example 11,000,000 bytes gives 10742, which is over the 10240 KiB
                    // limit and is rejected.
                    size = Math.round(file.length() / 1024);
                }

                if (file == null) {
                    Toast.makeText(this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                } else if (size > 10240) {
                    Toast.makeText(this, R.string.file_size_too_big, Toast.LENGTH_SHORT).show();
                } else {
                    setGifImage(file);
                }

            } else {
                // Other images go through LocalImagePicker and then to the crop screen with a new
                // temp output file. The crop result comes back here with REQ_CODE_CROP.
                mImagePicker.handleResult(requestCode, rc, intent, new LocalImagePicker.OnImagePickedListener() {

                    @Override
                    public void onImagePicked(File file) {

                        if (file == null) {
                            Toast.makeText(StoryWriteActivity.this, R.string.cant_load_image, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        File croppedImageFile =
                                LocalImagePicker.createTempImageFile(new File(getFilesDir(),
                                        "/cache/pickimage/"));
                        Intent intent = new Intent(StoryWriteActivity.this, ImageCropActivity.class);
                        intent.putExtra("image_input_file_path", file.getAbsolutePath());
                        intent.putExtra("image_output_file_path", croppedImageFile.getAbsolutePath());
                        startActivityForResult(intent, REQ_CODE_CROP);
                    }
                });
            }
        }
    }

    /**
     * Shows the GIF and marks the gallery button as delete whatever the stored kind is, and sets
     * mIsGif so the post uses type GAN.
     */
    private void setGifImage(File file) {

        mPickedImageFile = file;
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

        mTakeGalleryFlag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
        mTakeGalleryFlag.setText(getString(R.string.delete));

        mIsGif = true;
        isImageEnable = true;
    }

    @Override
    public void onBackPressed() {

        // Back closes things in order: the URL box, then the emoticon panel, then the upload
        // prompt, and only after that the screen itself.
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
            // The panel is hidden 100 ms later, while the box is hidden at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEmoticonLayout.hide();
                }
            }, 100);
            mEmoticonBox.setVisibility(View.GONE);
            return;
        }

        if (mIsUploading)
            askCancelUploading();
        else
            super.onBackPressed();
    }

    /**
     * Confirming cancels every queued request with the post tag and clears the uploading flag.
     * Location or penalty callbacks still pending then see the flag false and stop.
     */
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

    protected void shareAndPost() {

        // A story needs text after emoticon conversion and trimming, or an attached file.
        // Whitespace alone with no file is rejected.
        if (TextUtils.isEmpty(mEmoticonLayout.getEmoticonAppliedText(mEdtContent).trim()) && mPickedImageFile == null) {
            Toast.makeText(StoryWriteActivity.this, R.string.empty_story, Toast.LENGTH_LONG).show();
            return;
        }

        if (!TextUtils.isEmpty(mThemeTag) && mPickedImageFile == null) {
            Toast.makeText(StoryWriteActivity.this, R.string.empty_theme_image, Toast.LENGTH_LONG).show();
            return;
        }

        // Feature id 1 gates posting. When it is not allowed, Pref shows its own message and
        // nothing is sent.
        if (Pref.isPossibleFunction(this, 1)) {

            if (mLocalCode.size() < 1) {
                postStory();
            } else {
                postStory();
            }
        } else {
            Pref.showMessage(this, 1);
        }
    }

    /**
     * Posts the current text as JSON and stores the raw response body as the language code, then
     * runs the callback. On error nothing is stored, so the language stays null and the checkbox
     * stays hidden.
     */
    private void getWriteContentLanguage(final Runnable callback) {

        JSONObject json = new JSONObject();
        try {
            json.put("content", mEdtContent.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                "https://lb.storyapp.example:9002/translate/detect/language",
                json.toString(),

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

    /**
     * The pattern is searched anywhere in the input, so surrounding text is allowed. The first
     * match's id is returned, or null when there is none.
     */
    private String getYoutubeId(String youTubeUrl) {
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * On failure the loader stays null, so btn_ok shows the thumbnail view but never requests a
     * thumbnail.
     */
    @Override
    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result) {

    }

    /**
     * The listener registered here completes a YouTube attachment once a thumbnail loads.
     */
    @Override
    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader thumbnailLoader) {

        this.thumbnailLoader = thumbnailLoader;
        this.thumbnailLoader.setOnThumbnailLoadedListener(new ThumbnailLoadedListener());
    }

    /**
     * Draws the drawable, scaled to the given size, into a new ARGB_8888 bitmap. Called with the
     * drawable's own bitmap size, it produces an unscaled copy.
     */
    public Bitmap convertToBitmap(BitmapDrawable drawable, int wantedWidth, int wantedHeight) {

        Bitmap bitmap = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, wantedWidth, wantedHeight);
        drawable.draw(canvas);

        return bitmap;
    }

    private final class ThumbnailLoadedListener implements YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onThumbnailError(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
            // A failed thumbnail means the id is unusable, so the attachment is cleared
            // completely.
            mYoutubeKey = null;
            disableImage();
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_youtube_url), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView thumbnailView, String videoId) {

            // The YouTube attachment becomes active only here. The thumbnail is saved as a JPEG at
            // quality 100 in the pick-image cache and becomes the upload file.
            isImageEnable = true;
            mIsGif = false;
            File file = LocalImagePicker.createTempImageFile(new File(getFilesDir(), "/cache/pickimage/"));
            BitmapDrawable drawable = (BitmapDrawable) thumbnailView.getDrawable();
            Bitmaps.saveBitmapAsFile(
                    convertToBitmap(drawable, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight()),
                    file.getAbsolutePath(),
                    Bitmap.CompressFormat.JPEG, 100, true);

            mPickedImageFile = new File(file.getAbsolutePath());
        }
    }

    /**
     * Copies a content or file URI into a new temp GIF file using a 1 KB buffer. On a read error
     * it deletes that file and returns null. For any other scheme, the new temp file is returned
     * without being written.
     */
    private File getUriToFile(Uri uri) {
        String scheme = uri.getScheme();
        final File file = LocalImagePicker.createTempImageFileGif(new File(getFilesDir(), "/cache/pickimage/"));

        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try (InputStream is = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte buf[] = new byte[1024];
                int len;
                while ((len = is.read(buf)) > 0)
                    out.write(buf, 0, len);
            } catch (Exception e) {
                Log.w(TAG, "Unable to open content: " + uri, e);
                file.delete();
                return null;
            }
        }
        return file;
    }


    private void initializeEmoticonLayout() {
        // Binds the panel to the story text and hides its image features.
        mEmoticonLayout.setEditText(mEdtContent);
        mEmoticonLayout.setImageFeaturesVisibility(false);

        mEdtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Rebinds the panel to the view on every focus change. Gaining focus while the
                // panel shows hides it, so the keyboard and panel do not overlap.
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
        // The loader exists only if YouTube initialization succeeded, hence the null check before
        // release.
        if (thumbnailLoader != null)
            thumbnailLoader.release();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and emoticon box when leaving the screen, and hides the panel 100 ms
        // later. mInputManager is non-null only after initInputManager has run.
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
     * Installs the keyboard-height listener and the back and tap handlers on the edit text. It
     * then starts in typing mode: box visible, emoticon icon shown, keyboard requested and panel
     * invisible.
     */
    private void initInputManager() {
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        setListenerToRootView();
        mEdtContent.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(final KEditText ctrl, final String text) {
                // Back from the IME is ignored while the panel is showing or no input method is
                // active. Otherwise the keyboard closes and the panel hides 100 ms later.
                if (!mInputManager.isActive() || mEmoticonLayout.isShowing()) {
                    return;
                }

                isEmoticonKeyboard = false;
                mEmoticonBox.setVisibility(View.GONE);
                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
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
            public void onKeyboardClicked(boolean hasFocus) {
                // Tapping a focused field while the panel shows keeps the emoticon mode. Tapping
                // while the panel is invisible returns to the keyboard. Each change is posted to
                // the next loop pass, after the tap is handled.
                if (hasFocus) {
                    if (mEmoticonLayout.isShowing()) {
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
                    } else if (mEmoticonLayout.isInvisible()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonBox.setVisibility(View.VISIBLE);
                                isEmoticonKeyboard = false;
                                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
                                mTakeKeyboardFlag.setText(getString(R.string.emoticon));
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtContent, 0);
                            }
                        });

                    }
                } else {
                    // A tap without focus brings back the keyboard when the panel is showing or
                    // gone. Otherwise it only resets the toggle's look and makes the panel
                    // invisible.
                    if (mEmoticonLayout.isShowing() || mEmoticonLayout.isGone()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonBox.setVisibility(View.VISIBLE);
                                isEmoticonKeyboard = false;
                                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
                                mTakeKeyboardFlag.setText(getString(R.string.emoticon));
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtContent, 0);
                            }
                        });
                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonBox.setVisibility(View.VISIBLE);
                                mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                                        getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
                                mTakeKeyboardFlag.setText(getString(R.string.emoticon));
                                mEmoticonLayout.invisible();
                            }
                        });
                    }
                }
            }
        });

        mEmoticonBox.setVisibility(View.VISIBLE);
        isEmoticonKeyboard = false;
        mTakeKeyboardFlag.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getIdentifier("ic_emoticon_white", "drawable", getPackageName()), 0, 0, 0);
        mTakeKeyboardFlag.setText(getString(R.string.emoticon));
        mInputManager.showSoftInput(mEdtContent, 0);
        mEmoticonLayout.invisible();
    }

    private void setListenerToRootView() {
        final View activityRootView = mRootView;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        mRootView.getWindowVisibleDisplayFrame(r);

                        // The visible frame's bottom is subtracted from the root height. A
                        // keyboard counts as shown when the gap exceeds 128 dp, which is 256 px at
                        // density 2.
                        int heightDiff = mRootView.getRootView().getHeight() - (r.bottom);
                        int bottom = mRootView.getBottom();
                        int nowBottom = r.bottom;
                        boolean isKeyboardShowing = heightDiff > 128 * mRootView.getResources().getDisplayMetrics().density;

                        // Runs until the first keyboard measurement. Hidden-state gaps are stored,
                        // then subtracted once. For example, a stored 96 and a keyboard gap of 896
                        // give a panel height of 800. The soft-input mode switch then stops the
                        // window from resizing, and the flag stops any further measuring.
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
