package com.velvonia.app.mgf.friend;

import android.os.Bundle;

import com.velvonia.app.mgf.FragmentHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Hosts InviteFragment, which invites the phone's contacts by text.
 */
public class InviteActivity extends FragmentHostActivity {

	public InviteActivity() {
		super(R.string.recommend);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		host(new InviteFragment());
	}
}
