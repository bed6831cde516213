/*
 * Lists a user's friends, followings, followers or penpals in a popup that slides to dismiss, with
 * the endpoint and title chosen from the kind extra. Each page is fetched by POSTing userId, page
 * and lastDtm through the app's Volley queue. The response either fills or extends the adapter and
 * records the last item's loginDtmLong as the cursor for the next page. The adapter's close-to-end
 * callback requests mCurrentPage, which each successful response advances. While mIsLoading is
 * set, the slider does not take over a drag from the list.
 */
package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.UserStoryPopupAdapter;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStoryPopupActivity extends Activity {

	private static final String URL_FRIEND_LIST =
			"https://api.service.example:9002/app/userpage/friend/list";
	private static final String URL_FOLLOWING_LIST =
			"https://api.service.example:9002/app/userpage/following/list";
	private static final String URL_FOLLOWER_LIST =
			"https://api.service.example:9002/app/userpage/follower/list";
	private static final String URL_PENPAL_LIST =
			"https://api.service.example:9002/app/userpage/penpal/list";
	
	/**
	 * For user name N, a kind title T and count 12 this yields "N T (12)".
	 */
	private static final String FORMAT_DETAIL_COUNT = "%1$s %2$s (%3$d)";
	
	private int mKind;
	private long mUserId;
	private String mUserName;
	
	private VerticalSliderLayout mSlider;
	private ProgressBar mProgress;
	private ListView mListView;
	private TextView mInfoTextView;
	private TextView mTitle;
	private boolean mIsLoading = false;
	private UserStoryPopupAdapter adapter;
	private long mLastDtm;
	private int mCount;
	private int mCurrentPage = 0;
	private ProgressBar mListEndProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_popup);
		
		Intent intent = getIntent();
		// Kind defaults to the friends list; it selects both the title and the endpoint.
		mKind = intent.getIntExtra("kind", R.id.friends);
		mUserId = intent.getLongExtra("userId", 0);
		mCount = intent.getIntExtra("count", 0);
		mUserName = intent.getStringExtra("userName");
		long myid = intent.getLongExtra("myid", 0);
		
		mSlider = (VerticalSliderLayout) findViewById(R.id.slider);
		mListView = (ListView) findViewById(R.id.list);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mInfoTextView = (TextView) findViewById(R.id.info_text);
		mTitle = (TextView) findViewById(R.id.friend_tab);
		setPopupTitle();
		mListEndProgress = new ProgressBar(this);
		// The footer spinner is added before setAdapter, as older ListView versions require, and
		// stays hidden until a later page is loading.
		mListView.addFooterView(mListEndProgress);
		mListEndProgress.setVisibility(View.GONE);
		
		adapter = new UserStoryPopupAdapter(this, myid, mKind);
		adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
			@Override
			public boolean onCloseToEnd(long lastId, int lastPosition) {
				// Shows the footer spinner and asks for mCurrentPage. The callback hides the
				// spinner as soon as a response arrives, before parsing.
				mListEndProgress.setVisibility(View.VISIBLE);
				refreshListView(false, false, mCurrentPage, new Runnable() {
					@Override
					public void run() {
						mListEndProgress.setVisibility(View.GONE);
					}
				});
				return true;
			}
		});
		mListView.setAdapter(adapter);
		
		initSlider();
		mCurrentPage = 0;
		refreshListView(true, false, 0, null);
	}
	
	private void initSlider() {
		mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {
			@Override
			public void onSliderClosed(VerticalSliderLayout slider) {
				finish();
			}
		});

		mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
			@Override
			public boolean onSliderTouched(VerticalSliderLayout slider, int scrollDivide) {
				// Drags of magnitude 10 or less are ignored. For a larger move the slider takes
				// the gesture only when the list cannot scroll further that way: positive values
				// check upward scrolling, negative ones downward. Otherwise the slider is fixed in
				// place so the list keeps the touch.
				if (Math.abs(scrollDivide) > 10) {
					boolean result;
					if (scrollDivide > 0) { result = !isListScrollUpAvailable(); }
					else { result = !isListScrollDownAvailable(); }
					slider.setSliderFixed(!result);
					return result;
				}
				return false;
			}
		});
	}
	
	private boolean isListScrollUpAvailable() {
		if (mIsLoading) {
			return false;
		}

		try {
			// The list can scroll up when its first visible row is not row 0, or row 0 sits partly
			// above the top. Any exception, such as no child view yet, counts as not scrollable.
			if (mListView.getCount() != 0
					&& (mListView.getFirstVisiblePosition() != 0
							|| mListView.getChildAt(0).getTop() < 0)) {
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean isListScrollDownAvailable() {
		if (mIsLoading) {
			return false;
		}

		try {
			// Mirror of the upward check: the last row is not visible, or the last child reaches
			// below the list's bottom edge.
			if (mListView.getCount() != 0
					&& (mListView.getLastVisiblePosition() != mListView.getCount() - 1
							|| mListView.getChildAt(mListView.getChildCount() - 1).getBottom() > mListView.getHeight())) {

				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	private synchronized void refreshListView(
			boolean refresh, boolean mustClicked, final int page, final Runnable callback) {
		mIsLoading = true;
		
		// The first page is requested without a last-date cursor
		if(page == 0) {
			mLastDtm = 0;
		}
		
		JSONObject body = new JSONObject();
		try {
			body.put("userId", mUserId);
			body.put("page", page);
			// lastDtm is 0 for page 0; after that it is the loginDtmLong of the last item
			// received.
			body.put("lastDtm", mLastDtm);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String bodyStr = body.toString();
		
		if (refresh) {
			setLoading(true);
		}

		// With refresh false and mustClicked true, no request is sent and the loading state is
		// cleared at once.
		if (!mustClicked || refresh) {
			AutoLoginRequest request = new AutoLoginRequest(
				UserStoryPopupActivity.this,
				Request.Method.POST,
				getUrl(mKind),
				bodyStr,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String json) {
						if (callback != null) callback.run();

						List<AccountStory> list = null;
						try {
							Gson gson = new Gson();
							Type typeOfT = new TypeToken<List<AccountStory>>() {}.getType();
							list = gson.fromJson(json, typeOfT);
						} catch (Exception e) {
							mIsLoading = false;
							setLoading(false);
						}
						
						if (page == 0) {
							// On the first page, an empty reply, including the literal text false,
							// stops paging, clears the items and shows the empty message.
							if (list == null || list.isEmpty() || "false".equals(json)) {//Empty list
								adapter.setHasMoreItemsEnd(false);
								adapter.setItems(null);
								setEmptyInfoText(list == null || list.isEmpty() || "false".equals(json));
								adapter.notifyDataSetChanged();
							} else {
								mListEndProgress.setVisibility(View.VISIBLE);
								adapter.setItems(list);
								mListView.setAdapter(adapter);
								mLastDtm = list.get(list.size() - 1).loginDtmLong;
							}
						} else {
							// On later pages, an empty or unparsable reply ends paging and hides
							// the footer spinner.
							if (list == null || list.isEmpty()) {//No More Items
								adapter.setHasMoreItemsEnd(false);
								mListEndProgress.setVisibility(View.GONE);
							} else {
								adapter.addItems(list);
								mLastDtm = list.get(list.size() - 1).loginDtmLong;
							}
						}
						
						// Advanced after every successful response, even an empty one, so the
						// first load leaves it at 1 for the next close-to-end request.
						mCurrentPage++;
						setLoading(false);
						mIsLoading = false;
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
						mIsLoading = false;

						Toast.makeText(getApplication(),
								R.string.network_unstable, Toast.LENGTH_LONG).show();

						// On failure the list loses its adapter after the network toast.
						mListView.setAdapter(null);
					}
				}
			);

			((TalkApp) getApplication()).getRequestQueue().add(request);
		} else {
			setLoading(false);
			mIsLoading = false;
		}
	}
	
	private void setLoading(boolean isLoading) {
		// The progress bar and the list are shown in turn, never together.
		mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}
	
	private void setEmptyInfoText(boolean isEmpty) {
		if(!isEmpty) {
			mListView.setVisibility(View.VISIBLE);
			mInfoTextView.setVisibility(View.GONE);
			setLoading(false);
		} else {
			setLoading(false);

			mListView.setVisibility(View.GONE);
			mInfoTextView.setVisibility(View.VISIBLE);
			mInfoTextView.setText(null);
			mInfoTextView.setText(R.string.empty_friends);
		}
	}
	
	private void setPopupTitle() {
		String title = "";
		switch (mKind) {
		case R.id.friends:
			title = getString(R.string.friends);
			break;
		case R.id.following:
			title = getString(R.string.following);
			break;
		case R.id.followers:
			title = getString(R.string.followers);
			break;
		case R.id.penpal:
			title = getString(R.string.penpal);
			break;
		}
		
		mTitle.setText(String.format(FORMAT_DETAIL_COUNT,
				mUserName, title, mCount));
	}
	
	/**
	 * Maps each kind id and its matching *_box id to one of the four endpoints; any other id
	 * returns null.
	 */
	private String getUrl(int mode) {
		String result = null;
		switch (mode) {
		// Friend
		case R.id.friends:
		case R.id.friend_box:
			result = URL_FRIEND_LIST;
			break;

		// Penpal
		case R.id.penpal:
		case R.id.penpal_box:
			result = URL_PENPAL_LIST;
			break;

		// Followers
		case R.id.followers:
		case R.id.follow_box:
			result = URL_FOLLOWER_LIST;
			break;

		// Following
		case R.id.following:
		case R.id.following_box:
			result = URL_FOLLOWING_LIST;
			break;
		}
		return result;
	}
}
