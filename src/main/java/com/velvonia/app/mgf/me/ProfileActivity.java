package com.velvonia.app.mgf.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;

/**
 * Profile editor on its own screen. "initFocusView" (a view id) is handed to ProfileAccountFragment,
 * which focuses that view once the form is filled. The fragment sets RESULT_OK after photo changes.
 */
public class ProfileActivity extends TalkActionBarActivity {

    private ProfileAccountFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (savedInstanceState == null) {
            mFragment = new ProfileAccountFragment();
            Bundle args = new Bundle();
            args.putInt("initFocusView", getIntent().getIntExtra("initFocusView", 0));
            mFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, mFragment)
                    .commit();
        } else {
            mFragment = (ProfileAccountFragment) getSupportFragmentManager().findFragmentById(R.id.content_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        bar.setTitle(R.string.me_profile);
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
     * Without a parent fragment, the fragment's image picker starts from this activity, so the
     * picker results land here and are handed on. Results of the fragment's own requests (the crop)
     * carry a fragment index and are delivered by super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0 && mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
