/*
 * Shows a three-page pen-pal screen (partner, inbox, sent messages), where a custom TabView and a
 * ViewPager each drive the other's selection. onViewCreated reads the optional "userId" and
 * "tabPositionSecondary" arguments, then builds the adapter, which creates one
 * ExchangePenpalMessageTabContentFragment per page and passes that user id into each one. Results
 * from other screens come back through onActivityResult, which switches pages and refreshes the
 * affected lists via setPage or refreshListView.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TabView;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.google.common.collect.Maps;

import java.util.Map;

public class ExchangePenpalFragment extends MainFragment implements View.OnClickListener {
	/**
	 * Set in onAttach and used for resources, colours and the activity casts, so any use before
	 * attach sees null.
	 */
	private Context mContext;

	public static final int TAB_PARTNER = 0;
	public static final int TAB_INBOX = 1;
	public static final int TAB_SENTMESSAGE = 2;

	/**
	 * Page the screen opens on; stays 0 unless the arguments carry a non-negative
	 * "tabPositionSecondary".
	 */
	private int mInitTabPosition = 0;

	private View mView;
	private View mProgress;
	private ViewPager mViewPager;
	private PenpalPagerAdapter mAdapter;

	//	요청한 사용자
	private String mAcceptUserId = "";

	public ExchangePenpalMessageTabContentFragment mTabPenpal;
	public ExchangePenpalMessageTabContentFragment mTabInBox;
	public ExchangePenpalMessageTabContentFragment mTabSentMessage;
	/**
	 * Filled only when the adapter's getItem runs for a position, so setPage can refresh only
	 * pages already handed out.
	 */
	private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;
		// The section title is set only when this fragment is not nested in NewMyPageFragment;
		// that path casts the context to MainActivity, so any other host activity throws
		// ClassCastException.
		if (getParentFragment() == null || !(getParentFragment() instanceof NewMyPageFragment)) {
			((MainActivity) context).onSectionAttached(mContext.getString(R.string.penpal));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_exchange_penpal, null);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle b = getArguments();
		if (b != null) {
			mAcceptUserId = b.getString("userId");
		}

		mView = view;

		mProgress = view.findViewById(R.id.progress);

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mAdapter = new PenpalPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mInitTabPosition);
		// With three pages, a limit of 3 keeps every page alive, so the fragments stored in the
		// outer fields remain in use.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TabView rivs = (TabView) view.findViewById(R.id.tabview);
				rivs.selectTab(position);

				if (mContext instanceof AppCompatActivity) {
					((AppCompatActivity) mContext).supportInvalidateOptionsMenu();
				}
			}
		});

		//		tab 위치 정보가 있으면
		if (b != null) {
			mAcceptUserId = b.getString("userId");
			// -1 marks an absent key; for example, a value of 2 makes the delayed selection below
			// open the sent-messages tab.
			int pos = b.getInt("tabPositionSecondary", -1);
			if (pos > -1) {
				mInitTabPosition = b.getInt("tabPositionSecondary", -1);
			}
		}

		initTab(view);

		// Runs 200 ms later, after initTab has added the tabs and set its listener, so
		// mInitTabPosition is read only after the arguments above have updated it.
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				TabView rivs = (TabView) view.findViewById(R.id.tabview);
				rivs.selectTab(mInitTabPosition);
			}
		}, 200);
	}

	private void initTab(View view) {
		TabView tabs = (TabView) view.findViewById(R.id.tabview);
		TabView.Tab tab = tabs.newTab();
		// getIdentifier looks up the drawable by name at runtime and returns 0 if no such drawable
		// exists, which leaves the tab without an icon.
		tab.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_penpal_sel", "drawable", mContext.getPackageName()), 0, 0, 0);
		tab.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
		tabs.addTab(tab);

		tab = tabs.newTab();
		tab.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_inbox", "drawable", mContext.getPackageName()), 0, 0, 0);
		tab.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
		tabs.addTab(tab);

		tab = tabs.newTab();
		tab.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_sentletter", "drawable", mContext.getPackageName()), 0, 0, 0);
		tab.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
		tabs.addTab(tab);

		// Tapping a tab moves the pager; the page listener above selects the matching tab in turn,
		// which keeps the two in step.
		tabs.setTabListener(new TabView.TabListener() {
			@Override
			public void onTabSelected(TabView.Tab tab, int position) {
				mViewPager.setCurrentItem(position);
			}

			@Override
			public void onTabUnselected(TabView.Tab tab, int position) {

			}

			@Override
			public void onTabReselected(TabView.Tab tab, int position) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	public void setLoading(boolean b) {
		// Shows either the progress view or the pager, never both at once.
		mProgress.setVisibility(b ? View.VISIBLE : View.GONE);
		mViewPager.setVisibility(b ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Request 120 refreshes both the sent and inbox lists, and moves to the sent tab first
			// only when the result carries isWrite=true.
			if (requestCode == 120) {
				ExchangePenpalMessageTabContentFragment friSent = (ExchangePenpalMessageTabContentFragment) mAdapter.getItem(TAB_SENTMESSAGE);//2
				ExchangePenpalMessageTabContentFragment friInbox = (ExchangePenpalMessageTabContentFragment) mAdapter.getItem(TAB_INBOX);//1

				if (data != null) {
					if (data.getBooleanExtra("isWrite", false)) {
						setPage(TAB_SENTMESSAGE);
					}
				}
				friSent.refreshListView(true, false, null);
				friInbox.refreshListView(true, false, null);

			} else if (requestCode == ExchangePenpalMessageTabContentFragment.REQ_CODE_WRITE_MESSAGE) {

				setPage(TAB_SENTMESSAGE);
				setPage(TAB_SENTMESSAGE);
				mTabSentMessage.refreshListView(true, false, null);

			} else if (requestCode == ExchangePenpalMessageTabContentFragment.REQ_CODE_REQUEST_PENPAL) {

				//	펜팔 탭의 요청 수를 갱신
				ExchangePenpalMessageTabContentFragment friRequest = (ExchangePenpalMessageTabContentFragment) mAdapter.getItem(TAB_PARTNER);//0
				if (data != null) {
					// If "cnt" is missing, the partner tab's request count is set to 0.
					int totalItem = data.getIntExtra("cnt", 0);
					friRequest.setRequestCount(totalItem);
					friRequest.refreshListView(true, false, null);
				}
			}

		}
	}


	/**
	 * Creates the three page fragments once and stores them in the outer fields, so getItem always
	 * returns the same instances.
	 */
	public class PenpalPagerAdapter extends FragmentStatePagerAdapter {

		public PenpalPagerAdapter(FragmentManager fm) {
			super(fm);
			mTabPenpal = new ExchangePenpalMessageTabContentFragment();
			Bundle b = new Bundle();
			b.putInt("tabPosition", TAB_PARTNER);
			b.putString("userId", mAcceptUserId);
			mTabPenpal.setArguments(b);


			mTabInBox = new ExchangePenpalMessageTabContentFragment();
			Bundle b2 = new Bundle();
			b2.putString("userId", mAcceptUserId);
			b2.putInt("tabPosition", TAB_INBOX);
			mTabInBox.setArguments(b2);


			mTabSentMessage = new ExchangePenpalMessageTabContentFragment();
			Bundle b3 = new Bundle();
			b3.putString("userId", mAcceptUserId);
			b3.putInt("tabPosition", TAB_SENTMESSAGE);
			mTabSentMessage.setArguments(b3);
		}

		@Override
		public int getCount() {
			// Fixed count matching TAB_PARTNER, TAB_INBOX and TAB_SENTMESSAGE (0 to 2).
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case TAB_PARTNER:
					mFragmentMap.put(position, mTabPenpal);
					return mTabPenpal;
				case TAB_INBOX:
					mFragmentMap.put(position, mTabInBox);
					return mTabInBox;
				case TAB_SENTMESSAGE:
					mFragmentMap.put(position, mTabSentMessage);
					return mTabSentMessage;
				default:
					// Positions outside 0 to 2 give null and add nothing to mFragmentMap.
					return null;
			}
		}
	}

	/**
	 * Moves the pager to the page with animation, then reloads that page's list if getItem has
	 * already stored it in mFragmentMap.
	 */
	public void setPage(int position) {
		mViewPager.setCurrentItem(position, true);
		Fragment f = mFragmentMap.get(position);
		if (f instanceof ExchangePenpalMessageTabContentFragment) {
			((ExchangePenpalMessageTabContentFragment) f).refreshListView(true, false, null);
		}
	}
}
