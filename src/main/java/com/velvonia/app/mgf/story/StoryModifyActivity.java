/*
 * Loads an existing story, fills the inherited write form with its text, visibility and stored
 * attachment, then sends the edited form as an update. onCreate reads the extras and starts
 * loadStory, whose response fills mStorySummary and calls setStory; until then the form is hidden
 * and shareAndPost does nothing. Posting goes through the write screen's flow and lands in the
 * postStory override here, which compares the form's attachment state with mStorySummary to choose
 * imgDelYn and typeCd. Inherited fields such as isImageEnable, mPickedImageFile and mYoutubeKey
 * carry that state from setStory to postStory.
 */
package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.util.Arrays;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The write screen for an existing story (extras storyCd, isStoryWorld): the form is filled from
 * /story/view, and posting sends an update. Returns RESULT_OK with storyCd after a saved update.
 */
public class StoryModifyActivity extends StoryWriteActivity {

    /**
     * Both endpoints take a POST through AutoLoginRequest: view gets a JSON body with storyCd,
     * update gets a multipart form.
     */
    private static final String URL_STORY_VIEW = "https://lb.storyapp.example:9002/story/view";
    private static final String URL_STORY_UPDATE = "https://lb.storyapp.example:9002/story/update";

    /**
     * Spinner positions follow R.array.story_publish, as on the write screen.
     */
    private static final String[] PUBLIC_TYPES = {"A", "G", "F", "P"};

    /**
     * Null until the view response arrives; postStory relies on it, and shareAndPost returns early
     * while it is null.
     */
    private StorySummary mStorySummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the write screen builds its spinner, which then offers only public.
        isStoryWorld = getIntent().getBooleanExtra("isStoryWorld", false);
        super.onCreate(savedInstanceState);

