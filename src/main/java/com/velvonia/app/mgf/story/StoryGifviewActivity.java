package com.velvonia.app.mgf.story;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the GIF of one story passed as a one-element JSON array in "jsonStory", with like,
 * report, download and comments. The counts go back to the caller on leaving.
 */
public class StoryGifviewActivity extends TalkActionBarActivity implements View.OnClickListener {

    private static final String TAG = "StoryGifviewActivity";

    private static final String URL_STORY_VIEW = "https://lb.storyapp.example:9002/story/view";
    private static final String URL_DOWNLOAD_POINT = "https://lb.storyapp.example:9002/point/picdown";
    private static final String URL_REPORT = "https://lb.storyapp.example:9002/user/accuse/add";
    private static final String URL_STORY_LIKE = "https://lb.storyapp.example:9002/story/like/add";
    private static final String URL_STORY_LIKE_CANCEL = "https://lb.storyapp.example:9002/story/like/delete";

    public static final int RESULT_STORY_DELETE = 1004;
    private static final int REQ_CODE_SHOW_POPUP_VIEW = 50;

    private StorySummary mStory;
    private ImageButton mDownload;
    private ImageButton mWarning;
    private TextView mCommentCount;
    private TextView mLikeCount;
    private ProgressBar mProgress;
    private View mInfoBar;
    private ProgressBar mProgLike;
    private SimpleDraweeView mImageGif;

    private boolean mIsSaving = false;
    private boolean mIsDataChanged = false;
    private String mJsonComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_gifview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        String jsonStory = getIntent().getStringExtra("jsonStory");
        List<StorySummary> stories = null;
        if (jsonStory != null) {
            stories = new Gson().fromJson(jsonStory, new TypeToken<ArrayList<StorySummary>>(){}.getType());
        }
        if (stories == null || stories.isEmpty()) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mStory = stories.get(0);

        initViews();
        showStory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(mStory != null && mStory.name != null ? mStory.name : getString(R.string.photo));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    private void initViews() {
        mDownload = (ImageButton) findViewById(R.id.btn_image_download);
        mWarning = (ImageButton) findViewById(R.id.btn_warning);
        mCommentCount = (TextView) findViewById(R.id.comment_count);
        mLikeCount = (TextView) findViewById(R.id.like_count);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mInfoBar = findViewById(R.id.bottom_tools);
        mProgLike = (ProgressBar) findViewById(R.id.prog_like);
        mImageGif = (SimpleDraweeView) findViewById(R.id.image_gif);

        mDownload.setOnClickListener(this);
        mWarning.setOnClickListener(this);
        mCommentCount.setOnClickListener(this);
        mLikeCount.setOnClickListener(this);
    }

