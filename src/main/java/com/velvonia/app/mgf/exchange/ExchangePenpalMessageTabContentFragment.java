/*
 * Shows one tab of a penpal screen: the partner list, the received messages or the sent messages,
 * chosen by the "tabPosition" argument. It loads pages of ExchangePenpalSummary rows by posting
 * JSON with AutoLoginRequest on the app's Volley queue. onCreateView reads the arguments and wires
 * the adapter, search filter and floating button, then initListView fetches the translation
 * language list once before the first refreshListView. Row actions reported by the adapter
 * (accept, reject, request, message, start chat) open a confirm dialog or another screen, then
 * either reload the list or change the adapter's rows in place. The page counter is shared state:
 * a forced or pull refresh resets it to 0, each list request increments it, and each failed list
 * request decrements it.
 */
package com.velvonia.app.mgf.exchange;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangePenpalAdapter;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatOption;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.me.PartnerSearchActivity;
import com.velvonia.app.mgf.me.TodayFragment;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's row-action listener interfaces, so the adapter built in onCreateView
 * reports button presses here. The parent fragment is cast to ExchangePenpalFragment when
 * accepting, and it receives the activity results started from this class.
 */
public class ExchangePenpalMessageTabContentFragment extends Fragment
		implements View.OnClickListener,
		ExchangePenpalAdapter.OnAcceptClickedListener,
		ExchangePenpalAdapter.OnRequestClickedListener,
		ExchangePenpalAdapter.OnRejectClickedListener,
		ExchangePenpalAdapter.OnAcceptStartChatListener,
		ExchangePenpalAdapter.OnPenpalMessageClickedListener {
    /**
     * The receive, send and partner list endpoints are picked per tab in refreshListView; the
     * others are posted to by the accept, request, reject, delete and request-count calls below.
     */
    public static final String URL_PENPAL_RECEIVE_LIST = "https://api.penpal.example:9002/fs/penpal/msg/receive/list";
    public static final String URL_PENPAL_SEND_LIST = "https://api.penpal.example:9002/fs/penpal/msg/send/list";
    private static final String URL_PENPAL_LIST = "https://api.penpal.example:9002/le/penpal/list";
    private static final String URL_PENPAL_ACCEPT = "https://api.penpal.example:9002/le/penpal/request/accept";
    public static final String URL_PENPAL_REQUEST = "https://api.penpal.example:9002/le/penpal/request/add";
    private static final String URL_PENPAL_REJECT = "https://api.penpal.example:9002/le/penpal/request/refuse";
    private static final String URL_PENPAL_DELETE = "https://api.penpal.example:9002/le/penpal/delete";
    public static final String URL_PENPAL_REQUEST_COUNT = "https://api.penpal.example:9002/le/penpal/request/cnt";
    public static final String URL_MY_POINT = "https://api.penpal.example:9002/user/point";

    /**
     * Passed to the parent fragment's startActivityForResult, so the results arrive at the parent
     * rather than at this fragment.
     */
    public static final int REQ_CODE_REQUEST_PENPAL = 100;
    public static final int REQ_CODE_WRITE_MESSAGE = 110;
    public static final int REQ_CODE_POST_DETAIL = 2;

    /**
     * Read from the arguments in onCreateView and compared with ExchangePenpalFragment's
     * TAB_PARTNER, TAB_INBOX and TAB_SENTMESSAGE to choose the endpoint, row type, empty text and
     * visible widgets.
     */
    public int tabPosition = 0;

    private TalkApp mApp;
    /**
     * Stored in onAttach; several network callbacks check it for null before using it.
     */
    private Context mContext;

    private PullToRefreshListView mListView;

    /**
     * mProgress is the full-screen spinner switched by setLoading; mListEndProgress is a footer
     * spinner made in initListView and shown only while a next page loads.
     */
    private ProgressBar mProgress, mListEndProgress;

    private TextView mInfoTextView;

    private ExchangePenpalAdapter mAdapter;

    /**
     * Stays null until loadLanguageInfo's callback runs, and stays null if the fetch returned
     * null, in which case the first list load is never made.
     */
    private List<LanguagesResource> mLanguageList;

    private ChatOption mChatOption;

    private int mMyPoint;

    private ChatManner mChatManner;

    private TextView mPenpalRequest;

    private RelativeLayout mPenpalRequestBox;

    /**
     * Created only on the partner tab; on other tabs it remains null and the list's touch listener
     * is cleared with it.
     */
    private ShowHideOnScroll mShowHideOnScroll;

    private FloatingActionButton mFab;

    private ScrollView mPenpalTutorial;

    private Button mPenpalStart;

    private EditText mEdtSearch;

    private ProgressDialog mProg;

    /**
     * Next page index to request. refreshListView sends the current value and then increments it,
     * so after a page-0 request it is 1; a failed request decrements it, so the same page is asked
     * for again.
     */
    private int page = 0;

    /**
     * Taken from the "userId" argument; when it is not empty it must be numeric, since
     * Long.parseLong throws NumberFormatException otherwise.
     */
    private String mAcceptUserId = "";

    /**
     * Count shown in the request banner; written by getPenpalRequestCount and setRequestCount.
     */
    private int mPenpalRequestCount = 0;

    private LinearLayout mSearchBox;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the root element's layout attributes are not applied from
        // a parent.
        View view = inflater.inflate(R.layout.fragment_exchange_dafault, null);

        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mInfoTextView = (TextView) view.findViewById(R.id.info_text);
        mPenpalTutorial = (ScrollView) view.findViewById(R.id.empty_penpal_box);
        mPenpalStart = (Button) view.findViewById(R.id.btn_start_penpal);
        mPenpalRequest = (TextView) view.findViewById(R.id.new_penpal_request);
        mPenpalRequestBox = (RelativeLayout) view.findViewById(R.id.new_penpal_request_box);
        // The banner's click goes to onClick, which opens the request popup.
        mPenpalRequestBox.setOnClickListener(this);

        // The application object supplies the shared request queue that every network call here is
        // added to.
        mApp = (TalkApp) mContext.getApplicationContext();

        // Registering this fragment as each listener routes the adapter's row buttons to
        // onPenpalAccept, onPenpalRequest, onPenpalReject, onPenpalMessage and onAcceptStartChat.
        mAdapter = new ExchangePenpalAdapter(mContext);
        mAdapter.setOnPenpalAcceptListener(this);
        mAdapter.setOnPenpalRequestListener(this);
        mAdapter.setOnPenpalRejectListener(this);
        mAdapter.setOnPenpalMessageListener(this);
        mAdapter.setOnAcceptUSerStartChatListenerI(this);

        mProg = new ProgressDialog(mContext);

        // The fragment must be created with arguments, since the bundle is used without a null
        // check; getInt returns 0 when "tabPosition" is absent.
        Bundle bundle = getArguments();
        tabPosition = bundle.getInt("tabPosition");
        mAcceptUserId = bundle.getString("userId");


        if (!TextUtils.isEmpty(mAcceptUserId)) {
            mAdapter.setAcceptUserId(Long.parseLong(mAcceptUserId),tabPosition);
        }

        // The adapter is stored as the list's tag so the search TextWatcher can fetch it back as a
        // Filterable.
        mListView.setTag(mAdapter);

        mSearchBox = (LinearLayout) view.findViewById(R.id.search_container);

        // Only the partner tab asks the server for the pending request count and shows the search
        // box; other tabs hide both the banner and the search box.
        if ( tabPosition == ExchangePenpalFragment.TAB_PARTNER) {
            getPenpalRequestCount(null);
            mSearchBox.setVisibility(View.VISIBLE);
        } else {
            mPenpalRequestBox.setVisibility(View.GONE);
            mSearchBox.setVisibility(View.GONE);
        }


        mEdtSearch = (EditText) view.findViewById(R.id.edt_search);

        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the adapter's rows with the whole typed text; the cast
                // relies on the tag being the adapter set above.
                Filterable f = (Filterable) mListView.getTag();
                if (f != null)
                    f.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Called after the adapter, progress views and search box exist, because it wires click
        // handlers and may start the first load at once.
        initListView();

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        // On the partner tab the floating button opens partner search through the parent fragment,
        // so the result with TodayFragment.REQ_FIRST_POPUP reaches the parent.
        if ( tabPosition == ExchangePenpalFragment.TAB_PARTNER) {
            mShowHideOnScroll = new ShowHideOnScroll(mFab);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentFragment().startActivityForResult(new Intent(mContext,PartnerSearchActivity.class), TodayFragment.REQ_FIRST_POPUP);
                }
            });
            mFab.setVisibility(View.VISIBLE);
        } else {
            mFab.setVisibility(View.GONE);
        }

        // On non-partner tabs mShowHideOnScroll is null here, so no touch listener is installed.
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);

        // The adapter is set after initListView has added the footer view; older Android versions
        // require footers to be added before setAdapter.
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter's chat database is closed on pause and reopened on resume, so it is open
        // only while the fragment is in the foreground.
        mAdapter.destroyChatDb();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with destroyChatDb in onPause; resume always follows creation, so the database is
        // opened before rows are shown.
        mAdapter.initChatDb();
    }

    private void initListView() {
        // Footer spinner for paged loading, hidden until onCloseToEnd shows it.
        mListEndProgress = new ProgressBar(mContext);
        mListView.getRefreshableView().addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);

        mListView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.shape_image_default_gray));
        mListView.getRefreshableView().setDividerHeight(1);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // A pull restarts at page 0; with force and checkPage both false a request is
                // still sent, and the callback ends the pull animation on success or on error.
                page = 0;
                refreshListView(false, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshView.onRefreshComplete();
                    }
                });
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is treated as the list's header, so adapter item n sits at position
                // n+1, and a position past the last item is the footer spinner. Example: with 5
                // items, position 1 is item 0 and position 6 returns here.
                if (position - 1 >= mAdapter.getCount()) {
                    return;
                }
                ExchangePenpalSummary data = (ExchangePenpalSummary) mAdapter.getItem(position - 1);
                if (tabPosition == ExchangePenpalFragment.TAB_PARTNER)
                {
                    writeMessageView(data.userId, data.name);        // 친구 클릭시 메시지 쓰기 화면으로.
                }
                else if (tabPosition == ExchangePenpalFragment.TAB_INBOX|| tabPosition == ExchangePenpalFragment.TAB_SENTMESSAGE)
                {
                    if (tabPosition ==ExchangePenpalFragment.TAB_INBOX) { // 메시지 확인시 정보 갱신
                        // Only the first row with the same msgCd is changed, on the local copy,
                        // with no server call, and redrawn before the viewer opens.
                        for (ExchangePenpalSummary data1 : mAdapter.getItems()) {
                            if (data1.msgCd.equals(data.msgCd)) {
                                data1.statusFlag = "AR";
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }


                    Intent intent = new Intent(mContext, ExchangePenpalMessageViewActivity.class);
                    intent.putExtra("msgCd", data.msgCd);
                    intent.putExtra("isReceive", tabPosition == ExchangePenpalFragment.TAB_INBOX);
                    // Request code 120 is given to the parent fragment, which receives the
                    // viewer's result.
                    getParentFragment().startActivityForResult(intent, 120);
                }
                else {
                    // Any tab other than the three named ones opens the user's story screen
                    // directly from this fragment.
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    intent.putExtra("userId", data.userId);
                    startActivity(intent);
                }


            }
        });

        mPenpalStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getParentFragment().startActivityForResult(new Intent(mContext,PartnerSearchActivity.class), TodayFragment.REQ_FIRST_POPUP);

            }
        });

        // Languages are fetched only once. The first list load waits for them, and if the fetch
        // returns null the loading state is cleared, a toast is shown and the list is never requested.
        if (mLanguageList == null) {
            setLoading(true);
            loadLanguageInfo(new Runnable() {
                @Override
                public void run() {

                    // No list request is made when no context is held.
                    if (mContext == null)
						return;
                    if (mLanguageList == null) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        return;
                    }

                    mAdapter.setLanguageList(mLanguageList);
                    // force=true shows the spinner and resets page to 0, so checkPage=true does
                    // not block this first request.
                    refreshListView(true,true,null);
                }
            });
        } else {
            mAdapter.setLanguageList(mLanguageList);
            refreshListView(true,true,null);
        }
    }

    /**
     * Swaps between the list and the empty state. The partner tab's empty state is the tutorial
     * with its start button, the other tabs show mInfoTextView; the text is set on every empty
     * call, even on the partner tab where the view stays hidden.
     */
    private void setEmptyInfoText(boolean empty) {
        if (empty == false) {
            mListView.setVisibility(View.VISIBLE);
            if ( tabPosition == ExchangePenpalFragment.TAB_PARTNER) {
                mPenpalTutorial.setVisibility(View.GONE);
                mSearchBox.setVisibility(View.VISIBLE);
            } else {
                mInfoTextView.setVisibility(View.GONE);
            }

        } else {
            mListView.setVisibility(View.GONE);
            if ( tabPosition == ExchangePenpalFragment.TAB_PARTNER) {
                mPenpalTutorial.setVisibility(View.VISIBLE);
                mSearchBox.setVisibility(View.GONE);
            } else {
                mPenpalTutorial.setVisibility(View.GONE);
                mSearchBox.setVisibility(View.GONE);
                mInfoTextView.setVisibility(View.VISIBLE);
            }
            mInfoTextView.setText(null);
            int res = 0;
            switch (tabPosition) {
                case ExchangePenpalFragment.TAB_PARTNER:
                    res = R.string.empty_penpal_friends;
                    break;
                case ExchangePenpalFragment.TAB_INBOX:
                    res = R.string.empty_receive_message;
                    break;
                case ExchangePenpalFragment.TAB_SENTMESSAGE:
                    res = R.string.empty_send_message;
                    break;
            }

            mInfoTextView.setText(res);

        }
    }

    /**
     * tabPosition picks the endpoint and the row type. The callback runs when the request
     * succeeds or fails.
     */
    public synchronized void refreshListView(boolean force, boolean checkPage, final Runnable callback) {
        if (mContext == null)
			return;
        // Only forced loads hide the list behind the full-screen spinner; pull and paged loads
        // keep the rows visible.
        if (force) {
            setLoading(true);
        }
        String url = null;
        switch (tabPosition) {
            case ExchangePenpalFragment.TAB_PARTNER:
                url = URL_PENPAL_LIST;
                break;
            case ExchangePenpalFragment.TAB_INBOX:
                url = URL_PENPAL_RECEIVE_LIST;
                break;
            case ExchangePenpalFragment.TAB_SENTMESSAGE:
                url = URL_PENPAL_SEND_LIST;
                break;
        }

        // The row type tells the adapter which layout to draw for this tab's rows.
        if (tabPosition == ExchangePenpalFragment.TAB_INBOX)
            mAdapter.setRowType(ExchangePenpalAdapter.RowType.MESSAGE_RECEIVE);
        else if (tabPosition == ExchangePenpalFragment.TAB_SENTMESSAGE)
            mAdapter.setRowType(ExchangePenpalAdapter.RowType.MESSAGE_SEND);
        else if (tabPosition == ExchangePenpalFragment.TAB_PARTNER)
            mAdapter.setRowType(ExchangePenpalAdapter.RowType.PARTNER);
        else
            mAdapter.setRowType(ExchangePenpalAdapter.RowType.NONE);


        // Replaced on every call. The partner tab returns false and never pages; other tabs show
        // the footer and ask for the next page, hiding the footer when that request finishes.
        mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long group, int child) {
                if (tabPosition == ExchangePenpalFragment.TAB_PARTNER)
                    return false;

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

        // A pull in progress or a forced load always starts over from page 0.
        if (mListView.isRefreshing() || force)
            page = 0;

        // A request is sent unless checkPage is true and force is false. Example: (true, true) and
        // (false, false) send; (false, true) only clears the spinner.
        if (url != null && (!checkPage || force)) {
            JSONObject params = new JSONObject();
            // Keeps the page being requested, because page is incremented right after and the
            // response must know whether it answers page 0.
            final int argPage = page;
            try {

                // Sends the current page, then moves page on to the next one.
                params.put("page", page++);
                params.put("deleteWhatsNewYn", "N");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            AutoLoginRequest req = new AutoLoginRequest(mContext,
                    Request.Method.POST,
                    url,
                    params.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The spinner is cleared and the callback run before parsing, so the
                            // pull animation or footer spinner stops even when the body holds no
                            // rows.
                            setLoading(false);
                            if (callback != null)
                                callback.run();
                            Type type = new TypeToken<List<ExchangePenpalSummary>>() {
                            }.getType();

                            List<ExchangePenpalSummary> list = new Gson().fromJson(response, type);
                            // The empty state is shown only when page 0 comes back empty; an empty
                            // later page keeps the rows already loaded.
                            setEmptyInfoText(argPage == 0 && (list == null || list.isEmpty()));

                            if (list == null || list.isEmpty()) {
                                // An empty page tells the adapter there is nothing more to load at
                                // the end.
                                mAdapter.setHasMoreItemsEnd(false);
                                return;
                            }

                            if (argPage == 0) {
                                // A failed load takes the adapter off the list, so page 0 puts it back.
                                mListView.setAdapter(mAdapter);
                                mAdapter.setItems(list);
                            } else
                                mAdapter.addItems(list);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoading(false);
                            if (callback != null)
                                callback.run();
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            // Taking the adapter off the list hides the stale rows until a page-0
                            // load restores it.
                            mListView.setAdapter(null);
                            // Undoes the increment made when the request was built. Example: a
                            // failed request for page 2 leaves page at 2, so the next try asks for
                            // page 2 again.
                            page--;
                        }
                    }
            );
            mApp.getRequestQueue().add(req);
        } else {
            setLoading(false);
        }
    }

    /**
     * Swaps the spinner and the list and always hides the info text, so a caller that finds an
     * empty page calls setEmptyInfoText afterwards to show it.
     */
    private void setLoading(boolean enable) {
        mProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
        mListView.setVisibility(enable ? View.GONE : View.VISIBLE);
        mInfoTextView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the request banner is registered with this listener, in onCreateView.
        switch (v.getId()) {
            case R.id.new_penpal_request_box:
                Intent intent = new Intent(mContext, ExchangePenpalRequestPopupActivity.class);
                getParentFragment().startActivityForResult(intent,REQ_CODE_REQUEST_PENPAL);
                break;
        }
    }


    @Override
    public void onPenpalAccept(final long idx) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.notification);
        builder.setMessage(mContext.getString(R.string.ask_accept_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                penpalAccept(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Posts the request idx to the accept endpoint, then reloads page 0 of this tab and switches
     * the parent to the partner tab.
     */
    private void penpalAccept(long idx) {
        setLoading(true);

        JSONObject params = new JSONObject();

        try {
            params.put("idx", idx);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_PENPAL_ACCEPT,
                params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mAdapter instanceof ExchangePenpalAdapter) {
                            // When the accepted row is the only one, the rows are cleared at once,
                            // so the stale row is not drawn again while the forced reload runs.
                            if ( mAdapter.getCount() == 1) {
                                mAdapter.setItems(new ArrayList<ExchangePenpalSummary>());
                            }
                        }
                        refreshListView(true, false, null);
                        if (getParentFragment() != null)
                            ((ExchangePenpalFragment)getParentFragment()).setPage(ExchangePenpalFragment.TAB_PARTNER);
                        Toast.makeText(mContext, R.string.accept_completed, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        mApp.getRequestQueue().add(req);
    }

    /**
     * Runs in two steps. The target's settings are checked first, then
     * Pref.isPossibleFunction(mContext, 2) gates the send; the JSON body built here is handed to
     * the overload that posts it.
     */
    private void requestPenpal(final long userId) {
        setLoading(true);
        final JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        isNewPenpalAvailable(userId, new Runnable() {
            @Override
            public void run() {
                if ( Pref.isPossibleFunction(mContext, 2) ) {
                    requestPenpal(params, userId);
                } else {
                    setLoading(false);
                    // When the gate refuses, the spinner is cleared and Pref shows the message for
                    // the same argument.
                    Pref.showMessage(mContext, 2);
                }

            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs when the target's settings refuse new penpals, cannot be parsed, or the
                // check request fails.
                setLoading(false);
                Toast.makeText(mContext, R.string.desc_penpal_rejector, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the prepared body; on success it removes the requested user's row in place rather than
     * reloading the list.
     */
    private void requestPenpal(JSONObject params, final long userId) {
        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_PENPAL_REQUEST,
                params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);

                        // Boolean.parseBoolean is true only for "true" in any letter case, so any
                        // other body, including null, is treated as a refusal.
                        boolean result = Boolean.parseBoolean(response);

                        if (result) {
                            if (mAdapter instanceof ExchangePenpalAdapter) {
                                List<ExchangePenpalSummary> items = mAdapter.getItems();
                                // Stops after the first removal, which also avoids the
                                // ConcurrentModificationException that continuing the loop after
                                // remove would raise.
                                for (ExchangePenpalSummary data : items) {
                                    if (data.userId.equals(userId)) {
                                        items.remove(data);
                                        break;
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        mApp.getRequestQueue().add(req);
    }

    /**
     * Reads the target user's settings and runs availCallback only when they say new penpals are
     * allowed; a null or unparsable body and a failed request both run invalidCallback.
     */
    private void isNewPenpalAvailable(Long userId, final Runnable availCallback, final Runnable invalidCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                "https://api.penpal.example:9002/user/setup/view",
                params.toString(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Settings settings = null;
                        try {
                            // Parsing errors are caught, so a body that is not valid Settings JSON
                            // counts as a refusal.
                            settings = new Gson().fromJson(response, Settings.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (settings == null) {
                            if (invalidCallback != null)
                                invalidCallback.run();
                            return;
                        }
                        if (settings.isNewPenpalAvailable()) {
                            if (availCallback != null)
                                availCallback.run();
                        } else {
                            if (invalidCallback != null)
                                invalidCallback.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the toast is shown here and invalidCallback then runs
                        // as well.
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (invalidCallback != null)
                            invalidCallback.run();
                    }
                });
        mApp.getRequestQueue().add(req);
    }

    @Override
    public void onPenpalRequest(final long userId) {
        Account.getSavedAccount(getActivity());

        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.notification);
        builder.setMessage(mContext.getString(R.string.ask_request_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPenpal(userId);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onPenpalReject(final long idx) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.notification);
        builder.setMessage(mContext.getString(R.string.ask_reject_penpal));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                penpalReject(idx);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Posts the request idx to the refuse endpoint, then reloads page 0 of this tab; unlike
     * accepting, it does not switch tabs or show a toast.
     */
    public void penpalReject(long idx) {
        setLoading(true);

        JSONObject params = new JSONObject();

        try {
            params.put("idx", idx);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_PENPAL_REJECT,
                params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mAdapter instanceof ExchangePenpalAdapter) {
                            // Clears a last remaining row at once, as penpalAccept does, before
                            // the forced reload replaces the rows.
                            if ( mAdapter.getCount() == 1) {
                                mAdapter.setItems(new ArrayList<ExchangePenpalSummary>());
                            }
                        }
                        refreshListView(true, false, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        mApp.getRequestQueue().add(req);

    }

    @Override
    public void onPenpalMessage(long userId, String userName) {
        writeMessageView(userId, userName);
    }

    /**
     * Requests the translation language names in the device's language code, such as "en", stores
     * the result, which may be null, and then runs the callback.
     */
    private void loadLanguageInfo(final Runnable callback) {
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> list) {
                mLanguageList = list;
                if (callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Opens the writer with message type "NM" through the parent fragment, so
     * REQ_CODE_WRITE_MESSAGE is delivered to the parent.
     */
    private void writeMessageView(long userId, String userName) {
        Intent intent = new Intent(mContext, ExchangePenpalMessageWriteActivity.class);
        intent.putExtra("userName", userName);
        intent.putExtra("msgType", "NM");
        intent.putExtra("userId", userId);
        getParentFragment().startActivityForResult(intent, REQ_CODE_WRITE_MESSAGE);
    }

    /**
     * Posts the user id to the delete endpoint and runs the callback only on success; on failure
     * the spinner is cleared and a toast is shown when a context is held.
     */
    private void removePenpal(long userId, final Runnable callback) {
        setLoading(true);

        JSONObject params = new JSONObject();

        try {
            params.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_PENPAL_DELETE,
                params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        if (callback != null)
                            callback.run();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        if (mContext != null)
                            Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                }
        );
        mApp.getRequestQueue().add(req);
    }

    @Override
    public void onAcceptStartChat(ExchangePenpalSummary data) {
        // The listener detaches itself on the first call, so the chat with the accepted user is
        // started only once.
        mAdapter.setOnAcceptUSerStartChatListenerI(null);
        // Opens a penpal-type chat room with the row's user; the completion runnable does nothing.
        ChatMessageActivityV2.startChat(mContext, data.name, data.userId, ChatRoomV2.Type.PENPAL, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Posts with no body and parses the reply as an int, so a non-numeric reply throws
     * NumberFormatException. The callback runs on success and on error; an error leaves the banner
     * as it was.
     */
    private void getPenpalRequestCount(final Runnable callback) {
        AutoLoginRequest req = new AutoLoginRequest(mContext,
                Request.Method.POST,
                URL_PENPAL_REQUEST_COUNT,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (mContext == null)
                            return;
                        int count = Integer.parseInt(response);
                        mPenpalRequestCount = count;

                        if (mPenpalRequestCount > 0) {
                            mPenpalRequestBox.setVisibility(View.VISIBLE);
                            // Example: a reply of "3" shows the banner with the request text
                            // formatted with "3"; a reply of "0" hides it.
                            mPenpalRequest.setText(mContext.getString(R.string.penpal_request, String.valueOf(mPenpalRequestCount)));
                        } else {
                            mPenpalRequestBox.setVisibility(View.GONE);
                        }

                        if (callback != null)
                            callback.run();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.run();
                    }
                }
        );
        mApp.getRequestQueue().add(req);
    }

    /**
     * Applies a known count to the banner with the same rule as getPenpalRequestCount, without a
     * request; it needs onCreateView to have run, since it uses the banner views and the context.
     */
    public void setRequestCount(int requestCount) {
        mPenpalRequestCount = requestCount;
        if (mPenpalRequestCount > 0) {
            mPenpalRequestBox.setVisibility(View.VISIBLE);
            mPenpalRequest.setText(mContext.getString(R.string.penpal_request, String.valueOf(mPenpalRequestCount)));
        } else {
            mPenpalRequestBox.setVisibility(View.GONE);
        }
    }
}
