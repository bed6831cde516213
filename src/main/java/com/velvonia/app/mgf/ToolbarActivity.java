package com.velvonia.app.mgf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen under a toolbar, titled in its action bar, whose up arrow closes it.
 */
public abstract class ToolbarActivity extends TalkActionBarActivity {

    protected final int mTitle;

    protected ToolbarActivity(int title) {
        mTitle = title;
    }

    /** Lays the screen out and makes its toolbar, when it has one, the action bar. */
    protected void setContentWithToolbar(int layout) {
        setContentView(layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setTitle(mTitle);
        bar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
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
}