    private void showStory() {
        mProgress.setVisibility(View.GONE);
        mInfoBar.setVisibility(View.VISIBLE);
        updateCounts();

        // Users cannot report their own story.
        if (isMyStory()) {
            mWarning.setVisibility(View.GONE);
        }

        final Uri uri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL,
                mStory.userId, mStory.storyCd, mStory.picNm));
        final Uri thumbUri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB,
                mStory.userId, mStory.storyCd, mStory.picNm));

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(0)
                .setProgressBarImage(new ProgressBarDrawable(), ScalingUtils.ScaleType.CENTER_INSIDE)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(thumbUri))
                .setImageRequest(ImageRequest.fromUri(uri))
                .setControllerListener(new BaseControllerListener<Object>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // The next load goes back to the network; a story that no longer exists
                        // closes the screen.
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(uri);
                        imagePipeline.evictFromCache(thumbUri);
                        checkStoryExists();
                    }
                })
                .setAutoPlayAnimations(true)
                .build();

        mImageGif.setHierarchy(hierarchy);
        mImageGif.setController(controller);
    }

    private void updateCounts() {
        mCommentCount.setText(String.valueOf(mStory.commentCnt));
        mLikeCount.setText(String.valueOf(mStory.likeCnt));
        mLikeCount.setSelected("Y".equalsIgnoreCase(mStory.likeYn));
    }

    /**
     * A /story/view answer without storyCd means the story was deleted.
     */
    private void checkStoryExists() {
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", mStory.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, URL_STORY_VIEW, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        StorySummary story = null;
                        try {
                            story = new Gson().fromJson(response, StorySummary.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (story == null || story.storyCd == null) {
                            storyDeleted();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(StoryGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void storyDeleted() {
        Toast.makeText(this, R.string.story_deleted, Toast.LENGTH_LONG).show();
        setResult(RESULT_STORY_DELETE);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_count:
                doLike();
                break;
            case R.id.comment_count:
                showPopupView(0);
                break;
            case R.id.btn_image_download:
                PermissionChecker checker = PermissionChecker.getInstance();
                checker.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                checker.setMessage(getString(R.string.permission_denied_external_storage));
                checker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        askDownloadPhoto();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Log.d(TAG, "Permission: onPermissionDenied, list=" + deniedPermissions.toString());
                    }
                });
                checker.checkPermissions(this);
                break;
            case R.id.btn_warning:
                askReportPhoto();
                break;
        }
    }

    private boolean isMyStory() {
        Long myUserId = Account.getSavedAccount(this).userId;
        return myUserId != null && myUserId.equals(mStory.userId);
    }

    /**
     * Own stories are saved for free; otherwise the story-image price is charged first, unless it
     * is 0.
     */
    private void askDownloadPhoto() {
        if (isMyStory()) {
            savePhoto();
            return;
        }
        int point = Points.getDownLoadStoryImagePoint(this);
        if (point == 0) {
            savePhoto();
            return;
        }
        new TalkDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pointValidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setMessage(getString(R.string.ask_save_image, point))
                .show();
    }

    private void pointValidate() {
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", mStory.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, URL_DOWNLOAD_POINT, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if ("true".equals(response)) {
                            savePhoto();
                        } else if ("false".equals(response)) {
                            Toast.makeText(StoryGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        } else {
                            Points.showNotEnoughPointDialog(StoryGifviewActivity.this);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(StoryGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Streams the GIF into TalkGallery/{storyCd}.gif on a worker thread.
     */
    private void savePhoto() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.external_story_error, Toast.LENGTH_LONG).show();
            return;
        }
        mIsSaving = true;
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.saving));
        dialog.show();

        final String imageUrl = String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL,
                mStory.userId, mStory.storyCd, mStory.picNm);
        final long storyCd = mStory.storyCd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                File externalDir = new File(Environment.getExternalStorageDirectory(), "TalkGallery");
                if (externalDir.exists() || externalDir.mkdirs()) {
                    file = new File(externalDir, storyCd + ".gif");
                    try {
                        InputStream input = new URL(imageUrl).openStream();
                        OutputStream output = new FileOutputStream(file);
                        byte[] buffer = new byte[2048];
                        int size;
                        while ((size = input.read(buffer)) != -1) {
                            output.write(buffer, 0, size);
                        }
                        input.close();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        file = null;
                    }
                }

                final File savedFile = file;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        mIsSaving = false;
                        if (savedFile == null) {
                            Toast.makeText(StoryGifviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        galleryAddPic(savedFile);
                        Toast.makeText(StoryGifviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private void galleryAddPic(File file) {
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
    }

    private void askReportPhoto() {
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

    private void reportPhoto() {
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", mStory.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST, URL_REPORT, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if ("true".equals(response)) {
                            Toast.makeText(StoryGifviewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(StoryGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void showPopupView(int tab) {
        Intent intent = new Intent(this, SliderListActivity.class);
        intent.putExtra("likeCount", mStory.likeCnt);
        intent.putExtra("scrapCount", mStory.sharedCnt);
        intent.putExtra("commentCount", mStory.commentCnt);
        intent.putExtra("giftCount", mStory.giftCnt);
        intent.putExtra("storyCd", mStory.storyCd);
        intent.putExtra("storyTab", tab);
        intent.putExtra("nativeLang", mStory.nativeLang);
        intent.putExtra("isOwner", isMyStory());
        startActivityForResult(intent, REQ_CODE_SHOW_POPUP_VIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SHOW_POPUP_VIEW && data != null) {
            // A storyCd of -1 means the popup sent no story data back.
            if (data.getLongExtra("storyCd", -1L) != -1L) {
                mStory.likeCnt = data.getIntExtra("likeCount", 0);
                mStory.sharedCnt = data.getIntExtra("scrapCount", 0);
                mStory.commentCnt = data.getIntExtra("commentCount", 0);
                mStory.giftCnt = data.getIntExtra("giftCount", mStory.giftCnt == null ? 0 : mStory.giftCnt);
                String likeYn = data.getStringExtra("likeYn");
                if (likeYn != null) {
                    mStory.likeYn = likeYn;
                }
                if (data.getBooleanExtra("isDataChanged", false)) {
                    mIsDataChanged = true;
                    mJsonComments = data.getStringExtra("jsonComments");
                }
                updateCounts();
            }
        }
    }

    private void doLike() {
        mProgLike.setVisibility(View.VISIBLE);
        mLikeCount.setVisibility(View.GONE);

        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", mStory.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final boolean isCancelLike = "Y".equalsIgnoreCase(mStory.likeYn);
        AutoLoginRequest request = new AutoLoginRequest(this, Method.POST,
                isCancelLike ? URL_STORY_LIKE_CANCEL : URL_STORY_LIKE, params.toString(),
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mProgLike.setVisibility(View.GONE);
                        mLikeCount.setVisibility(View.VISIBLE);
                        if (Boolean.parseBoolean(response)) {
                            mStory.likeCnt = mStory.likeCnt + (isCancelLike ? -1 : 1);
                            mStory.likeYn = isCancelLike ? "N" : "Y";
                            updateCounts();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        mProgLike.setVisibility(View.GONE);
                        mLikeCount.setVisibility(View.VISIBLE);
                    }
                });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Sends the current counts and like state back, under the keys the story lists read.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("likeCount", mStory.likeCnt);
        intent.putExtra("scrapCount", mStory.sharedCnt);
        intent.putExtra("commentCount", mStory.commentCnt);
        intent.putExtra("giftCount", mStory.giftCnt);
        intent.putExtra("storyCd", mStory.storyCd);
        intent.putExtra("likeYn", mStory.likeYn);
        intent.putExtra("isDataChanged", mIsDataChanged);
        if (mIsDataChanged && mJsonComments != null) {
            intent.putExtra("jsonComments", mJsonComments);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mIsSaving) {
            Toast.makeText(this, R.string.saving, Toast.LENGTH_SHORT).show();
            return;
        }
        finishWithResult();
    }
}
