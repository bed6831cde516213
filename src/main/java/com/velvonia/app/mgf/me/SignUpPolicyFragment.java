/*
 * Holds the two consent checkboxes and the links that open each document in BrowserActivity. When
 * a change leaves both boxes checked, it calls setPolicyCheckAll(true) on the parent fragment if
 * that is a OneSignUpFragment or SignUpFragment. The host can set both boxes through allCheck and
 * read their state through isAgree.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velvonia.app.mgf.BrowserActivity;
import com.velvonia.app.mgf.R;

/**
 * Consent page of the sign-up pager: terms of service and privacy policy, both required. Checking
 * the last one tells the host pager, which then moves on to the form.
 */
public class SignUpPolicyFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String URL_TERMS = "http://www.talkservice.example/support/terms.html";
    private static final String URL_PRIVACY = "http://www.talkservice.example/support/privacy_policy.html";

    /**
     * Taken from onAttach and used as the starting context for the browser intent.
     */
    private Context mContext;
    private CheckBox mTerms;
    private CheckBox mPrivacy;
    /**
     * Set while allCheck changes the boxes, so the host that asked is not called back.
     */
    private boolean mSettingAll = false;

    public SignUpPolicyFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.me_fragment_signup_policy, null);
        mTerms = (CheckBox) v.findViewById(R.id.me_check_terms);
        mPrivacy = (CheckBox) v.findViewById(R.id.me_check_privacy);
        mTerms.setOnCheckedChangeListener(this);
        mPrivacy.setOnCheckedChangeListener(this);
        v.findViewById(R.id.me_view_terms).setOnClickListener(this);
        v.findViewById(R.id.me_view_privacy).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(mContext, BrowserActivity.class);
        // Only the two link views have this listener, and any id other than the terms link opens
        // the privacy policy.
        intent.putExtra("url", v.getId() == R.id.me_view_terms ? URL_TERMS : URL_PRIVACY);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The host is told only when a box becomes checked and both are then checked. Checking
        // terms while privacy is unchecked does nothing; checking privacy afterwards calls the
        // host. Unchecking never calls it.
        if (mSettingAll || !isChecked || !isAgree()) return;
        Fragment host = getParentFragment();
        if (host instanceof OneSignUpFragment) {
            ((OneSignUpFragment) host).setPolicyCheckAll(true);
        } else if (host instanceof SignUpFragment) {
            ((SignUpFragment) host).setPolicyCheckAll(true);
        }
    }

    public void allCheck(boolean check) {
        // The boxes are null until onCreateView runs, so before that allCheck does nothing and
        // isAgree returns false.
        if (mTerms == null) return;
        mSettingAll = true;
        mTerms.setChecked(check);
        mPrivacy.setChecked(check);
        mSettingAll = false;
    }

    public boolean isAgree() {
        return mTerms != null && mTerms.isChecked() && mPrivacy.isChecked();
    }
}
