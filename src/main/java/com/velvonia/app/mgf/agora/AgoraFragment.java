/*
 * Hosts the agora screen: a two-page pager holding a daily-hot page and a new-posts page, with two
 * tab buttons and a category spinner above them. On view creation it reuses or builds both child
 * pages, wires the pager and tabs through setPage, then requests the category list. Once the
 * spinner is filled, the callback hands the shared code and name lists and the selected position
 * to both children and starts the first new-posts load. Later spinner changes reload both pages.
 * Activity results, including those of activities the new-posts page starts through this fragment,
 * are routed to the matching child by request code.
 */
package com.velvonia.app.mgf.agora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AgoraFragment extends MainFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	/**
	 * Category endpoint, POSTed with an empty JSON object as body in getServerCategoryList.
	 */
	public static final String URL_AGORA_CATEGORY = "https://api.talkserver.example:9002/agora/category/list";


	/**
	 * Page indexes used both as pager positions and as doRefresh selectors; getItem maps 0 to the
	 * hot page and 1 to the new page.
	 */
	public static final int TAB_DAILYHOT = 0;
	public static final int TAB_NEW = 1;

	private Context mContext;
	private TalkApp mApp;

	private View mProgress;
	private RelativeLayout mBtnTabDailyHot;
	private ImageButton mBtnTabNew;

	private AgoraDailyHotFragment mHotFragment;
	private AgoraNewFragment mNewFragment;

	private ViewPager mViewPager;
	private AgoraPagerAdapter mAdapter;

	private Spinner mSpinnerCategory;

	/**
	 * Category codes sent by the server; stays null after an error response or when Gson throws
	 * while parsing.
	 */
	private ArrayList<String> mCodeList;
	/**
	 * mLocalName holds one entry more than mLocalCode, because index 0 is the "all" label; spinner
	 * position p > 0 therefore maps to mLocalCode.get(p - 1).
	 */
	private ArrayList<String> mLocalCode = new ArrayList<>();
	private ArrayList<String> mLocalName = new ArrayList<>();


	/**
	 * Overwritten from the "tabPositionSecondary" argument whenever arguments exist, which gives
	 * -1 if that key is absent; setPage(-1) then marks neither tab button.
	 */
	private int mInitTabPosition = TAB_DAILYHOT;

	/**
	 * The spinner reports its initial selection once after the listener is attached; this flag
	 * lets that first call pass without reloading the pages.
	 */
	boolean isFirstSelection = true;
	private boolean isLoading = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.mContext = context;
		// Both casts assume the application is a TalkApp and the host activity is a MainActivity,
		// which is told the section title.
		mApp = (TalkApp) mContext.getApplicationContext();
		((MainActivity) mContext).onSectionAttached(mContext.getString(R.string.agora));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (getActivity() != null) {
			// Pans the window instead of resizing it when the soft keyboard opens.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		return inflater.inflate(R.layout.fragment_agora_new, null);
	}

	@Override
	public void onViewCreated(View root, @Nullable  Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			mInitTabPosition = arg.getInt("tabPositionSecondary", -1);
		}
		// These are set before the pager adapter because getItem returns these exact instances.
		// Pages the child fragment manager has restored are reused, since the pager shows those.
		mHotFragment = null;
		mNewFragment = null;
		List<Fragment> restored = getChildFragmentManager().getFragments();
		if (restored != null) {
			for (Fragment f : restored) {
				if (f instanceof AgoraDailyHotFragment) {
					mHotFragment = (AgoraDailyHotFragment) f;
				} else if (f instanceof AgoraNewFragment) {
					mNewFragment = (AgoraNewFragment) f;
				}
			}
		}
		if (mHotFragment == null) {
			mHotFragment = new AgoraDailyHotFragment();
		}
		if (mNewFragment == null) {
			mNewFragment = new AgoraNewFragment();
		}

		mProgress = root.findViewById(R.id.progress);
		mViewPager = (ViewPager)root.findViewById(R.id.viewpager);
		// Built only after both page fields are set, because getItem returns those fields.
		mAdapter = new AgoraPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mInitTabPosition);
		mViewPager.setOffscreenPageLimit(0);

		mBtnTabDailyHot = (RelativeLayout)root.findViewById(R.id.tab_hot);
		mBtnTabNew = (ImageButton)root.findViewById(R.id.tab_new);
		mBtnTabNew.setOnClickListener(this);
		mBtnTabDailyHot.setOnClickListener(this);
		mSpinnerCategory = (Spinner) root.findViewById(R.id.spinner_category);



		// Swipes go through setPage too, so the tab highlight and the hot page's resume or pause
		// follow the pager.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setPage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Applies the highlight and the hot page's resume or pause for the starting page, since no
		// page-change event fires for it.
		setPage(mInitTabPosition);


		// This runs after the spinner is filled, from the server response or the local fallback.
		getServerCategoryList(new Runnable() {
			@Override
			public void run() {
				// Attaching the listener only here means every selection handled by onItemSelected
				// comes after both children have received the lists below.
				mSpinnerCategory.setOnItemSelectedListener(AgoraFragment.this);
				// Both children get these same list objects, so later refills of mLocalName and
				// mLocalCode are visible to them.
				mNewFragment.setLanguageInfo(mCodeList,mLocalName,mLocalCode);
				mHotFragment.setLanguageInfo(mCodeList,mLocalName,mLocalCode);


				// Position 0 is the "all" entry, which the children treat as no category filter.
				mHotFragment.setCatePos(mSpinnerCategory.getSelectedItemPosition());
				mNewFragment.setCatePos(mSpinnerCategory.getSelectedItemPosition());

				// Only the new page is loaded here; the hot page is not fetched in this callback.
				mNewFragment.loadAgora(0, true, null);


			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tab_hot:
				setPage(TAB_DAILYHOT);
				break;
			case R.id.tab_new:
				setPage(TAB_NEW);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// After the first call, a change sets the same position on both children and reloads the
		// new page from page 0, then the hot page.
		if(!isFirstSelection) {
			if(isLoading) {
				return;
			} else {
				mNewFragment.setCatePos(position);
				doRefresh(TAB_NEW);
				mHotFragment.setCatePos(position);
				doRefresh(TAB_DAILYHOT);
			}
		} else {
			isFirstSelection = false;
		}
	}

	/**
	 * Values other than TAB_NEW and TAB_DAILYHOT are ignored; TAB_NEW reloads from page 0 with the
	 * full-screen progress shown.
	 */
	public void doRefresh(int what) {
		if(what == TAB_NEW) {
			mNewFragment.loadAgora(0, true,null);
		} else if(what == TAB_DAILYHOT) {
			mHotFragment.getDailyHotList(null);
		}
	}

	/**
	 * Swaps the progress view and the pager so only one is visible.
	 */
	public void setLoading(boolean loading) {
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are checked in order, so the final branch only receives codes none of the
		// branches above matched.
		if (requestCode == AgoraNewFragment.REQ_CODE_AGORA_DETAIL) {
			// The new tab updates the counts on OK and drops the row on RESULT_DELETE.
			mNewFragment.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == AgoraNewFragment.REQ_CODE_CREATE_AGORA) {
			// A post was written, so the new page is reloaded from its first page.
			if (resultCode == Activity.RESULT_OK) {
				doRefresh(TAB_NEW);
			}
		} else if (requestCode == AgoraDailyHotFragment.REQ_TRANSLATE && resultCode == Activity.RESULT_OK) {
			mHotFragment.setTranslatorResult(data.getStringExtra("translate_result"));
		} else if (requestCode	 == AgoraDailyHotFragment.REQ_CODE_CROP && resultCode == Activity.RESULT_OK) {
			mHotFragment.setCrop(data);
		} else if (requestCode == AgoraDailyHotFragment.REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA && resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
			mHotFragment.setShowCorrectView(data);
		} else if (requestCode == AgoraDailyHotFragment.REQ_CODE_SHOW_POPUP_VIEW && resultCode == Activity.RESULT_OK) {
			mHotFragment.setPopupResult(data);
		} else {
			// Any other request code with an OK result is treated as an image pick and handed to
			// the hot page together with its request code.
			if(resultCode == Activity.RESULT_OK) {
				mHotFragment.imagePicked(data,requestCode,resultCode);
			}
		}
	}

	/**
	 * Clears both highlights, smooth-scrolls the pager and marks the matching tab; entering the
	 * hot page calls its onResume and entering the new page calls the hot page's onPause, so the
	 * hot page runs those hooks only while it is shown.
	 */
	private void setPage(Integer position) {
		mBtnTabDailyHot.setSelected(false);
		mBtnTabNew.setSelected(false);
		mViewPager.setCurrentItem(position, true);
		if(position == TAB_DAILYHOT) {
			mHotFragment.onResume();
			mBtnTabDailyHot.setSelected(true);
		}else if(position == TAB_NEW) {
			mHotFragment.onPause();
			mBtnTabNew.setSelected(true);
		}

	}

	/**
	 * Hands the pager the page objects this fragment holds instead of creating new ones; getCount
	 * limits positions to 0 and 1, so the blank Fragment branch is not reached.
	 */
	public class AgoraPagerAdapter extends FragmentStatePagerAdapter {

		public AgoraPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case TAB_DAILYHOT:
					return mHotFragment;
				case TAB_NEW:
					return mNewFragment;
				default:
					return new Fragment();
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	/**
	 * Requests the server's category codes, builds the spinner lists from the response or from the
	 * local arrays, then fills the spinner and runs the callback.
	 */
	private void getServerCategoryList(Runnable callback) {
		JSONObject params = new JSONObject();
		AutoLoginRequest categoryRequest = new AutoLoginRequest(mContext, Request.Method.POST, URL_AGORA_CATEGORY, params.toString(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Any exception in parsing or list building is caught below, and the local fallback
				// list is then used. Either list then fills the spinner once.
				mCodeList = null;
				try {
					// The body is expected to be a JSON array of code strings.
					mCodeList = new Gson().fromJson(response, new TypeToken<ArrayList<String>>(){}.getType());
					String[] mData = mContext.getResources().getStringArray(R.array.agora_category_code);
					String[] mNameList = mContext.getResources().getStringArray(R.array.agora_category);
					// Starts at 1 because mNameList[0] is the "all" label, so mNameList[i] names
					// mData[i - 1]; with codes {A, B, C}, names {All, a, b, c} and server list {C,
					// A}, the result is names {All, a, c} and codes {A, C}, in local order; a code
					// the server lists twice is added twice.
					int i = 1;
					mLocalName.clear();
					mLocalCode.clear();
					mLocalName.add(mNameList[0]);
					// keep only the local categories the server reports
					for (String data:mData) {
						for (String code : mCodeList) {
							if (code.equals(data)) {
								mLocalName.add(mNameList[i]);
								mLocalCode.add(mData[i-1]);
							}
						}
						i++;
					}
				} catch (Exception e) {
					// fillLocalCategoryList clears any lists half-built before the exception.
					e.printStackTrace();
					fillLocalCategoryList();
				}
				showCategoryList(callback);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fillLocalCategoryList();
				showCategoryList(callback);


			}
		});
		// The request runs asynchronously; spinner filling and the callback happen only when a
		// response or an error arrives.
		mApp.getRequestQueue().add(categoryRequest);
	}
	/**
	 * Puts R.string.all at index 0 instead of the array's first name and pairs mNameList[i + 1]
	 * with mData[i], so the name array needs one entry more than the code array; codes {A, B} and
	 * names {x, a, b} give names {All, a, b} and codes {A, B}.
	 */
	private void fillLocalCategoryList() {
		// fall back to the full local category list
		String[] mData = mContext.getResources().getStringArray(R.array.agora_category_code);
		String[] mNameList = mContext.getResources().getStringArray(R.array.agora_category);
		int i = 0;
		mLocalName.clear();
		mLocalCode.clear();
		mLocalName.add(mContext.getString(R.string.all));
		for (String data:mData) {
			mLocalName.add(mNameList[i+1]);
			mLocalCode.add(mData[i++]);
		}
	}

	private void showCategoryList(Runnable callback) {
		// The adapter wraps mLocalName itself, which the children also hold.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mContext, R.layout.simple_title_item_1, mLocalName);
		spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item_1);
		mSpinnerCategory.setAdapter(spinnerAdapter);
		spinnerAdapter.notifyDataSetChanged();
		if (callback != null) {
			callback.run();
		}
	}
	@Override
	public void onDestroy() {

		// Pauses the hot page, which setPage otherwise pauses only when switching to the new tab.
		if(mHotFragment != null) {
			mHotFragment.onPause();
		}
		super.onDestroy();
	}
	/**
	 * Returns whatever the hot page's hideEmoticonLayout reports.
	 */
	public boolean checkEmoticonLayout() {
		return mHotFragment.hideEmoticonLayout();
	}
}
