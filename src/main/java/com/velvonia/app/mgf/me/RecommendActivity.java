/*
 * Runs a screen where the user enters a recommendation code, sees one user returned by the server
 * at the top, and scrolls a paged list of users below. onCreate wires the views and starts two
 * POST requests on the app's shared Volley queue: one for the single top user and one for page 0
 * of the lower list. Scrolling near the end of the lower list asks for the next page through
 * mCurrentPage. Sending a well-formed code first looks up the account that owns it; a found
 * account is shown in a dialog whose confirm button posts the code and then reloads the top user.
 * Tapping any listed user opens UserStoryActivity with that user's id.
 */
package com.velvonia.app.mgf.me;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.MyGiftAdapter;
import com.velvonia.app.mgf.adapter.RecommendAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.RecommendUser;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RecommendActivity extends TalkActionBarActivity implements MyGiftAdapter.OnPhotoItemClickListener, View.OnClickListener {
    /**
     * Each endpoint below is sent a JSON body as a POST through AutoLoginRequest.
     */
    private static final String URL_RECOMMEND = "https://api.service.example:9002/user/recommend";
    private static final String URL_RECOMMEND_USER = "https://api.service.example:9002/user/recommend/user";
    private static final String URL_RECOMMEND_LIST = "https://api.service.example:9002/fs/recommend/other/list";
    private static final String URL_RECOMMEND_PEOPLE = "https://api.service.example:9002/fs/recommend/me/user";
    /**
     * Top list, which holds at most one user from URL_RECOMMEND_PEOPLE; it is shown in place of
     * the code input and send button.
     */
    private ListView mRecommendListView;
    /**
     * Lower, paged list filled from URL_RECOMMEND_LIST, with a footer spinner while the next page
     * loads.
     */
    private ListView mListView;
    private Button mSendRecommendCode;
    private EditText mEdtRecommendCode;

    private ProgressBar mListProgressBar;
    private ProgressBar mRecommendProgress;
    private ProgressBar mFooterProgressBar;
    private RecommendAdapter mRecommendAdapter;

    private TextView mPremiumCode;
    private TextView mInfoTextView;
    private TextView mWarningText;
    /**
     * Separate instance from mRecommendAdapter, so the two lists never share items.
     */
    private RecommendAdapter mAdapter;
    private TalkApp mApp;
    private LinearLayout mPremiumBox;
    /**
     * Page last requested for the lower list; it starts at 0 and is incremented before each
     * lazy-load request, so pages are asked for in order 0, 1, 2 and so on.
     */
    private int mCurrentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The application object supplies the request queue that every request in this screen is
        // added to.
        mApp = (TalkApp) getApplicationContext();

        /**
         * View
         */
        mRecommendListView = (ListView) findViewById(R.id.recommend_list);
        mRecommendProgress = (ProgressBar) findViewById(R.id.progress_recommend);
        mListView = (ListView) findViewById(R.id.list);
        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mListProgressBar = (ProgressBar) findViewById(R.id.progress);
        // Built in code rather than from the layout so it can be added as the list footer below.
        mFooterProgressBar = new ProgressBar(this);
        mSendRecommendCode = (Button) findViewById(R.id.send_code);
        mEdtRecommendCode = (EditText) findViewById(R.id.edit_recommend_code);
        // AllCaps upper-cases letters as they are typed, so "ab12345" is stored as "AB12345"; the
        // pattern below accepts either case anyway.
        mEdtRecommendCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mWarningText = (TextView) findViewById(R.id.warning_text);
        mPremiumCode = (TextView) findViewById(R.id.premium_code);
        mPremiumBox = (LinearLayout) findViewById(R.id.premium_box);
        mEdtRecommendCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A code is two letters followed by five digits
                Pattern pattern = Pattern.compile("^[a-zA-Z]{2}[0-9]{5}");
                // matches() needs the whole text to fit: "AB12345" enables the button, while
                // "AB1234" or "AB123456" disables it.
                if (pattern.matcher(s).matches()) {
                    mSendRecommendCode.setEnabled(true);
                    mSendRecommendCode.setBackgroundResource(R.drawable.selector_btn_red_no_round);
                } else  {
                    mSendRecommendCode.setEnabled(false);
                    // A disabled button gets the hint colour instead of the red selector, so its
                    // look tracks whether the code is well formed.
                    mSendRecommendCode.setBackgroundColor(getResources().getColor(R.color.le_hint));
                }
            }
        });
        // The saved account's recommendNum decides whether the premium box is shown at all; when
        // it is null the box is hidden.
        Account account = Account.getSavedAccount(this);
        String code = account.recommendNum;
        if (code != null) {
            mPremiumBox.setVisibility(View.VISIBLE);
            String text = getString(R.string.free_premium_code, code);
            // Only the first occurrence of the code in the formatted text is coloured: for a text
            // "Code: AB12345" the start is 6 and the span covers 6 to 13.
            int startColorPos = text.indexOf(code);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.orange_default)), startColorPos, startColorPos + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mPremiumCode.setText(builder);
            mPremiumCode.setOnClickListener(this);
        } else {
            mPremiumBox.setVisibility(View.GONE);
        }
        /**
         * Button
         */
        mSendRecommendCode.setOnClickListener(this);
        /**
         * ListView
         */
        mListView.addFooterView(mFooterProgressBar);
        // The footer spinner sits at position getCount(), so clicks at or past that position are
        // ignored and are never cast to RecommendUser.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= mAdapter.getCount()) {
                    return;
                }
                RecommendUser item = (RecommendUser) mAdapter.getItem(position);
                showUserPage(item.userId);
            }
        });
        // This list has no footer, so every click position maps to an item.
        mRecommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecommendUser item = (RecommendUser) mRecommendAdapter.getItem(position);
                showUserPage(item.userId);
            }
        });
        mRecommendAdapter = new RecommendAdapter(this);
        mAdapter = new RecommendAdapter(this);
        // The listener is set before the adapter is attached to the list, so lazy loading is
        // active from the first bind.
        mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long lastItemId, int itemCount) {

                // The footer is shown before the request, and the callback hides it only when a
                // response arrives; the error path leaves it as it is.
                mFooterProgressBar.setVisibility(View.VISIBLE);
                // Pre-increment means the request asks for the page after the last one fetched,
                // for example page 1 after the initial page 0.
                refreshListView(++mCurrentPage, false, new Runnable() {
                    @Override
                    public void run() {
                        mFooterProgressBar.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        });
        mListView.setAdapter(mAdapter);
        mRecommendListView.setAdapter(mRecommendAdapter);
        refreshRecommendListView(true, null);
        // Reset before the first page request so that later lazy loads count up from 0.
        mCurrentPage = 0;
        refreshListView(mCurrentPage, true, null);
    }

    /**
     * Shows the full-screen spinner only when showProgress is true. The callback runs only on a
     * successful response, and page 0 replaces the items while any later page appends to them.
     */
    public synchronized void refreshListView(final int currentPage, boolean showProgress, final Runnable callback) {
        if (showProgress) {
            setLoading(true);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("page", currentPage);
        } catch (Exception e) {
            // No op-
        }
        /**
         * Send request
         */
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_RECOMMEND_LIST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String json) {
                        // Clears loading state and runs the callback before parsing, so the footer
                        // is hidden even if the page turns out empty.
                        setLoading(false);
                        if (callback != null) {
                            callback.run();
                        }
                        Type listType =  new TypeToken<ArrayList<RecommendUser>>() {
                        }.getType();
                        // The body is read as a JSON array of RecommendUser, and the result may be
                        // null.
                        ArrayList<RecommendUser> list = new Gson().fromJson(json, listType);
                        // The empty message is shown only when page 0 has no items; an empty later
                        // page just marks the end of the list.
                        setEmptyInfoText((currentPage == 0 && (list == null || list.isEmpty())));
                        if (list != null && !list.isEmpty()) {
                            if (currentPage == 0) {
                                mAdapter.setItems(list);
                            } else {
                                mAdapter.addItems(list);
                            }
                        } else {
                            // An empty page stops further lazy-load requests and hides the footer
                            // spinner.
                            mAdapter.setHasMoreItemsEnd(false);
                            mFooterProgressBar.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        setLoading(false);
                        // On failure the adapter is removed, so the lower list shows no rows.
                        mListView.setAdapter(null);
                        Toast.makeText(RecommendActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * Always requests page 0 and expects one RecommendUser object rather than an array.
     */
    public synchronized void refreshRecommendListView(boolean showProgress, final Runnable callback) {
        if (showProgress) {
            setLoadingRecommend(true);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("page", 0);
        } catch (Exception e) {
            // No op-
        }
        /**
         * Send request
         */
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_RECOMMEND_PEOPLE, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String json) {
                        setLoadingRecommend(false);
                        Type type =  new TypeToken<RecommendUser>() {
                        }.getType();
                        RecommendUser recommendUser = new Gson().fromJson(json, type);
                        // The single parsed user is wrapped in a list because the adapter takes
                        // items as a list.
                        ArrayList<RecommendUser> list = Lists.newArrayList();
                        if (recommendUser != null) {
                            list.add(recommendUser);
                        }
                        if (list != null && !list.isEmpty()) {
                            // When a user comes back, the code input and send button are hidden
                            // and the user is shown in their place.
                            mRecommendListView.setVisibility(View.VISIBLE);
                            mEdtRecommendCode.setVisibility(View.GONE);
                            mSendRecommendCode.setVisibility(View.GONE);
                            // The error path below sets the adapter to null, so it is attached
                            // again here before items are set.
                            if (mRecommendListView.getAdapter() == null) {
                                mRecommendListView.setAdapter(mRecommendAdapter);
                            }
                            mRecommendAdapter.setItems(list);
                        } else {
                            mRecommendListView.setVisibility(View.GONE);
                            mEdtRecommendCode.setVisibility(View.VISIBLE);
                            mSendRecommendCode.setVisibility(View.VISIBLE);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        setLoadingRecommend(false);
                        // Detaching the adapter clears the shown row until a later success
                        // attaches it again.
                        mRecommendListView.setAdapter(null);
                        Toast.makeText(RecommendActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                });
        mApp.getRequestQueue().add(request);
    }

    /**
     * The info text is always hidden here; setEmptyInfoText decides later, once the response is
     * known, whether to show it.
     */
    private void setLoading(boolean loading) {
        mListProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
    }

    private void setLoadingRecommend(boolean loading) {
        mRecommendProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mRecommendListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
    /**
     * Used while a code lookup is in flight: the spinner replaces the code input and send button.
     */
    private void setLoadingRecommendAction(boolean loading) {
        mRecommendProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mSendRecommendCode.setVisibility(loading ? View.GONE : View.VISIBLE);
        mEdtRecommendCode.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * The text is set every time, even when the view ends up hidden.
     */
    private void setEmptyInfoText(boolean isEmpty) {
        mInfoTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mInfoTextView.setText(R.string.empty_recommend_people);
    }

    /**
     * Required by MyGiftAdapter.OnPhotoItemClickListener; a photo click does nothing on this
     * screen.
     */
    @Override
    public void onPhotoClicked(String photoFileName) {

    }

    /**
     * Sets up the action bar here instead of inflating menu items, and returning true keeps the
     * menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.recommend);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only send_code is handled, so the premium code click that is also routed here does
        // nothing.
        switch (v.getId()) {
            case R.id.send_code:
                showExtensionPopup(mEdtRecommendCode.getText().toString());
                break;
        }
    }

    /**
     * Passes the tapped user's id to UserStoryActivity under the "userId" extra.
     */
    private void showUserPage(Long userId) {
        Intent intent = new Intent(this, UserStoryActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    /**
     * Second step of sending a code: shows the account found by the lookup, and confirming posts
     * the code to URL_RECOMMEND.
     */
    private void showExtensionPopup(final String recommendCode, Account account) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_recommend);

        /**
         * Set data for views
         */
        NetworkImageView imgProfile = (NetworkImageView) dialog.findViewById(R.id.image);
        // The thumbnail address is built from the account's userId and loaded through the app's
        // shared image loader.
        String profilePath = String.format(Locale.getDefault(), "https://cdn.service.example/userProfile/%s/photo_thumb", account.userId);
        imgProfile.setImageUrl(profilePath, ((TalkApp) getApplication()).getImageLoader());

        TextView txtUserName = (TextView) dialog.findViewById(R.id.name);
        txtUserName.setText(account.name);
        /**
         * Button
         */
        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabling the confirm button blocks repeat submits while the request is in
                // flight; both the success and the error path enable it again.
                view.setEnabled(false);
                /**
                 * invoke api
                 */
                JSONObject params = new JSONObject();
                try {
                    params.put("recommendNum", recommendCode);
                } catch (Exception e) {
                }
                AutoLoginRequest request = new AutoLoginRequest(RecommendActivity.this, Request.Method.POST, URL_RECOMMEND, params.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String json) {
                                view.setEnabled(true);
                                // parseBoolean is true only for "true" in any case, so any other
                                // body is treated as a rejected code and the dialog stays open.
                                if (Boolean.parseBoolean(json)) {
                                    // A reload after success shows the new top user, which also
                                    // hides the code entry.
                                    refreshRecommendListView(true, null);
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(RecommendActivity.this, R.string.invalid_recommend_code, Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                view.setEnabled(true);
                                Toast.makeText(RecommendActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        }
                );
                ((TalkApp) getApplication()).getRequestQueue().add(request);
            }
        });
        // Shows the dialog only if it is not already showing.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
    /**
     * First step of sending a code: looks up the account that owns it and keeps the input hidden
     * behind the spinner until the reply comes back.
     */
    private void showExtensionPopup(final String input) {
        setLoadingRecommendAction(true);
        JSONObject params = new JSONObject();
        try {
            params.put("recommendNum", input);
        } catch (Exception e) {
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_RECOMMEND_USER, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String json) {
                        // The server answers with fixed strings on failure: "false1", "false2" and
                        // "false3" each show their own warning under the input, while plain
                        // "false" shows the network toast.
                        if ("false1".equals(json)) {
                            mWarningText.setVisibility(View.VISIBLE);
                            mWarningText.setText(getString(R.string.invalid_recommend_code));
                        } else if ("false2".equals(json)) {
                            mWarningText.setVisibility(View.VISIBLE);
                            mWarningText.setText(getString(R.string.duplicate_recommend_code));
                        } else if ("false3".equals(json)) {
                            mWarningText.setVisibility(View.VISIBLE);
                            mWarningText.setText(getString(R.string.self_recommend_code));
                        } else if ("false".equals(json)) {
                            Toast.makeText(RecommendActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        } else {
                            mWarningText.setVisibility(View.GONE);
                            // Any other body is read as an Account, and one with no userId is
                            // treated as an invalid code.
                            Type type =  new TypeToken<Account>() {
                            }.getType();
                            Account account = new Gson().fromJson(json, type);
                            if (account == null || account.userId == null) {
                                mWarningText.setVisibility(View.VISIBLE);
                                mWarningText.setText(getString(R.string.invalid_recommend_code));
                            } else {
                                mWarningText.setVisibility(View.GONE);
                                // Calls the two-argument overload to open the confirm dialog with
                                // the found account.
                                showExtensionPopup(input, account);
                            }
                        }
                        // Runs after every branch, so the input and button come back whatever the
                        // reply was.
                        setLoadingRecommendAction(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast.makeText(RecommendActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        // On failure the spinner is cleared too, so the user can try the code
                        // again.
                        setLoadingRecommendAction(false);
                    }
                }
        );
        mApp.getRequestQueue().add(request);
    }
}
