package com.velvonia.app.mgf.exchange;

import android.support.v4.app.Fragment;

import com.velvonia.app.mgf.PageHostActivity;
import com.velvonia.app.mgf.R;

/**
 * Hosts the translation market outside the main screen. The intent extras ("tabPositionSecondary")
 * become the fragment's arguments.
 */
public class ExchangeTranslationActivity extends PageHostActivity {

    public ExchangeTranslationActivity() {
        super(R.layout.exchange_activity_fragment_host, R.id.exchange_container, R.string.translate_market);
    }

    @Override
    protected Fragment newFragment() {
        Fragment fragment = new ExchangeTranslationFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected boolean handsOn(int requestCode) {
        return false;
    }
}
