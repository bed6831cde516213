/*
 * Shows a filterable, paged list of open chat rooms and manages the user's own open chat
 * registration, all through Volley requests on the app's queue. onAttach stores the context, app
 * and saved account. onCreateView then chains asynchronous steps: fetch languages, fetch category
 * codes, build the filter spinners, load the user's own option, check whether a registration
 * exists, and load the first page. Pages are fetched with mLastDtm, the loginDtmLong of the last
 * row received, and isLoading keeps page requests from overlapping. Tapping a room checks its age
 * and gender rules before startChat, which reads the user's chat manner record and may offer a
 * reset paid with points. The option dialog builds an OpenChatRoomOption and posts it, and
 * isModify decides whether that request registers a new room or updates the existing one.
 */
package com.velvonia.app.mgf.chat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.OpenChatAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.OpenChatList;
import com.velvonia.app.mgf.data.OpenChatRoomOption;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.SearchableSpinner;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter calls onCloseToEnd to request the next page, and a change on any filter spinner
 * reaches onItemSelected to reload from page 0; the View.OnClickListener method is empty.
 */
public class OpenChatFragment extends MainFragment
        implements View.OnClickListener,
        BaseLazyLoadAdapter.OnCloseToEndListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Supplies the request queue for every server call in this fragment; set in onAttach, so it is
     * null before attachment.
     */
    private TalkApp mApp;

    /**
     * The list endpoint takes the filter body built in loadList; the registration endpoint is used
     * only when isModify is false.
     */
    public static final String URL_OPENCHAT_LIST = "https://api.chatserver.example:9002/ch/openchat/list";
    public static final String URL_OPENCHAT_REGISTRATION = "https://api.chatserver.example:9002/ch/openchat/registration";

    /**
     * View, update and delete endpoints for the user's own option; update is chosen only when
     * isModify is true.
     */
    public static final String URL_OPENCHAT_OPTION = "https://api.chatserver.example:9002/ch/openchat/setting/view";
    public static final String URL_OPENCHAT_MODIFY = "https://api.chatserver.example:9002/ch/openchat/setting/update";
    public static final String URL_OPENCHAT_DELETE = "https://api.chatserver.example:9002/ch/openchat/setting/delete";

    /**
     * Answers with a count as plain text; a count of 0 opens the option dialog so the user
     * registers first.
     */
    public static final String URL_OPENCHAT_EXIST = "https://api.chatserver.example:9002/ch/openchat/registration/cnt";

    private PullToRefreshListView mListView;

    private TextView mInfoText;
    private ProgressBarDialog mProgDlg;
    private ProgressBar mFooterProgress;
    private OpenChatAdapter mAdapter;
    private Context mContext;

    /**
     * Position 0 of each filter spinner is a header label meaning "no filter", so a selected
     * position p maps to index p - 1 of its code list.
     */
    private Spinner mBtnCategory, mBtnLanguage, mBtnAge;
    private Account mAccount;

    private FloatingActionButton mFab;
    private ShowHideOnScroll mShowHideOnScroll;

    /**
     * Category codes from the server, or all local codes on a network error; setCategoryItems
     * keeps only local categories whose code appears here.
     */
    private ArrayList<String> mCodeList;
    private ProgressBar mProgress;
    /**
     * True while a list request is in flight; setLoading(false) clears it in both the response and
     * error handlers, and onCloseToEnd starts no new page while it is set.
     */
    private boolean isLoading = false;

    /**
     * The user's own registration as last loaded from the server, or null after deletion or before
     * any load; while null, a tap on a list row opens the option dialog instead of starting a
     * chat.
     */
    private OpenChatRoomOption mOptions;
    /**
     * Chooses the update endpoint over registration, shows the delete button and the modify labels
     * in the dialog; the FAB sets it when mOptions exists and a successful delete clears it.
     */
    private boolean isModify = false;
    /**
     * Keeps onItemSelected from reloading while the spinners receive their adapters during setup;
     * cleared when the first option load completes.
     */
    private boolean isFirstTime = true;

    /**
     * Paging cursor sent as lastDtm; reset to 0 for page 0 and replaced by the loginDtmLong of the
     * last item of each non-empty page.
     */
    private long mLastDtm;

    /**
     * Parallel lists where mLocalName has an extra header at index 0, so the name at index i + 1
     * belongs to the code at index i.
     */
    private ArrayList<String> mLocalCode = Lists.newArrayList();
    private ArrayList<String> mLocalName = Lists.newArrayList();

    /**
     * Languages from TranslateExecutor; the filter spinner has a header, so its position p maps to
     * index p - 1, while the dialog spinner has none and maps directly.
     */
    private List<LanguagesResource> mLangList;
    /**
     * mAgeNameList starts with a header label and mAgeCodeList does not, so name i + 1 pairs with
     * code i.
     */
    private ArrayList<String> mAgeCodeList = Lists.newArrayList();
    private ArrayList<String> mAgeNameList = Lists.newArrayList();

    /**
     * Result of the last loadChatManner call; a chatYn of "N" sends startChat into the restriction
     * branch, and null is treated as allowed.
     */
    private ChatManner mMyChatManner;
    /**
     * Point balance from getMyPoint; 0 when the server answers "false" and unchanged on a network
     * error.
     */
    private int mMyPoint = 0;
    /**
     * Set when the option dialog shows and cleared on dismiss, so showSearchOption does not stack
     * a second dialog over an open one.
     */
    private boolean isShowDialog = false;
    /**
     * Blocks a second registration while one is in flight; only registration sets it, so update
     * requests are not blocked.
     */
    private boolean isWriting = false;

    /**
     * Relies on onAttach having set mContext, since the progress dialog, footer and adapter are
     * all built from it here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_openchat, null);

        mListView = rootView.findViewById(R.id.list);
        mInfoText = rootView.findViewById(R.id.info_text);
        mBtnCategory = rootView.findViewById(R.id.spinner_category);
        mBtnLanguage = rootView.findViewById(R.id.spinner_language);
        mBtnAge = rootView.findViewById(R.id.spinner_age);

        mProgress = rootView.findViewById(R.id.progress);
        mProgDlg = new ProgressBarDialog(mContext);

        // A single footer spinner added to the inner list; onCloseToEnd shows it and the page
        // callback or an empty or failed load hides it.
        mFooterProgress = new ProgressBar(mContext);
        mFooterProgress.setVisibility(View.GONE);
        mListView.getRefreshableView().addFooterView(mFooterProgress);

        mAdapter = new OpenChatAdapter(mContext);
        // With no own option loaded, any row tap opens the option dialog, so a user must register
        // before starting chats.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mOptions != null){
                    // Positions over the pull-to-refresh header or the footer spinner have no data
                    // item and yield null, handled just below.
                    OpenChatList user = (OpenChatList) mListView.getRefreshableView().getItemAtPosition(position);

                    if (user == null) {
                        mAdapter.notifyDataSetChanged();
                        return;
                    }

                    // user.age is parsed as an int, so non-numeric text throws. Example: room age
                    // 20 with a user of 27 passes the band check (27 >= 20 and 27 < 30), a user of
                    // 31 fails; room age 50 admits a user of 63.
                    int intAge = DateUtil.getIntAge(mAccount.birthday);
                    int age = Integer.parseInt(user.age);
                    boolean ageAllowed = false;

                    // age 0 is open to everyone, 50 covers everyone aged 50 and over, otherwise a ten-year band
                    if((age >= 50 && intAge >= 50) || age == 0){
                        ageAllowed = true;
                    }else if (intAge >= age && intAge < (age + 10)) {
                        ageAllowed = true;
                    }

                    // "A" admits any gender; otherwise the room flag must equal the account
                    // gender, ignoring case.
                    boolean genderAllowed = false;

                    if(user.genderFlag.equalsIgnoreCase("A")){
                        genderAllowed = true;
                    }else if(user.genderFlag.equalsIgnoreCase(mAccount.gender)){
                        genderAllowed = true;
                    }

                    // Age is checked first, so a user failing both rules sees only the age
                    // message.
                    if(!ageAllowed) {
                        Toast.makeText(mContext, mContext.getString(R.string.desc_chat_reject_age), Toast.LENGTH_SHORT).show();
                    } else if(!genderAllowed){
                        // The message names the user's own gender: male when it is exactly "M",
                        // female otherwise.
                        Toast.makeText(mContext, mContext.getString(R.string.desc_chat_reject_gender, mAccount.gender.equals("M")? mContext.getString(R.string.male) : mContext.getString(R.string.female)), Toast.LENGTH_SHORT).show();
                    } else {

                        startChat(user);
                    }

                }else{
                    showSearchOption();
                }
            }
        });


        // main fab
        mFab = rootView.findViewById(R.id.fab);
        // The helper receives the inner list's touch events to hide or show the FAB while
        // scrolling.
        mShowHideOnScroll = new ShowHideOnScroll(mFab);
        mListView.getRefreshableView().setOnTouchListener(mShowHideOnScroll);


        mAdapter.setOnCloseToEndListener(this);
        // Pull to refresh reloads page 0 without the full-screen spinner; loadList's response
        // handler also ends the refresh, so empty or failed loads do not leave it spinning.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadList(0, false, new Runnable() {
                    @Override
                    public void run() {
                        listViewPullToRefreshBase.onRefreshComplete();
                    }
                });
            }
        });

        // Enters modify mode only when an own option is loaded; without one the same dialog
        // registers a new room.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOptions != null){
                    isModify = true;
                }
                showSearchOption();
            }
        });
        // Kept hidden until categories and spinners exist, because the dialog it opens reads
        // mLocalName, mLangList and the age lists.
        mFab.setVisibility(View.GONE);

        // Languages must load first because initSpinner and the dialog read mLangList, and
        // categories next because setCategoryItems reads mCodeList.
        setLangList(new Runnable() {
            @Override
            public void run() {

                getServerCategoryList(new Runnable() {
                    @Override
                    public void run() {
                        setCategoryItems();
                        initSpinner();
                        mFab.setVisibility(View.VISIBLE);

                        // The option load and the first page load run in parallel; only the
                        // existence check waits for the option load to finish.
                        loadOpenChatOption(true, new Runnable() {
                            @Override
                            public void run() {
                                isFirstTime = false;
                                // No callbacks are needed: a count of 0 already opens the option
                                // dialog inside checkExistOpenChatRoom.
                                checkExistOpenChatRoom(null, null);
                            }
                        });
                        // Runs after initSpinner because loadList reads the selected positions of
                        // all three filter spinners.
                        loadList(0, true, null);
                    }
                });


            }
        });


        return rootView;
    }

    /**
     * Runs before onCreateView, storing the context, app and account that every request and view
     * builder in this class uses.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
        mApp = (TalkApp) mContext.getApplicationContext();
        mAccount = Account.getSavedAccount(mContext);

        // Reports the section title to the host only when it is a MainActivity.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onSectionAttached(mContext.getString(R.string.open_chat));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets isLoading and swaps the full-screen progress bar for the list.
     */
    private void setLoading(boolean loading) {
        isLoading = loading;
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Posts with no body; a non-empty response replaces mOptions, an empty one leaves the previous
     * value. The callback runs before the spinner is hidden and only on a response, never from the
     * error listener.
     */
    private void loadOpenChatOption(boolean loading, final Runnable callback){
        if(loading) setLoading(true);

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_OPENCHAT_OPTION, null, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                // Once the fragment is no longer added, its views and resources must not be
                // touched, so late responses are dropped.
                if (!isAdded()) return;

                if(response != null && !TextUtils.isEmpty(response)) {
                    mOptions = new Gson().fromJson(response, new TypeToken<OpenChatRoomOption>(){}.getType());
                }

                if(callback != null) callback.run();
                setLoading(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setLoading(false);
                Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * Serialises options with Gson as the body; the reply is plain text that Boolean.parseBoolean
     * reads, so anything but a case-insensitive "true" counts as failure. On success the option is
     * reloaded quietly so mOptions holds the server's copy, including the openChatCd that later
     * updates and deletes need.
     */
    private void saveOpenChatOption(OpenChatRoomOption options, final Runnable callback){
        if(isWriting) return;

        if(!isModify){
            isWriting = true;
        }

        String url;
        if(isModify){
            url = URL_OPENCHAT_MODIFY;
        }else{
            url = URL_OPENCHAT_REGISTRATION;
        }

        Gson gson = new Gson();
        String params = gson.toJson(options);

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, url, params, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                if(response != null) {

                    boolean result = Boolean.parseBoolean(response);
                    if(result){
                        loadOpenChatOption(false, null);
                        Toast.makeText(mContext, mContext.getString(R.string.completed), Toast.LENGTH_SHORT).show();
                    } else{
                        Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }

                }else{
                    Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
                isWriting = false;

                // Runs after every server response, success or not, so the dialog's OK button is
                // re-enabled; the error listener clears isWriting but does not run it.
                if (callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                isWriting = false;
                Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * The reply is a count as text; null or "null" counts as failure, 0 opens the option dialog
     * before noCallback, and any other count runs existCallback. Non-numeric text makes
     * Integer.parseInt throw.
     */
    private void checkExistOpenChatRoom(final Runnable existCallback, final Runnable noCallback){

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_OPENCHAT_EXIST, null, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;

                if(response != null && !"null".equalsIgnoreCase(response)) {

                    if(Integer.parseInt(response) == 0){
                        showSearchOption();

                        if(noCallback != null) noCallback.run();
                    }else{
                        if(existCallback != null) existCallback.run();
                    }

                }else{
                    Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * Page 0 resets the cursor and replaces the adapter's items, while any other page appends. The
     * body always carries page 0, so only lastDtm differs between the first and later requests.
     */
    private void loadList(final int page, final boolean loading, final Runnable callback) {
        if (page == 0) {
            mLastDtm = 0L;
        }

        if(loading) setLoading(true);

        isLoading = true;
        // A position of 0 sends a null filter. Example: category position 3 sends
        // mLocalCode.get(2), and language position 1 sends the code of mLangList.get(0).
        int pos = mBtnCategory.getSelectedItemPosition();
        int posLang = mBtnLanguage.getSelectedItemPosition();
        int posAge = mBtnAge.getSelectedItemPosition();

        JSONObject params = new JSONObject();
        try {
            params.put("lastDtm", mLastDtm);
            params.put("page", 0);
            params.put("categoryCd", pos > 0 ? mLocalCode.get(pos - 1) : null);
            params.put("languageCd", posLang > 0 ? mLangList.get(posLang - 1).getLanguage() : null);
            params.put("age", posAge > 0 ? mAgeCodeList.get(posAge - 1) : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_OPENCHAT_LIST, params.toString(), new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                setLoading(false);

                mListView.onRefreshComplete();

                List <OpenChatList> list = null;

                try {
                    // Parse failures are swallowed and leave list null, which is handled the same
                    // as an empty page.
                    list = new Gson().fromJson(response, new com.google.gson.reflect.TypeToken<ArrayList<OpenChatList>>() {
                    }.getType());
                } catch (Exception e) {
                }

                // The empty-state text appears only when the first page is empty; an empty later
                // page keeps the list visible.
                setInfoText(page == 0 && (list == null || list.isEmpty()));

                if (list != null && !list.isEmpty()) {


                    if (page == 0) {
                        mAdapter.setItems(list);
                        // Setting the adapter again on every first page returns the list to its
                        // top.
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.addItems(list);

                    }

                    // Runs only for a non-empty page, before the cursor moves; callers use it to
                    // hide the footer or end a refresh.
                    if (callback != null) callback.run();

                    // Example: if the last row has loginDtmLong 1000, the next page request sends
                    // lastDtm 1000.
                    mLastDtm = list.get(list.size() - 1).loginDtmLong;
                    isLoading = false;
                } else {
                    // An empty or unparsable page marks the adapter as having no more items and
                    // hides the footer spinner.
                    mAdapter.setHasMoreItemsEnd(false);
                    mFooterProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setLoading(false);
                mListView.onRefreshComplete();
                mFooterProgress.setVisibility(View.GONE);
                Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * Shows the footer and requests the next page unless a load is already in flight; 1 is passed
     * only as a non-zero page so loadList appends. Always returns true.
     */
    @Override
    public boolean onCloseToEnd(long itemPosition, int visibleItemCount) {
        mFooterProgress.setVisibility(View.VISIBLE);
        if (!isLoading) {
            loadList(1, false, new Runnable() {
                @Override
                public void run() {
                    mFooterProgress.setVisibility(View.GONE);
                }
            });
        }

        return true;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * R.array.agora_category must hold a header name first and then one name per entry of
     * agora_category_code. Example: local codes [a, b, c] and server codes [c, a] give names
     * [header, names[1], names[3]] and codes [a, c], kept in local order; a code repeated in
     * mCodeList is added twice.
     */
    private void setCategoryItems(){

        String categories[] = getResources().getStringArray(R.array.agora_category_code);
        String names[] = getResources().getStringArray(R.array.agora_category);

        mLocalName.add(names[0]);

        int count = 0;
        for(String category : categories){
            for(String code : mCodeList){
                if(code.equals(category)) {
                    mLocalName.add(names[count + 1]);
                    mLocalCode.add(categories[count]);
                }
            }
            count++;
        }

        ArrayAdapter<String> mCategories = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, mLocalName);
        mCategories.setDropDownViewResource(R.layout.simple_list_item_1);

        mBtnCategory.setAdapter(mCategories);
        mCategories.notifyDataSetChanged();
    }

    /**
     * Fetches the category codes the server offers. The callback runs when the response parses,
     * or with the fallback codes on a network error.
     */
    private void getServerCategoryList(final Runnable callback){

        JSONObject param = new JSONObject();

        // Sends an empty JSON object; the reply is parsed as a JSON array of code strings.
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatserver.example:9002/agora/category/list", param.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(final String data) {
                // Cleared before parsing, so a parse failure leaves mCodeList null and skips the
                // callback, and the rest of the setup chain does not run.
                mCodeList = null;

                try {
                    mCodeList = new Gson().fromJson(data, new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                    }.getType());

                    if (callback != null) callback.run();
                } catch (Exception e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // getResources needs an attached fragment. The fallback uses every local category
                // code, so all local categories are listed.
                if(!isDetached()) {
                    mCodeList = Lists.newArrayList(Arrays.asList(getResources().getStringArray(R.array.agora_category_code)));
                    if (callback != null) callback.run();
                }
            }
        });

        mApp.getRequestQueue().add(request);
    }

    /**
     * R.array.age_group and R.array.age_value are parallel, and the age header shifts names one
     * ahead of codes. Both age lists are appended to, not cleared.
     */
    private void initSpinner(){

        String arr[] = mContext.getResources().getStringArray(R.array.age_group);
        String age[] = mContext.getResources().getStringArray(R.array.age_value);

        mAgeNameList.add(mContext.getString(R.string.age));

        for(String item: arr){
            mAgeNameList.add(item);
        }

        for(String ages: age){
            mAgeCodeList.add(ages);
        }

        ArrayAdapter<String> mAges = new ArrayAdapter<String>( mContext, R.layout.simple_list_item_1, mAgeNameList);
        mAges.setDropDownViewResource(R.layout.simple_list_item_1);

        mBtnAge.setAdapter(mAges);
        mAges.notifyDataSetChanged();



        // The language filter list gets a header label followed by the display name of each
        // mLangList entry, in the same order.
        List<String> list = com.google.common.collect.Lists.newArrayList();
        list.add(getString(R.string.language));
        for(LanguagesResource item : mLangList){
            list.add(item.getName());
        }
        ArrayAdapter<String> mLang = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, list);
        mBtnLanguage.setAdapter(mLang);

        // Listeners are attached after the adapters; the selection callbacks this triggers during
        // setup are ignored while isFirstTime is set.
        mBtnCategory.setOnItemSelectedListener(this);
        mBtnAge.setOnItemSelectedListener(this);
        mBtnLanguage.setOnItemSelectedListener(this);


        // Hands the category, language and age lookup lists to the list adapter.
        mAdapter.setTermItem(mLocalCode, mLocalName, mLangList, mAgeCodeList, mAgeNameList);
    }

    /**
     * Requests languages named in the device's current language; mLangList is replaced before the
     * callback runs.
     */
    private void setLangList(final Runnable callback){
        TranslateExecutor.getLanguages(mContext
                , Locale.getDefault().getLanguage()
                , new TranslateExecutor.OnLanguagesListener() {
                    @Override
                    public void onFetchLanguages(List<LanguagesResource> langList) {
                        mLangList = langList;
                        if (callback != null) callback.run();
                    }
                });
    }

    /**
     * Shows either the list or the empty-state text, never both.
     */
    private void setInfoText(boolean show) {
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
        mInfoText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * After setup, a change on any filter restyles the spinner's displayed view (child 0) and
     * reloads page 0 with the full-screen spinner; if that view is null, nothing is reloaded.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if(!isFirstTime) {
            TextView myText = (TextView) parent.getChildAt(0);
            if (myText != null) {
                myText.setTextColor(ContextCompat.getColor(mContext, R.color.le_content));
                myText.setTextSize(12);

                loadList(0, true, null);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Builds and shows the option dialog, prefilled from mOptions when present; returns at once
     * while another option dialog is showing.
     */
    private void showSearchOption(){

        if(isShowDialog) return;

        final Dialog dialog = new Dialog(mContext);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                isShowDialog = true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowDialog = false;
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_openchat_option);
        dialog.setCancelable(true);



        TextView title = dialog.findViewById(R.id.title);
        // Modify mode shows the modify label; registration shows a fixed English prompt.
        title.setText(isModify? mContext.getString(R.string.modify) : "First, register the chatting information you want.");

        final EditText mTopic = dialog.findViewById(R.id.edt_topic);
        final SearchableSpinner mCategory = dialog.findViewById(R.id.spinner_option_category);
        final SearchableSpinner mLanguage = dialog.findViewById(R.id.spinner_option_language);
        final Spinner mAge = dialog.findViewById(R.id.spinner_option_age);

        final RadioGroup genderOption = dialog.findViewById(R.id.gender_group);

        dialog.findViewById(R.id.delete_openchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOptions != null && mOptions.openChatCd != null){
                    askDelete(mOptions.openChatCd, dialog);
                }
            }
        });
        // The delete button appears only in modify mode, and its click needs both mOptions and its
        // openChatCd.
        dialog.findViewById(R.id.delete_openchat).setVisibility(isModify? View.VISIBLE : View.GONE);

        // Copies mAgeNameList with its header replaced by an "all" label; position 0 is later
        // saved as age "0", which the row-click check treats as open to everyone.
        List<String> listAge = Lists.newArrayList();
        int count = 0;
        for(String item : mAgeNameList){
            if(count == 0){
                listAge.add(mContext.getString(R.string.all));
            }else{
                listAge.add(item);
            }
            count++;
        }

        ArrayAdapter<String> mAges = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, listAge);
        mAges.setDropDownViewResource(R.layout.simple_list_item_1);

        mAge.setAdapter(mAges);
        mAges.notifyDataSetChanged();

        // No header here, so the selected position indexes mLangList directly.
        List<String> listLang = com.google.common.collect.Lists.newArrayList();
        for(LanguagesResource item : mLangList){
            listLang.add(item.getName());
        }
        ArrayAdapter<String> mLang = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, listLang);
        mLanguage.setAdapter(mLang);



        // The "category" label goes first, then mLocalName without its own header, which sits at
        // index 1 after the insert. Example: [all, X, Y] becomes [category, X, Y], so position p
        // maps to mLocalCode.get(p - 1).
        final ArrayList<String> listCate = Lists.newArrayList();

        listCate.add(mContext.getString(R.string.category));
        listCate.addAll(mLocalName);
        listCate.remove(1);
        ArrayAdapter<String> mCategories = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, listCate);
        mCategories.setDropDownViewResource(R.layout.simple_list_item_1);

        mCategory.setAdapter(mCategories);
        mCategories.notifyDataSetChanged();

        if(mOptions != null && mOptions.categoryCd != null){
            // A code not in mLocalCode gives indexOf -1, so the selection falls back to position
            // 0.
            mCategory.setSelection(mLocalCode.indexOf(mOptions.categoryCd)+1);
        }

        // Preselects the saved language, else the account's practice language; the loop does not
        // stop, so the last match wins, and no match leaves the spinner's default selection.
        if(mOptions != null && mOptions.languageCd != null){
            int index = 0;
            for(LanguagesResource item : mLangList){
                if(mOptions.languageCd != null && mOptions.languageCd.equals(item.getLanguage())){
                    mLanguage.setSelection(index);
                }
                index++;
            }
        }else{
            int index = 0;
            for(LanguagesResource item : mLangList){
                if(mAccount.practiceLang.equals(item.getLanguage())){
                    mLanguage.setSelection(index);
                }
                index++;
            }
        }

        if(mOptions != null && mOptions.age != null){
            // Same one-off shift as the category; a code not in mAgeCodeList gives -1 + 1 = 0, the
            // "all" entry.
            mAge.setSelection(mAgeCodeList.indexOf(mOptions.age)+1);
        }

        if(mOptions != null && mOptions.topic != null){
            mTopic.setText(mOptions.topic);
        }

        // Any flag other than M or F checks "all"; with no saved flag nothing is checked, and
        // saving then defaults to "A".
        if(mOptions != null && mOptions.genderFlag != null){
            if("M".equalsIgnoreCase(mOptions.genderFlag)){
                genderOption.check(R.id.gender_male);
            }else if("F".equalsIgnoreCase(mOptions.genderFlag)){
                genderOption.check(R.id.gender_female);
            }else if("A".equalsIgnoreCase(mOptions.genderFlag)){
                genderOption.check(R.id.gender_all);
            }else{
                genderOption.check(R.id.gender_all);
            }
        }



        dialog.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        Button btnOk = dialog.findViewById(R.id.positiveButton);
        btnOk.setText(isModify? mContext.getString(R.string.modify) : mContext.getString(android.R.string.ok));
        dialog.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation needs a non-empty topic and a chosen category; the language spinner
                // needs no check since it has no header.
                if(TextUtils.isEmpty(mTopic.getText())) {
                    Toast.makeText(mContext, mContext.getString(R.string.input_content), Toast.LENGTH_SHORT).show();
                } else if(mCategory.getSelectedItemPosition() == 0) {
                    Toast.makeText(mContext, mContext.getString(R.string.select_category), Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is locked while saving; the save callback re-enables the button
                    // and dismisses it.
                    dialog.setCancelable(false);
                    dialog.findViewById(R.id.positiveButton).setEnabled(false);

                    OpenChatRoomOption options = new OpenChatRoomOption();

                    if (mCategory.getSelectedItemPosition() != 0) {
                        options.categoryCd = mLocalCode.get(mCategory.getSelectedItemPosition() - 1);
                    }

                    // getSelectedItemPosition returns -1 when the spinner has no items, in which
                    // case no language is sent.
                    if (mLanguage.getSelectedItemPosition() >= 0) {
                        options.languageCd = mLangList.get(mLanguage.getSelectedItemPosition()).getLanguage();
                    }

                    if (mAge.getSelectedItemPosition() != 0) {
                        options.age = mAgeCodeList.get(mAge.getSelectedItemPosition() - 1);
                    } else {
                        options.age = "0";
                    }

                    // A topic of only spaces passes the check above but is not stored, leaving
                    // topic null; otherwise the untrimmed text is saved.
                    if (!TextUtils.isEmpty(mTopic.getText().toString().trim())) {
                        options.topic = mTopic.getText().toString();
                    }

                    // Update requests carry the existing openChatCd so the change applies to the
                    // room already registered.
                    if (isModify) {
                        options.openChatCd = mOptions.openChatCd;
                    }


                    switch (genderOption.getCheckedRadioButtonId()) {
                        case R.id.gender_male:
                            options.genderFlag = "M";
                            break;

                        case R.id.gender_female:
                            options.genderFlag = "F";
                            break;
                        case R.id.gender_all:
                            options.genderFlag = "A";
                            break;
                        default:
                            options.genderFlag = "A";
                            break;
                    }

                    // The callback re-enables OK and dismisses the dialog once the server has
                    // replied.
                    saveOpenChatOption(options, new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.findViewById(R.id.positiveButton).setEnabled(true);
                                if (dialog.isShowing()) dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });


        if(!dialog.isShowing()) dialog.show();

    }

    /**
     * Asks for confirmation; on a successful delete both the confirmation and the option dialog
     * are dismissed.
     */
    private void askDelete(final long openChatCd, final Dialog pDialog) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_post);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                deleteOpenChatOption(openChatCd, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        pDialog.dismiss();
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    /**
     * Sends {"openChatCd": ...}; a "true" reply clears mOptions and isModify, so the next FAB tap
     * opens a fresh registration. The callback runs only on success.
     */
    private void deleteOpenChatOption(final long openChatCd, final Runnable callback){

        JSONObject param = new JSONObject();
        try {
            param.put("openChatCd", openChatCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_OPENCHAT_DELETE, param, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) return;
                if(response != null) {

                    boolean result = Boolean.parseBoolean(response);
                    if(result){
                        mOptions = null;
                        isModify = false;

                        if(callback != null) callback.run();
                        Toast.makeText(mContext, mContext.getString(R.string.completed), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText (mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * Shows a wait dialog, then loads the user's own chat manner record; chatting is refused only
     * when chatYn is "N", while a null record or null chatYn proceeds.
     */
    private void startChat(final OpenChatList user) {

        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.wait_a_moment));
        pDialog.show();

        loadChatManner(mAccount.userId, new Runnable() {
            @Override
            public void run() {

                if (mMyChatManner == null || mMyChatManner.chatYn == null || !"N".equalsIgnoreCase(mMyChatManner.chatYn)) {
                    // Example: a target aged 15 and a user aged 20 get a confirmation dialog
                    // naming the target and age before the chat starts; a user aged 16 goes
                    // straight in.
                    if(Integer.parseInt(AgeUtil.getRealAge(user.birthday)) < 17 && Integer.parseInt(AgeUtil.getRealAge(mAccount.birthday)) > 16) {
                        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                        builder.setTitle(R.string.info);
                        builder.setMessage(mContext.getString(R.string.chat_alert, user.name, AgeUtil.getRealAge(user.birthday)));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatMessageActivityV2.startChat(mContext,
                                        user.name, user.userId,
                                        ChatRoomV2.Type.STANDARD, new Runnable() {
                                            @Override
                                            public void run() {
                                                pDialog.dismiss();
                                            }
                                        });
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                        // Returning keeps the direct start below from also running while the
                        // warning is open.
                        return;
                    }

                    // The wait dialog is dismissed through the callback passed to
                    // ChatMessageActivityV2.startChat.
                    ChatMessageActivityV2.startChat(mContext,
                            user.name, user.userId,
                            ChatRoomV2.Type.STANDARD, new Runnable() {
                        @Override
                        public void run() {
                            pDialog.dismiss();
                        }
                    });
                } else {
                    // Restricted: the message shows the penalty time relative to now, and the
                    // negative button offers a reset paid with points.
                    pDialog.dismiss();

                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                    builder.setTitle(R.string.info);
                    builder.setMessage(mContext.getString(R.string.chat_restrain, DateFormats.getRelativeTime(mMyChatManner.penaltyDtmLong).toString()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pDialog.show();

                            // The reset cost is read before the balance fetch; both numbers appear
                            // in the next dialog.
                            final int initPoint = Points.getChatMannerInitPoint(mContext);

                            getMyPoint(new Runnable() {
                                @Override
                                public void run() {
                                    pDialog.dismiss();

                                    TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
                                    builder.setTitle(R.string.chat_manner_init);
                                    builder.setMessage(mContext.getString(R.string.chat_restrain_info, initPoint, mMyPoint));

                                    // Too few points offers the earn-points screen; otherwise OK
                                    // calls initChatManner and retries startChat, which loads the
                                    // manner record again. Both paths clear the cached record.
                                    if (mMyPoint < initPoint) {
                                        builder.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mMyChatManner = null;
                                                startActivity(new Intent(mContext, EarnPointActivity.class));
                                            }
                                        });
                                    } else {
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                initChatManner(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mMyChatManner = null;
                                                        startChat(user);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
    }

    /**
     * Sends userId and fromId, both the account's own id at the one call site. The reply is parsed
     * with Gson directly, so a malformed reply throws instead of reaching the callback.
     */
    private void loadChatManner(long userId, final Runnable callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("fromId", mAccount.userId);
        } catch (JSONException e) {
            e.printStackTrace();
            if(callback != null) callback.run();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatserver.example:9002/ch/manner/score/user/plusmyscore", params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                mMyChatManner = new Gson().fromJson(data, ChatManner.class);
                if(callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The callback still runs on a network error, with mMyChatManner unchanged, so
                // startChat continues from the previous value.
                if(callback != null) callback.run();
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * The reply is an integer as text; "false" means 0, and any other non-numeric text makes
     * Integer.valueOf throw. On a network error the callback runs with mMyPoint unchanged.
     */
    private void getMyPoint(final Runnable callback){

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatserver.example:9002/user/point", null, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if("false".equals(response)) {
                    mMyPoint = 0;
                }else{
                    mMyPoint = Integer.valueOf(response);
                }
                if(callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(callback != null) callback.run();
            }
        });

        mApp.getRequestQueue().add(request);

    }

    /**
     * Posts with no body; "false" shows the failure toast and any other reply the success toast.
     * The callback runs on every response and on error, so startChat is retried either way.
     */
    private void initChatManner(final Runnable callback) {
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatserver.example:9002/ch/manner/score/clear", null, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                if("false".equals(response)){
                    Toast.makeText (mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText (mContext, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
                }
                if(callback != null) callback.run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(callback != null) callback.run();
            }
        });

        mApp.getRequestQueue().add(request);
    }

}
