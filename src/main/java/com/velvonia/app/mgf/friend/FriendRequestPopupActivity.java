/*
 * Shows a slide-to-close popup that lists one of three friend lists: pending requests, new friends
 * from contacts, or people you may know. The "tab" intent extra picks the list, which is fetched
 * with a POST through the app's Volley request queue and parsed by Gson into
 * FriendshipPopupSummary items. Row buttons in the adapter call back into this activity; each
 * action sends one POST (adds first pass a confirm dialog) and, on a "true" reply, reloads the
 * list and sets mIsDataChanged. Tab counts start from intent extras, are overwritten with each
 * reloaded list's size, and are returned as result extras when the popup closes by back or slider.
 */
package com.velvonia.app.mgf.friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter.OnAcceptClickedListener;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter.OnAddFriendClickListener;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter.OnHideFriendClickListener;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter.OnHideMayFriendClickListener;
import com.velvonia.app.mgf.adapter.FriendRequestPopupAdapter.OnRejectClickedListener;
import com.velvonia.app.mgf.data.FriendshipPopupSummary;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.story.VerticalSliderLayout.OnSliderClosedListener;
import com.velvonia.app.mgf.story.VerticalSliderLayout.OnSliderTouchedListener;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all five adapter callback interfaces so one adapter can route accept, reject, add,
 * hide and hide-may-know taps from any row to this activity.
 */
