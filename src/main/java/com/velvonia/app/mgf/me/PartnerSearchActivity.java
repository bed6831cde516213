/*
 * Runs a paged partner search against the server and lets the user send a penpal request to a
 * listed person. onCreate loads the search options, wires up the list, the name filter and the
 * options button, and then requests page 0. Later pages are requested by onCloseToEnd as the list
 * nears its end, and a new option set from PenpalSearchOptionsActivity restarts the search at page
 * 0. These paths share mOptions, mCurrentPage and isLoading, and a search response is dropped if
 * mOptions was replaced after the request was sent. Tapping a person starts a chain of confirm
 * dialog, settings check, local check and request, with one progress dialog open until the chain
 * ends.
 */
package com.velvonia.app.mgf.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.PartnerListAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.data.SearchOptions;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.exchange.PenpalSearchOptionsActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds language-exchange partners page by page and sends penpal requests. By default it looks for
 * people whose native language is the one I practise and who practise mine. The options are kept
 * in Pref "pref_key_str_penpal_search_options".
 */
public class PartnerSearchActivity extends ToolbarActivity implements BaseLazyLoadAdapter.OnCloseToEndListener {

    private static final String URL_PEOPLE_SEARCH = "https://api.example:9002/meetpeople/search";
    private static final String URL_SETTINGS_VIEW = "https://api.example:9002/user/setup/view";
    private static final String URL_PENPAL_REQUEST = "https://api.example:9002/le/penpal/request/add";
    /**
     * Request code that ties the options screen's result to onActivityResult.
     */
    private static final int REQ_SEARCH_OPTIONS = 1;

    private ListView mListView;
    private ProgressBar mProgress;
    private TextView mInfoText;
    private EditText mNameFilter;
    private PartnerListAdapter mAdapter;
    private ProgressBarDialog mProgDlg;

    private Account mAccount;
    private SearchOptions mOptions;
    /**
     * Next page to request. It moves to page + 1 only after a page brings at least one partner, so
     * an empty or failed page is never skipped over.
     */
    private int mCurrentPage = 0;
    /**
     * Set when a search is sent and cleared by the response for the current option set, so
     * onCloseToEnd does not send a second page request while one is pending.
     */
    private boolean isLoading = false;

    public PartnerSearchActivity() {
        super(R.string.me_partner_search);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.me_activity_partner_search);

        // The account is read before loadOptions because the default options use its languages; it
        // is also used later for the email check and to drop the user's own entry from results.
        mAccount = Account.getSavedAccount(this);
        mProgDlg = new ProgressBarDialog(this);
        mOptions = loadOptions();

        mListView = (ListView) findViewById(R.id.list);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mInfoText = (TextView) findViewById(R.id.info_text);
        mNameFilter = (EditText) findViewById(R.id.me_edt_partner_name);

