/*
 * Shows a full-screen, swipeable pager of story photos, with like and comment counts for the
 * current page in a bottom bar. It runs in one of two modes, chosen by the launching intent. With
 * an account extra it fetches that user's photo list from the server, and fetches it again on each
 * resume. With a story extra it shows the given list as is and hands the current story's counters
 * back to the caller on back or Up. mStoryInfoList and mPagePosition are the shared state: the
 * page listeners, the like toggle, the comment screen's result and the download and report actions
 * all read or change the entry at the current page. Downloads pass through a storage permission
 * check, an optional point charge and then a background JPEG write.
 */
package com.velvonia.app.mgf.story;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * 사용자 개인 페이지에서 개인 프로파일 사진을 클릭하였을 때, 보여주는 것으로 설계되었지만,
 * 프로파일 사진에 국한하지 않고, 사진을 확대해서 보여줄 때 사용할 수 있다.
 *
 */

public class StoryPhotoviewActivity extends TalkActionBarActivity implements OnClickListener {

    /**
     * Endpoint that returns a JSON array of StorySummary for the posted userId; loadPhotoInfo uses
     * it in account mode.
     */
    private static final String URL_PROFILE_STORY_LINK_INFO = "https://lb.photoapp.example:9002/meetpeople/people/profilepic";
    /**
     * Endpoint posted with a storyCd before a paid download; only a reply body of "true" goes on
     * to savePhoto.
     */
    private static final String URL_DOWNLOAD_POINT = "https://lb.photoapp.example:9002/point/picdown";
    /**
     * Endpoint posted with the current page's storyCd when the user confirms a report.
     */
    private static final String URL_REPORT = "https://lb.photoapp.example:9002/user/accuse/add";

    /**
     * Result code set by stroyDeleted when a page image comes back 404, so the caller can tell
     * that the story no longer exists.
     */
    public static final int RESULT_STORY_DELETE = 1004;

    /**
     * Account whose photos are listed; set only in account mode. It also supplies the title name,
     * the adapter's user id and the fallback author id for entries whose userId is null.
     */
    private AccountStory mUser;
    /**
     * One entry per pager page, with indexes matching pager positions. Each loadPhotoInfo response
     * replaces it, and doLike and onActivityResult change the counters of the current entry in
     * place so they survive paging and can be returned to the caller.
     */
    protected List<StorySummary> mStoryInfoList;
    protected ViewPager mViewPager;

    /**
     * Index of the page whose counts are shown and acted on; the page listeners keep it in step
     * with the pager. A value of -1 makes loadPhotoInfo open on the user's default profile picture
     * instead.
     */
    protected int mPagePosition = 0;
    private ImageButton mDownload;
    private ImageButton mWarning;
    private TextView mCommentCount;
    private TextView mLikeCount;
    private ProgressBar mProgress;
    private View mInfoBar;
    private ProgressBar mProgLike;

	/**
	 * True for the story-list mode and false for account mode, assigned in onCreate. It decides
	 * whether the download button can show and whether back or Up returns the counters as a
	 * result.
	 */
	private Boolean mIsFromStory;
	
	/**
	 * True from the start of savePhoto until the file is written or a failure is reported; while
	 * set, onBackPressed refuses to leave.
	 */
	protected boolean mIsSaving = false;
	