public class FriendRequestPopupActivity extends Activity implements OnAcceptClickedListener,
        OnRejectClickedListener, OnAddFriendClickListener, OnHideFriendClickListener , OnHideMayFriendClickListener {
	
	
	
	private VerticalSliderLayout mSlider;
	private ListView mListView;
	private TextView mInfoTextView;
	private TextView mTab;
	private ProgressBar mProgress;	
	private ProgressBar mListEndProgress;
	private FriendRequestPopupAdapter adapter;
	
	/**
	 * Set to true only inside the reload callback after a successful action; decides whether close
	 * paths return RESULT_OK with counts.
	 */
	private boolean mIsDataChanged = false;
	/**
	 * True while a list fetch is in flight; both scroll checks report false while it is set, so
	 * slider drags are not blocked by a list that is being replaced.
	 */
	private boolean mIsLoading = false;
	/**
	 * Only 1 and 2 are tested explicitly; any other value, including the default 0, takes the
	 * may-know branches everywhere.
	 */
	private int mCurrentTab;
	/**
	 * Counts for the three tabs; only the current tab's count is changed after a reload, the other
	 * two pass back unchanged.
	 */
	private int mFriendRequestCount = 0;
	private int mNewFriendCount = 0;
	private int mFriendMayKnowCount = 0;
	
	public static final int TAB_FRIEND_REQUEST = 1;
	public static final int TAB_NEW_FRIEND = 2;
	public static final int TAB_FRIEND_MAY_KNOW = 3;
	/**
	 * List endpoints, one per tab, chosen in refreshListView.
	 */
	private static final String URL_ADD_FRIEND = "https://lb.talkserver.example:9002/fs/anytalk/friend/request/list";
	private static final String URL_NEW_FRIEND = "https://lb.talkserver.example:9002/fs/contact/all/friend/list";
	private static final String URL_FRIEND_MAY_KNOW = "https://lb.talkserver.example:9002/fs/anytalk/friend/may/list";
	/**
	 * Action endpoints for the accept, reject and hide-may-know buttons.
	 */
	private static final String URL_ACCEPT_FRIEND = "https://lb.talkserver.example:9002/fs/anytalk/friend/request/accept";
	private static final String URL_REJECT_FRIEND = "https://lb.talkserver.example:9002/fs/friend/request/reject";
	private static final String URL_REJECT_MAY_FRIEND = "https://lb.talkserver.example:9002/fs/anytalk/friend/may/hide";
	/**
	 * Per-source add and hide endpoints, picked by the row type: "F" and "P" select their own URL,
	 * any other type gets the Google one.
	 */
	private static final String URL_ADD_FACEBOOK_FRIEND = "https://lb.talkserver.example:9002/fs/contact/facebook/friend/add";
	private static final String URL_ADD_GOOGLE_FRIEND = "https://lb.talkserver.example:9002/fs/contact/google/friend/add";
	private static final String URL_ADD_CONTACTS_FRIEND = "https://lb.talkserver.example:9002/fs/contact/phone/friend/add";
	private static final String URL_HIDE_FACEBOOK_FRIEND = "https://lb.talkserver.example:9002/fs/contact/facebook/friend/delete";
	private static final String URL_HIDE_GOOGLE_FRIEND = "https://lb.talkserver.example:9002/fs/contact/google/friend/delete";
	private static final String URL_HIDE_CONTACTS_FRIEND = "https://lb.talkserver.example:9002/fs/contact/phone/friend/delete";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_popup);
		Intent intent = getIntent();		
		// A missing "tab" extra yields 0, which behaves as the may-know tab.
		mCurrentTab = intent.getIntExtra("tab", 0);
		mFriendRequestCount = intent.getIntExtra("requestCount", 0);
		mNewFriendCount = intent.getIntExtra("newFriendCount", 0);
		mFriendMayKnowCount = intent.getIntExtra("friendMayKnowCount",0);
		mSlider = (VerticalSliderLayout)findViewById(R.id.slider);
		mListView = (ListView)findViewById(R.id.list);
		mProgress = (ProgressBar)findViewById(R.id.progress);
		mInfoTextView = (TextView)findViewById(R.id.info_text);
		mTab = (TextView)findViewById(R.id.friend_tab);
		mListEndProgress = new ProgressBar(this);
		mListEndProgress .setVisibility(View.GONE);
		// The activity is registered as every listener, so the adapter needs nothing else to
		// trigger server actions.
		adapter = new FriendRequestPopupAdapter(this);
		adapter.setOnAcceptClickListener(this);
		adapter.setOnRejectClickListener(this);
		adapter.setOnFriendAddClickListener(this);
		adapter.setOnFriendHideClickListener(this);
		adapter.setOnHideMayFriendClickListener(this);
		mListView.setAdapter(adapter);
		
		// initTab runs before the fetch so the label shows the count passed in the intent until
		// the response replaces it.
		initSlider();
		initTab();
		// showLoading true forces a request whatever reloadOnly is, and hides the list behind the
		// spinner until the reply.
		refreshListView(true, false, null);

	}
	
	@Override
	public void onBackPressed(){
		// Without a change no result is set, so the caller receives the Activity default of
		// RESULT_CANCELED and keeps its own counts.
		if(mIsDataChanged){
			Intent intent = new Intent();
			intent.putExtra("requestCount", mFriendRequestCount);
			intent.putExtra("newFriendCount", mNewFriendCount);
			intent.putExtra("friendMayKnowCount", mFriendMayKnowCount);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	private void initSlider() {
		mSlider.setOnSliderClosedListener(new OnSliderClosedListener() {
			@Override
			public void onSliderClosed(VerticalSliderLayout layout) {
				// Mirrors onBackPressed so closing by slider and by back return the same result.
				if(mIsDataChanged){
					Intent intent = new Intent();
					intent.putExtra("requestCount", mFriendRequestCount);
					intent.putExtra("newFriendCount", mNewFriendCount);
					intent.putExtra("friendMayKnowCount", mFriendMayKnowCount);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		mSlider.setOnSliderTouchedListener(new OnSliderTouchedListener() {
			@Override
			public boolean onSliderTouched(VerticalSliderLayout layout, int direction) {
				// Moves of magnitude 10 or less are ignored. For direction 25 with the list at its
				// top, isListScrollUpAvailable is false, so moveable is true, the slider is
				// unfixed and the touch is taken; if the list could still scroll up, the slider is
				// fixed and the list keeps the gesture.
				if(Math.abs(direction) > 10){
					boolean moveable = (direction > 0) ? 
							!isListScrollUpAvailable() : 
							!isListScrollDownAvailable();
					layout.setSliderFixed(!moveable);
					return moveable;
				}
				return false;
			}
		});
	}
	
	/**
	 * The list counts as scrolled away from its top when the first visible row is not row 0 or row
	 * 0 is partly above the view. Any exception, such as no child laid out yet, falls through to
	 * false.
	 */
	private boolean isListScrollUpAvailable(){
		if(mIsLoading)
			return false;
		try{
			if(mListView.getCount() != 0){
				return (mListView.getFirstVisiblePosition() != 0) 
						|| (mListView.getChildAt(0).getTop() < 0);
			}	
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * Same test at the bottom: the last row is not visible, or the last child extends past the
	 * list's height.
	 */
	private boolean isListScrollDownAvailable(){
		if(mIsLoading)
			return false;
		try{
			if(mListView.getCount() != 0){
				return (mListView.getLastVisiblePosition() != mListView.getCount() - 1) 
						|| (mListView.getChildAt(mListView.getChildCount() - 1)
								.getBottom() > mListView.getHeight());
			}	
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * showLoading shows the spinner; with reloadOnly true and showLoading false no request is sent
	 * and loading is simply cleared. The callback runs first when a reply arrives, before parsing,
	 * so action callbacks fire even if the reply is empty or malformed.
	 */
	private void refreshListView(boolean showLoading, final boolean reloadOnly, final Runnable callback){
		// The lock covers only building and queueing the request; the reply handlers run later,
		// outside it.
		synchronized(this){
			mIsLoading  = true;
			if(showLoading)
				setLoading(true);
			if(!reloadOnly || showLoading){
				AutoLoginRequest request = new AutoLoginRequest(FriendRequestPopupActivity.this, Method.POST, 
						(mCurrentTab == TAB_FRIEND_REQUEST) ?  URL_ADD_FRIEND :  
							(mCurrentTab == TAB_NEW_FRIEND)  ? URL_NEW_FRIEND : URL_FRIEND_MAY_KNOW, null,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Runs before the loading state is reset below, so its
							// setLoading(false) and flag are applied on every successful reply.
							if(callback != null)
								callback.run();
								
							List<FriendshipPopupSummary> requests = null;
							// A parse failure leaves requests null, which the next lines handle as
							// an empty list.
							try{
								Type listType = new TypeToken<List<FriendshipPopupSummary>>(){}.getType();
								requests = new Gson().fromJson(response, listType);
							}catch(Exception e){
								mIsLoading  = false;
								setLoading(false);
							}	
							
							// An empty list, a null result or the literal reply "false" all show
							// the empty message and end loading.
							setEmptyInfoText(requests == null || requests.isEmpty() || "false".equals(response));
							if(requests == null || requests.isEmpty() || "false".equals(response)){
									if(mCurrentTab == TAB_FRIEND_REQUEST){
										mFriendRequestCount = 0;
										mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendRequestCount), getString(R.string.friend_request_tab))));													
									}else if(mCurrentTab == TAB_NEW_FRIEND){
										mNewFriendCount = 0;
										mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mNewFriendCount), getString(R.string.friend_new))));												
									}else{
										mFriendMayKnowCount = 0;
										mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendMayKnowCount), getString(R.string.friend_you_may_know))));
									}
									// Empty case: the current tab's count is zeroed, its label
									// redrawn as "0", and the adapter is cleared before returning.
									adapter.setHasMoreItemsEnd(false);
									adapter.setItems(null);
									adapter.notifyDataSetChanged();
								return;
							}
							// For example, a reply with 3 items sets the current count to 3 and
							// the label to a bold "3" followed by the tab's string.
							if(mCurrentTab == TAB_FRIEND_REQUEST){
								mFriendRequestCount = requests.size();
								mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendRequestCount), getString(R.string.friend_request_tab))));
							}else if(mCurrentTab == TAB_NEW_FRIEND){
								mNewFriendCount = requests.size();
								mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mNewFriendCount), getString(R.string.friend_new))));													
							}else{
								mFriendMayKnowCount = requests.size();
								mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendMayKnowCount), getString(R.string.friend_you_may_know))));
							}
							adapter.setTab(mCurrentTab);
							adapter.setItems(requests);
							// Reattaching the adapter redraws the list from its new items and also
							// resets its scroll position.
							mListView.setAdapter(adapter);
							setLoading(false);
							mIsLoading = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							setLoading(false);
							mIsLoading = false;
							Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG)
							.show();
							// On a network error the list is detached, so it shows nothing until
							// the next successful reload.
							mListView.setAdapter(null);
						}
					});
				TalkApp app = (TalkApp)getApplication();
				app.getRequestQueue().add(request);
			}else{
				setLoading(false);
				mIsLoading = false;
			}
		}
	}
	
	/**
	 * The spinner and the list are never visible together; the info text is left to
	 * setEmptyInfoText.
	 */
	private void setLoading(boolean isLoading){
		mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);			
	}
	
	/**
	 * Both branches end loading; in the empty branch setLoading(false) first makes the list
	 * visible, so it must be hidden again afterwards for the info text to show alone.
	 */
	private void setEmptyInfoText(boolean isEmpty){
		if(isEmpty){
			setLoading(false);
			mIsLoading = false;
			mListView.setVisibility(View.GONE);
			mInfoTextView.setVisibility(View.VISIBLE);
			mInfoTextView.setText(null);
			mInfoTextView.setText(R.string.empty_friends);
		}else{
			mListView.setVisibility(View.VISIBLE);
			mInfoTextView.setVisibility(View.GONE);			
			setLoading(false);
			mIsLoading = false;
		}
	}
	
	/**
	 * Builds the label from the intent count alone, before any server data arrives, and marks the
	 * tab view selected.
	 */
	private void initTab(){		
		if(mCurrentTab == TAB_FRIEND_REQUEST){
			mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendRequestCount), getString(R.string.friend_request_tab))));
		}else if(mCurrentTab == TAB_NEW_FRIEND){
			mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mNewFriendCount), getString(R.string.friend_new))));	
		}else {
			mTab.setText(Html.fromHtml(String.format("<b>%s</b> %s", String.valueOf(mFriendMayKnowCount), getString(R.string.friend_you_may_know))));	
		}
		mTab.setSelected(true);
	}
	

	/**
	 * Sends the id under "friendId"; the spinner stays up until the reload's callback or a failure
	 * clears it.
	 */
	@Override
	public void onAcceptClicked(long friendId) {		
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("friendId", friendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(
			FriendRequestPopupActivity.this, 
			Method.POST,
			URL_ACCEPT_FRIEND,
			params.toString(),
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Boolean.parseBoolean is true only for "true" in any letter case; any other
					// reply shows request_failed.
					if(Boolean.parseBoolean(response)){
						// Reloads the current tab without a spinner so the accepted row disappears
						// and the count shrinks; the change flag is set only once that reply
						// arrives.
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {							
								setLoading(false);									
								mIsDataChanged = true;
							}
						});
					}else{
						Toast.makeText(FriendRequestPopupActivity.this, R.string.request_failed, 
								Toast.LENGTH_LONG).show();
						setLoading(false);
					}				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					setLoading(false);
					Toast.makeText(FriendRequestPopupActivity.this, R.string.network_unstable, 
							Toast.LENGTH_LONG).show();
				}
			});
		TalkApp application = (TalkApp)getApplication();
		application.getRequestQueue().add(request);
	}
	

	/**
	 * Asks for confirmation first; only OK calls addFriend, and cancel sends nothing.
	 */
	@Override
	public void onFriendAddClicked(final long userId, final String type) {
		TalkDialog.Builder builder = new TalkDialog.Builder(this);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_make_friends);
		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addFriend(userId , type );
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();		
	}
	
	/**
	 * Picks the hide URL from the row type, so type must be non-null because equals is called on
	 * it.
	 */
	@Override
	public void onHideFriendClicked(final long userId, final String type) {
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("friendId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(
			FriendRequestPopupActivity.this, 
			Method.POST,
			(type.equals("F")) ? URL_HIDE_FACEBOOK_FRIEND : (type.equals("P")) ? URL_HIDE_CONTACTS_FRIEND : URL_HIDE_GOOGLE_FRIEND,
			params.toString(),
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(Boolean.parseBoolean(response)){
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {							
								setLoading(false);
								mIsDataChanged = true;
							}
						});
					}else{
						Toast.makeText(FriendRequestPopupActivity.this, R.string.request_failed, 
								Toast.LENGTH_LONG).show();
						setLoading(false);
					}				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					setLoading(false);
					Toast.makeText(FriendRequestPopupActivity.this, R.string.network_unstable, 
							Toast.LENGTH_LONG).show();
				}
			});
		TalkApp application = (TalkApp)getApplication();
		application.getRequestQueue().add(request);
		
	}

	@Override
	public void onRejectClicked(long userId) {
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(
			FriendRequestPopupActivity.this, 
			Method.POST,
			URL_REJECT_FRIEND,
			params.toString(),
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(Boolean.parseBoolean(response)){
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								mIsDataChanged = true;
							}
						});	
					}else{
						Toast.makeText(FriendRequestPopupActivity.this, R.string.request_failed, 
								Toast.LENGTH_LONG).show();
						setLoading(false);
					}				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					setLoading(false);
					Toast.makeText(FriendRequestPopupActivity.this, R.string.network_unstable, 
							Toast.LENGTH_LONG).show();
				}
			});
		TalkApp application = (TalkApp)getApplication();
		application.getRequestQueue().add(request);
	}
	
	@Override
	public void onHideMayFriendClicked(long userId) {
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(
			FriendRequestPopupActivity.this, 
			Method.POST,
			URL_REJECT_MAY_FRIEND,
			params.toString(),
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(Boolean.parseBoolean(response)){
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {
								setLoading(false);
								mIsDataChanged = true;
							}
						});	
					}else{
						Toast.makeText(FriendRequestPopupActivity.this, R.string.request_failed, 
								Toast.LENGTH_LONG).show();
						setLoading(false);
					}				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					setLoading(false);
					Toast.makeText(FriendRequestPopupActivity.this, R.string.network_unstable, 
							Toast.LENGTH_LONG).show();
				}
			});
		TalkApp application = (TalkApp)getApplication();
		application.getRequestQueue().add(request);
	}
	/**
	 * Called only after the confirm dialog; sends "friendId" to the add URL matching the type
	 * ("F", "P", or Google otherwise), then reloads on success.
	 */
	private void addFriend(long userId, final String type) {
		setLoading(true);
		JSONObject params = new JSONObject();
		try {
			params.put("friendId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(
			FriendRequestPopupActivity.this, 
			Method.POST,
			(type.equals("F")) ? URL_ADD_FACEBOOK_FRIEND : (type.equals("P")) ? URL_ADD_CONTACTS_FRIEND : URL_ADD_GOOGLE_FRIEND,
			params.toString(),
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if(Boolean.parseBoolean(response)){
						refreshListView(false, false, new Runnable() {
							@Override
							public void run() {							
								setLoading(false);
								mIsDataChanged = true;
							}
						});
					}else{
						Toast.makeText(FriendRequestPopupActivity.this, R.string.request_failed, 
								Toast.LENGTH_LONG).show();
						setLoading(false);
					}				
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					setLoading(false);
					Toast.makeText(FriendRequestPopupActivity.this, R.string.network_unstable, 
							Toast.LENGTH_LONG).show();
				}
			});
		TalkApp application = (TalkApp)getApplication();
		application.getRequestQueue().add(request);
	}
}