        // -1 marks a missing extra; with nothing to load, the screen closes after a toast.
        long storyCd = getIntent().getLongExtra("storyCd", -1);
        if (storyCd == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Runs after super.onCreate so that views such as mScrollView already exist.
        loadStory(storyCd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Set after super has built the menu.
        getSupportActionBar().setTitle(R.string.modify_story);
        return true;
    }

    /**
     * The form stays hidden until the story arrives; the screen closes when it cannot be loaded.
     */
    private void loadStory(long storyCd) {
        // Hidden so the empty form is not shown before the stored values fill it.
        mScrollView.setVisibility(View.INVISIBLE);
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRequestQueue.add(new AutoLoginRequest(this, Request.Method.POST, URL_STORY_VIEW, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Gson gives null for an empty body, and a body without storyCd leaves
                        // that field null; both are treated as a deleted story.
                        mStorySummary = new Gson().fromJson(response, StorySummary.class);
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
                // Any network error closes the screen, since there is nothing to edit without the
                // stored story.
                Toast.makeText(StoryModifyActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * A stored attachment is shown as enabled with no kind chosen, so any of the three buttons
     * removes it.
     */
    private void setStory() {
        if (mStorySummary.content != null) {
            Emoticons.applyEmoticonInBackground(mEdtContent, mStorySummary.content);
        }
        // indexOf gives -1 for an unknown or null publicType; that and position 0 leave the
        // spinner where the write screen put it, and on the story world screen the stored value is
        // never applied.
        int position = Arrays.asList(PUBLIC_TYPES).indexOf(mStorySummary.publicType);
        if (!isStoryWorld && position > 0) {
            mSpinnerPublish.setSelection(position);
        }
        // Without a stored picture name there is no attachment to show, so the form keeps its
        // text-only state.
        if (mStorySummary.picNm == null || mStorySummary.picNm.length() == 0) {
            return;
        }
        // GIF stories use their own thumbnail URL format; both formats take userId, storyCd and
        // picNm in that order.
        boolean isGif = StorySummary.CONTENT_TYPE_GIF.equals(mStorySummary.typeCd);
        String url = String.format(isGif ? StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_GIF_EXTERNAL_THUMB
                : StorySummaryAdapter.FORMAT_URL_STORY_IMAGE_THUMB, mStorySummary.userId, mStorySummary.storyCd,
                mStorySummary.picNm);
        // YouTube stories mark the YouTube button; every other kind marks the gallery button.
        TextView flag = StorySummary.CONTENT_TYPE_YOUTUBE.equals(mStorySummary.typeCd) ? mTakeYoutubeFlag : mTakeGalleryFlag;
        flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_story_del_sel, 0, 0, 0);
        flag.setText(getString(R.string.delete));
        // Kept so an unchanged YouTube attachment still sends its key in postStory.
        mYoutubeKey = mStorySummary.youTubeUrl;
        mImageBox.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.GONE);
        mImageLoader.get(url, ImageLoader.getImageListener(mImage, 0, 0));
        // Set last; shareAndPost and postStory read this flag as "the form still has an
        // attachment", stored or new.
        isImageEnable = true;
    }

    /**
     * A story that keeps its stored attachment may have empty text.
     */
    @Override
    protected void shareAndPost() {
        if (mStorySummary == null) {
            return;
        }
        // With no attachment, or with a newly picked file, the write screen's own checks and flow
        // apply; only a kept stored attachment skips them.
        if (!isImageEnable || mPickedImageFile != null) {
            super.shareAndPost();
        } else if (Pref.isPossibleFunction(this, 1)) {
            postStory();
        } else {
            Pref.showMessage(this, 1);
        }
    }

    /**
     * Sends the update where the write screen sends a new story. A new file, or a removed stored
     * attachment, replaces what the story had (imgDelYn "Y"); otherwise the stored type is kept.
     */
    @Override
    protected void postStory(boolean needLocation) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

        int position = mSpinnerPublish.getSelectedItemPosition();
        boolean hadImage = mStorySummary.picNm != null && mStorySummary.picNm.length() > 0;
        // && binds before ||, so this is true for a new file, or for a stored picture the user
        // removed. Example: picNm "a.jpg" with isImageEnable false gives true, so imgDelYn "Y" and
        // typeCd text.
        boolean isChanged = mPickedImageFile != null || hadImage && !isImageEnable;
        // Checked in order: no attachment gives text; a kept stored attachment keeps the stored
        // type; a changed one is YouTube when useImageKind is YOUTUBE, otherwise GIF or image by
        // mIsGif.
        String typeCd = !isImageEnable ? StorySummary.CONTENT_TYPE_TEXT
                : !isChanged ? mStorySummary.typeCd
                : useImageKind == YOUTUBE ? StorySummary.CONTENT_TYPE_YOUTUBE
                : mIsGif ? StorySummary.CONTENT_TYPE_GIF : StorySummary.CONTENT_TYPE_IMAGE;

        builder.addTextBody("storyCd", String.valueOf(mStorySummary.storyCd), ct);
        // Out-of-range positions, including -1 when nothing is selected, fall back to index 0,
        // "A".
        builder.addTextBody("publicType", PUBLIC_TYPES[position > 0 && position < PUBLIC_TYPES.length ? position : 0], ct);
        builder.addTextBody("content", mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);
        builder.addTextBody("imgDelYn", isChanged ? "Y" : "N", ct);
        builder.addTextBody("typeCd", typeCd, ct);
        // The key is sent only for a YouTube type that has one; every other case sends an empty
        // string.
        builder.addTextBody("youTubeUrl", StorySummary.CONTENT_TYPE_YOUTUBE.equals(typeCd) && mYoutubeKey != null ? mYoutubeKey : "", ct);
        // A picked file that no longer exists on disk is left out, while imgDelYn still reports
        // the change.
        if (mPickedImageFile != null && mPickedImageFile.exists()) {
            builder.addPart("img", new FileBody(mPickedImageFile));
        }
        // practiceLang is sent only when correction is requested.
        if (useCorrection && mCheckCorrection.isChecked()) {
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
                        // Only the exact body "true" counts as saved; the posting state is reset
                        // first so the form can be sent again after a failure.
                        if (!"true".equals(response)) {
                            Toast.makeText(StoryModifyActivity.this, R.string.story_modify_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(StoryModifyActivity.this, R.string.story_modify_complete, Toast.LENGTH_LONG).show();
                        // The picked file is deleted only after a confirmed save, so a failed
                        // update still has it.
                        if (mPickedImageFile != null)
                            mPickedImageFile.delete();
                        setResult(RESULT_OK, new Intent().putExtra("storyCd", mStorySummary.storyCd));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each retry calls postStory again, which rebuilds the whole body from the current
                // form; once RETRY_COUNT reaches MAX_RETRY_COUNT the error is shown instead.
                if (RETRY_COUNT < MAX_RETRY_COUNT) {
                    RETRY_COUNT++;
                    postStory();
                } else {
                    setPosting(false);
                    Toast.makeText(StoryModifyActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        });
        // The bar's maximum is the multipart body length in bytes, and the sent-content callback
        // moves it as the body uploads.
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
}
