package com.velvonia.app.mgf.guestbook;

import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Writes a new entry into the guestbook of the user passed as "userId" (titled with "name"), on
 * the modify screen, and returns RESULT_OK once it is posted.
 */
public class GuestbookWriteActivity extends GuestBookModifyActivity {

	private static final String URL_GUESTBOOK_POST = "https://api.guestbook-app.example:9002/mypage/guestbook/registration";

	private long mHostUserId;

	/**
	 * The host whose guestbook is written in stands where the entry's code would; -1 closes the screen.
	 */
	@Override
	protected long readGuestBookCd(Intent intent) {
		return intent != null ? intent.getLongExtra("userId", -1) : -1;
	}

	/**
	 * A new entry has nothing to load.
	 */
	@Override
	protected void loadStory(Long hostUserId, Runnable callback) {
		mHostUserId = hostUserId;
		mStorySummary = new StorySummary();
		setLoading(false);
		mImageBox.setVisibility(View.GONE);
		mCheckCorrection.setVisibility(View.GONE);
		callback.run();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			getSupportActionBar().setTitle(getString(R.string.story_guestbook_write_title, name));
		} else {
			getSupportActionBar().setTitle(R.string.story_guestbook_label);
		}
		return true;
	}

	/**
	 * Correction is offered once the text's language is known to differ from the native language.
	 */
	@Override
	protected void checkContent() {
		if (mWriteLanguage != null && !mWriteLanguage.equals(Account.getSavedAccount(this).nativeLang)) {
			mCheckCorrection.setVisibility(View.VISIBLE);
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
			mScrollView.smoothScrollBy(mEdtContent.getScrollY(), 110);
		}
	}

	/**
	 * A body of "true" or a positive entry code counts as posted; failures are retried up to
	 * MAX_RETRY_COUNT times.
	 */
	@Override
	protected void postStory() {
		setPosting(true);

		MultipartEntityBuilder multi = MultipartEntityBuilder.create();
		multi.setCharset(Charsets.UTF_8);
		multi.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType ct = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

		multi.addTextBody("userId", String.valueOf(mHostUserId), ct);
		multi.addTextBody("publicType", "A", ct);
		multi.addTextBody("content", mEmoticonLayout.getEmoticonAppliedText(mEdtContent), ct);
		boolean hasImage = isImageEnable && mPickedImageFile != null;
		multi.addTextBody("typeCd", !hasImage ? "TXT" : useImageKind == YOUTUBE ? "YTU" : isGif ? "GAN" : "PIC", ct);
		multi.addTextBody("youTubeUrl", hasImage && useImageKind == YOUTUBE ? mYoutubeKey : "", ct);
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
					new Handler(getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							postStory();
						}
					}, RETRY_DELAY);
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
}
