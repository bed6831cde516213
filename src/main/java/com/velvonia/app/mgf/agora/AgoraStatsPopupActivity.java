/*
 * Shows vote statistics for one debate item, which arrives as a JSON extra, inside a vertical
 * slider that closes the activity when dismissed. onCreate parses the extra and wires the views.
 * It then requests the total vote count and the per-choice counts once, and calls initTab to show
 * one of four tabs and start that tab's request: nation list, gender pie charts, age pie charts,
 * or a paged participant list. Each loader posts a JSON body holding agoraCd through
 * AutoLoginRequest on the app's shared request queue and updates views in its listener. onClick
 * changes the shared state in mCurrentTab, mCurrentSeq, mPage and isLoading, and initTab and the
 * loaders read it. mTotalCount feeds both the nation adapter and the percentage shown in each pie
 * chart title.
 */
package com.velvonia.app.mgf.agora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.AgoraStatsPopupAdapter;
import com.velvonia.app.mgf.adapter.AgoraStatsPopupNationAdapter;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.data.AgoraDetail;
import com.velvonia.app.mgf.data.AgoraVote;
import com.velvonia.app.mgf.data.AgoraVoteInfo;
import com.velvonia.app.mgf.data.AgoraVoteNation;
import com.velvonia.app.mgf.data.Stats;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four statistics tabs and the five per-choice count views;
 * onClick tells them apart by view id.
 */
public class AgoraStatsPopupActivity extends Activity implements View.OnClickListener{

    /**
     * Every endpoint takes a POST body with agoraCd. The list endpoint also takes page and an
     * optional seqNo, the gender endpoint takes genderFlag, and the age endpoint takes ageRange.
     */
    private static final String URL_DEBATE_VOTE_LIST = "https://lb.votehost.example:9002/agora/stat/vote/user/list";
    private static final String URL_DEBATE_TOTAL_COUNT = "https://lb.votehost.example:9002/agora/stat/vote/all/cnt";
    private static final String URL_DEBATE_VOTE_COUNT = "https://lb.votehost.example:9002/agora/stat/vote/seq/cnt";
    private static final String URL_DEBATE_VOTE_NATION = "https://lb.votehost.example:9002/agora/stat/vote/nation/cnt";
    private static final String URL_DEBATE_VOTE_GENDER = "https://lb.votehost.example:9002/agora/stat/vote/gender/seq/cnt";
    private static final String URL_DEBATE_VOTE_AGE = "https://lb.votehost.example:9002/agora/stat/vote/age/seq/cnt";
    /**
     * These tab ids are only set in onClick and compared in initTab's switch, so their numeric
     * values carry no ordering.
     */
    private static final int TAB_STATS_PARTICIPANT = 4;
    private static final int TAB_STATS_GENDER = 3;
    private static final int TAB_STATS_NATION = 1;
    private static final int TAB_STATS_AGE = 2;

    private ListView mList;
    private ProgressBar mProgressbar;
    private TextView mEmptyText;

    private VerticalSliderLayout mSlider;

    private AgoraStatsPopupAdapter mAdapter;
    private AgoraStatsPopupNationAdapter mNationAdapter;

    private List<AgoraVote> mVote;
    private AgoraDetail mAgora;

    private TextView mStatsParticipant;
    private TextView mStatsNation;
    private TextView mStatsGender;
    private TextView mStatsAge;

    /**
     * The popup opens on the nation tab. onClick changes this only when no load is in progress.
     */
    private int mCurrentTab = TAB_STATS_NATION;
    /**
     * Next participant-list page to request. It is reset to 0 whenever the participant tab is
     * (re)opened and advanced in the list response listener.
     */
    private int mPage = 0;
    /**
     * Choice number used to filter the participant list. 0 means no filter, and then seqNo is left
     * out of the request body.
     */
    private int mCurrentSeq = 0;
    /**
     * Total vote count from loadTotalCount. It stays 0 until that response arrives, and while it
     * is 0 the pie chart titles show 0%.
     */
    private int mTotalCount = 0;
    /**
     * Written by all three setLoading variants. Tab clicks are ignored while it is true, but
     * clicks on the per-choice count views are not.
     */
    private boolean isLoading = false;

