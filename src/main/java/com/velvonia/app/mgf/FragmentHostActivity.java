package com.velvonia.app.mgf;

import android.support.v4.app.Fragment;

/**
 * A screen that shows one fragment in activity_story under a toolbar with an up arrow and an ad.
 */
public abstract class FragmentHostActivity extends ToolbarActivity {

	private AdContainer mAdContainer;

	protected FragmentHostActivity(int title) {
		super(title);
	}

	/** Lays the screen out with fragment in its container. */
	protected void host(Fragment fragment) {
		setContentWithToolbar(R.layout.activity_story);
		mAdContainer = (AdContainer) findViewById(R.id.ad_container);

		getSupportActionBar().setTitle(mTitle);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.commit();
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
