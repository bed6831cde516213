/*
 * Reuses the photo viewer for a single GIF story. It swaps in a one-page adapter that plays the
 * animation, replaces saving with a raw download of the GIF file, and adds the popup's comment
 * data to the result it returns. When the GIF fails to load, it asks the server whether the story
 * still exists and calls the parent's stroyDeleted if not. mJsonComments links onActivityResult
 * and onBackPressed: once set, back returns RESULT_OK with all counts; otherwise the parent's back
 * handling runs.
 */
package com.velvonia.app.mgf.story;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo viewer for a GIF story ("jsonStory", a one-element JSON array): its one page plays the
 * GIF, a download saves the GIF itself, and comments changed in the popup go back to the caller.
 */
public class StoryGifviewActivity extends StoryPhotoviewActivity {

    /**
     * Queried only after a GIF fails to load, to tell a deleted story from a load failure.
     */
    private static final String URL_STORY_VIEW = "https://lb.storyapp.example:9002/story/view";

    /**
     * Comments JSON from the popup, set only when it reports a change; a non-null value makes back
     * return a full result.
     */
    private String mJsonComments;

    @Override
    protected void initForSingleImage() {
        // The parent's setup runs first, then its adapter is replaced below.
        super.initForSingleImage();
        // Set before the pager's first layout, so the photo page is never built.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Always one page, whatever mStoryInfoList holds.
                return 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, because instantiateItem returns the
                // view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView gif = new SimpleDraweeView(StoryGifviewActivity.this);
                // Uses mPagePosition rather than position, because position is always 0 here while
                // the story's index in the list may differ.
                showGif(gif, mStoryInfoList.get(mPagePosition));
                container.addView(gif, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return gif;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Plays the GIF with its "_thumb" as the low-res image. On a failed load both are evicted, so
     * the next load goes back to the network, and a story that no longer exists closes the screen.
     */
    private void showGif(SimpleDraweeView gif, StorySummary story) {
        // Both URIs are built from the same user, story and picture name with different formats,
        // so a failure evicts exactly the pair that was requested.
        final Uri uri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL,
                story.userId, story.storyCd, story.picNm));
        final Uri thumbUri = Uri.parse(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB,
                story.userId, story.storyCd, story.picNm));
        // No fade and a progress bar while loading; FIT_CENTER keeps the whole GIF visible.
        gif.getHierarchy().setFadeDuration(0);
        gif.getHierarchy().setProgressBarImage(new ProgressBarDrawable(), ScalingUtils.ScaleType.CENTER_INSIDE);
        gif.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        gif.setController(Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(ImageRequest.fromUri(thumbUri))
                .setImageRequest(ImageRequest.fromUri(uri))
                .setControllerListener(new BaseControllerListener<Object>() {
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        Fresco.getImagePipeline().evictFromCache(uri);
                        Fresco.getImagePipeline().evictFromCache(thumbUri);
                        // Any failure triggers the server check; only the server's reply decides
                        // whether the story is treated as deleted.
                        checkStoryExists();
                    }
                })
                .setAutoPlayAnimations(true)
                .build());
    }

    /**
     * A /story/view answer without storyCd means the story was deleted.
     */
    private void checkStoryExists() {
        JSONObject params = new JSONObject();
        try {
            // If put throws, the request is sent with an empty JSON object.
            params.put("storyCd", mStoryInfoList.get(mPagePosition).storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TalkApp) getApplication()).getRequestQueue().add(new AutoLoginRequest(this, Method.POST, URL_STORY_VIEW,
                params.toString(), new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Gson returns null for an empty reply, so both a null result and a
                        // missing storyCd count as deleted.
                        StorySummary story = new Gson().fromJson(response, StorySummary.class);
                        if (story == null || story.storyCd == null) {
                            stroyDeleted();
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // An error only warns and leaves the screen open, because the story's
                        // state is unknown.
                        Toast.makeText(StoryGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * Streams the GIF into TalkGallery/{storyCd}.gif on a worker thread.
     */
    @Override
    protected void savePhoto() {
        // Checked before anything else, so no dialog or thread starts when storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.external_story_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the download and cleared on the UI thread when it ends; onBackPressed reads
        // it to skip returning a result while saving.
        mIsSaving = true;
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.saving));
        dialog.show();

        final StorySummary story = mStoryInfoList.get(mPagePosition);
        final File dir = new File(Environment.getExternalStorageDirectory(), "TalkGallery");
        // Named by storyCd, so saving the same story again writes over the earlier file.
        final File file = new File(dir, story.storyCd + ".gif");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // The stream opens first and the directory is made only after that works;
                // try-with-resources closes both streams even when copying throws.
                try (InputStream input = new URL(String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL,
                        story.userId, story.storyCd, story.picNm)).openStream()) {
                    dir.mkdirs();
                    try (OutputStream output = new FileOutputStream(file)) {
                        // Copies in 2048-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[2048];
                        int size;
                        while ((size = input.read(buffer)) != -1) {
                            output.write(buffer, 0, size);
                        }
                    }
                    // Reached only after the whole stream was written; any exception leaves saved
                    // false.
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean isSaved = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        mIsSaving = false;
                        if (!isSaved) {
                            Toast.makeText(StoryGifviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The file is handed to the parent's galleryAddPic only after a complete
                        // save.
                        galleryAddPic(file);
                        Toast.makeText(StoryGifviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Besides the counts, the gifts and the comments the popup changed are kept for the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 50 that carry a storyCd update the shown story.
        if (requestCode == 50 && data.getLongExtra("storyCd", -1L) != -1L) {
            StorySummary story = mStoryInfoList.get(mPagePosition);
            // A missing giftCount keeps the current count, with null read as 0; e.g. giftCnt null
            // and no extra gives 0.
            story.giftCnt = data.getIntExtra("giftCount", story.giftCnt == null ? 0 : story.giftCnt);
            // Comments are replaced only when the popup reports a change, so an earlier change
            // survives a later reply without one.
            if (data.getBooleanExtra("isDataChanged", false)) {
                mJsonComments = data.getStringExtra("jsonComments");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it returns the same result as the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands back what the photo viewer does, plus the popup's comments under the keys the story
     * lists read.
     */
    @Override
    public void onBackPressed() {
        // While saving, or when no comment change arrived, the parent's back handling decides the
        // result.
        if (mIsSaving || mJsonComments == null) {
            super.onBackPressed();
            return;
        }
        StorySummary story = mStoryInfoList.get(mPagePosition);
        // Sends the current story's counts and likeYn with isDataChanged always true, because this
        // branch runs only after a comment change.
        setResult(RESULT_OK, new Intent().putExtra("likeCount", story.likeCnt).putExtra("scrapCount", story.sharedCnt)
                .putExtra("commentCount", story.commentCnt).putExtra("giftCount", story.giftCnt)
                .putExtra("storyCd", story.storyCd).putExtra("likeYn", story.likeYn)
                .putExtra("isDataChanged", true).putExtra("jsonComments", mJsonComments));
        finish();
    }
}
