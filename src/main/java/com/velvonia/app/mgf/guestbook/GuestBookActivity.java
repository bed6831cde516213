package com.velvonia.app.mgf.guestbook;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velvonia.app.mgf.FragmentHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Shows one guestbook entry through GuestbookFragment in its single-entry mode.
 */
public class GuestBookActivity extends FragmentHostActivity {

	public GuestBookActivity() {
		super(R.string.story_guestbook_label);
	}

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

		Bundle args = new Bundle();
		args.putLong("userId", intent.getLongExtra("hostUserId", -1));
		// The code must be set before the fragment creates its view.
		GuestbookFragment fragment = new GuestbookFragment();
		fragment.setArguments(args);
		fragment.setguestbookCd(guestBookCd);
		host(fragment);
	}
}
