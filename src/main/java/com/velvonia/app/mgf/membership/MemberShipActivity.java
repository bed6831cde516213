package com.velvonia.app.mgf.membership;

import android.support.v4.app.Fragment;

import com.velvonia.app.mgf.PageHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Premium screen outside the main menu: hosts PremiumFragment under a toolbar. The billing helper
 * starts its purchase flow from this activity, so its result (request code
 * PremiumFragment.REQ_CODE_PURCHASE) lands here and is handed to the fragment.
 */
public class MemberShipActivity extends PageHostActivity {

    public MemberShipActivity() {
        super(R.layout.activity_my_page, R.id.content_container, R.string.navi_premium);
    }

    @Override
    protected Fragment newFragment() {
        return new PremiumFragment();
    }
}
