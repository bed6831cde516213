/*
 * Shows the open chat screen: an OpenChatFragment inside R.layout.activity_story, with the toolbar
 * as action bar titled R.string.open_chat. It passes resume, pause and destroy on to an optional
 * AdContainer. A fresh start adds the fragment, and a recreated activity finds the existing one in
 * R.id.container again. The up arrow and the back key both finish the activity.
 */
package com.velvonia.app.mgf.chat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;

/**
 * 오픈챗팅방 액티비티
 */

public class OpenChatActivity extends TalkActionBarActivity {
	private OpenChatFragment mOpendChatFragment;
	private AdContainer mAdContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// The toolbar becomes the action bar only if the layout has one.
		if(toolbar !=null){
			setSupportActionBar(toolbar);
		}
		mAdContainer = (AdContainer) findViewById(R.id.ad_container);

		// 타이틀 설정
		getSupportActionBar().setTitle(R.string.open_chat);

		// A fresh start places a new fragment in R.id.container; a restored one keeps the existing fragment.
		if (savedInstanceState == null) {
			mOpendChatFragment = new OpenChatFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.container,  mOpendChatFragment).commit();
		} else {
			mOpendChatFragment = (OpenChatFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	/**
	 * No menu items are added here; the method only turns on the up arrow with the ic_ab_back
	 * icon, and returning true lets the menu show.
	 */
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
		int itemId = item.getItemId();
		switch(itemId)
		{
			case android.R.id.home:
			{
				finish();
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back ends the activity directly instead of running the default back handling.
		finish();
	}

	public void setTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	public void initMenu() {
		// Invalidating makes the framework call onCreateOptionsMenu again.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// findViewById gives null when the layout has no R.id.ad_container, so each lifecycle
		// hand-off checks first.
		if(mAdContainer != null) {
			mAdContainer.destroy();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAdContainer != null) {
			mAdContainer.handleResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mAdContainer != null) {
			mAdContainer.handlePause();
		}
	}
}