	/**
	 * If both extras are present, jsonAccount wins. If neither is present the activity shows an
	 * error and finishes before touching any view.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_photoview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        Intent intent = getIntent();
        String jsonAccount = intent.getStringExtra("jsonAccount");
        String jsonStory = intent.getStringExtra("jsonStory");
        if (jsonAccount == null && jsonStory == null) {
            Toast.makeText(StoryPhotoviewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Must run before either branch, because loadPhotoInfo and initForSingleImage both write
        // to the views it looks up.
        initViews();

        if (jsonAccount != null) {
            mUser = new Gson().fromJson(jsonAccount, AccountStory.class);
            try {
                loadPhotoInfo();
            } catch (JSONException e) {
                Toast.makeText(StoryPhotoviewActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Assigned after the request is queued. Volley delivers the response later on the main
            // thread, so the listeners already see false.
            mIsFromStory = false;
        } else if (jsonStory != null) {
            // The TypeToken keeps the generic element type so Gson builds StorySummary objects
            // rather than maps.
            mStoryInfoList = new Gson().fromJson(jsonStory, new TypeToken<ArrayList<StorySummary>>(){}.getType());
            if (mStoryInfoList.isEmpty()) {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
			mIsFromStory = true;
            // In this mode the list is already complete, so the pager is built right away with no
            // network call.
            initForSingleImage();
        }
    }

    /**
     * No menu is inflated; returning true only finishes setting up the action bar with an Up arrow
     * and a placeholder title that the page code later replaces.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.photo);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    /**
     * In account mode the list is requested again every time the activity resumes, including on
     * return from SliderListActivity, so counts changed elsewhere are refreshed; story mode keeps
     * its in-memory list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsFromStory) {
            try {
                loadPhotoInfo();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's and the pager's space in the layout, so nothing
     * shifts when loading ends.
     */
    private void setInfoBarLoading(boolean loading) {
        mInfoBar.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mViewPager.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Story-mode setup. The title is the author's name rather than a page counter. The adapter
     * receives the userId of the entry at mPagePosition and uses it in every page's image URL; for
     * example, if that entry has userId 42, page 3's image is also requested under 42.
     */
    protected void initForSingleImage() {
        if (mStoryInfoList.isEmpty())
            return;

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(mStoryInfoList.get(mPagePosition).name);
        mViewPager.setAdapter(new PhotoPagerAdapter(this, mStoryInfoList.get(mPagePosition).userId, mStoryInfoList));
        // Keeps mPagePosition in step with swipes and refreshes the title and counts for the new
        // page. Download visibility is recomputed only for photos that are not the viewer's own.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPagePosition = position;
                StorySummary story = mStoryInfoList.get(position);
                getSupportActionBar().setTitle(story.name);
                mCommentCount.setText(String.valueOf(story.commentCnt));
                mLikeCount.setText(String.valueOf(story.likeCnt));
                mLikeCount.setSelected("Y".equalsIgnoreCase(story.likeYn));
                if (!isMyPhoto()) {
                    // Shown only in story mode for entries whose profileYn is not "Y"; in account
                    // mode this always yields GONE.
                    mDownload.setVisibility(mIsFromStory && !"Y".equalsIgnoreCase(story.profileYn)? View.VISIBLE: View.GONE);
                }
            }
        });

        // The page listener fires only on changes, so the counts for the first page shown are
        // filled in by hand.
        mCommentCount.setText(String.valueOf(mStoryInfoList.get(mPagePosition).commentCnt));
        mLikeCount.setText(String.valueOf(mStoryInfoList.get(mPagePosition).likeCnt));
        mLikeCount.setSelected("Y".equalsIgnoreCase(mStoryInfoList.get(mPagePosition).likeYn));

        // Own photos lose the report button. Other people's photos get the same download rule as
        // in the page listener.
        if (isMyPhoto()) {
            mWarning.setVisibility(View.GONE);
        } else {
			mDownload.setVisibility(mIsFromStory && !"Y".equalsIgnoreCase(mStoryInfoList.get(mViewPager.getCurrentItem()).profileYn)? View.VISIBLE: View.GONE);
		}
    }

    /**
     * Hides the pager and bar behind the spinner, posts mUser's id and rebuilds the pager from the
     * reply. An empty or null list finishes the activity, and a network error only shows the
     * content again. The declared JSONException can come only from building the params.
     */
    private void loadPhotoInfo() throws JSONException {
        setInfoBarLoading(true);
        JSONObject params = new JSONObject();
        params.put("userId", mUser.userId);
        AutoLoginRequest req = new AutoLoginRequest(this, Method.POST, URL_PROFILE_STORY_LINK_INFO, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setInfoBarLoading(false);
                        // Gson returns null for a body of "null", which the check below treats
                        // like an empty list.
                        mStoryInfoList = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>(){}.getType());
                        if (mStoryInfoList == null || mStoryInfoList.isEmpty()) {
                            Toast.makeText(StoryPhotoviewActivity.this, R.string.empty_photo, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // A fresh adapter on each reply restarts the pager, so the position kept
                        // in mPagePosition is applied again further down; this way a reload on
                        // resume stays on the same photo.
                        mViewPager.setAdapter(new PhotoPagerAdapter(StoryPhotoviewActivity.this, mUser.userId, mStoryInfoList));
                        // The title reads name plus a one-based counter; for example, position 2
                        // of 5 entries gives "name (3 / 5)".
                        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {
                                mPagePosition = position;

                                ActionBar actionBar = getSupportActionBar();
                                actionBar.setTitle(String.format("%s (%d / %d)", mUser.name, position + 1, mStoryInfoList.size()));

                                if (mStoryInfoList.isEmpty())
                                    return;
                                StorySummary story = mStoryInfoList.get(position);
                                mCommentCount.setText(String.valueOf(story.commentCnt));
                                mLikeCount.setText(String.valueOf(story.likeCnt));
                                mLikeCount.setSelected("Y".equalsIgnoreCase(story.likeYn));
								// 전체 스토리 보기에서 선택된 사진이 프로필 사진이면 다운로드 버튼을 보여주지 않는다.
								mDownload.setVisibility(mIsFromStory && !"Y".equalsIgnoreCase(story.profileYn)? View.VISIBLE: View.GONE);
                            }

                            @Override
                            public void onPageScrolled(int arg0, float arg1, int arg2) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int arg0) {
                            }
                        });
                        // With -1, the first entry whose picNm equals mUser.defaultProfilePic
                        // becomes the start page. For example, a match at index 2 opens the third
                        // photo. With no match, the next check falls back to 0.
                        if (mPagePosition == -1 && mStoryInfoList != null) {
                            for (int i = 0, n = mStoryInfoList.size(); i < n; i++) {
                                StorySummary story = mStoryInfoList.get(i);
                                if (story.picNm.equals(mUser.defaultProfilePic)) {
                                    mPagePosition = i;
                                    break;
                                }
                            }
                        }
                        if (mPagePosition == -1)
                            mPagePosition = 0;
                        // The title and counts are written directly below as well. With position 0
                        // right after a new adapter no page change is dispatched, so the listener
                        // would not fill them in.
                        mViewPager.setCurrentItem(mPagePosition);
                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setTitle(String.format("%s (%d / %d)", mUser.name, mPagePosition + 1, mStoryInfoList.size()));
                        if (!mStoryInfoList.isEmpty()) {
                            StorySummary story = mStoryInfoList.get(mPagePosition);
                            mCommentCount.setText(String.valueOf(story.commentCnt));
                            mLikeCount.setText(String.valueOf(story.likeCnt));
                            mLikeCount.setSelected("Y".equalsIgnoreCase(story.likeYn));
							// 전체 스토리 보기에서 선택된 사진이 프로필 사진이면 다운로드 버튼을 보여주지 않는다.
							mDownload.setVisibility(mIsFromStory && !"Y".equalsIgnoreCase(story.profileYn)? View.VISIBLE: View.GONE);
                        }

                        // Only hides the report button for own photos; the button is not made
                        // visible again here for other photos.
                        if (isMyPhoto()) {
                            mWarning.setVisibility(View.GONE);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.printStackTrace();
                        setInfoBarLoading(false);
                        Toast.makeText(StoryPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(req);
    }

	/**
	 * The activity itself handles all four clickable views in onClick. This runs before any list
	 * exists, so the clicks rely on the list being filled by the time a user can tap.
	 */
	private void initViews() {
        mDownload = (ImageButton) findViewById(R.id.btn_image_download);
        mWarning = (ImageButton) findViewById(R.id.btn_warning);
        mCommentCount = (TextView) findViewById(R.id.comment_count);
        mLikeCount = (TextView) findViewById(R.id.like_count);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mInfoBar = findViewById(R.id.bottom_tools);
        mProgLike = (ProgressBar) findViewById(R.id.prog_like);
        mDownload.setOnClickListener(this);
        mWarning.setOnClickListener(this);
        mCommentCount.setOnClickListener(this);
        mLikeCount.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_count:
                doLike();
                break;
            case R.id.comment_count:
                // Opens the comment tab of SliderListActivity with request code 50, which
                // onActivityResult uses to pull back the updated counts.
                showPopupView(SliderListActivity.TAB_COMMENT);
                break;
            case R.id.btn_image_download:
			{
				// Storage permissions come first. askDownloadPhoto runs only once they are
				// granted, and a denial is only logged, so the tap then has no visible effect.
				PermissionChecker dialog = PermissionChecker.getInstance();
				dialog.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				dialog.setMessage(getString(R.string.permission_denied_external_storage));
				dialog.setListener(new PermissionListener() {

					@Override public void onPermissionGranted() {
						Log.d("Permission", "onPermissionGranted");
						askDownloadPhoto();
					}

					@Override public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
					}
				});
				dialog.checkPermissions(this);
			}
                break;
            case R.id.btn_warning:
                askReportPhoto();
                break;
        }

    }

    /**
     * Called from the pager adapter when a page image returns 404. It sets RESULT_STORY_DELETE
     * before finishing so the caller can remove the story.
     */
    protected void stroyDeleted() {
        Toast.makeText(this, R.string.story_deleted, Toast.LENGTH_LONG).show();
        setResult(RESULT_STORY_DELETE);
        finish();
    }
	
	/**
	 * Up behaves like back but does not check mIsSaving. In story mode it returns the current
	 * entry's counters and like flag with RESULT_OK; in account mode it finishes without setting a
	 * result.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (this.mIsFromStory) {
				Intent t = new Intent();
				t.putExtra("likeCount", this.mStoryInfoList.get(this.mPagePosition).likeCnt);
				t.putExtra("scrapCount", this.mStoryInfoList.get(this.mPagePosition).sharedCnt);
				t.putExtra("commentCount", this.mStoryInfoList.get(this.mPagePosition).commentCnt);
				t.putExtra("giftCount", this.mStoryInfoList.get(this.mPagePosition).giftCnt);
				t.putExtra("storyCd", this.mStoryInfoList.get(this.mPagePosition).storyCd);
				t.putExtra("likeYn", this.mStoryInfoList.get(this.mPagePosition).likeYn);
				setResult(Activity.RESULT_OK, t);
			}
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Compares the saved account's id with the author of the page the pager currently shows, using
	 * mUser's id when the entry has no userId. An empty list or a missing saved id gives false.
	 */
	private boolean isMyPhoto() {
        if (mStoryInfoList.isEmpty())
            return false;

        Long myUserId = Account.getSavedAccount(this).userId;
        Long storyWriter = mStoryInfoList.get(mViewPager.getCurrentItem()).userId;
        if (storyWriter == null)
            storyWriter = mUser.userId;
        return myUserId != null && myUserId.equals(storyWriter);
    }

    /**
     * Own photos are saved at no cost. Otherwise the price depends on the kind of photo: a price
     * of 0 saves at once, and any other price asks for confirmation, showing the point count,
     * before pointValidate charges it and saves.
     */
    private void askDownloadPhoto() {
        if (isMyPhoto()) {
            savePhoto();
            return;
        }
        // Story mode with profileYn other than "Y" uses the story-image price. Every other case,
        // including all of account mode, uses the profile-image price.
        int point = mIsFromStory && !"Y".equalsIgnoreCase(mStoryInfoList.get(mViewPager.getCurrentItem()).profileYn) ?
				Points.getDownLoadStoryImagePoint(this):
				Points.getDownLoadProfileImagePoint(this);
        if (point == 0) {
            savePhoto();
        } else {
            new TalkDialog.Builder(this)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pointValidate();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setMessage(getBaseContext().getString(R.string.ask_save_image, point))
                    .show();
        }
    }

    /**
     * Requires mounted external storage, then fetches the current page's image through the shared
     * ImageLoader and writes it as a quality-100 JPEG on a worker thread. The error,
     * directory-failure and success paths each clear mIsSaving.
     */
    protected void savePhoto() {
		mIsSaving = true;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mIsSaving = false;
            Toast.makeText(this, R.string.external_story_error, Toast.LENGTH_LONG).show();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.show();

        ImageLoader imageLoader = ((TalkApp) getApplication()).getImageLoader();

		final StorySummary story = mStoryInfoList.get(mViewPager.getCurrentItem());
		// Builds the same URL pattern the adapter uses, from author id, storyCd and picNm. For
		// example, userId 7, storyCd 1234 and picNm "a.jpg" give a path ending in
		// /story/7/1234/a.jpg.
		String url = String.format("https://cdn.photoapp.example/story/%s/%s/%s",
				(story.userId == null ? mUser.userId: story.userId), story.storyCd, story.picNm);
		imageLoader.get(url, new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError e) {
				progressDialog.dismiss();
				mIsSaving = false;
                Toast.makeText(StoryPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // Volley's ImageLoader first calls back at once with a null bitmap when the image
                // is not cached. Returning here keeps the progress dialog up until the real bitmap
                // arrives.
                if (response.getBitmap() == null)
                    return;
                progressDialog.dismiss();
                // File I/O stays off the main thread; every UI change is posted back with
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File saveDirectory = new File(Environment.getExternalStorageDirectory(), "Anygram");
                        if (!saveDirectory.exists()) {
                            if (!saveDirectory.mkdirs()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsSaving = false;
                                        Toast.makeText(StoryPhotoviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                        }
                        // The file is named after storyCd, for example 1234.jpg, so saving the
                        // same story again writes to the same path.
                        File target = new File(saveDirectory, story.storyCd + ".jpg");
						final File resultFile = Bitmaps.saveBitmapAsFile(response.getBitmap(), target.getAbsolutePath(),
								CompressFormat.JPEG, 100, true);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                galleryAddPic(resultFile);
                                progressDialog.dismiss();
								mIsSaving = false;
                                Toast.makeText(StoryPhotoviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Asks the system media scanner to index the saved file in two ways, a direct scan request and
     * the scan-file broadcast, so the photo appears in gallery apps.
     */
    protected void galleryAddPic(File imageFile) {
        MediaScannerConnection.scanFile(this,
                new String[] { imageFile.getAbsolutePath() }, null, null);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Reporting always needs an OK in a confirmation dialog; an empty list skips it entirely.
     */
    private void askReportPhoto() {
        if (mStoryInfoList.isEmpty())
            return;
        new TalkDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportPhoto();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setMessage(R.string.ask_report)
                .show();
    }

    /**
     * Posts the storyCd of the page currently in the pager. A success toast appears only for a
     * body of exactly "true"; any other body is ignored.
     */
    private void reportPhoto() {
        JSONObject params = new JSONObject();
        long storyCd = mStoryInfoList.get(mViewPager.getCurrentItem()).storyCd;
        try {
            params.put("storyCd", storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, URL_REPORT, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if ("true".equals(response)) {
                            Toast.makeText(StoryPhotoviewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(StoryPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Posts the current page's storyCd for the point charge. "true" goes on to save; "false" shows
     * the network toast; any other body is taken as a lack of points and opens the
     * not-enough-points dialog.
     */
    private void pointValidate() {
        if (mStoryInfoList.isEmpty())
            return;
        final StorySummary story = mStoryInfoList.get(mViewPager.getCurrentItem());
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", story.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, URL_DOWNLOAD_POINT, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equals("true")) {
                            savePhoto();
                        } else if (response.equals("false")) {
                            Toast.makeText(StoryPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        } else {
                            Points.showNotEnoughPointDialog(StoryPhotoviewActivity.this);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(StoryPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Passes the current entry's counters, its language and an owner flag to SliderListActivity.
     * isOwner is true only when the entry's userId equals the saved account's id, so a null userId
     * gives false.
     */
    private void showPopupView(int tab) {
        Intent i = new Intent(this, SliderListActivity.class);
        i.putExtra("likeCount", mStoryInfoList.get(mPagePosition).likeCnt);
        i.putExtra("scrapCount", mStoryInfoList.get(mPagePosition).sharedCnt);
        i.putExtra("commentCount", mStoryInfoList.get(mPagePosition).commentCnt);
        i.putExtra("giftCount", mStoryInfoList.get(mPagePosition).giftCnt);
        i.putExtra("storyCd", mStoryInfoList.get(mPagePosition).storyCd);
        i.putExtra("storyTab", tab);
        i.putExtra("nativeLang", mStoryInfoList.get(mPagePosition).nativeLang);
        Long ownerId = mStoryInfoList.get(mPagePosition).userId;
        i.putExtra("isOwner", ownerId != null && ownerId.equals(Account.getSavedAccount(this).userId));
        startActivityForResult(i, 50);
    }
	
	/**
	 * Back is refused while a save is running. In story mode the current entry's counters go back
	 * with RESULT_OK, matching the Up handling.
	 */
	@Override public void onBackPressed() {
		if(mIsSaving) {
			Toast.makeText(this, this.getString(R.string.saving), Toast.LENGTH_SHORT).show();
			return;
		}
		if(this.mIsFromStory) {
			Intent t = new Intent();
			t.putExtra("likeCount", this.mStoryInfoList.get(this.mPagePosition).likeCnt);
			t.putExtra("scrapCount", this.mStoryInfoList.get(this.mPagePosition).sharedCnt);
			t.putExtra("commentCount", this.mStoryInfoList.get(this.mPagePosition).commentCnt);
			t.putExtra("giftCount", this.mStoryInfoList.get(this.mPagePosition).giftCnt);
			t.putExtra("storyCd", this.mStoryInfoList.get(this.mPagePosition).storyCd);
			t.putExtra("likeYn", this.mStoryInfoList.get(this.mPagePosition).likeYn);
			setResult(Activity.RESULT_OK, t);
		}
		finish();
	}

	/**
	 * Handles only request code 50 from showPopupView. A storyCd of -1, the default when the extra
	 * is missing, means nothing is applied. Otherwise the returned counts update both the bar and
	 * the current entry, so they survive paging and flow back to the caller; likeYn is applied
	 * only when present.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode ==  50) {
			long storyCd = data.getLongExtra("storyCd", -1L);
			int likeCount = data.getIntExtra("likeCount", 0);
			int scrapCount = data.getIntExtra("scrapCount", 0);
			int commentCount = data.getIntExtra("commentCount", 0);
			String likeYn = data.getStringExtra("likeYn");

			if(storyCd != -1L) {
				mCommentCount.setText(String.valueOf(commentCount));
				mLikeCount.setText(String.valueOf(likeCount));
				if(this.mStoryInfoList.get(this.mPagePosition) != null) {
					this.mStoryInfoList.get(this.mPagePosition).likeCnt = likeCount;
					this.mStoryInfoList.get(this.mPagePosition).commentCnt = commentCount;
					this.mStoryInfoList.get(this.mPagePosition).sharedCnt = scrapCount;
					if(likeYn!=null) {
						this.mStoryInfoList.get(this.mPagePosition).likeYn = likeYn;
						mLikeCount.setSelected("Y".equalsIgnoreCase(likeYn));
					}
				}

			}
		}

	}

	/**
	 * Swaps the like count for a spinner while the request runs. A current likeYn of "Y" sends a
	 * removal and anything else sends an add. Only a body that parses as true changes state; for
	 * example, likeCnt 10 with likeYn "N" becomes 11 and "Y". The new count comes from the entry
	 * captured when the request was sent.
	 */
	private void doLike() {
        mProgLike.setVisibility(View.VISIBLE);
        mLikeCount.setVisibility(View.GONE);

        final StorySummary summary = mStoryInfoList.get(mPagePosition);
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", summary.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final boolean isCancelLike = "Y".equalsIgnoreCase(summary.likeYn);
        String url = isCancelLike ? "https://lb.photoapp.example:9002/story/like/delete"
                : "https://lb.photoapp.example:9002/story/like/add";
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, url, params.toString(),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        mProgLike.setVisibility(View.GONE);
                        mLikeCount.setVisibility(View.VISIBLE);
                        boolean isRequested = Boolean.parseBoolean(response);
                        if (isRequested) {
                            if (isCancelLike) {
                                int likeCount = summary.likeCnt - 1;
                                mStoryInfoList.get(mPagePosition).likeCnt = likeCount;
                                mStoryInfoList.get(mPagePosition).likeYn = "N";
                                mLikeCount.setText(String.valueOf(likeCount));
                                mLikeCount.setSelected(false);
                            } else {
                                int likeCount = summary.likeCnt + 1;
                                mStoryInfoList.get(mPagePosition).likeCnt = likeCount;
                                mStoryInfoList.get(mPagePosition).likeYn = "Y";
                                mLikeCount.setText(String.valueOf(likeCount));
                                mLikeCount.setSelected(true);
                            }
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the count view comes back unchanged and the entry keeps its
                        // old like state.
                        Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        mProgLike.setVisibility(View.GONE);
                        mLikeCount.setVisibility(View.VISIBLE);
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Builds one page per story entry, each with a PhotoView that shows a spinner until its image
     * arrives. Every page URL uses the single mUserId given at construction, not each entry's own
     * userId.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private Context mContext;
        private List<StorySummary> mStories;
        private long mUserId;
        private ImageLoader mImageLoader;

        public PhotoPagerAdapter(Context context, long userId, List<StorySummary> stories) {
            mContext = context;
            mStories = stories;
            mUserId = userId;
            mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
        }

        @Override
        public int getCount() {
            return mStories.size();
        }

        /**
         * The key instantiateItem returns is the page view itself, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and then added to the container at full width
            // and height.
            View v = LayoutInflater.from(mContext).inflate(R.layout.progress_photo_view, null);
            PhotoView imgView = (PhotoView) v.findViewById(R.id.photo);
            imgView.setVisibility(View.GONE);
            ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
            StorySummary story = mStories.get(position);
            loadImage(imgView, progress,
					String.format("https://cdn.photoapp.example/story/%s/%s/%s", mUserId, story.storyCd, story.picNm));

            container.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * A 404 means the story is gone and ends the activity through stroyDeleted. Any other
         * error, with or without an HTTP response, shows a toast and replaces the spinner with the
         * empty image view so the page does not spin forever.
         */
        private void loadImage(final ImageView imageView, final View progress, String url) {
            mImageLoader.get(url, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Skips Volley's immediate null-bitmap callback for uncached images; the later
                    // callback carries the bitmap.
                    if (response.getBitmap() == null)
                        return;
                    imageView.setImageBitmap(response.getBitmap());
                    progress.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (volleyError.networkResponse != null) {
                        if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            stroyDeleted();
                        } else {
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            progress.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
