/*
 * Shows the user's received or sent gifts in a list, one tab at a time. A tab tap sets mCurrentTab
 * and calls setTab, which marks the chosen tab, tells the adapter which tab it shows and calls
 * refreshListView. onCreate ends with the same call, so the receive tab loads first.
 * refreshListView posts through AutoLoginRequest to the list endpoint for the current tab and
 * parses a ResultObject of Gift. setLoading and setEmptyInfoText switch between the progress bar,
 * the list and the empty message, and a reply for a tab that is no longer current is dropped.
 */
package com.velvonia.app.mgf.me;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.MyGiftAdapter;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.data.ResultObject;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MyGiftActivity extends TalkActionBarActivity implements MyGiftAdapter.OnPhotoItemClickListener, View.OnClickListener {
    /**
     * setTab and refreshListView compare against these values. Any other value selects neither tab
     * and, because only TAB_RECEIVE_GIFT picks the receive URL, loads the send list.
     */
    public static final int TAB_RECEIVE_GIFT = 1;
    public static final int TAB_SEND_GIFT = 2;
    private static final String URL_GIFT_RECEIVE_LIST = "https://lb.talkservice.example:9002/pointgift/receive/list";
    private static final String URL_GIFT_SEND_LIST = "https://lb.talkservice.example:9002/pointgift/send/list";

    private ListView mListView;
    private TalkApp mApp;
    private boolean mIsLoading = false;
    private ProgressBar mProgress;
    private TextView mInfoTextView;
    private MyGiftAdapter mAdapter;
    private TextView mTabReceiveGift;
    private TextView mTabSendGift;
    private int mCurrentTab = TAB_RECEIVE_GIFT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mygift);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mListView = (ListView) findViewById(R.id.list);
        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mTabReceiveGift = (TextView) findViewById(R.id.gift_sub_receive_tab);
        mTabSendGift = (TextView) findViewById(R.id.gift_sub_send_tab);

        getIntent();
        mApp = (TalkApp) getApplicationContext();
        mAdapter = new MyGiftAdapter(this);
        mAdapter.setOnPhotoClickListener(this);
        mTabReceiveGift.setOnClickListener(this);
        mTabSendGift.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        setTab();
    }

    @Override
    public void onPhotoClicked(String photoUrl) {

    }

    public synchronized void refreshListView(boolean showProgress, final Runnable callback) {
        if (showProgress) {
            setLoading(true);
        }

        // The tab is captured at request time. If the user switches tabs before the reply, for
        // example tapping send while the receive list loads, the receive reply returns early and
        // the newer request clears the progress bar.
        final int requestTab = mCurrentTab;
        // The request has no body, so the tab is chosen by the URL alone.
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, mCurrentTab == TAB_RECEIVE_GIFT ? URL_GIFT_RECEIVE_LIST : URL_GIFT_SEND_LIST, null, new Response.Listener<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(String response) {
                if (requestTab != mCurrentTab) {
                    return;
                }
                setLoading(false);

                // The callback runs before parsing, so it fires even when the reply turns out
                // empty or unparseable.
                if (callback != null) {
                    callback.run();
                }

                ResultObject ro = null;
                try {
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic parameter so Gson builds Gift elements. A
                    // parse failure leaves ro null, which then shows the empty message.
                    Type type = new TypeToken<ResultObject<Gift>>() {}.getType();
                    ro = gson.fromJson(response, type);
                } catch (Exception e) {
                    // ignored..
                }

                List<Gift> gifts = null;
                // A false result flag is treated the same as an empty list.
                if (ro != null && ro.getResult()) {
                    gifts = (List<Gift>) ro.getList();
                }

                // On an empty reply the adapter keeps whatever items it held; only the list is
                // hidden behind the message.
                setEmptyInfoText(gifts == null || gifts.isEmpty());
                if (gifts == null || gifts.isEmpty()) {
                    return;
                }

                // The adapter is attached again because the error path sets it to null.
                mListView.setAdapter(mAdapter);
                mAdapter.setItems(gifts);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After an error the list has no adapter until a later successful reply attaches
                // it again.
                setLoading(false);
                Toast.makeText(MyGiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                mListView.setAdapter(null);
            }
        });
        mApp.getRequestQueue().add(request);
    }

    /**
     * The info text is hidden whether loading starts or ends; setEmptyInfoText decides whether it
     * shows after a reply.
     */
    private void setLoading(boolean loading) {
        mIsLoading = loading;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
    }

    private void setEmptyInfoText(boolean empty) {
        mInfoTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // The text follows mCurrentTab at call time, which matches the requesting tab because
        // replies for other tabs return before this point.
        mInfoTextView.setText(mCurrentTab == TAB_RECEIVE_GIFT ? R.string.empty_receive_gift : R.string.empty_send_gift);
    }

    private void setTab() {
        // Both tabs are cleared first so exactly one stays selected for the two known tab values.
        mTabReceiveGift.setSelected(false);
        mTabSendGift.setSelected(false);
        if (mCurrentTab == TAB_RECEIVE_GIFT) {
            mTabReceiveGift.setSelected(true);
        } else if (mCurrentTab == TAB_SEND_GIFT) {
            mTabSendGift.setSelected(true);
        }
        mAdapter.setTab(mCurrentTab);
        // Every tab tap reloads with the progress bar, even when that tab was already showing.
        refreshListView(true, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gift_sub_receive_tab:
                mCurrentTab = TAB_RECEIVE_GIFT;
                setTab();
                break;

            case R.id.gift_sub_send_tab:
                mCurrentTab = TAB_SEND_GIFT;
                setTab();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.my_gifts);
        ab.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
