/*
 * Hosts a four-page sign-up wizard (policy agreement, then three steps) in a pager whose swiping
 * is turned off, so pages change only through setPage. The adapter creates the page fragments and
 * stores them in public fields. The getters and setters here forward to those fields, letting the
 * host activity read and write form values without knowing which page owns each one. A header
 * shows either the select-all policy checkbox or a step counter with a bold step number, and both
 * setPage and the pager's page-change listener keep it in step. The page fields are set only once
 * onViewCreated has built the adapter.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.util.AnygramViewPager;
import com.google.common.collect.Maps;

import java.util.Map;

public class SignUpFragment extends MainFragment implements View.OnClickListener {

	public static final int TAB_POLICY = 0;
	public static final int TAB_STEP1 = 1;
	public static final int TAB_STEP2 = 2;
	public static final int TAB_STEP3 = 3;

	private View mProgress;

	private Context mContext;

	// 페이지 정의
	private SignUpPagerAdapter mAdapter;
	private AnygramViewPager mViewPager;
	public SignUpPolicyFragment mTabPolicy;
	public SignUpStep1Fragment mTabStep1;
	public SignUpStep2Fragment mTabStep2;
	public SignUpStep3Fragment mTabStep3;
	public TextView mStep;
	public CheckBox mPolicyBox;

	private int mInitTabPosition = TAB_STEP1;
	private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();

	// sign up page
	public int getCurrentTab() {
		if (mViewPager == null)
			return TAB_STEP1;
		return mViewPager.getCurrentItem();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_signup, null);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		mProgress = root.findViewById(R.id.progress);
		mViewPager = (AnygramViewPager) root.findViewById(R.id.viewpager);
		// With swiping off, the user can move between pages only through setPage calls.
		mViewPager.setPagingEnabled(false);
		// Building the adapter also creates the four page fragments and assigns mTabPolicy through
		// mTabStep3.
		mAdapter = new SignUpPagerAdapter(getChildFragmentManager());
		mPolicyBox = (CheckBox) root.findViewById(R.id.check_policy_all);
		mStep = (TextView) root.findViewById(R.id.step);

		Bundle args = getArguments();
		if (args != null) {
			// The "default_tab" argument picks the starting page; when there are no arguments or
			// the key is absent, the wizard starts at step 1.
			mInitTabPosition = args.getInt("default_tab", TAB_STEP1);
		}

		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mInitTabPosition);
		// With four pages, a limit of three keeps every page instantiated whichever one is
		// current, so values entered on one page stay readable through the getters while another
		// page is shown.
		mViewPager.setOffscreenPageLimit(3);

		// Keep the header in sync with the selected page
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle(position);
			}
		});

		// The change listener was attached after the first setCurrentItem, so it did not run for
		// the starting page; this call sets that page's header directly.
		setPage(mInitTabPosition, true);

		mPolicyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Also runs when setPolicyCheckAll changes the box state, because
				// CheckBox.setChecked notifies this listener whenever the state actually changes.
				mTabPolicy.allCheck(isChecked);
			}
		});
	}

	/**
	 * Positions outside 0 to 3 match no case and leave the header as it was.
	 */
	private void setTitle(int tabPosition) {
		switch (tabPosition) {
			case TAB_POLICY:
				mPolicyBox.setVisibility(View.VISIBLE);
				mStep.setVisibility(View.GONE);
				break;
			case TAB_STEP1:
				mPolicyBox.setVisibility(View.GONE);
				mStep.setVisibility(View.VISIBLE);
				mStep.setText(setStyle("1 / 3"));
				break;
			case TAB_STEP2:
				mPolicyBox.setVisibility(View.GONE);
				mStep.setVisibility(View.VISIBLE);
				mStep.setText(setStyle("2 / 3"));
				break;
			case TAB_STEP3:
				mPolicyBox.setVisibility(View.GONE);
				mStep.setVisibility(View.VISIBLE);
				mStep.setText(setStyle("3 / 3"));
				break;
		}
	}

	/**
	 * Bolds only the first character, so "2 / 3" shows the step number 2 in bold and " / 3" in
	 * plain text.
	 */
	private SpannableStringBuilder setStyle(String text) {

		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		builder.setSpan(boldSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}

	/**
	 * These getters and setters forward to the page that owns each field: step 1 holds nation and
	 * languages, step 2 holds image, birthday and gender, and step 3 holds name, email and
	 * passwords.
	 */
	public String getName() {
		return mTabStep3.getName();
	}

	public String getImagePath() {
		return mTabStep2.getImagePath();
	}

	public Long getBirthDay() {
		return mTabStep2.getBirthDay();
	}

	public String getGender() {
		return mTabStep2.getGender();
	}

	public String getNativeLang() {
		return mTabStep1.getNativeLang();
	}

	public String getNation() {
		return mTabStep1.getNation();
	}

	public String getPracticeLang() {
		return mTabStep1.getPracticeLang();
	}

	public String getPracticeLevel() {
		return mTabStep1.getPracticeLevel();
	}

	public String getEmail() {
		return mTabStep3.getEmail();
	}

	public String getPassword() {
		return mTabStep3.getPassword();
	}

	public String getPasswordRepeat() {
		return mTabStep3.getPasswordRepeat();
	}

	public void setName(String name) {
		mTabStep3.setName(name);
	}

	public void setEmail(String email) {
		mTabStep3.setEmail(email);
	}

	public void setEmailEnabled(boolean enabled) {
		mTabStep3.setEmailEnabled(enabled);
	}

	public void setImagePath(String imagePath) {
		mTabStep2.setImagePath(imagePath);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void setLoading(boolean loading) {
		// Shows either the progress view or the pager, never both at once.
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the step-2 page only while it is the current page; on any other page they
		// stop here.
		if (getCurrentTab() == TAB_STEP2) {
			mTabStep2.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Only the header is updated when the pager does not exist yet; invalidating the options menu
	 * makes a SignUpActivity host rebuild its menu for the new page.
	 */
	public void setPage(int page, boolean smoothScroll) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(page, smoothScroll);
		}

		setTitle(page);
		if (mContext instanceof SignUpActivity) {
			((SignUpActivity) mContext).supportInvalidateOptionsMenu();
		}
	}

	public boolean getAgreePolicy() {
		// Returns false until the policy page exists.
		if (mTabPolicy != null) {
			return mTabPolicy.isAgree();
		}
		return false;
	}

	public void setPolicyCheckAll(boolean check) {
		// A change of state here also fires the box listener, which calls allCheck on the policy
		// page.
		mPolicyBox.setChecked(check);
		if (mContext instanceof SignUpActivity) {
			((SignUpActivity) mContext).supportInvalidateOptionsMenu();
		}

	}

	/**
	 * Only steps 1 and 2 are checked by their pages; the policy page, step 3 and any other
	 * position return VALID_OK.
	 */
	public int getValidate(int page) {
		switch (page) {

			case TAB_STEP1:
				return mTabStep1.isValid();
			case TAB_STEP2:
				return mTabStep2.isValid();
		}
		return SignUpActivity.VALID_OK;
	}

	/**
	 * Positions other than the three steps, including the policy page, are ignored.
	 */
	public void setInvalidMessage(int page, String invalidMsg, boolean isEmail) {

		switch (page) {

			case TAB_STEP1:
				mTabStep1.setInvalidMessage(invalidMsg, isEmail);
				break;
			case TAB_STEP2:
				mTabStep2.setInvalidMessage(invalidMsg, isEmail);
				break;
			case TAB_STEP3:
				mTabStep3.setInvalidMessage(invalidMsg, isEmail);
				break;
		}
	}

	/**
	 * The adapter writes the page fields of the enclosing fragment, so its lifecycle decides which
	 * instances the getters and setters reach.
	 */
	public class SignUpPagerAdapter extends FragmentStatePagerAdapter {

		public SignUpPagerAdapter(FragmentManager fm) {
			super(fm);
			mTabPolicy = new SignUpPolicyFragment();
			mTabStep1 = new SignUpStep1Fragment();
			mTabStep2 = new SignUpStep2Fragment();
			mTabStep3 = new SignUpStep3Fragment();
		}

		@Override
		public Fragment getItem(int position) {
			// Each call also records the page in mFragmentMap; positions outside 0 to 3 yield
			// null.
			switch (position) {
				case TAB_POLICY: {
					mFragmentMap.put(position, mTabPolicy);
					return mTabPolicy;
				}
				case TAB_STEP1: {
					mFragmentMap.put(position, mTabStep1);
					return mTabStep1;
				}
				case TAB_STEP2: {
					mFragmentMap.put(position, mTabStep2);
					return mTabStep2;
				}
				case TAB_STEP3: {
					mFragmentMap.put(position, mTabStep3);
					return mTabStep3;
				}
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment restored from saved state instead of calling
			// getItem, so the fields are reassigned to the instance the pager actually shows.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case TAB_POLICY:
					mTabPolicy = (SignUpPolicyFragment) fragment;
					break;
				case TAB_STEP1:
					mTabStep1 = (SignUpStep1Fragment) fragment;
					break;
				case TAB_STEP2:
					mTabStep2 = (SignUpStep2Fragment) fragment;
					break;
				case TAB_STEP3:
					mTabStep3 = (SignUpStep3Fragment) fragment;
					break;
			}
			return fragment;
		}


		@Override
		public int getCount() {
			// The policy page plus three steps.
			return 4;
		}
	}

}
