/*
 * Plays one YouTube video for a story and shows its like and comment counts, letting the user like
 * or unlike the story, open its comments, or report it. onCreate reads the video key and a JSON
 * story summary from the launching intent, starts player initialization, and parses the summary
 * into mSummary. Every later handler reads mSummary, and the like and comment handlers update it.
 * Like and report actions post the story code as JSON through the application's request queue.
 * Leaving by back press or the toolbar back button hands the current counts and like state to the
 * caller as the activity result.
 */
package com.velvonia.app.mgf.story;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.youtube.DeveloperKey;
import com.velvonia.app.mgf.util.youtube.YouTubeFailureRecoveryActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryYoutubeViewActivity extends YouTubeFailureRecoveryActivity  implements View.OnClickListener{

    /**
     * Endpoint for reports; the posted body holds only the story code.
     */
    private static final String URL_REPORT = "https://api.storyhost.example:9002/user/accuse/add";

    private AdContainer mAdContainer;
    private TextView mCommentCount;
    private TextView mLikeCount;
    private ProgressBar mProgLike;
    private ImageButton mWarning;
    private RelativeLayout mToolbar;
    private TextView mToolbarBack;

    /**
     * Parsed from the "jsonStory" extra. It holds the counts and like flag shown in the views and
     * returned to the caller, and it is changed in place after a like request and after the
     * comment screen returns.
     */
    private StorySummary mSummary;
    /**
     * Video id from the "youtubeKey" extra, loaded into the player once initialization succeeds.
     */
    private String mYoutubeKey;
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player restores its own state after the activity is recreated, the video is
        // already loaded, and loading it again would restart it. So only a fresh start loads it.
        if (!wasRestored) {
            player.loadVideo(mYoutubeKey);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that onCreate initializes, so the player provider and the
        // initialized view stay one object.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_youtubeview);
        Intent intent = getIntent();
        mYoutubeKey = intent.getStringExtra("youtubeKey");

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        try {
            // Initialization is asynchronous; on success the player arrives in
            // onInitializationSuccess, which then loads mYoutubeKey.
            youTubeView.initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
        } catch (IllegalStateException e) {
            // If the view throws IllegalStateException on initialization, the user sees a player
            // error and the activity closes.
            Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            finish();
        }

        String jsonStory = intent.getStringExtra("jsonStory");
        // With no story extra, the ad container lookup and initViews below are skipped, so the
        // screen has no click listeners and mAdContainer stays null.
        if (jsonStory == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }
        mAdContainer = (AdContainer) findViewById(R.id.ad_container);

        initViews();
        if (jsonStory != null) {
            // The TypeToken gives Gson the StorySummary type. Gson yields null for a JSON null,
            // and that case is handled just below.
            mSummary = new Gson().fromJson(jsonStory, new TypeToken<StorySummary>() {}.getType());
            if (mSummary == null) {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            initForSingleImage();
        }
    }


    /**
     * Fills the counts from mSummary. The like count is shown as selected when likeYn is "Y" in
     * any letter case: "y" selects it, while "N" or null leaves it unselected.
     */
    private void initForSingleImage() {
        if (mSummary == null) {
            return;
        }

        mCommentCount.setText(String.valueOf(mSummary.commentCnt));
        mLikeCount.setText(String.valueOf(mSummary.likeCnt));
        mLikeCount.setSelected("Y".equalsIgnoreCase(mSummary.likeYn));
    }

    /**
     * Must run after setContentView. It binds the views and sends clicks from the warning button,
     * both counts and the toolbar back button to onClick.
     */
    private void initViews() {
        mWarning = (ImageButton) findViewById(R.id.btn_warning);
        mCommentCount = (TextView) findViewById(R.id.comment_count);
        mLikeCount = (TextView) findViewById(R.id.like_count);
        mProgLike = (ProgressBar) findViewById(R.id.prog_like);
        mToolbar = (RelativeLayout) findViewById(R.id.toolbar);
        mToolbarBack = (TextView) findViewById(R.id.toolbar_back);

        mWarning.setOnClickListener(this);
        mCommentCount.setOnClickListener(this);
        mLikeCount.setOnClickListener(this);
        mToolbarBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_warning:
                askReportPhoto();
                break;
            case R.id.like_count:
                doLike();
                break;
            case R.id.comment_count:
                showPopupView(SliderListActivity.TAB_COMMENT);
                break;
            // Returns the same extras as onBackPressed so the caller can refresh its copy of the
            // story.
            case R.id.toolbar_back:
                Intent intent = new Intent();
                intent.putExtra("likeCount", mSummary.likeCnt);
                intent.putExtra("scrapCount", mSummary.sharedCnt);
                intent.putExtra("commentCount", mSummary.commentCnt);
                intent.putExtra("giftCount", mSummary.giftCnt);
                intent.putExtra("storyCd", mSummary.storyCd);
                intent.putExtra("likeYn", mSummary.likeYn);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
    /**
     * Asks for confirmation before reporting; cancel only closes the dialog and sends no request.
     */
    private void askReportPhoto() {
        if (mSummary == null) {
            return;
        }

        new TalkDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPhoto();
            }
        }).setNegativeButton(android.R.string.cancel, null).setMessage(R.string.ask_report).show();
    }
    /**
     * Posts {"storyCd": code}. Only a body of exactly "true" shows the success toast, any other
     * body is ignored, and a network error shows the instability toast.
     */
    private void reportPhoto() {
        JSONObject params = new JSONObject();
        long storyCd = mSummary.storyCd;
        try {
            // put with a long and a non-null name does not throw here; the catch only satisfies
            // the checked exception.
            params.put("storyCd", storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_REPORT, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if ("true".equals(response)) {
                    Toast.makeText(StoryYoutubeViewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(StoryYoutubeViewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Opens the comment screen with the current counts, the chosen tab and the story language.
     * isOwner is true when the story's userId equals the saved account's. Request code 50 lets
     * onActivityResult recognise the reply.
     */
    private void showPopupView(int tabIndex) {
        Intent intent = new Intent(this, SliderListActivity.class);
        intent.putExtra("likeCount", mSummary.likeCnt);
        intent.putExtra("scrapCount", mSummary.sharedCnt);
        intent.putExtra("commentCount", mSummary.commentCnt);
        intent.putExtra("giftCount", mSummary.giftCnt);
        intent.putExtra("storyCd", mSummary.storyCd);
        intent.putExtra("storyTab", tabIndex);
        intent.putExtra("nativeLang", mSummary.nativeLang);
        intent.putExtra("isOwner",  mSummary.userId.equals(Account.getSavedAccount(this).userId));
        startActivityForResult(intent, 50);
    }
    @Override
    public void onBackPressed() {
        // Without a parsed summary there is nothing to hand back, so the default back handling
        // runs.
        if (mSummary == null) {
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("likeCount", mSummary.likeCnt);
        intent.putExtra("scrapCount", mSummary.sharedCnt);
        intent.putExtra("commentCount", mSummary.commentCnt);
        intent.putExtra("giftCount", mSummary.giftCnt);
        intent.putExtra("storyCd", mSummary.storyCd);
        intent.putExtra("likeYn", mSummary.likeYn);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A story code of -1 means the reply carried no story data, so the views and mSummary stay
        // as they were. likeYn is applied only when present, so a reply without it keeps the
        // current like state.
        if (requestCode == 50) {
            long storyCd = data.getLongExtra("storyCd", -1);
            int likeCount = data.getIntExtra("likeCount", 0);
            int scrapCount = data.getIntExtra("scrapCount", 0);
            int commentCount = data.getIntExtra("commentCount", 0);
            int giftCount = data.getIntExtra("giftCount", 0);
            String likeYn = data.getStringExtra("likeYn");
            if (storyCd != -1) {
                mCommentCount.setText(String.valueOf(commentCount));
                mLikeCount.setText(String.valueOf(likeCount));

                mSummary.likeCnt = likeCount;
                mSummary.commentCnt = commentCount;
                mSummary.sharedCnt = scrapCount;
                mSummary.giftCnt = giftCount;
                if (likeYn != null) {
                    mSummary.likeYn = likeYn;
                    mLikeCount.setSelected("Y".equalsIgnoreCase(likeYn));
                }
            }
        }
    }
    /**
     * Shows a progress bar in place of the like count while the request runs. Both the response
     * and the error listener swap them back.
     */
    private void doLike() {
        mProgLike.setVisibility(View.VISIBLE);
        mLikeCount.setVisibility(View.GONE);

        // Captured as final so both listeners can read the summary as it was when the tap
        // happened.
        final StorySummary summary = mSummary;
        JSONObject params = new JSONObject();
        try {
            params.put("storyCd", summary.storyCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An already liked story gets its like removed, otherwise a like is added
        final boolean isCancelLike = "Y".equalsIgnoreCase(summary.likeYn);
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                isCancelLike ? "https://api.storyhost.example:9002/story/like/delete"
                : "https://api.storyhost.example:9002/story/like/add", params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgLike.setVisibility(View.GONE);
                mLikeCount.setVisibility(View.VISIBLE);

                // Boolean.parseBoolean accepts "true" in any letter case, and any other body
                // leaves the count unchanged. Example: likeCnt 4 and likeYn "Y" make this a
                // cancel, and success sets likeCnt to 3, likeYn to "N" and clears the selection.
                if (Boolean.parseBoolean(response)) {
                    if (isCancelLike) {
                        int value = summary.likeCnt - 1;
                        mSummary.likeCnt = value;
                        mSummary.likeYn = "N";
                        mLikeCount.setText(String.valueOf(value));
                        mLikeCount.setSelected(false);
                    } else {
                        // Example: likeCnt 4 and likeYn "N" make this an add, and success sets
                        // likeCnt to 5 and likeYn to "Y".
                        int value = summary.likeCnt + 1;
                        mSummary.likeCnt = value;
                        mSummary.likeYn = "Y";
                        mLikeCount.setText(String.valueOf(value));
                        mLikeCount.setSelected(true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mProgLike.setVisibility(View.GONE);
                mLikeCount.setVisibility(View.VISIBLE);
            }
        });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
    @Override
    protected void onDestroy() {
        // mAdContainer is assigned only when a story extra was present, so each lifecycle forward
        // checks for null.
        if (mAdContainer != null) {
            mAdContainer.destroy();
        }
        super.onDestroy();

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdContainer != null) {
            // Passes resume to the ad container after the activity itself resumes.
            mAdContainer.handleResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdContainer != null) {
            // Passes pause to the ad container after the activity itself pauses.
            mAdContainer.handlePause();
        }
    }
}
