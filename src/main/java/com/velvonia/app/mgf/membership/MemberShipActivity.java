package com.velvonia.app.mgf.membership;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;

/**
 * Premium screen outside the main menu: hosts PremiumFragment under a toolbar.
 */
public class MemberShipActivity extends TalkActionBarActivity {

    private PremiumFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (savedInstanceState == null) {
            mFragment = new PremiumFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, mFragment)
                    .commit();
        } else {
            mFragment = (PremiumFragment) getSupportFragmentManager().findFragmentById(R.id.content_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        bar.setTitle(R.string.navi_premium);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The billing helper starts its purchase flow from this activity, so its result (request code
     * PremiumFragment.REQ_CODE_PURCHASE) lands here and is handed to the fragment. Results of the
     * fragment's own requests carry a fragment index and are delivered by super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0 && mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
