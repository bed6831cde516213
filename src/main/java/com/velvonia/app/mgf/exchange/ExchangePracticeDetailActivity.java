/*
 * Hosts a pager of practice post detail pages, opened for one post id and one list type taken from
 * the launching intent. It fetches the post codes for that type, builds DetailAdapter from them,
 * and moves to the selected post; when paging is disabled, only that post is shown. Until the
 * reply arrives, mAdapter and mPostCodes are null, so the menu and navigation depend on that
 * order. The options menu shows a delete action only when the current page's post belongs to the
 * saved account. A completed delete returns RESULT_CODE_POST_DELETED with the original intent and
 * finishes the activity.
 */
package com.velvonia.app.mgf.exchange;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePostDetail;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ExchangePracticeDetailActivity extends TalkActionBarActivity {
    public static final String EXTRA_KEY_POST_TYPE_ID = "postType";
    public static final String EXTRA_KEY_ITEM_ID = "itemId";
    /**
     * When false, the pager holds one page for the given item id instead of the whole fetched
     * list.
     */
    public static final String EXTRA_KEY_ENABLE_VIEW_PAGER = "enableViewPager";    // 단독으로 보여줌.

    public static final String EXTRA_VALUE_TYPE_PRACTICE_ME = "practice_me";
    public static final String EXTRA_VALUE_TYPE_PRACTICE_REQ = "practice_req";

    public static final String EXTRA_CORRECT = "correct";
    public static final String EXTRA_COMMENT_ID = "commentId";

    private static final String URL_CORRECTION_OPEN_POST_IDS = "https://lb.service.example:9002/le/correction/openpost/request/postcd";
    private static final String URL_CORRECTION_MY = "https://lb.service.example:9002/le/practice/mypractice/allcd";

    public static final int RESULT_CODE_POST_DELETED = 10;
    public static final int RESULT_CODE_CORRECTION_UPDATED = 20;
    public static final int RESULT_CODE_BEST_SELECTED = 4043;

    private ViewPager mViewPager;
    private ArrayList<Long> mPostCodes;
    private String mCurrentExchangeType;
    private long mItemId;
    /**
     * The launching intent, handed back unchanged as the result data when a post is deleted.
     */
    private Intent data;

    private DetailAdapter mAdapter;
    private ProgressBar mProgress;

    private boolean mEnableViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_detail_pager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        data = getIntent();

        mCurrentExchangeType = data.getStringExtra(EXTRA_KEY_POST_TYPE_ID);
        mItemId = data.getLongExtra(EXTRA_KEY_ITEM_ID, 0);
        mEnableViewPager = data.getBooleanExtra(EXTRA_KEY_ENABLE_VIEW_PAGER, true);

        // An item id of 0 is treated as no selection, since it is the default used when the extra
        // is missing.
        if (mCurrentExchangeType == null || mItemId == 0) {
            // Not have instance or not selected post id
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        // Rebuilds the menu on every page change so the delete action reflects the owner of the
        // newly shown post.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });

        // Get post ids
        getPosts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Setting view
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.request_correct);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        // Inflates the menu only once the adapter exists; before the post codes arrive, the action
        // bar has no item actions.
        refreshActionBarMenu(menu);

        return true;
    }

    private void refreshActionBarMenu(Menu menu) {
        if (mAdapter == null) return;

        String fragmentName = mAdapter.getCurrentFragmentName();

        getMenuInflater().inflate(R.menu.exchange_detail, menu);

        // Make invisible
        menu.findItem(R.id.action_delete_post).setVisible(false);


        // mFragmentName is set only at its declaration, so this test passes whenever an adapter
        // exists.
        if (ExchangePracticePostDetailFragment.class.getName().equals(fragmentName)) {
            Account saveAccount = Account.getSavedAccount(this);
            // getFragment returns null for pages that are not currently instantiated, which leaves
            // delete hidden.
            ExchangePracticePostDetailFragment fragment = (ExchangePracticePostDetailFragment) mAdapter.getFragment(mViewPager.getCurrentItem());
            if (fragment != null) {
                ExchangePostDetail postDetail = fragment.getPostDetail();
                if (postDetail != null) {
                    // check postdetail contain user Id
                    if (saveAccount.userId.equals(postDetail.userId)) {
                        // show remove button
                        menu.findItem(R.id.action_delete_post).setVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete_post:
                askDeletePost();
                // Breaks rather than returning, so the delete selection also reaches the
                // superclass handler.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void askDeletePost() {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_post);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                deletePost();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Acts only if the current page is a post detail fragment; the activity finishes only from the
     * fragment's deleted callback, after the delete has succeeded.
     */
    public void deletePost() {
        Fragment fragment = mAdapter.getFragment(mViewPager.getCurrentItem());
        if (fragment instanceof ExchangePracticePostDetailFragment) {
            final ExchangePracticePostDetailFragment detailFragment = (ExchangePracticePostDetailFragment) fragment;
            detailFragment.deletePost(detailFragment.getPostDetail().postCd, new ExchangePracticePostDetailFragment.OnPostDeletedListener() {
                @Override
                public void onPostDeleted(long postCd) {
                    Toast.makeText(ExchangePracticeDetailActivity.this, R.string.post_deleted, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CODE_POST_DELETED, data);
                    finish();
                }
            });
        }
    }

    public void onClickedPrevious() {
        int position = mViewPager.getCurrentItem();

        if (position == 0) return;

        mViewPager.setCurrentItem(position - 1, true);
    }

    public void onClickedNext() {
        int position = mViewPager.getCurrentItem();

        // In single-post mode mPostCodes holds just one id, so position 0 is already the last page
        // and nothing happens.
        if (position == mPostCodes.size() - 1) return;

        mViewPager.setCurrentItem(position + 1, true);
    }

    /**
     * A type other than the two known values leaves url null, and getPosts(url) then returns
     * without loading, leaving the pager empty.
     */
    private void getPosts() {
        String url = null;

        if (EXTRA_VALUE_TYPE_PRACTICE_REQ.equals(mCurrentExchangeType)) {
            url = URL_CORRECTION_OPEN_POST_IDS;
        }
        else if (EXTRA_VALUE_TYPE_PRACTICE_ME.equals(mCurrentExchangeType)) {
            url = URL_CORRECTION_MY;
        }

        getPosts(url);
    }

    private void setLoading(boolean isLoading) {
        mViewPager.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * POSTs with no body; the reply is parsed as a JSON array of post codes, and any network error
     * closes the activity.
     */
    private void getPosts(String url) {
        if (url == null) return;

        setLoading(true);

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);

                // parsing data
                Gson gson = new Gson();
                mPostCodes = gson.fromJson(response, new TypeToken<ArrayList<Long>>(){}.getType());

                mAdapter = new DetailAdapter(getSupportFragmentManager());
                mViewPager.setAdapter(mAdapter);

                if (mEnableViewPager) {
                    // indexOf works on the boxed mItemId and returns -1 when the selected post is
                    // not in the fetched list.
                    int position = mPostCodes.indexOf(mItemId);
                    mViewPager.setCurrentItem(position);
                }
                else {
                    // Only the selected post
                    mPostCodes = Lists.newArrayList(mItemId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ExchangePracticeDetailActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();

                finish();
            }
        });

        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Sets only the result code; the activity stays open.
     */
    public void onSetAsBaseClicked() {
        setResult(RESULT_CODE_BEST_SELECTED);
    }

    /**
     * Builds one detail fragment per post code and records which fragments are currently live, so
     * the activity can reach the fragment on the current page.
     */
    private class DetailAdapter extends FragmentStatePagerAdapter {
        private String mFragmentName = ExchangePracticePostDetailFragment.class.getName();

        /**
         * Keyed by pager position and kept in step with the pager's own create and destroy calls.
         */
        private SparseArray<Fragment> mFragments = new SparseArray<>();

        public DetailAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public String getCurrentFragmentName() {
            return mFragmentName;
        }

        @Override
        public int getCount() {
            // In paging mode the count follows mPostCodes, so it is read only after the codes are
            // parsed.
            return mEnableViewPager ? mPostCodes.size() : 1;
        }

        public Fragment getFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Bundle bundle = new Bundle();
                bundle.putLong(EXTRA_KEY_ITEM_ID, mPostCodes.get(position));
                // Creates the fragment by reflection from mFragmentName, passing its post code
                // under EXTRA_KEY_ITEM_ID; if anything fails, a plain Fragment is returned so the
                // pager still gets a page.
                Fragment fragment = (Fragment) Class.forName(mFragmentName).newInstance();
                fragment.setArguments(bundle);

                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
                return new Fragment();
            }
        }
    }
}
