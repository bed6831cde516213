package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velvonia.app.mgf.FragmentHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Shows one story through StoryListFragment in its single-story mode. A delete inside the fragment
 * returns RESULT_OK with storyCd and closes this screen.
 */
public class StoryDetailActivity extends FragmentHostActivity {

	public StoryDetailActivity() {
		super(R.string.open_story);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long storyCode = intent != null ? intent.getLongExtra("storyCode", -1) : -1;
		if (storyCode == -1) {
			Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The code must be set before the fragment creates its view.
		StoryListFragment fragment = new StoryListFragment();
		fragment.setStoryCode(storyCode);
		host(fragment);
	}
}
