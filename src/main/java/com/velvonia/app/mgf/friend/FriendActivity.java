package com.velvonia.app.mgf.friend;

import android.os.Bundle;

import com.velvonia.app.mgf.FragmentHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Hosts FriendshipFragment outside the main screen, opened on the friends tab.
 */
public class FriendActivity extends FragmentHostActivity {

	public FriendActivity() {
		super(R.string.friendship);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host(new FriendshipFragment());
	}
}