        mAdapter = new PartnerListAdapter(this);
        mAdapter.setOnCloseToEndListener(this);
        mAdapter.setItems(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExchangePenpalSummary partner = (ExchangePenpalSummary) mAdapter.getItem(position);
                // When the email check returns false, the tap ends here and no dialog opens.
                if (!Account.checkEmailVerification(PartnerSearchActivity.this, mAccount.email)) return;
                askRequestPenpal(partner);
            }
        });

        mNameFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the adapter by the typed text, and each search response
                // applies the same text again.
                mAdapter.getFilter().filter(s.toString());
            }
        });

        findViewById(R.id.me_btn_partner_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PartnerSearchActivity.this, PenpalSearchOptionsActivity.class);
                intent.putExtra(PenpalSearchOptionsActivity.KEY_TYPE, "penpal");
                // The current options are sent as Gson JSON under BUNDLE_KEY_JSON_OPTIONS, and the
                // same key carries the edited options back.
                intent.putExtra(PenpalSearchOptionsActivity.BUNDLE_KEY_JSON_OPTIONS, new Gson().toJson(mOptions));
                startActivityForResult(intent, REQ_SEARCH_OPTIONS);
            }
        });

        // Resets paging and loads the first page, which also shows the progress bar.
        search(mCurrentPage = 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the options screen is cancelled or returns no JSON extra, the current options and
        // list stay as they are.
        if (requestCode == REQ_SEARCH_OPTIONS && resultCode == RESULT_OK && data != null) {
            String json = data.getStringExtra(PenpalSearchOptionsActivity.BUNDLE_KEY_JSON_OPTIONS);
            if (json != null) {
                // A new SearchOptions object replaces mOptions, so responses to searches sent with
                // the old object fail the identity check in search and are ignored.
                mOptions = new Gson().fromJson(json, SearchOptions.class);
                Pref.save(this, Pref.KEY_STR_PENPAL_SEARCH_OPTIONS, json);
                search(mCurrentPage = 0);
            }
        }
    }

    /**
     * Returns the saved options if they parse to a non-null object. Missing or unreadable JSON
     * falls back to defaults built from the account with the two languages swapped: an account
     * with native language A that practises B searches for natives of B who practise A, aged 8 to
     * 90, with foreigner "Y".
     */
    private SearchOptions loadOptions() {
        String saved = (String) Pref.load(this, Pref.KEY_STR_PENPAL_SEARCH_OPTIONS, null);
        if (saved != null) {
            try {
                SearchOptions options = new Gson().fromJson(saved, SearchOptions.class);
                if (options != null) return options;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SearchOptions options = new SearchOptions();
        options.fromAge = 8;
        options.toAge = 90;
        options.nativeLang = mAccount.practiceLang;
        options.practiceLang = mAccount.nativeLang;
        options.foreigner = "Y";
        return options;
    }

    /**
     * Asks for the stored next page unless a page is already loading; it returns true in both
     * cases.
     */
    @Override
    public boolean onCloseToEnd(long lastItemId, int itemCount) {
        if (!isLoading) {
            search(mCurrentPage);
        }
        return true;
    }

    /**
     * Page 0 replaces the list and shows the empty text when nothing is found; an empty later page
     * ends the paging.
     */
    private void search(final int page) {
        JSONObject params;
        try {
            // The request body is mOptions serialized by Gson plus a "page" field. If this step
            // fails, nothing is sent and isLoading stays as it was.
            params = new JSONObject(new Gson().toJson(mOptions));
            params.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        isLoading = true;
        // Keeps the option object this request was built from, for the stale-response check below.
        final SearchOptions requestOptions = mOptions;
        // Only the first page shows the full progress bar and hides the empty text; later pages
        // load behind the list.
        if (page == 0) {
            mProgress.setVisibility(View.VISIBLE);
            mInfoText.setVisibility(View.GONE);
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_PEOPLE_SEARCH, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A response for an older option set returns before touching isLoading, because
                // that flag now belongs to the newer search already in flight.
                if (requestOptions != mOptions) return;
                isLoading = false;
                mProgress.setVisibility(View.GONE);
                List<ExchangePenpalSummary> fetched = null;
                try {
                    // A body that Gson cannot read as a list is logged and treated like an empty
                    // page.
                    fetched = new Gson().fromJson(response, new TypeToken<ArrayList<ExchangePenpalSummary>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removes entries with no userId or with the user's own id. The loop runs
                // backwards so that removing index i does not shift items not yet checked. A page
                // that held only the user therefore ends paging like an empty one.
                if (fetched != null) {
                    // My own account is no partner.
                    for (int i = fetched.size() - 1; i >= 0; i--) {
                        ExchangePenpalSummary item = fetched.get(i);
                        if (item == null || item.userId == null || item.userId.equals(mAccount.userId)) {
                            fetched.remove(i);
                        }
                    }
                }
                boolean empty = fetched == null || fetched.isEmpty();
                // Page 0 replaces the items even when empty and shows the empty text; an empty
                // later page leaves the loaded items untouched.
                if (page == 0) {
                    mAdapter.setItems(fetched);
                    mInfoText.setVisibility(empty ? View.VISIBLE : View.GONE);
                } else if (!empty) {
                    mAdapter.addItems(fetched);
                }
                // Example: page 0 brings 20 partners, so mCurrentPage becomes 1 and the next
                // onCloseToEnd asks for page 1. If page 1 is empty, the adapter is told there are
                // no more items and mCurrentPage stays at 1.
                if (empty) {
                    mAdapter.setHasMoreItemsEnd(false);
                } else {
                    mCurrentPage = page + 1;
                }
                // The name filter works on a copy of the list, so it is run again on the new items.
                mAdapter.getFilter().filter(mNameFilter.getText().toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors for an older option set are ignored too. For the current set the page
                // number is kept, so the next onCloseToEnd asks for the same page again.
                if (requestOptions != mOptions) return;
                isLoading = false;
                mProgress.setVisibility(View.GONE);
                Toast.makeText(PartnerSearchActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Asks the user to confirm before anything is sent; cancel just closes the dialog.
     */
    private void askRequestPenpal(final ExchangePenpalSummary partner) {
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(getString(R.string.ask_request_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog opened here stays up through the settings check and the
                // request. Every failing branch and both outcomes of requestPenpal dismiss it.
                mProgDlg.setMessage(getString(R.string.wait_a_moment));
                mProgDlg.show();
                // The partner's settings must accept new penpals, then the local rate limit.
                isNewPenpalAvailable(partner.userId, new Runnable() {
                    @Override
                    public void run() {
                        // Pref.isPossibleFunction and Pref.showMessage take the same value 2, so
                        // when the local check refuses, the matching message is shown instead of
                        // sending the request.
                        if (Pref.isPossibleFunction(PartnerSearchActivity.this, 2)) {
                            requestPenpal(partner.userId);
                        } else {
                            mProgDlg.dismiss();
                            Pref.showMessage(PartnerSearchActivity.this, 2);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Fetches the partner's settings and runs successCallback only when they parse and report
     * isNewPenpalAvailable. An unreadable reply is handled like a refusal, and a network error
     * shows the unstable-network toast. Both failure paths close the progress dialog; on success,
     * the callback takes over.
     */
    private void isNewPenpalAvailable(Long userId, final Runnable successCallback) {
        JSONObject params = new JSONObject();
        try {
            // A failing put is only logged, and the request is still sent with whatever params
            // holds.
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_SETTINGS_VIEW, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Settings settings = null;
                try {
                    settings = new Gson().fromJson(response, Settings.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (settings != null && settings.isNewPenpalAvailable()) {
                    successCallback.run();
                } else {
                    mProgDlg.dismiss();
                    Toast.makeText(PartnerSearchActivity.this, R.string.desc_penpal_rejector, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgDlg.dismiss();
                Toast.makeText(PartnerSearchActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Sends the penpal request for userId and closes the progress dialog whatever the outcome.
     */
    private void requestPenpal(Long userId) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_PENPAL_REQUEST, params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProgDlg.dismiss();
                // Boolean.parseBoolean is true only for the text "true" in any letter case, so
                // every other reply, including an empty one, shows the already-penpal message.
                if (Boolean.parseBoolean(response)) {
                    Toast.makeText(PartnerSearchActivity.this, R.string.request_completed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PartnerSearchActivity.this, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgDlg.dismiss();
                Toast.makeText(PartnerSearchActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
