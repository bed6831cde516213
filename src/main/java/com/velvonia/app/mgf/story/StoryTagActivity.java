/*
 * Shows a grid of stories for one hashtag, with a list header that holds a row of popular stories
 * for the tag and a count of matching stories. onCreate reads the tag from the launching intent
 * and wires the list, the footer spinner and the header. It then starts the popular-list request,
 * the count request and the first grid page. Grid paging is cursor-based: mLastWriteDtm holds the
 * write time of the last story received and is sent back as lastDtm, and reaching the end of the
 * list fetches more through the same loadStories path. Submitting a tag in the action-bar search
 * view replaces tagSearch and restarts all three requests, and grid responses for a superseded tag
 * are dropped. The ad container is resumed, paused and destroyed along with the activity.
 */
package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.AdContainer;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.PopularTagAdapter;
import com.velvonia.app.mgf.adapter.StoryGridAdapter;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryTagActivity extends TalkActionBarActivity implements
        StoryGridAdapter.OnItemClickListener  {

    /**
     * All three endpoints are posted to with a JSON body. The grid and popular endpoints answer
     * with a JSON array of StorySummary, and the count endpoint answers with a plain string that
     * is put into the header.
     */
    private static final String URL_TAG_SEARCH = "https://api.story.example:9002/story/hashtag/grid/lastdtm";
    private static final String URL_TAG_POPULAR = "https://api.story.example:9002/story/hashtag/popular";
    private static final String URL_TAG_COUNT = "https://api.story.example:9002/story/hashtag/grid/cnt";

    private StoryGridAdapter mStoryGridAdapter;
    private ListView mListView;
    private ProgressBar mFooterProgress;
    private ProgressBar mProgress;
    private TextView mInfoText;

    private RecyclerView mPopularView;
    private PopularTagAdapter mStoryPopularAdapter;

    private View mHeader;
    private TextView mGridTitle;
    private TextView mContentCount;

    private AdContainer mAdContainer;

    /**
     * Set when a page request starts and cleared when a non-empty page arrives or the request
     * fails, so after an empty page no more close-to-end loads are started.
     */
    private boolean isLoading = false;
    /**
     * Paging cursor for the grid: 0 asks for the first page, and any other value is the writeDtm
     * of the last story already shown.
     */
    private Long mLastWriteDtm = 0L;
    /**
     * Becomes null when the intent has no "tag" extra; the request builders then leave out the
     * hashtag field, because TextUtils.isEmpty treats null as empty.
     */
    private String tagSearch = "";
    private TalkApp mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_story);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        Intent intent = getIntent();
        mAdContainer = (AdContainer) findViewById(R.id.ad_container);

        if (intent != null){
            tagSearch = intent.getStringExtra("tag");
        }

        mApp = (TalkApp) getApplicationContext();

        mListView = (ListView) findViewById(R.id.list);
        mFooterProgress = new ProgressBar(this);
        mStoryGridAdapter = new StoryGridAdapter(this);
        mStoryGridAdapter.setOnItemClickListener(this);
        // The footer spinner marks next-page loads, and the close-to-end callback hides it again
        // once its request answers or fails.
        mListView.addFooterView(mFooterProgress);
        mStoryGridAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long timestamp, int viewPosition) {
                if (!isLoading) {
                    mFooterProgress.setVisibility(View.VISIBLE);
                    // Any nonzero page number appends instead of replacing; which stories come
                    // back is decided by mLastWriteDtm, not by this number.
                    loadStories(1, false, new Runnable() {
                        @Override
                        public void run() {
                            mFooterProgress.setVisibility(View.GONE);
                        }
                    });
                }
                return true;
            }
        });

        mHeader = LayoutInflater.from(this).inflate(R.layout.header_tag_story, null);

        mPopularView = (RecyclerView) mHeader.findViewById(R.id.popular_list);
        mGridTitle = (TextView) mHeader.findViewById(R.id.popular_title);
        mContentCount = (TextView) mHeader.findViewById(R.id.content_count);

        // load() is left empty, so the popular adapter gets items only from loadPopularStories.
        mStoryPopularAdapter = new PopularTagAdapter(this) {

            @Override
            public void load() {

            }
        };

        mInfoText = (TextView) findViewById(R.id.info_text);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        // As a list header, the popular row and count scroll with the grid and are hidden with the
        // list whenever setLoading or setInfoText hides mListView.
        mListView.addHeaderView(mHeader);

        // The popular list, the tag count and page 0 of the grid are requested together; their
        // responses may arrive in any order, since each updates only its own views.
        loadPopularStories();
        loadStories(0, true, null);
        supportInvalidateOptionsMenu();

    }

    /**
     * Page 0 resets the cursor, replaces the items and sets the adapter. Any other page appends to
     * the list. visibleProgress swaps the list for the full-screen spinner. callback runs on a
     * response, before parsing, and on an error.
     */
    private void loadStories(final int page, boolean visibleProgress, final Runnable callback) {

        if (page == 0)
            mLastWriteDtm = 0L;

        if (visibleProgress)
            setLoading(true);
        isLoading = true;
        // Snapshot of the tag this request is for. The listeners compare it with tagSearch, so a
        // response that returns after the user has searched another tag only runs callback.
        final String requestTag = tagSearch;


        // 실제 api 호출
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: the first page sends lastDtm 0; if that page ends with a story whose
            // writeDtm is 1500, the next page request sends 1500.
            jsonObject.put("lastDtm", mLastWriteDtm);
            if (!TextUtils.isEmpty(tagSearch)) {

                // Full-width hash signs are stripped before sending, e.g. "＃cat" is sent as "cat";
                // an ASCII '#' is left in place.
                jsonObject.put("hashtag",tagSearch.replaceAll("＃",""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest jsonARequest = new AutoLoginRequest(this,Request.Method.POST,URL_TAG_SEARCH,
                jsonObject.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (callback != null)
                    callback.run();
                if (!TextUtils.equals(requestTag, tagSearch))
                    return;
                setLoading(false);

                List<StorySummary> stories = null;
                try {
                    // A parse failure leaves stories null, which is then handled the same as an
                    // empty page.
                    stories = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>() {
                    }.getType());
                } catch (Exception e) {

                }
                // Only an empty first page shows the info text; an empty later page leaves the
                // items already loaded on screen.
                boolean isEmptyData = (page == 0 && (stories == null || stories.isEmpty()));
                setInfoText(isEmptyData);

                if (stories == null || stories.isEmpty()) {
                    mStoryGridAdapter.setHasMoreItemsEnd(false);
                } else {
                    if (page == 0) {
                        mStoryGridAdapter.setItems(stories);
                        // Setting the adapter again on every non-empty page 0 rebuilds the list
                        // from the top after a new tag search.
                        mListView.setAdapter(mStoryGridAdapter);
                    } else {
                        mStoryGridAdapter.addItems(stories);
                    }
                    // The cursor moves to the last story of this page, and only after that is
                    // isLoading cleared, so the next close-to-end call sends the new cursor.
                    mLastWriteDtm = stories.get(stories.size()-1).writeDtm;
                    isLoading = false;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null)
                    callback.run();
                if (!TextUtils.equals(requestTag, tagSearch))
                    return;
                // A failed request clears isLoading, so the next close-to-end call retries from
                // the same cursor.
                isLoading = false;
                setLoading(false);
                Toast.makeText(StoryTagActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(jsonARequest);
    }

    private void loadPopularStories(){

        // The count request is sent each time the popular list is loaded, so both follow the
        // current tag.
        getTagCount();

        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(tagSearch)) {
                jsonObject.put("hashtag",tagSearch.replaceAll("＃",""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest jsonARequest = new AutoLoginRequest(this,Request.Method.POST,URL_TAG_POPULAR,
                jsonObject.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                List<StorySummary> stories = null;
                try {
                    stories = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>() {
                    }.getType());
                } catch (Exception e) {

                }
                // An empty or unparsable popular list hides both the popular row and its title.
                if (stories == null || stories.isEmpty()){

                    mPopularView.setVisibility(View.GONE);
                    mGridTitle.setVisibility(View.GONE);
                }else{

                    mPopularView.setVisibility(View.VISIBLE);
                    mGridTitle.setVisibility(View.VISIBLE);
                }

                if (stories != null && !stories.isEmpty()) {

                    mStoryPopularAdapter.setItems(stories);
                    mPopularView.setAdapter(mStoryPopularAdapter);
                    mStoryPopularAdapter.setFinish(true);

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(StoryTagActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(jsonARequest);
    }

    private void getTagCount(){

        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(tagSearch)) {
                jsonObject.put("hashtag",tagSearch.replaceAll("＃",""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest jsonARequest = new AutoLoginRequest(this,Request.Method.POST,URL_TAG_COUNT,
                jsonObject.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The body is formatted into the content_count string as it arrives, without being
                // parsed as a number.
                if (response != null){

                    mContentCount.setVisibility(View.VISIBLE);
                    mContentCount.setText(getString(R.string.content_count,response));

                }else{

                    mContentCount.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(StoryTagActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(jsonARequest);
    }

    /**
     * Swaps the full-screen spinner with the list; the header and footer disappear along with the
     * list.
     */
    private void setLoading(boolean visibleProgress) {
        mProgress.setVisibility(visibleProgress ? View.VISIBLE : View.GONE);
        mListView.setVisibility(visibleProgress ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on every grid response, so a later non-empty page 0 brings the list back after the
     * info text was shown.
     */
    private void setInfoText(boolean visibleInfoText) {
        mListView.setVisibility(visibleInfoText ? View.GONE : View.VISIBLE);
        mInfoText.setVisibility(visibleInfoText ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.story);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        getMenuInflater().inflate(R.menu.tag_view, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        final android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) search.getActionView();
        searchView.setQueryHint(getString(R.string.tag_hint));
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchIcon.setImageResource(R.drawable.ic_magnifier);
        searchClose.setImageResource(R.drawable.ic_close);
        // The search field is pre-filled with the current tag and opened already expanded.
        searchText.setText(tagSearch);

        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // The new query restarts paging at page 0 and hides the popular row until its own
                // response decides whether to show it again.
                tagSearch = query;
                loadStories(0,true,null);
                mPopularView.setVisibility(View.GONE);
                mGridTitle.setVisibility(View.GONE);
                loadPopularStories();
                // Clearing focus ends editing after submit, and returning false lets the search
                // view also run its default submit handling.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.clearFocus();

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes the activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {

        if (mAdContainer != null) {
            mAdContainer.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdContainer != null) {
            mAdContainer.handleResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAdContainer != null) {
            mAdContainer.handlePause();
        }

    }

    @Override
    public void onItemClicked(StorySummary storyItem) {

        // A story without a storyCd does nothing when clicked.
        if (storyItem.storyCd != null) {
            Intent storyDetail = new Intent(this, StoryDetailActivity.class);
            storyDetail.putExtra("storyCode", storyItem.storyCd);
            startActivityForResult(storyDetail, 222);
        }

    }
}
