/*
 * Shows a slide-down popup that lists accounts for one user, post or translation request, and lets
 * the viewer accept or reject friend and penpal requests in that list. The "kind" extra decides
 * the source: the three-argument refreshListView sends the correction kind to a post view-by-user
 * fetch, the translation kind to a paged fetch, and every other kind to one fetch from getUrl.
 * Each reply is parsed with Gson into AccountStory rows for FeedPopupAdapter, and the title count
 * is updated from it. mIsLoading is shared with the scroll checks, so the slider takes drag
 * gestures while a list load runs. Accept and reject remove the row locally before posting to the
 * server.
 */
package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.FeedPopupAdapter;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.ExchangeRequestDetailSummary;
import com.velvonia.app.mgf.data.ExchangeViewByUser;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's accept and reject listener, so row buttons call back into the confirm
 * dialogs below.
 */
public class FeedPopupActivity extends Activity
        implements FeedPopupAdapter.OnAcceptClickedListener, FeedPopupAdapter.OnRejectClickedListener {
    /**
     * Endpoints for the plain feed kinds; getUrl picks one of these by mKind, and each is posted
     * the userId.
     */
    private static final String URL_FEED_FOLLOWER_LIST = "https://lb.server.example:9002/meetpeople/userpage/follower/list/whatsnew";
    private static final String URL_FEED_FRIEND_REQUEST_LIST = "https://lb.server.example:9002/fs/anytalk/friend/request/list/whatsnew";
    private static final String URL_FEED_FRIEND_LIST = "https://lb.server.example:9002/meetpeople/userpage/friend/list/whatsnew";
    private static final String URL_FEED_PENPAL_LIST = "https://lb.server.example:9002/meetpeople/userpage/penpal/list/whatsnew";
    private static final String URL_FEED_LIKES_LIST = "https://lb.server.example:9002/meetpeople/userpage/likes/list/whatsnew";
    private static final String URL_FEED_PENPAL_REQUEST_LIST = "https://lb.server.example:9002/le/penpal/request/list/whatsnew";
    private static final String URL_FEED_GIFT_LIST = "https://lb.server.example:9002/mypage/gift/receive/list/whatsnew";

    /**
     * Accept and reject endpoints: the friend pair is used only when mKind is the friend request
     * box, and the penpal pair is used for any other kind.
     */
    private static final String URL_ACCEPT_FRIEND = "https://lb.server.example:9002/fs/anytalk/friend/request/accept";
    private static final String URL_PENPAL_ACCEPT = "https://lb.server.example:9002/le/penpal/request/accept";
    private static final String URL_REJECT_FRIEND = "https://lb.server.example:9002/fs/friend/request/reject";
    private static final String URL_PENPAL_REJECT = "https://lb.server.example:9002/le/penpal/request/refuse";

    /**
     * Title format of name and count, so a name with a count of 3 shows as "<name> (3)"; a missing
     * name prints as "null" through String.format.
     */
    private static final String FORMAT_DETAIL_COUNT = "%1$s (%2$d)";

    /**
     * Next page to ask for in the translation list only. It is post-incremented when a request is
     * built and decremented on error, so a failed page is asked for again on the next try.
     */
    int page = 0;

    private VerticalSliderLayout mSlider;
    private ListView mListView;
    private FeedPopupAdapter mListAdapter;
    private ProgressBar mProgress;
    private ProgressBar mListEndProgress;
    private TextView mInfoTextView;

    private TextView mTitle;
    /**
     * View id that selects the list source and the request endpoints; it defaults to R.id.friends
     * when the extra is absent.
     */
    private int mKind;
    private long mUserId;
    /**
     * Count passed in by the caller; the title shows it until a load or an accept or reject
     * replaces it.
     */
    private int mCount;
    private String mUserName;
    /**
     * Set to -1 when the extra is missing; it is sent as postCd for the correction kind and as
     * translationReqCd for the translation kind.
     */
    private Long mPostOrTranslationCd;
    /**
     * True while a list request is in flight; both scroll checks return false then, so drags move
     * the slider rather than the list.
     */
    private boolean mIsLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_popup);

        Intent intent = getIntent();
        // Missing extras fall back to these defaults, so a missing userId or myid is sent as 0.
        mKind = intent.getIntExtra("kind", R.id.friends);
        mUserId = intent.getLongExtra("userId", 0);
        mCount = intent.getIntExtra("count", 0);
        mUserName = intent.getStringExtra("userName");
        mPostOrTranslationCd = intent.getLongExtra("postOrTranslationCd", -1);
        final long currentUserId = intent.getLongExtra("myid", 0);

        mSlider = (VerticalSliderLayout) findViewById(R.id.slider);
        mListView = (ListView) findViewById(R.id.list);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mTitle = (TextView) findViewById(R.id.friend_tab);

        // The footer is added before setAdapter, because on older Android versions a ListView only
        // accepts footers added before its adapter is set. It starts hidden and is shown only
        // while the translation kind loads the next page.
        mListEndProgress = new ProgressBar(FeedPopupActivity.this);
        mListView.addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);
        // The title first shows the count from the intent, before any reply arrives.
        setPopupTitle();

        mListAdapter = new FeedPopupAdapter(this, currentUserId, mKind);
        mListAdapter.setOnAcceptListener(this);
        mListAdapter.setOnRejectListener(this);
        mListView.setAdapter(mListAdapter);

        initSlider();
        // The first load shows the full-screen progress and hides the list until the reply
        // arrives.
        refreshListView(true, false, null);
    }

    private void initSlider() {
        // Closing the slider ends the activity, so dismissing the popup goes straight back to the
        // caller.
        mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {
            @Override
            public void onSliderClosed(VerticalSliderLayout slider) {
                finish();
            }
        });
        mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
            @Override
            public boolean onSliderTouched(VerticalSliderLayout slider, int y) {
                // Moves of 10 pixels or less return false and leave the list to scroll. For larger
                // moves the slider takes the drag only when the list can't scroll that way. For
                // example, with y = 25 and the first row's top showing, isListScrollUpAvailable is
                // false, the slider is unfixed and the touch is consumed.
                if (Math.abs(y) > 10) {
                    boolean result;
                    // Positive y is paired with the check for room to scroll up, and negative y
                    // with the check for room to scroll down.
                    if (y > 0) {
                        result = !isListScrollUpAvailable();
                    } else {
                        result = !isListScrollDownAvailable();
                    }

                    // ListView 스크롤 끝에 닿았으면 팝업창의 스크롤로 처리한다.
                    slider.setSliderFixed(!result);

                    // ListView를 스크롤하지 않음.
                    return result;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * True only when rows exist and the top of the first row is above the list's top edge.
     * getCount includes the footer row while it is attached. If getChildAt returns null because no
     * child is laid out yet, the exception is caught and the result is false.
     */
    private boolean isListScrollUpAvailable() {
        if (mIsLoading) {
            return false;
        }
        try {
            // 스크롤해야하는 콘텐츠가 없으면 false를 리턴한다.
            if (mListView.getCount() != 0) {
                if (mListView.getFirstVisiblePosition() == 0) {
                    if (mListView.getChildAt(0).getTop() >= 0) {
                        // 가장 첫번째 아이템이 보일때 false를 리턴한다.
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Mirror of the check above. It returns false once the last position, which can be the footer,
     * is visible and its bottom fits inside the list height, or when the list has no rows or a
     * lookup throws.
     */
    private boolean isListScrollDownAvailable() {
        if (mIsLoading) {
            return false;
        }
        try {
            // 스크롤해야하는 콘텐츠가 없으면 false를 리턴한다.
            if (mListView.getCount() != 0) {
                if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
                    if (mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
                        // 마지막 아이템이 보일때 false를 리턴한다.
                        return false;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Loads a feed kind from getUrl(mKind) and posts only the userId. The runnable runs first, and
     * only on success. The reply replaces all rows, and the title count is taken from the reply
     * size.
     */
    private synchronized void refreshListView(boolean needProgress, boolean sliding, final Runnable runnable, final int page) {
        mIsLoading = true;

        JSONObject jsonRequestParam = new JSONObject();
        try {
            jsonRequestParam.put("userId", mUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (needProgress) {
            setLoading(true);
        }
        // A sliding call without progress sends no request and only clears the loading state.
        if (sliding && !needProgress) {
            setLoading(false);
            mIsLoading = false;
        } else {
            AutoLoginRequest request = new AutoLoginRequest(FeedPopupActivity.this, Request.Method.POST, getUrl(mKind), jsonRequestParam.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (runnable != null) {
                        runnable.run();
                    }

                    List<AccountStory> result = null;

                    // Gson throws on a reply that isn't a JSON list. The flags are then cleared
                    // here, result stays null, and the empty branch below handles the reply.
                    try {
                        Type typeOfList = new TypeToken<List<AccountStory>>() {
                        }.getType();
                        result = new Gson().fromJson(response, typeOfList);
                    } catch (Exception e) {
                        mIsLoading = false;
                        setLoading(false);
                    }

                    // A null, empty or "false" reply clears the rows and shows the empty text in
                    // place of the list.
                    if (result == null || result.isEmpty() || "false".equals(response)) {
                        mListAdapter.setItems(null);
                        setEmptyInfoText(true);
                    } else {
                        mListAdapter.setItems(result);
                        mListView.setAdapter(mListAdapter);
                    }

                    // With 5 parsed items the title becomes "<name> (5)"; an unparsed reply counts
                    // as 0.
                    mTitle.setText(String.format(FORMAT_DETAIL_COUNT, mUserName, result == null ? 0 : result.size()));
                    setLoading(false);
                    mIsLoading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setLoading(false);
                    mIsLoading = false;
                    Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG)
                            .show();
                    // Detaching the adapter leaves the list with no rows, so getCount is 0 and
                    // both scroll checks return false.
                    mListView.setAdapter(null);
                }
            });
            ((TalkApp) getApplication()).getRequestQueue().add(request);
        }
    }

    /**
     * The progress bar and the list are shown in turn; the info text is left as it is.
     */
    private void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches between the list and the empty-state text. Accept and reject call it after each
     * removal, so the text appears when the last row goes.
     */
    private void setEmptyInfoText(boolean empty) {
        if (!empty) {
            // 정상..
            mListView.setVisibility(View.VISIBLE);
            mInfoTextView.setVisibility(View.GONE);
            setLoading(false);
            return;
        }
        // 항목이 없어요.
        setLoading(false);
        // The setLoading(false) call above makes the list visible, so the list must be hidden
        // after it; the other order would leave the list showing over the text.
        mListView.setVisibility(View.GONE);
        mInfoTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText(null);
        mInfoTextView.setText(getString(R.string.empty));
    }

    private void setPopupTitle() {
        mTitle.setText(String.format(FORMAT_DETAIL_COUNT, mUserName, mCount));
    }

    /**
     * Asks for confirmation first. The message is the make-friends one for the friend request box
     * and the penpal one for any other kind. The kind argument is not read, because mKind decides.
     */
    @Override
    public void onAcceptClicked(final long idx, int kind, final int pos) {
        TalkDialog.Builder builder = new TalkDialog.Builder(FeedPopupActivity.this);
        builder.setTitle(R.string.notification);
        builder.setMessage(getString(mKind == R.id.feed_friend_request_box ? R.string.ask_make_friends :
                R.string.ask_accept_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListAdapter.removeItem(pos);
                // The count comes from the adapter after the removal: with 3 rows, accepting one
                // gives 2 and a title of "<name> (2)"; with 1 row it gives 0 and shows the empty
                // text.
                mCount = mListAdapter.getCount();
                setEmptyInfoText(mCount <= 0);
                setPopupTitle();
                // The row is already gone before the request is sent; an error only shows a toast.
                accept(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Sends idx under both "idx" and "friendId". The list stays hidden behind the progress bar
     * until either callback runs.
     */
    private void accept(final long idx) {
        setLoading(true);
        JSONObject jsonRequestLike = new JSONObject();
        try {
            jsonRequestLike.put("idx", idx);
            jsonRequestLike.put("friendId", idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(FeedPopupActivity.this, Request.Method.POST,
                mKind == R.id.feed_friend_request_box ? URL_ACCEPT_FRIEND : URL_PENPAL_ACCEPT, jsonRequestLike.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(FeedPopupActivity.this, R.string.accept_completed, Toast.LENGTH_SHORT)
                        .show();
                setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(FeedPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Same flow as accept, with the reject messages and endpoints; the row is removed on OK before
     * the server replies.
     */
    @Override
    public void onRejectClicked(final long idx, int kind, final int pos) {
        TalkDialog.Builder builder = new TalkDialog.Builder(FeedPopupActivity.this);
        builder.setTitle(R.string.notification);
        builder.setMessage(getString(mKind == R.id.feed_friend_request_box ? R.string.ask_reject_friend :
                R.string.ask_reject_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListAdapter.removeItem(pos);
                mCount = mListAdapter.getCount();
                setEmptyInfoText(mCount <= 0);
                setPopupTitle();
                reject(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Posts the same two-key body as accept. Success only hides the progress and shows no toast.
     */
    public void reject(final long idx) {
        setLoading(true);
        JSONObject jsonRequestLike = new JSONObject();
        try {
            jsonRequestLike.put("idx", idx);
            jsonRequestLike.put("friendId", idx);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(FeedPopupActivity.this, Request.Method.POST,
                mKind == R.id.feed_friend_request_box ? URL_REJECT_FRIEND : URL_PENPAL_REJECT, jsonRequestLike.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(FeedPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Dispatches by kind. The correction kind ignores all three arguments. The translation kind
     * resets the title to mCount before fetching. Every other kind loads page 0 of its feed.
     */
    private synchronized void refreshListView(boolean needProgress, boolean sliding, final Runnable runnable) {
        if (mKind == R.id.btn_other_correction) {
            refreshListView();
        } else if (mKind == R.id.btn_other_translation) {
            mTitle.setText(String.format(FORMAT_DETAIL_COUNT, mUserName, mCount));
            refreshListViewTranslation(needProgress, sliding, runnable);
        } else {
            refreshListView(needProgress, sliding, runnable, 0);
        }
    }

    /**
     * Loads the users who made corrections on one post and turns each one into an AccountStory
     * row.
     */
    private void refreshListView() {
        setLoading(true);

        JSONObject jsonRequestLike = new JSONObject();
        try {
            jsonRequestLike.put("postCd", mPostOrTranslationCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(FeedPopupActivity.this, Request.Method.POST,
                "https://lb.server.example:9002/le/post/view/byuser", jsonRequestLike.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                setLoading(false);
                List<ExchangeViewByUser> list = null;
                try {
                    list = new Gson().fromJson(s, new TypeToken<ArrayList<ExchangeViewByUser>>() {
                    }.getType());
                } catch (Exception e) {
                    // A reply that is not a list, such as "false", is shown as an empty list.
                }
                if (list == null) {
                    list = new ArrayList<ExchangeViewByUser>();
                }

                List<AccountStory> resultList = Lists.newArrayList();

                // Each user's correctionList strings are joined with no separator, so ["a", "b"]
                // becomes the message "ab".
                for (ExchangeViewByUser user : list) {
                    AccountStory accountStory = new AccountStory();
                    accountStory.userId = user.userId;
                    accountStory.birthday = user.birthday;
                    accountStory.name = user.name;
                    accountStory.nation = user.nation;

                    StringBuffer buffer = new StringBuffer();

                    for (String eml : user.correctionList) {
                        buffer.append(eml);
                    }

                    accountStory.msg = buffer.toString();

                    resultList.add(accountStory);
                }

                // An empty result, which a "false" or unparsable reply also yields, shows the
                // empty text; otherwise the rows replace the list.
                if (resultList == null || resultList.isEmpty() || "false".equals(s)) {
                    mListAdapter.setItems(null);
                    setEmptyInfoText(true);
                } else {
                    mListAdapter.setItems(resultList);
                    mListView.setAdapter(mListAdapter);
                }

                // The title count is the number of users converted, so the count from the intent
                // is replaced on success.
                mTitle.setText(String.format(FORMAT_DETAIL_COUNT, mUserName, resultList.size()));
                setLoading(false);
                mIsLoading = false;
            }
        }, new Response.ErrorListener() {
            // On error only the progress is hidden; the rows and title stay as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Pages through translation replies. Page 0 replaces the rows, and later pages are appended.
     * An empty later page removes the footer and tells the adapter there is nothing more to load.
     */
    private synchronized void refreshListViewTranslation(boolean needProgress, boolean sliding, final Runnable runnable) {
        if (needProgress) {
            setLoading(true);
        }

        // Near the end of the list this calls the three-argument refreshListView with needProgress
        // false. For the translation kind that comes back here and fetches the next page without
        // hiding the list. The footer progress is hidden by the runnable when the request
        // succeeds or fails.
        mListAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long lastSequence, int messagesCount) {
                mListEndProgress.setVisibility(View.VISIBLE);
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        mListEndProgress.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        });

        // A sliding call without progress skips the request and only hides the progress.
        if (sliding && !needProgress) {
            setLoading(false);
        } else {
            JSONObject jsonRequestLike = new JSONObject();

            // argPage keeps the page this request is for, because the field moves on at once. From
            // page 0, the request asks for 0 and the field becomes 1.
            final int argPage = page;
            try {
                jsonRequestLike.put("translationReqCd", mPostOrTranslationCd);
                jsonRequestLike.put("page", page++);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AutoLoginRequest request = new AutoLoginRequest(FeedPopupActivity.this, Request.Method.POST,
                    "https://lb.server.example:9002/le/translation/request/trans/list", jsonRequestLike.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    setLoading(false);

                    // The runnable, which hides the footer progress for a next-page load, runs on
                    // both success and error.
                    if (runnable != null) {
                        runnable.run();
                    }

                    Type type = new TypeToken<List<ExchangeRequestDetailSummary>>() {
                    }.getType();

                    List<ExchangeRequestDetailSummary> list = null;
                    try {
                        list = new Gson().fromJson(s, type);
                    } catch (Exception e) {
                        // A reply that is not a list, such as "false", is treated as an empty list.
                    }
                    if (list == null) {
                        list = new ArrayList<ExchangeRequestDetailSummary>();
                    }

                    List<AccountStory> resultList = Lists.newArrayList();

                    for (ExchangeRequestDetailSummary user : list) {
                        AccountStory accountStory = new AccountStory();
                        accountStory.userId = user.userId;
                        accountStory.birthday = user.birthday;
                        accountStory.name = user.name;
                        accountStory.nation = user.nation;
                        accountStory.msg = user.content;
                        resultList.add(accountStory);
                    }

                    // Only the first page may show the empty text or replace the rows; later pages
                    // never clear rows that are already shown.
                    if (argPage == 0) {
                        if (resultList == null || resultList.isEmpty() || "false".equals(s)) {
                            mListAdapter.setItems(null);
                            setEmptyInfoText(true);
                        } else {
                            mListAdapter.setItems(resultList);
                            mListView.setAdapter(mListAdapter);
                        }
                    } else {
                        // An empty later page marks the end, so the adapter stops firing
                        // onCloseToEnd and the footer spinner is taken out of the list.
                        if (resultList != null && !resultList.isEmpty()) {
                            mListAdapter.addItems(resultList);
                        } else {
                            // this is last message. no more messages to display.
                            mListView.removeFooterView(mListEndProgress);
                            mListAdapter.setHasMoreItemsEnd(false);
                        }
                    }

                    setLoading(false);
                    mIsLoading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setLoading(false);
                    if (runnable != null) {
                        runnable.run();
                    }
                    Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG)
                            .show();
                    // A failed first page clears the list. A failed later page keeps the rows
                    // already loaded.
                    if (argPage == 0) {
                        mListView.setAdapter(null);
                    }
                    // Undoes the increment, so the next attempt asks for the same page again; for
                    // example, with the field at 2 after asking for page 1, it goes back to 1.
                    page--;
                }
            });
            ((TalkApp) getApplication()).getRequestQueue().add(request);
        }
    }

    /**
     * Maps a feed kind to its endpoint. Any kind not listed returns null, which the four-argument
     * refreshListView passes on as the request URL.
     */
    private String getUrl(int kind) {
        switch (kind) {
            case R.id.feed_follow_box: {
                return URL_FEED_FOLLOWER_LIST;
            }
            case R.id.feed_friend_request_box: {
                return URL_FEED_FRIEND_REQUEST_LIST;
            }
            case R.id.feed_friend_box: {
                return URL_FEED_FRIEND_LIST;
            }
            case R.id.feed_penpal_box: {
                return URL_FEED_PENPAL_LIST;
            }
            case R.id.feed_penpal_request_box: {
                return URL_FEED_PENPAL_REQUEST_LIST;
            }
            case R.id.feed_like_box: {
                return URL_FEED_LIKES_LIST;
            }
            case R.id.feed_gift_box: {
                return URL_FEED_GIFT_LIST;
            }
        }
        return null;
    }
}
