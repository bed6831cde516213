package com.velvonia.app.mgf;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen that shows one fragment in activity_story under a toolbar with an up arrow and an ad.
 */
public abstract class FragmentHostActivity extends TalkActionBarActivity {

	private AdContainer mAdContainer;

	/** Lays the screen out, titled title, with fragment in its container. */
	protected void host(int title, Fragment fragment) {
		setContentView(R.layout.activity_story);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		mAdContainer = (AdContainer) findViewById(R.id.ad_container);

		getSupportActionBar().setTitle(title);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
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
