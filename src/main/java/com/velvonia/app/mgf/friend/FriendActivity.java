package com.velvonia.app.mgf.friend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;

/**
 * Hosts FriendshipFragment outside the main screen, opened on the friends tab.
 */
public class FriendActivity extends TalkActionBarActivity {

	private FriendshipFragment mFriendshipFragment;
	private AdContainer mAdContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		mAdContainer = (AdContainer) findViewById(R.id.ad_container);

		getSupportActionBar().setTitle(R.string.friendship);

		mFriendshipFragment = new FriendshipFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mFriendshipFragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdContainer != null) {
			mAdContainer.destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdContainer != null) {
			mAdContainer.handleResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdContainer != null) {
			mAdContainer.handlePause();
		}
	}
}
