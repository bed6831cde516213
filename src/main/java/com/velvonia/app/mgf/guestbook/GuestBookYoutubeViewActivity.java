/*
 * Plays the YouTube video named by the youtubeKey extra and shows the like and comment counts of a
 * StorySummary passed as JSON in the jsonStory extra. onCreate starts player initialization, binds
 * the views and parses the summary, and initForSingleImage then fills in the counts. Taps either
 * send like, unlike or report requests through the application's request queue, or open
 * GuestBookPopupActivity, whose result updates mSummary. mSummary is the shared state. On back,
 * its counts, code and like flag are returned to the caller as the activity result.
 */
package com.velvonia.app.mgf.guestbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class GuestBookYoutubeViewActivity extends YouTubeFailureRecoveryActivity implements View.OnClickListener {

    /**
     * Receives a POST body of the form {"guestBookCd": code}.
     */
    private static final String URL_REPORT = "https://api.guestbook.example:9002/mypage/guestbook/accuse/add";
    private RelativeLayout mToolbar;
    private TextView mToolbarBack;
    private ImageButton mWarning;

    private TextView mCommentCount;
    private TextView mLikeCount;
    private ProgressBar mProgLike;

    /**
     * Parsed from the jsonStory extra; it holds the counts and like flag that are edited here and
     * returned to the caller.
     */
    private StorySummary mSummary;
    private String mYoutubeKey;

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // Loads the video only on a fresh start; a restored player keeps the video it already had.
        if (!wasRestored) {
            youTubePlayer.loadVideo(mYoutubeKey);
        }
    }


    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that onCreate initializes.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_youtubeview);
        Intent intent = getIntent();
        mYoutubeKey = intent.getStringExtra("youtubeKey");


        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        try {
            // initialize reports success through onInitializationSuccess on this activity; an
            // IllegalStateException from it shows an error and finishes.
            youTubePlayerView.initialize(DeveloperKey.getInstance().getDeveloperKey(this), this);
        } catch (IllegalStateException e) {
            Toast.makeText(this, getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            finish();
        }
        String json = intent.getStringExtra("jsonStory");
        // Without the story JSON there is nothing to show, so the screen closes before the views
        // are bound.
        if (json == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initViews();
        if (json != null) {
            // Gson can return null here, for example for a JSON null, and the next check turns
            // that into an error and finish.
            mSummary = new Gson().fromJson(json, new TypeToken<StorySummary>() {
            }.getType());
        }
        if (mSummary == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initForSingleImage();

    }


    /**
     * Fills in the counts from mSummary. The like count's selected state marks whether the user
     * has liked, and a likeYn of "Y" in any letter case means liked.
     */
    private void initForSingleImage() {
        if (mSummary == null) return;
        mCommentCount.setText(String.valueOf(mSummary.commentCnt));
        mLikeCount.setText(String.valueOf(mSummary.likeCnt));
        mLikeCount.setSelected("Y".equalsIgnoreCase(mSummary.likeYn));
    }

    /**
     * Looks up the views and sends their taps to onClick; it must run after setContentView.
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
        // The comment count opens the popup on its comment tab, and the like count toggles the
        // like. The warning button asks before reporting, and toolbar back returns the same result
        // as onBackPressed.
        switch (v.getId()) {
            case R.id.btn_warning:
                askReportPhoto();
                break;
            case R.id.comment_count:
                showPopupView(GuestBookPopupActivity.TAB_COMMENT);
                break;
            case R.id.like_count:
                doLike();
                break;
            case R.id.toolbar_back:
                Intent intent = new Intent();
                intent.putExtra("likeCount", mSummary.likeCnt);
                intent.putExtra("commentCount", mSummary.commentCnt);
                intent.putExtra("guestBookCd", mSummary.guestBookCd);
                intent.putExtra("likeYn", mSummary.likeYn);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }


    /**
     * Reports only after the user confirms in the dialog, where OK runs reportPhoto.
     */
    private void askReportPhoto() {
        if (mSummary == null) return;
        TalkDialog.Builder b = new TalkDialog.Builder(this);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPhoto();
            }
        }).setNegativeButton(android.R.string.cancel, null)
                .setMessage(R.string.ask_report)
                .show();
    }

    /**
     * POSTs the guestbook code. Only a body exactly equal to "true" shows the success message; any
     * other body shows nothing.
     */
    private void reportPhoto() {
        JSONObject jobj = new JSONObject();
        long guestBookCd = mSummary.guestBookCd;
        try {
            jobj.put("guestBookCd", guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest req = new AutoLoginRequest(this, Request.Method.POST, URL_REPORT, jobj.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if ("true".equals(s)) {
                            Toast.makeText(GuestBookYoutubeViewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(GuestBookYoutubeViewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        // The request goes on the application-wide queue, and its listeners run when it completes.
        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().add(req);
    }


    /**
     * Opens the popup with the current counts and code; request code 50 is the one
     * onActivityResult checks. isOwner is true when the entry's host user id equals the saved
     * account's user id.
     */
    private void showPopupView(int target) {
        Intent i = new Intent(this, GuestBookPopupActivity.class);
        i.putExtra("likeCount", mSummary.likeCnt);
        i.putExtra("commentCount", mSummary.commentCnt);
        i.putExtra("guestBookCd", mSummary.guestBookCd);
        i.putExtra("storyTab", target);
        i.putExtra("nativeLang", mSummary.nativeLang);
        i.putExtra("isOwner", mSummary.hostUserId.equals(Account.getSavedAccount(this).userId));
        startActivityForResult(i, 50);
    }

    /**
     * Returns the counts and like flag, which may have changed, so the caller can refresh its copy
     * of this entry.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("likeCount", mSummary.likeCnt);
        intent.putExtra("commentCount", mSummary.commentCnt);
        intent.putExtra("guestBookCd", mSummary.guestBookCd);
        intent.putExtra("likeYn", mSummary.likeYn);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the popup are handled. A guestBookCd of -1, the default when the extra
        // is absent, leaves the screen unchanged.
        if (requestCode == 50) {
            long guestCd = data.getLongExtra("guestBookCd", -1);
            int likeCount = data.getIntExtra("likeCount", 0);
            int commentCount = data.getIntExtra("commentCount", 0);
            String likeYn = data.getStringExtra("likeYn");
            //Update ui
            if (guestCd != -1) {
                mCommentCount.setText(String.valueOf(commentCount));
                mLikeCount.setText(String.valueOf(likeCount));
                mSummary.likeCnt = likeCount;
                mSummary.commentCnt = commentCount;
                // likeYn is applied only when the popup sent it; otherwise the previous flag and
                // selection stay.
                if (likeYn != null) {
                    mSummary.likeYn = likeYn;
                    mLikeCount.setSelected("Y".equalsIgnoreCase(likeYn));
                }
            }
        }
    }

    /**
     * Toggles the like on the server. The progress bar replaces the count until a response or
     * error arrives, and the count changes only on success.
     */
    private void doLike() {
        mProgLike.setVisibility(View.VISIBLE);
        mLikeCount.setVisibility(View.GONE);
        final StorySummary summary = mSummary;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("guestBookCd", summary.guestBookCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The current flag picks the action: "Y" means the user already likes the entry, so the
        // delete endpoint is called.
        final boolean isCancelLike = "Y".equalsIgnoreCase(summary.likeYn);
        String url = isCancelLike ? "https://api.guestbook.example:9002/mypage/guestbook/like/delete"
                : "https://api.guestbook.example:9002/mypage/guestbook/like/add";
        AutoLoginRequest req = new AutoLoginRequest(this, Request.Method.POST, url, jobj.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        mProgLike.setVisibility(View.GONE);
                        mLikeCount.setVisibility(View.VISIBLE);
                        // Boolean.parseBoolean accepts "true" in any letter case; any other body
                        // leaves the counts unchanged. Example: likeYn "Y" with likeCnt 5 becomes
                        // 4 and "N", and likeYn "N" with 5 becomes 6 and "Y".
                        if (Boolean.parseBoolean(s)) {
                            if (isCancelLike) {
                                // The count is computed from summary, the object captured when the
                                // request started, and the result is written back to mSummary.
                                int n = summary.likeCnt - 1;
                                mSummary.likeCnt = n;
                                mSummary.likeYn = "N";
                                mLikeCount.setText(String.valueOf(n));
                                mLikeCount.setSelected(false);
                            } else {
                                int n = summary.likeCnt + 1;
                                mSummary.likeCnt = n;
                                mSummary.likeYn = "Y";
                                mLikeCount.setText(String.valueOf(n));
                                mLikeCount.setSelected(true);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error the count reappears with its old value.
                Toast.makeText(getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                mProgLike.setVisibility(View.GONE);
                mLikeCount.setVisibility(View.VISIBLE);
            }
        });
        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().add(req);
    }
}
