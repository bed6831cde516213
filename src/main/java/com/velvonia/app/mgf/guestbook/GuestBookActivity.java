package com.velvonia.app.mgf.guestbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;

/**
 * Shows one guestbook entry through GuestbookFragment in its single-entry mode.
 */
public class GuestBookActivity extends TalkActionBarActivity {

	private GuestbookFragment mGuestbookFragment;
	private AdContainer mAdContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long guestBookCd = intent != null ? intent.getLongExtra("guestBookCd", -1) : -1;
		if (guestBookCd == -1) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		setContentView(R.layout.activity_story);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		mAdContainer = (AdContainer) findViewById(R.id.ad_container);

		getSupportActionBar().setTitle(R.string.story_guestbook_label);

		Bundle args = new Bundle();
		args.putLong("userId", intent.getLongExtra("hostUserId", -1));
		// The code must be set before the fragment creates its view.
		mGuestbookFragment = new GuestbookFragment();
		mGuestbookFragment.setArguments(args);
		mGuestbookFragment.setguestbookCd(guestBookCd);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, mGuestbookFragment)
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
