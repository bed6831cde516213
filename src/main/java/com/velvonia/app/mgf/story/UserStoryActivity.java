/*
 * Shows another user's story page by hosting a UserStoryFragment. Before that, it sends away a
 * missing id, one excluded account and the viewer's own id, which opens MyPageActivity instead.
 * onCreate may also launch a full-screen ad, logs a screen view to two analytics services, and
 * passes intent extras on to the fragment as arguments. setUserInfo stores a profile and rebuilds
 * the options menu, so the block item can read its block flag. The ad container follows the
 * activity's resume, pause and destroy callbacks.
 */
package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.FullScreenAdActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.util.FbAnalyticsUtil;
import com.velvonia.app.mgf.util.Pref;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserStoryActivity extends TalkActionBarActivity {

	public static final String EXTRA_KEY_USER_ID = "userId";
	public static final String EXTRA_KEY_RECOMMENDED = "recommended";
	public static final String EXTRA_KEY_FINISH_IF_CHAT_CLICKED = "finish_if_chat_clicked";

	private AccountStory mAccountStory;
	private UserStoryFragment mUserStoryFragment;

	private Tracker mTracker;

	private AdContainer mAdContainer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// A missing extra reads as -1. That is treated as an error: a toast is shown and the
		// activity closes before any layout is set.
		Long userId = intent.getLongExtra(EXTRA_KEY_USER_ID, -1);
		boolean recommended = intent.getBooleanExtra(EXTRA_KEY_RECOMMENDED, false);

		if (userId == -1) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		if (userId.equals(574886L)) {// This account has no story page
			finish();
			return;
		}
		
		setContentView(R.layout.activity_story);

		// This runs before the own-profile check below, so opening one's own page still counts
		// toward the ad counter.
		addFullScreenAd();
		
		// add Action Bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Obtain the shared Tracker instance.
		TalkApp application = (TalkApp) getApplication();
		mTracker = application.getTracker();
		if (mTracker == null) {
			mTracker = application.getTracker();
		}
		mTracker.setScreenName("PAGE : " + UserStoryFragment.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		FbAnalyticsUtil.getInstance().logEvent("PAGE : ", UserStoryFragment.class.getSimpleName());
		
		mAdContainer = (AdContainer)findViewById(R.id.ad_container);
		
		// Viewing the signed-in account's own id redirects to MyPageActivity and closes this
		// screen.
		if(userId.equals(Account.getSavedAccount(this).userId)) {
			Intent myPage = new Intent(this, MyPageActivity.class);
			startActivity(myPage);
			finish();
			return;
		}
		
		// Placeholder title, replaced when setTitle is called.
		getSupportActionBar().setTitle(R.string.loading);
		Bundle param = new Bundle();
		// contentTab defaults to 1 and itemId to 0 when the launching intent omits them.
		param.putInt("contentTab", intent.getIntExtra("contentTab", 1));
		param.putLong("itemId", intent.getLongExtra("itemId", 0));
		param.putBoolean("recommendedPartner", recommended);
		mUserStoryFragment = new UserStoryFragment();
		mUserStoryFragment.setArguments(param);
		mUserStoryFragment.setUser(userId);
		mUserStoryFragment.setFinishIfChatClicked(intent.getBooleanExtra(EXTRA_KEY_FINISH_IF_CHAT_CLICKED, false));
		
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, mUserStoryFragment)
			.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		getMenuInflater().inflate(R.menu.user_page, menu);

		// Until setUserInfo supplies a profile, the block item keeps its title from the menu
		// resource. After that, a block flag of Y in any case shows unblock, and any other value
		// shows block.
		if(mAccountStory != null && mAccountStory.blockYn != null) {
			MenuItem blockMenu = menu.findItem(R.id.action_user_block);
			blockMenu.setTitle(
					"Y".equalsIgnoreCase(mAccountStory.blockYn) ?
							R.string.unblock : R.string.block);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
	
			case R.id.action_user_block:
				// Returning false while the profile or its block flag is still unknown leaves the
				// selection unhandled.
				if(mAccountStory == null) {
					return false;
				} else if(mAccountStory.blockYn == null) {
					return false;
				} else if("Y".equalsIgnoreCase(mAccountStory.blockYn)){
					mUserStoryFragment.doUnblock(mAccountStory.userId);
				} else {
					mUserStoryFragment.askBlockUser(mAccountStory.userId, mAccountStory.name);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void setTitle(String title){
		getSupportActionBar().setTitle(title);
	}
	
	public void initMenu(){
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ad container stays null when onCreate returned early, which is why these lifecycle
		// methods check it.
		if(mAdContainer != null) mAdContainer.destroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mAdContainer != null) mAdContainer.handleResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mAdContainer != null) mAdContainer.handlePause();
	}
	
	public void setUserInfo(AccountStory accountStory){
		mAccountStory = accountStory;
		initMenu();
	}

	/**
	 * Shows a full-screen ad on every limit-th page open for non-premium users, counted in a
	 * preference that starts at 1. With limit 3, counts 1 and 2 are saved as 2 and 3. At count 3,
	 * 3 % 3 == 0 launches the ad and resets the count to 1. A limit of zero or less never shows
	 * the ad and only increments the count.
	 */
	private void addFullScreenAd(){
		if ("Y".equalsIgnoreCase(Account.getSavedAccount(this).membershipYn)) {
			return;// Premium user
		}
		
		int count = (Integer) Pref.load(this, "pref_key_int_full_ad_count", 1);
		int limit = Account.getSavedAccount(this).limitUserPageCnt;
		if (limit > 0 && count % limit == 0) {
			Intent fullad = new Intent(this, FullScreenAdActivity.class);
			startActivity(fullad);
			Pref.save(this, "pref_key_int_full_ad_count", 1);
		} else Pref.save(this, "pref_key_int_full_ad_count", count + 1);
	}
	
}