    // 총 투표수
    private TextView mTotalCnt;

    // participant
    private View mCountBox;
    /**
     * One view per choice number 1 to 5. loadVoteResult fills them and hides those with no votes,
     * and clicking one sets mCurrentSeq to its number.
     */
    private TextView mVote1;
    private TextView mVote2;
    private TextView mVote3;
    private TextView mVote4;
    private TextView mVote5;

    private View mGenderBox;
    private View mAgeBox;

    /**
     * The gender charts are filled by two requests with genderFlag "M" and "F"; the age charts by
     * five requests with ageRange 10 to 50.
     */
    private PieChart mGenderMale;
    private PieChart mGenderFemale;
    private PieChart mAge10;
    private PieChart mAge20;
    private PieChart mAge30;
    private PieChart mAge40;
    private PieChart mAge50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats_popup);
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        // Every request needs agoraCd, so the activity finishes at once when the extra, the parsed
        // AgoraDetail or its agoraCd is missing.
        if(intent.getStringExtra("agora") == null) {
            finish();
            return;
        }
        Gson gson = new Gson();
        mAgora = gson.fromJson(intent.getStringExtra("agora"), new TypeToken<AgoraDetail>(){}.getType());
        if(mAgora == null || mAgora.agoraCd == null){
            finish();
            return;
        }

        mSlider = (VerticalSliderLayout) findViewById(R.id.slider);

        // 참여자 목록
        mList = findViewById(R.id.list);
        mAdapter = new AgoraStatsPopupAdapter(this);
        // Only a profileOpenFlag of "N", in any case, makes the adapter anonymous; any other
        // value, including null, leaves names shown.
        mAdapter.setAnonymous("N".equalsIgnoreCase(mAgora.profileOpenFlag));
        mAdapter.setHasMoreItemsEnd(true);
        // When the list scrolls near its end the adapter calls back here to fetch the next page
        // using the current mPage and mCurrentSeq.
        mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long id, int position) {
                loadParticipantList();
                return true;
            }
        });

        // 국적 분포
        mNationAdapter = new AgoraStatsPopupNationAdapter(this);

        mProgressbar = findViewById(R.id.progress);

        mTotalCnt = findViewById(R.id.total_count);

        mStatsParticipant = findViewById(R.id.stats_participant);     // 분포탭
        mStatsNation = findViewById(R.id.stats_nation);
        mStatsGender = findViewById(R.id.stats_gender);
        mStatsAge = findViewById(R.id.stats_age);

        mStatsParticipant.setOnClickListener(this);
        mStatsGender.setOnClickListener(this);
        mStatsNation.setOnClickListener(this);
        mStatsAge.setOnClickListener(this);

        mCountBox = findViewById(R.id.vote_count_box);
        mVote1 = (TextView)  findViewById(R.id.agora_tab1);
        mVote2 = (TextView)  findViewById(R.id.agora_tab2);
        mVote3 = (TextView)  findViewById(R.id.agora_tab3);
        mVote4 = (TextView)  findViewById(R.id.agora_tab4);
        mVote5 = (TextView)  findViewById(R.id.agora_tab5);

        mVote1.setOnClickListener(this);
        mVote2.setOnClickListener(this);
        mVote3.setOnClickListener(this);
        mVote4.setOnClickListener(this);
        mVote5.setOnClickListener(this);

        mGenderBox = findViewById(R.id.gender_box);
        mAgeBox = findViewById(R.id.age_box);

        mGenderMale = (PieChart)findViewById(R.id.pie_chart_male);
        mGenderFemale = (PieChart)findViewById(R.id.pie_chart_female);
        mAge10 = (PieChart)findViewById(R.id.pie_chart_10);
        mAge20 = (PieChart)findViewById(R.id.pie_chart_20);
        mAge30 = (PieChart)findViewById(R.id.pie_chart_30);
        mAge40 = (PieChart)findViewById(R.id.pie_chart_40);
        mAge50 = (PieChart)findViewById(R.id.pie_chart_50);

        // Each chart shows the loading text until setPieChart gives it data.
        mAge10.setNoDataText(getString(R.string.loading___));
        mAge20.setNoDataText(getString(R.string.loading___));
        mAge30.setNoDataText(getString(R.string.loading___));
        mAge40.setNoDataText(getString(R.string.loading___));
        mAge50.setNoDataText(getString(R.string.loading___));
        mGenderMale.setNoDataText(getString(R.string.loading___));
        mGenderFemale.setNoDataText(getString(R.string.loading___));

        mEmptyText = findViewById(R.id.info_text);

        initSlider();

        // The total and the per-choice counts are requested once, whatever the tab; initTab then
        // starts the current tab's own request. Volley delivers these responses in whatever order
        // they finish, so a pie chart may be drawn before mTotalCount is known.
        loadTotalCount();
        loadVoteResult();

        initTab();
    }
    /**
     * Clears all four tab selections, selects the current one and shows only its container. It
     * starts that tab's load on every call, so clicking the open tab again reloads its data.
     */
    private void initTab(){
        mStatsParticipant.setSelected(false);
        mStatsGender.setSelected(false);
        mStatsNation.setSelected(false);
        mStatsAge.setSelected(false);

        switch (mCurrentTab){
            case TAB_STATS_PARTICIPANT:
                mStatsParticipant.setSelected(true);
                mList.setVisibility(View.VISIBLE);
                mList.setAdapter(mAdapter);
                mGenderBox.setVisibility(View.GONE);
                mAgeBox.setVisibility(View.GONE);
                mCountBox.setVisibility(View.VISIBLE);
                // Restarting at page 0 with the more-items flag set begins paging again from the
                // top. This is needed after mCurrentSeq changes, so the adapter's old items are
                // replaced rather than appended to.
                mPage = 0;
                mAdapter.setHasMoreItemsEnd(true);
                loadParticipantList();
                break;

            case TAB_STATS_NATION:
                mList.setVisibility(View.GONE);
                mGenderBox.setVisibility(View.GONE);
                mAgeBox.setVisibility(View.GONE);
                mStatsNation.setSelected(true);
                // The nation tab reuses mList with the nation adapter. The list stays hidden until
                // loadStatsNation's response shows either it or the empty text.
                mList.setAdapter(mNationAdapter);
                mCountBox.setVisibility(View.GONE);
                loadStatsNation();
                break;

            case TAB_STATS_GENDER:
                mList.setVisibility(View.GONE);
                mGenderBox.setVisibility(View.VISIBLE);
                mAgeBox.setVisibility(View.GONE);
                mStatsGender.setSelected(true);
                mCountBox.setVisibility(View.GONE);
                // Two independent requests that share the one loading flag, so isLoading goes back
                // to false when the first of the two finishes.
                loadStatsGender("M");
                loadStatsGender("F");
                break;

            case TAB_STATS_AGE:
                mList.setVisibility(View.GONE);
                mGenderBox.setVisibility(View.GONE);
                mAgeBox.setVisibility(View.VISIBLE);
                mStatsAge.setSelected(true);
                mCountBox.setVisibility(View.GONE);

                // i running from 1 to 5 gives ageRange 10, 20, 30, 40 and 50, the values
                // loadStatsAge's switch handles.
                for(int i=1; i< 6; i++){
                    loadStatsAge(i*10);
                }
                break;
        }
    }

    private void initSlider() {
        mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {

            @Override
            public void onSliderClosed(VerticalSliderLayout target) {
                finish();
            }
        });

        mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
            @Override
            public boolean onSliderTouched(VerticalSliderLayout target, int slideOffset) {
                // Offsets of 10 or less either way are ignored and left to the list. For a
                // positive offset the slider takes the gesture only when the list cannot scroll up
                // any further; for a negative offset, only when it cannot scroll down.
                // setSliderFixed gets the opposite value, so the slider stays put while the list
                // can still scroll.
                if(Math.abs(slideOffset) > 10) {
                    boolean slider = false;
                    if(slideOffset > 0) {
                        slider = !isListScrollUpAvailable();
                    } else {
                        slider = !isListScrollDownAvailable();
                    }

                    target.setSliderFixed(!slider);
                    return slider;
                }

                return false;
            }
        });
    }

    /**
     * True while list content lies above the top edge. It is false for an empty list, or when item
     * 0 is visible with its top at 0 or lower on screen. Any exception, such as getChildAt
     * returning null before layout, is also treated as false.
     */
    private boolean isListScrollUpAvailable() {
        try {
            if(mList.getCount() == 0) {
                return false;
            } else if(mList.getFirstVisiblePosition() == 0) {
                if(mList.getChildAt(0).getTop() >= 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Mirror of the check above. It is false when the last item is visible and its bottom fits
     * within the list height, e.g. a bottom of 900 in a list 960 high.
     */
    private boolean isListScrollDownAvailable() {
        try {
            if(mList.getCount() == 0) {
                return false;
            } else if(mList.getLastVisiblePosition() == mList.getCount() - 1) {
                if(mList.getChildAt(mList.getChildCount() - 1).getBottom() <= mList.getHeight()) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v){
        // The five count views set the seq filter and rerun initTab for whichever tab is open.
        // Only the participant list reads mCurrentSeq; the other tabs simply reload.
        switch (v.getId()) {
            case R.id.agora_tab1:
                mCurrentSeq = 1;
                initTab();
                break;

            case R.id.agora_tab2:
                mCurrentSeq = 2;
                initTab();
                break;

            case R.id.agora_tab3:
                mCurrentSeq = 3;
                initTab();
                break;

            case R.id.agora_tab4:
                mCurrentSeq = 4;
                initTab();
                break;

            case R.id.agora_tab5:
                mCurrentSeq = 5;
                initTab();
                break;

            case R.id.stats_participant:
                if(isLoading){
                    return;
                }
                // Opening the participant tab clears any choice filter, so all voters are listed
                // first.
                mCurrentTab = TAB_STATS_PARTICIPANT;
                mCurrentSeq = 0;
                initTab();
                break;

            case R.id.stats_gender:
                if(isLoading){
                    return;
                }
                mCurrentTab = TAB_STATS_GENDER;
                initTab();
                break;

            case R.id.stats_nation:
                if(isLoading){
                    return;
                }
                mCurrentTab = TAB_STATS_NATION;
                initTab();
                break;

            case R.id.stats_age:
                if(isLoading){
                    return;
                }
                mCurrentTab = TAB_STATS_AGE;
                initTab();
                break;
        }
    }

    /**
     * While loading, the progress bar is shown and the list hidden, and the reverse once loading
     * ends. setLoadingGender and setLoadingAge do the same for their boxes, and all three write
     * the same isLoading flag.
     */
    private void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        mProgressbar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void setLoadingGender(boolean isLoading) {
        this.isLoading = isLoading;
        mProgressbar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mGenderBox.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void setLoadingAge(boolean isLoading) {
        this.isLoading = isLoading;
        mProgressbar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mAgeBox.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void loadParticipantList() {
        // Only page 0 shows the progress bar and hides the list. For later pages this calls
        // setLoading(false), which keeps the list visible and the flag false while the next page
        // loads.
        setLoading(mPage == 0);
        // The requested page is captured so the response is handled against the page it asked for,
        // even if mPage changes before it arrives.
        final int page = mPage;

        JSONObject json = new JSONObject();
        try {
            json.put("page", mPage);
            if(mCurrentSeq > 0){
                json.put("seqNo", mCurrentSeq);
            }
            json.put("agoraCd", mAgora.agoraCd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_VOTE_LIST, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {
                    Type type = new TypeToken<List<AgoraVoteInfo>>() {
                    }.getType();
                    // The server answers the literal text "false" when there are no results. That
                    // text becomes null rather than being parsed as JSON.
                    List<AgoraVoteInfo> items = "false".equals(response) ? null : new Gson().<List<AgoraVoteInfo>>fromJson(response, type);
                    // Page 0 replaces the adapter contents and shows the empty text when nothing
                    // came back. Later pages append; an empty later page clears the adapter's
                    // more-items flag instead.
                    if (page == 0) {
                        if(items == null || items.isEmpty() || "false".equals(response)) {
                            // 결과 없음
                            mAdapter.setItems(null);
                            mList.setVisibility(View.GONE);
                            mEmptyText.setVisibility(View.VISIBLE);
                            mEmptyText.setText(getString(R.string.empty));
                        } else {
                            mAdapter.setItems(items);
                            mEmptyText.setVisibility(View.GONE);
                        }
                    } else {
                        if(items == null || items.isEmpty()){
                            // 결과 없음
                            mAdapter.setHasMoreItemsEnd(false);
                        } else {
                            mAdapter.addItems(items);
                            mEmptyText.setVisibility(View.GONE);
                        }
                    }
                }

                // The page advances after any successful response, even an empty or null one; e.g.
                // a reply to page 0 sets mPage to 1.
                mPage = page + 1;
                setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error a toast is shown and the loading state is cleared. mPage is left as it
                // was.
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                setLoading(false);
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void loadTotalCount() {
        JSONObject json = new JSONObject();
        try {
            json.put("agoraCd", mAgora.agoraCd);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_TOTAL_COUNT, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {
                    // The body is the bare count as text, e.g. "128" gives mTotalCount 128. The
                    // same text is inserted unchanged into the vote_results string.
                    mTotalCount = Integer.parseInt(response);
                    mNationAdapter.setMaxCount(mTotalCount);
                    mTotalCnt.setText(getString(R.string.vote_results, response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void loadVoteResult() {
        JSONObject json = new JSONObject();
        try {
            json.put("agoraCd", mAgora.agoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_VOTE_COUNT, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {
                    Type type = new TypeToken<List<AgoraVote>>(){}.getType();
                    // Each AgoraVote carries seqNo and voteCnt, and entries whose seqNo is outside
                    // 1 to 5 are skipped by the switch. A null parse returns without touching any
                    // view.
                    mVote = new Gson().fromJson(response, type);
                    if(mVote == null) {
                        return;
                    }
                    for(AgoraVote item : mVote)
                    {
                        switch(item.seqNo){
                            case 1:
                                // A count of 0 hides that choice's view, e.g. voteCnt 0 gives
                                // GONE, while 7 shows the view with the text "7".
                                mVote1.setVisibility( item.voteCnt > 0 ? View.VISIBLE:View.GONE);
                                mVote1.setText(String.valueOf(item.voteCnt));
                                break;
                            case 2:
                                mVote2.setVisibility( item.voteCnt > 0 ? View.VISIBLE:View.GONE);
                                mVote2.setText(String.valueOf(item.voteCnt));
                                break;
                            case 3:
                                mVote3.setVisibility( item.voteCnt > 0 ? View.VISIBLE:View.GONE);
                                mVote3.setText(String.valueOf(item.voteCnt));
                                break;
                            case 4:
                                mVote4.setVisibility( item.voteCnt > 0 ? View.VISIBLE:View.GONE);
                                mVote4.setText(String.valueOf(item.voteCnt));
                                break;
                            case 5:
                                mVote5.setVisibility( item.voteCnt > 0 ? View.VISIBLE:View.GONE);
                                mVote5.setText(String.valueOf(item.voteCnt));
                                break;
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void loadStatsNation() {
        // The list stays hidden behind the progress bar until the response either fills the nation
        // adapter or shows the empty text.
        setLoading(true);

        JSONObject json = new JSONObject();
        try {
            json.put("agoraCd", mAgora.agoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_VOTE_NATION, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {
                    Type type = new TypeToken<List<AgoraVoteNation>>(){}.getType();
                    List<AgoraVoteNation> items = "false".equals(response) ? null : new Gson().<List<AgoraVoteNation>>fromJson(response, type);

                    if(items == null || items.isEmpty() || "false".equals(response)) {
                        // 결과 없음
                        mNationAdapter.setItems(null);
                        mList.setVisibility(View.GONE);
                        mEmptyText.setVisibility(View.VISIBLE);
                        mEmptyText.setText(getString(R.string.empty));
                    } else {
                        // The adapter receives the first entry's voteCnt before its items are set,
                        // e.g. [{voteCnt:40},{voteCnt:25}] passes 40.
                        mNationAdapter.setAgoraCd(mAgora.agoraCd);
                        mNationAdapter.setFirstData(items.get(0).voteCnt);
                        mNationAdapter.setItems(items);
                        mList.setVisibility(View.VISIBLE);
                        mEmptyText.setVisibility(View.GONE);
                    }
                }

                setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                setLoading(false);
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void loadStatsGender(final String gender) {
        setLoadingGender(true);

        JSONObject json = new JSONObject();
        try {
            json.put("genderFlag",gender);
            json.put("agoraCd", mAgora.agoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_VOTE_GENDER, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {

                    // "M" fills the male chart with the male label; any other flag fills the
                    // female chart with the female label.
                    setPieChart(response,
                            gender.equals("M") ? mGenderMale:mGenderFemale,
                            gender.equals("M") ? getString(R.string.male):getString(R.string.female));
                }

                setLoadingGender(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                setLoadingGender(false);
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private void loadStatsAge(final int ageRange) {
        setLoadingAge(true);

        JSONObject json = new JSONObject();
        try {
            json.put("ageRange",ageRange);
            json.put("agoraCd", mAgora.agoraCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(AgoraStatsPopupActivity.this, Request.Method.POST, URL_DEBATE_VOTE_AGE, json.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null) {

                    // The age_group entries 0 to 4 label ranges 10 to 50, and the 50 label gets a
                    // "+" suffix. An ageRange outside these five draws nothing but still ends the
                    // loading state.
                    String[] ages= getResources().getStringArray(R.array.age_group);
                    switch(ageRange){
                        case 10:
                            setPieChart(response, mAge10, ages[0]);
                            break;

                        case 20:
                            setPieChart(response, mAge20, ages[1]);
                            break;

                        case 30:
                            setPieChart(response, mAge30, ages[2]);
                            break;

                        case 40:
                            setPieChart(response, mAge40, ages[3]);
                            break;

                        case 50:
                            setPieChart(response, mAge50, ages[4] + "+");
                            break;

                    }
                }
                setLoadingAge(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                setLoadingAge(false);
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Parses the response as a list of Stats and hides the chart when that list is null or empty.
     * Otherwise it draws one slice per choice with a positive count and sets the title as center
     * text.
     */
    private void setPieChart(String response,  PieChart pie, String title){
        List<Stats> items = new Gson().fromJson(response, new TypeToken<List<Stats>>(){}.getType());

        if(items!= null && items.size() > 0){
            pie.setVisibility(View.VISIBLE);
            List<PieEntry> vals = Lists.newArrayList();

            int voteAll = 0;

            // seqNo 0 carries the total vote count for this group
            for(Stats stats : items){
                // The seqNo 0 entry holds the group total. Each later positive entry becomes a
                // slice of voteCnt / voteAll * 100, e.g. 30 of 120 gives 25.0. The slice uses the
                // total read so far in the loop, so the response must list seqNo 0 before the
                // choices.
                if(stats.seqNo == 0){
                    voteAll = stats.voteCnt;
                }else if(stats.voteCnt > 0){
                    float p = stats.voteCnt;
                    float r = p / voteAll;
                    r *= 100;

                    vals.add(new PieEntry(r, stats.seqNo));
                }
            }
            // With percent values on, the chart labels each slice with its share of the sum of all
            // slices. The values built above therefore only need to be in the right proportion to
            // each other.
            pie.setUsePercentValues(true);
            pie.setDrawHoleEnabled(true);
            pie.setHoleRadius(40.0f);
            pie.setTransparentCircleRadius(10f);
            pie.setRotationAngle(0f);
            pie.setRotationEnabled(true);
            pie.setDrawEntryLabels(false);

            PieDataSet set = new PieDataSet(vals,"");

            set.setSliceSpace(3f);
            set.setSelectionShift(5f);

            List<Integer> colors = Lists.newArrayList();
            // Colors are added in the same item order and with the same voteCnt > 0 test as the
            // slices, so the n-th color lines up with the n-th slice. Choice n, for n from 1 to 5,
            // uses agora_tab_n.
            for(Stats stats : items){
                switch( stats.seqNo){
                    case 1:
                        if(stats.voteCnt > 0) {
                            colors.add(ContextCompat.getColor(this, R.color.agora_tab_1));
                        }
                        break;

                    case 2:
                        if(stats.voteCnt > 0) {
                            colors.add(ContextCompat.getColor(this, R.color.agora_tab_2));
                        }

                        break;
                    case 3:
                        if(stats.voteCnt > 0) {
                            colors.add(ContextCompat.getColor(this, R.color.agora_tab_3));
                        }
                        break;

                    case 4:
                        if(stats.voteCnt > 0) {
                            colors.add(ContextCompat.getColor(this, R.color.agora_tab_4));
                        }
                        break;

                    case 5:
                        if(stats.voteCnt > 0) {
                            colors.add(ContextCompat.getColor(this, R.color.agora_tab_5));
                        }
                        break;
                }
            }

            set.setColors(colors);

            PieData data = new PieData(set);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.BLACK);
            pie.setData(data);
            pie.highlightValues(null);

            pie.setDescription(null);
            pie.setCenterTextColor(ContextCompat.getColor(this, R.color.sh_tab_bar));

            // The center text is the title followed by " (n%)". Here n is items.get(0).voteCnt as
            // a rounded share of mTotalCount, e.g. 45 of 180 gives " (25%)", and with mTotalCount
            // 0 it shows 0%.
            StringBuffer textBuffer = new StringBuffer();
            textBuffer.append(title);

            SpannableStringBuilder sb = new SpannableStringBuilder(textBuffer);

            if(items.size() > 0){
                StringBuffer countBuffer = new StringBuffer();
                countBuffer.append(" (");

                float voteCnt = items.get(0).voteCnt;
                float p = mTotalCount > 0 ? voteCnt / mTotalCount : 0;
                p *= 100;

                countBuffer.append(String.valueOf(Math.round(p)));
                countBuffer.append("%)");

                textBuffer.append(countBuffer);

                sb = new SpannableStringBuilder(textBuffer);

                // The gray span runs from the start of the percentage suffix to the end of the
                // text, leaving the title in the default center color.
                int pos = textBuffer.indexOf(countBuffer.toString());
                if(pos > -1) {
                    sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.g1_font_gray)), pos, textBuffer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            pie.setCenterText(sb);
            // invalidate redraws the chart with the data and center text just set.
            pie.getLegend().setEnabled(false);
            pie.invalidate();

        }else{
            pie.setVisibility(View.GONE);
        }
    }

}
