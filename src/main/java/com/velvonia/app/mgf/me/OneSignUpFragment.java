/*
 * Runs a two-page sign-up flow in a pager: a policy-agreement page and a one-step sign-up form.
 * The inner adapter builds both child fragments and keeps mTabPolicy and mTabSignup pointing at
 * the live instances, including ones the pager restores after recreation. The host reads and fills
 * the form through getters and setters that forward to mTabSignup, so they need onViewCreated to
 * have run. Checking the "check all" box passes the state to the policy page and moves to the
 * form. Each page change updates header visibility and, under SignUpActivity, the options menu.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

public class OneSignUpFragment extends MainFragment implements View.OnClickListener {

    public SignUpPolicyFragment mTabPolicy;
    public SignUpOneStepFragment mTabSignup;

    public static final int TAB_POLICY = 0;
    public static final int TAB_SIGNUP = 1;

    /**
     * Before the view exists there is no pager, so this reports the sign-up tab, which is also the
     * default first page.
     */
    public int getCurrentTab() {
        if (mViewPager == null) {
            return TAB_SIGNUP;
        }
        return mViewPager.getCurrentItem();
    }

    /**
     * Replaced by the "default_tab" argument when arguments are present; the value is not
     * range-checked here.
     */
    private int mInitTabPosition = TAB_SIGNUP;
    /**
     * Kept from onAttach so page changes can make SignUpActivity rebuild its options menu.
     */
    private Context mContext;
    private AnygramViewPager mViewPager;
    private SignUpPagerAdapter mAdapter;
    public CheckBox mPolicyBox;
    public TextView mStep;
    private View mProgress;

    /**
     * Filled by both getItem and instantiateItem with the fragment handed out for each position.
     */
    private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signup, null);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);


        mProgress = v.findViewById(R.id.progress);
        mViewPager = (AnygramViewPager)v.findViewById(R.id.viewpager);
        // Paging is switched off, so page moves come from setPage calls, such as the one made
        // after the policy box is checked.
        mViewPager.setPagingEnabled(false);
        // Building the adapter assigns new child fragments to mTabPolicy and mTabSignup, which the
        // forwarding getters and setters below depend on.
        mAdapter = new SignUpPagerAdapter(getChildFragmentManager());
        mPolicyBox = (CheckBox)v.findViewById(R.id.check_policy_all);
        mStep = (TextView)v.findViewById(R.id.step);

        Bundle args = getArguments();
        if (args != null) {
            mInitTabPosition = args.getInt("default_tab", TAB_SIGNUP);
        }

        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mInitTabPosition);
        // With only two pages, a limit of 2 keeps both fragments alive, so form input survives a
        // move back to the policy page.
        mViewPager.setOffscreenPageLimit(2);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setTitle(position);
            }
        });
        // The listener was registered after setCurrentItem above, so header visibility for the
        // first page must be set here explicitly.
        setPage(mInitTabPosition, true);

        mPolicyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking is forwarded too, but only a checked box moves on to the sign-up
                // page.
                mTabPolicy.allCheck(isChecked);
                if (isChecked){
                    setPage(TAB_SIGNUP, true);
                }
            }
        });
    }

    private void setTitle(int position) {
        // The "check all" box is shown only on the policy tab; the step label stays hidden.
        switch (position) {
            case TAB_POLICY:
                mPolicyBox.setVisibility(View.VISIBLE);
                mStep.setVisibility(View.GONE);
                break;
            case TAB_SIGNUP:
                mPolicyBox.setVisibility(View.GONE);
                mStep.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Each getter and setter here forwards to mTabSignup, which is assigned when the adapter is
     * built in onViewCreated; before that they throw NullPointerException.
     */
    public String getName() {
        return mTabSignup.getName();
    }

    public String getImagePath() {
        return mTabSignup.getImagePath();
    }

    public Long getBirthDay() {
        return mTabSignup.getBirthDay();
    }

    public String getGender() {
        return mTabSignup.getGender();
    }

    public String getNativeLang() {
        return mTabSignup.getNativeLang();
    }

    public String getNation() {
        return mTabSignup.getNation();
    }

    public String getPracticeLang() {
        return mTabSignup.getPracticeLang();
    }

    public String getPracticeLevel() {
        return mTabSignup.getPracticeLevel();
    }

    public String getEmail() {
        return mTabSignup.getEmail();
    }

    public String getPassword() {
        return mTabSignup.getPassword();
    }

    public String getPasswordRepeat() {
        return mTabSignup.getPasswordRepeat();
    }

    public void setName(String name) { mTabSignup.setName(name);}

    public void setEmail(String email) {mTabSignup.setEmail(email);}

    public void setEmailEnabled(boolean enabled){mTabSignup.setEmailEnabled(enabled);}

    public void setImagePath(String path){mTabSignup.setImagePath(path);}

    public void setGender(String gender){mTabSignup.setGender(gender);}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setLoading(boolean isLoading) {
        // The progress view and the pager swap visibility, so exactly one of them shows.
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results reach the sign-up page through this fragment.
        mTabSignup.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves the pager, then updates header visibility and asks SignUpActivity to rebuild its menu
     * so menu actions can follow the current page.
     */
    public void setPage(int page, boolean scroll) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(page, true);
        }
        setTitle(page);

        // to invoke onPrepareOptionsMenu
        if (mContext instanceof SignUpActivity) {
            ((SignUpActivity) mContext).supportInvalidateOptionsMenu();
        }
    }

    public boolean getAgreePolicy() {
        // Reports no agreement until the policy page exists.
        if (mTabPolicy != null) {
            return mTabPolicy.isAgree();
        }
        return false;
    }

    public void setPolicyCheckAll(boolean isChecked) {
        // setChecked fires the box listener only when the state changes, and that listener calls
        // allCheck and moves the page. The setPage below still moves to the form when the box was
        // already checked.
        mPolicyBox.setChecked(isChecked);
        if (mContext instanceof SignUpActivity) {
            ((SignUpActivity) mContext).supportInvalidateOptionsMenu();
        }
        if (isChecked) {
            setPage(TAB_SIGNUP, true);
        }
    }

    public void setInvalidMessage(String message, boolean enabled){
        mTabSignup.setInvalidMessage(message, enabled);
    }

    /**
     * Fixed two-page adapter. getItem hands back the instances created in the constructor instead
     * of making a new one per call.
     */
    public class SignUpPagerAdapter extends FragmentStatePagerAdapter {

        public SignUpPagerAdapter(FragmentManager fm) {
            super(fm);

            mTabPolicy = new SignUpPolicyFragment();
            mTabSignup = new SignUpOneStepFragment();
        }

        @Override
        public Fragment getItem(int position) {

            Fragment f = null;
            // Only positions 0 and 1 yield a fragment; others return null, and getCount limits the
            // pager to those two.
            switch (position) {

                case TAB_POLICY:
                    f = mTabPolicy;
                    mFragmentMap.put(position, f);
                    break;
                case TAB_SIGNUP:
                    f = mTabSignup;
                    mFragmentMap.put(position, f);
                    break;
            }
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager restores its saved fragments without calling getItem.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            // On restore, the pager returns its saved fragments rather than the ones made in the
            // constructor. Replacing the fields here, only when the type matches, keeps the
            // forwarding methods talking to the fragments actually on screen.
            if (position == TAB_POLICY && f instanceof SignUpPolicyFragment) {
                mTabPolicy = (SignUpPolicyFragment) f;
            } else if (position == TAB_SIGNUP && f instanceof SignUpOneStepFragment) {
                mTabSignup = (SignUpOneStepFragment) f;
            }
            mFragmentMap.put(position, f);
            return f;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases handled in getItem.
            return 2;
        }
    }
}
