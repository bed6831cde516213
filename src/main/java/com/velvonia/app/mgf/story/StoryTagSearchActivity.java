/*
 * Shows a grid of stories that match a set of search options passed in as JSON, and lets the
 * action-bar search view change only the hashtag. onCreate saves and parses the options, wires the
 * list and its footer spinner, then loads page 0. Each request sends both a page number
 * (mCurrentPage, advanced once per non-empty page) and a write-time cursor (mLastWriteDtm), and
 * reaching the end of the list loads the next page through the same loadStories path. isLoading
 * keeps close-to-end loads from overlapping. The ad container is resumed, paused and destroyed
 * along with the activity.
 */
package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import com.velvonia.app.mgf.adapter.StoryGridAdapter;
import com.velvonia.app.mgf.data.StorySearchOptions;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryTagSearchActivity extends TalkActionBarActivity implements
        StoryGridAdapter.OnItemClickListener  {

    private static final String URL_TAG_SEARCH = "https://api.story.example:9002/story/search/grid";

    private StoryGridAdapter mStoryGridAdapter;
    private ListView mListView;
    private ProgressBar mFooterProgress;
    private ProgressBar mProgress;
    private TextView mInfoText;
    private AdContainer mAdContainer;

    private TalkApp mApp;
    /**
     * Counts the non-empty pages received since the last reset; this is the page number the next
     * close-to-end load asks for.
     */
    private int mCurrentPage = 0;
    private Long mLastWriteDtm = 0L;
    /**
     * Parsed from the "jsonOptions" extra and read by loadStories and the menu; loadStories writes
     * "L" into tab when it is null.
     */
    private StorySearchOptions mOptions;

    /**
     * Set through setLoading and by close-to-end loads, so it is true while either kind of load
     * is running.
     */
    private boolean isLoading = false;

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

        if (intent != null) {
            String jsonOptions = intent.getStringExtra("jsonOptions");
            if (jsonOptions != null) {
                // The raw options JSON is stored under a fixed preference key before it is parsed,
                // so the stored copy is exactly the text that was passed in.
                Pref.save(this, "pref_key_str_story_search_options", jsonOptions);
                mOptions = new Gson().fromJson(jsonOptions, StorySearchOptions.class);
            }
        }

        mApp = (TalkApp) getApplicationContext();

        mListView = (ListView) findViewById(R.id.list);
        mFooterProgress = new ProgressBar(this);
        mListView.addFooterView(mFooterProgress);

        mStoryGridAdapter = new StoryGridAdapter(this);
        mStoryGridAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long timestamp, int viewPosition) {
                // isLoading is set here before the request, because loadStories sets it through
                // setLoading only when the full-screen spinner is shown.
                if (!isLoading) {
                    isLoading = true;
                    mFooterProgress.setVisibility(View.VISIBLE);
                    // Example: after page 0 arrives with data, mCurrentPage is 1, so this asks for
                    // page 1 and the result is appended.
                    loadStories(mCurrentPage, false, new Runnable() {
                        @Override
                        public void run() {
                            mFooterProgress.setVisibility(View.GONE);
                        }
                    });
                }
                return true;
            }
        });
        mStoryGridAdapter.setOnItemClickListener(this);

        mInfoText = (TextView) findViewById(R.id.info_text);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        loadStories(0, true, null);
        supportInvalidateOptionsMenu();
    }

    private void loadStories(final int page, boolean visibleProgress, final Runnable callback) {

        if (page == 0)
            mLastWriteDtm = 0L;

        if (visibleProgress)
            setLoading(true);

        // Maps the options to the server's codes. tab is "P" only when the option is "P" in any
        // case and "L" otherwise. popularity becomes "D", "W" or "M" for daily, weekly and
        // monthly, and stays empty for anything else.
        String popularity = "";
        String tab = "L";

        if (mOptions.tab == null)
            mOptions.tab = "L";

        if(mOptions.popularity.equals(StorySearchOptions.Popularity.DAILY))
            popularity = "D";
        else if(mOptions.popularity.equals(StorySearchOptions.Popularity.WEEKLY))
            popularity = "W";
        else if(mOptions.popularity.equals(StorySearchOptions.Popularity.MONTHLY))
            popularity = "M";

        if(mOptions.tab.equalsIgnoreCase("L"))
            tab = "L";
        else if(mOptions.tab.equalsIgnoreCase("P"))
            tab = "P";

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("page",page);
            jsonObject.put("hashtag",mOptions.hashTag);
            // On the L tab, popularity is always sent as "A". Only the P tab sends the mapped
            // period; e.g. option tab "p" with WEEKLY sends tab "P" and popularity "W".
            jsonObject.put("popularity",tab.equals("L") ? "A" : popularity);
            jsonObject.put("nation",mOptions.nation);
            jsonObject.put("language",mOptions.language);
            // Page number and cursor go out together; page 0 is always paired with lastDtm 0
            // because of the reset above.
            jsonObject.put("lastDtm",mLastWriteDtm);
            jsonObject.put("tab",tab);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest jsonARequest = new AutoLoginRequest(this,Request.Method.POST,URL_TAG_SEARCH,
                jsonObject.toString(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (callback != null)
                    callback.run();

                setLoading(false);

                List<StorySummary> stories = null;
                try {
                    stories = new Gson().fromJson(response, new TypeToken<ArrayList<StorySummary>>() {
                    }.getType());

                } catch (Exception e) {

                }
                // Only an empty first page swaps the list for the info text.
                boolean isEmptyData = (page == 0 && (stories == null || stories.isEmpty()));
                setInfoText(isEmptyData);

                if (stories == null || stories.isEmpty()) {
                    // Marks the end of the list for the adapter; mCurrentPage and the cursor keep
                    // their values.
                    mStoryGridAdapter.setHasMoreItemsEnd(false);
                } else {
                    if (page == 0) {
                        mStoryGridAdapter.setItems(stories);
                        mListView.setAdapter(mStoryGridAdapter);
                    } else {
                        mStoryGridAdapter.addItems(stories);
                    }

                    // The cursor and the page number advance only on a non-empty page, so a load
                    // after an error or an empty page asks for the same page again.
                    mLastWriteDtm = stories.get(stories.size()-1).writeDtm;
                    mCurrentPage++;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null)
                    callback.run();
                // Going through setLoading(false) also clears isLoading after a failure, so the
                // next close-to-end call retries the same page.
                setLoading(false);
                Toast.makeText(StoryTagSearchActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        mApp.getRequestQueue().add(jsonARequest);
    }

    private void setLoading(boolean visibleProgress) {
        // Ties isLoading to the spinner; a close-to-end load sets isLoading itself, and this
        // clears it when any load finishes.
        isLoading = visibleProgress;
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
        // Only the hashtag in the options can be edited here; the nation, language, tab and
        // popularity options keep the values they had from the intent.
        searchText.setText(mOptions.hashTag);

        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                mOptions.hashTag = query;
                // A new query restarts at page 0 and turns loading at the end back on, since an
                // earlier empty page may have turned it off.
                mCurrentPage = 0;
                mStoryGridAdapter.setHasMoreItemsEnd(true);
                loadStories(0,true,null);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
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

        if (storyItem.storyCd != null) {
            Intent storyDetail = new Intent(this, StoryDetailActivity.class);
            storyDetail.putExtra("storyCode", storyItem.storyCd);
            startActivityForResult(storyDetail, 222);
        }

    }
}
