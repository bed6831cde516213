/*
 * Hosts a four-page ViewPager of NFriendshipFragment pages under a TabView strip, opening on the
 * tab and sub-tab given in its arguments. The tab strip and the pager drive each other: a tab tap
 * sets the pager item, and a page change selects the tab, refreshes the options menu and hides the
 * keyboard. FriendPagerAdapter builds each page with its position as an argument and records it in
 * a shared map, which onActivityResult uses to pass results to the current page. setLoading swaps
 * a progress view for the pager.
 */
package com.velvonia.app.mgf.friend;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TabView;
import com.velvonia.app.mgf.TabView.Tab;
import com.velvonia.app.mgf.TabView.TabListener;
import com.google.common.collect.Maps;

import java.util.Map;

public class FriendshipFragment extends MainFragment implements View.OnClickListener {

	/**
	 * Page indexes; initTab adds the tab buttons in this same order and the adapter builds pages 0
	 * through 3, so a tab index and a pager position are the same number.
	 */
	public static final int TAB_FRIEND = 0;
    public static final int TAB_FOLLOW = 1;
    public static final int TAB_PENPAL = 2;
    public static final int TAB_BLOCK = 3;
    public static final int TAB_FOLLOWING = 4;

    private Context mContext;

	private View mProgress;
	private ViewPager mViewPager;
	private FriendPagerAdapter mAdapter;

    /**
     * Read from the arguments in onViewCreated; the sub-tab is consumed by the first friends page
     * built in getItem and then reset to 0.
     */
    private int mInitTabPosition = TAB_FRIEND;
    private int mInitSubTabPosition = 0;
    
    /**
     * Last page fragment built by getItem for each pager position, keyed by that position, so
     * activity results can reach the visible page.
     */
    private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();
    
    /**
     * Returns 0 until onViewCreated has set up the pager.
     */
    public int getCurrentTab() {
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needed for resource lookups, the keyboard service and MainActivity calls; onAttach runs
        // before onViewCreated, so initTab can rely on it.
        mContext = context;
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friend, null);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        final Bundle bundle = getArguments();
		if (bundle != null) {
            // Missing keys fall back to the friends tab (0) and sub-tab 0.
            mInitTabPosition = bundle.getInt("tabPosition", TAB_FRIEND);
			mInitSubTabPosition = bundle.getInt("subTab", TAB_FRIEND);
		}
		
		mProgress = view.findViewById(R.id.progress);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        
        mAdapter = new FriendPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // The pager moves to the initial page here, before the tab strip exists; the strip is
        // marked separately by the delayed task below.
        mViewPager.setCurrentItem(mInitTabPosition);
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
        		// Keeps the tab strip in step when the page changes by swiping, refreshes the
        		// options menu for the new page and closes any soft keyboard.
        		TabView tv = (TabView) view.findViewById(R.id.tabview);
                tv.selectTab(position);
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).supportInvalidateOptionsMenu();
                }
                hideKeyboard();
        	}
        });
		
        initTab(view);
        
        // Select the initial tab after a short delay
        mViewPager.postDelayed(new Runnable() {
            public void run() {
                TabView tv = (TabView) view.findViewById(R.id.tabview);
                if (mInitTabPosition == TAB_FRIEND && bundle != null) {
                    final int itemId = bundle.getInt("itemId", -1);
                }
                tv.selectTab(mInitTabPosition);
            }
        }, 200);
	}
	
	/**
	 * Adds four tabs in pager order, each with a left drawable looked up by resource name at run
	 * time; getIdentifier returns 0 for an unknown name, which leaves that tab without an icon.
	 * Selecting a tab moves the pager to the same index.
	 */
	private void initTab(View view) {
        Resources r = mContext.getResources();

        TabView tv = (TabView) view.findViewById(R.id.tabview);

        Tab t1 = tv.newTab();
        int id = r.getIdentifier("selector_tab_friend", "drawable", mContext.getPackageName());
        t1.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        tv.addTab(t1);

        Tab t2 = tv.newTab();
        id = r.getIdentifier("selector_tab_follow", "drawable", mContext.getPackageName());
        t2.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        tv.addTab(t2);

        Tab t3 = tv.newTab();
        id = r.getIdentifier("selector_tab_penpal", "drawable", mContext.getPackageName());
        t3.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        tv.addTab(t3);

        Tab t4 = tv.newTab();
        id = r.getIdentifier("selector_tab_block", "drawable", mContext.getPackageName());
        t4.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        tv.addTab(t4);
        
        tv.setTabListener(new TabListener() {
			@Override
			public void onTabSelected(Tab tab, int position) {
				mViewPager.setCurrentItem(position);
			}
			@Override
			public void onTabUnselected(Tab tab, int position) {
			}
			@Override
			public void onTabReselected(Tab tab, int position) {
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows either the progress view or the pager, never both; callable only after onViewCreated,
     * since both views are set there.
     */
    public void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the fragment at the current pager position; a position with no
        // fragment built through getItem has no map entry and the result goes no further.
        if (mFragmentMap != null) {
        	Fragment fragment = mFragmentMap.get(getCurrentTab());
        	if (fragment != null) {
        		fragment.onActivityResult(requestCode, resultCode, data);
        	}
        }
    }

    private void hideKeyboard() {
        // Acts only when hosted by MainActivity and some view holds focus; otherwise nothing is
        // hidden.
        if (mContext instanceof MainActivity) {
            View currentFocus = ((MainActivity) mContext).getCurrentFocus();
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds a new page on each request; all four positions use NFriendshipFragment, told apart
     * only by the tabPosition argument, and each one built replaces the previous map entry for its
     * position.
     */
    public class FriendPagerAdapter extends FragmentStatePagerAdapter {
		public FriendPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
		    Fragment f = null;
			switch (position) {
				case TAB_FRIEND:
				    f = new NFriendshipFragment();
				    Bundle args = new Bundle();
				    args.putInt("tabPosition", position);
				    // The request popup opens once, and only when the friends tab was asked for; a
				    // rebuilt page must not open it again.
				    if (mInitTabPosition == TAB_FRIEND) args.putInt("subTab", mInitSubTabPosition);
				    // Example: opened with tabPosition 0 and subTab 2, the first friends page gets
				    // subTab 2 and any later rebuild gets 0; the reset runs whatever the initial
				    // tab was.
				    mInitSubTabPosition = 0;
					f.setArguments(args);
					break;
				case TAB_FOLLOW:
					f = new NFriendshipFragment();
					Bundle args2 = new Bundle();
					args2.putInt("tabPosition", position);
					f.setArguments(args2);
					break;
				case TAB_PENPAL:
					f = new NFriendshipFragment();
					Bundle args3 = new Bundle();
					args3.putInt("tabPosition", position);
					f.setArguments(args3);
					break;
				case TAB_BLOCK:
					f = new NFriendshipFragment();
					Bundle args4 = new Bundle();
					args4.putInt("tabPosition", position);
					f.setArguments(args4);
					break;
			}
			mFragmentMap.put(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// Matches the four tabs from initTab; positions 0 to 3 are the only ones getItem fills
			// in, any other would return a null page.
			return 4;
		}
	}
}
