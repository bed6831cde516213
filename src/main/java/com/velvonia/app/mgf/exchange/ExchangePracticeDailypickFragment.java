/*
 * Shows a daily practice topic with other users' posts on it, and lets the user step to
 * neighbouring topics, choose the language whose posts are listed, and post their own answer.
 * Loading runs as a chain of POST requests: setLangList fills the spinner, then setTopic loads a
 * topic into mDaily, then getCodeList finds the neighbouring topic codes, then
 * getLangPracticeCount fetches the post count, and finally refreshListView pages in the posts.
 * Each step reads state that an earlier step wrote (mLangList, mDaily, mCurrentDay,
 * mBeforeDay/mAfterDay, page), so the steps depend on this order. setLoading hides the header and
 * list while a step runs, and the last step or any error shows them again.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.ExchangePracticeDailyPickAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePracticeDailypick;
import com.velvonia.app.mgf.data.ExchangePracticeDailypickSummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangePracticeDailypickFragment extends MainFragment implements View.OnClickListener {

    /**
     * Endpoint URLs; every request in this class sends a JSON body by POST through
     * AutoLoginRequest and gets its response as a string.
     */
    private static final String URL_PRACTICE_DAILYPICK_TODAY = "https://lb.dailypick.example:9002/le/dailypick/today";
    private static final String URL_PRACTICE_DAILYPICK_VIEW = "https://lb.dailypick.example:9002/le/dailypick/view";
    private static final String URL_PRACTICE_DAILYPICK_DELETE = "https://lb.dailypick.example:9002/le/dailypick/practice/delete";
    private static final String URL_PRACTICE_DAILYPICK_LANG_COUNT = "https://lb.dailypick.example:9002/le/dailypick/practice/list/count";
    private static final String URL_PRACTICE_DAILYPICK_LIST = "https://lb.dailypick.example:9002/le/dailypick/practice/list";
    private static final String URL_PRACTICE_DAILYPICK_CODE_LIST = "https://lb.dailypick.example:9002/le/dailypick/cd";
    public static final String URL_PRACTICE_DAILYPICK_WRITE = "https://lb.dailypick.example:9002/le/dailypick/practice/registration";


    /**
     * Position codes for setTopic: TODAY uses the today endpoint with no topic code, and the other
     * three use the view endpoint with a code taken from mCurrentDay, mAfterDay or mBeforeDay.
     */
    private final int TODAY = 0;
    private final int BEFOREDAY = 1;
    private final int NEXTDAY = 2;
    private final int SELECTLANG = 3;


    /**
     * Next page number for refreshListView. It goes up by one when each page request is built and
     * down by one on a network error, and setTopic resets it to 0 for every position except TODAY.
     */
    private int page = 0;

    private Account mAccount;
    private View mHeaderView;

    private ListView mListView;
    private ProgressBar mProgress;

    private Context mContext;

    private TextView mDate;
    private TextView mTopic;
    private TextView mLangCount;
    private Spinner mLangNative;
    private Button mBtnDailyWrite;
    private ImageView mBtnDailyLeft;
    private ImageView mBtnDailyRight;
    private ProgressBar mListEndProgress;
    private RelativeLayout mWriteBox;
    private EditText mComment;
    private TextView mPoint;

    private TalkApp mApp;
    private ExchangePracticeDailypick mDaily;
    private List<LanguagesResource> mLangList;

    /**
     * Neighbouring topic codes worked out by getCodeList; at either end of the code list they
     * equal the current code, which hides the matching arrow.
     */
    private Long mAfterDay;
    private Long mBeforeDay;
    /**
     * Topic code that SELECTLANG reloads; it comes from the "dailyPickId" argument and is
     * overwritten by the code of each loaded topic.
     */
    private Long mCurrentDay;
    private ArrayList<Long> mAnotherDay;

    private TextView mGuide;

    /**
     * Chooses how setLangList picks its first spinner selection: from the account's language rules
     * on the first load, and from practiceLang alone after that.
     */
    private boolean isFirstLanguageSet = true;


    private ExchangePracticeDailyPickAdapter adapter;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole fragment life, because the network callbacks and helpers below
        // resolve strings, services and the app object through it.
        mContext = context;

        // As a page of ExchangePracticeFragment, the parent's title stays.
        if (context instanceof MainActivity && getParentFragment() == null) {
            ((MainActivity) context).onSectionAttached(mContext.getString(R.string.daily_practice));
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_exchange_practice_daily, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if ((bundle.getString("dailyPickId")) != null) {
                // Longs.tryParse gives null for text that is not a number, so "abc" leaves
                // mCurrentDay null and setLangList then loads TODAY; "0" parses but fails the ">
                // 0" test and also loads TODAY.
                mCurrentDay = Longs.tryParse(bundle.getString("dailyPickId"));
            }
        }
        mListView = (ListView) v.findViewById(R.id.list);

        mApp = (TalkApp) mContext.getApplicationContext();
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        adapter = new ExchangePracticeDailyPickAdapter(mContext);
        mAccount = Account.getSavedAccount(mContext);
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.header_dailypic, null);
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        mListView.addHeaderView(mHeaderView);

        // Must run before the spinner listener is set and before setLangList, because both use the
        // views bound here.
        initHeaderView(mHeaderView);

        mListView.setAdapter(adapter);
        initListView();

        // Starts the loading chain; the topic request is sent only after the language list
        // arrives.
        setLangList();
        mLangNative.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The Spinner reports a selection once when its adapter is first laid out, and
                // this flag drops that first call so the topic that setLangList loads is not
                // loaded twice. Later changes reload the current topic through SELECTLANG; the
                // post count and post list then use the newly selected language.
                if (isFirstSelection == false) {
                    setTopic(SELECTLANG);
                } else {
                    isFirstSelection = false;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called from outside this class; does nothing before the header views are bound.
     */
    public void setEditTextFocus() {
        if (mComment != null)
            mComment.requestFocus();
    }

    boolean isFirstSelection = true;

    /**
     * Binds the header views, sends arrow and write clicks to onClick, and shows the point reward
     * from Points.getDailypickPoint in both the input hint and the point label.
     */
    private void initHeaderView(View view) {

        mDate = (TextView) view.findViewById(R.id.date);
        mTopic = (TextView) view.findViewById(R.id.content);
        mLangCount = (TextView) view.findViewById(R.id.practice_text);
        mLangNative = (Spinner) view.findViewById(R.id.spinner_lang_native);
        mBtnDailyWrite = (Button) view.findViewById(R.id.btn_write);
        mBtnDailyLeft = (ImageView) view.findViewById(R.id.daily_btn_left);
        mBtnDailyRight = (ImageView) view.findViewById(R.id.daily_btn_right);

        mWriteBox = (RelativeLayout) view.findViewById(R.id.dp_write);

        mPoint = (TextView) view.findViewById(R.id.point);

        mComment = (EditText) view.findViewById(R.id.edt_content);

        mGuide = (TextView) view.findViewById(R.id.text_guide);

        mBtnDailyRight.setOnClickListener(this);
        mBtnDailyLeft.setOnClickListener(this);
        mBtnDailyWrite.setOnClickListener(this);

        mComment.setHint(mContext.getString(R.string.dailypick_guide, String.valueOf(Points.getDailypickPoint(mContext))));

        // Raises the left arrow above sibling views that overlap it in the header layout, so it
        // can be seen and tapped.
        mBtnDailyLeft.bringToFront();

        mPoint.setText(getString(R.string.format_point, Points.getDailypickPoint(mContext)));
    }


    /**
     * The footer spinner starts hidden; the close-to-end listener in refreshListView shows it
     * while the next page loads.
     */
    private void initListView() {
        mListEndProgress = new ProgressBar(mContext);
        mListView.addFooterView(mListEndProgress);
        mListEndProgress.setVisibility(View.GONE);

    }

    /**
     * Third step of the chain. It sends the spinner's language and the loaded topic code. If
     * building the body throws, the loading state is cleared but the request is still queued.
     */
    private void getLangPracticeCount() {

        JSONObject params = new JSONObject();
        try {

            params.put("practiceLang", mLangList.get(mLangNative.getSelectedItemPosition()).getLanguage());
            params.put("dailyPickCd", mDaily.dailyPickCd);
        } catch (Exception e) {

            setLoading(false);

            e.printStackTrace();
        }


        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_PRACTICE_DAILYPICK_LANG_COUNT, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The response is a bare integer string: "0" hides the label and "3" shows
                        // it. The text is set in both cases.
                        if (Integer.parseInt(response) < 1) {
                            mLangCount.setVisibility(View.GONE);
                        } else {
                            mLangCount.setVisibility(View.VISIBLE);
                        }

                        mLangCount.setText(mContext.getString(R.string.other_posts, response));
                        // Last step: loads the next page of posts, keeping the loading view up
                        // until that page arrives.
                        refreshListView(true, false, null);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }

        });

        mApp.getRequestQueue().add(req);
    }


    /**
     * Second step of the chain. It sends an empty JSON object and gets back a JSON array of topic
     * codes.
     */
    private void getCodeList() {

        JSONObject params = new JSONObject();

        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_PRACTICE_DAILYPICK_CODE_LIST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Type type = new TypeToken<ArrayList<Long>>() {
                        }.getType();

                        mAnotherDay = new Gson().fromJson(response, type);
                        int indexToday = mAnotherDay.indexOf(mDaily.dailyPickCd);

                        // Picks the neighbours by list position, clamped at the ends. For [101,
                        // 102, 103] and current 102, index 1 gives before 101 and after 103. For
                        // current 101, before is also 101, so the left arrow is hidden; for
                        // current 103, after is 103, so the right arrow is hidden.
                        mBeforeDay = mAnotherDay.get(indexToday >= 1 ? indexToday - 1 : 0);
                        mAfterDay = mAnotherDay.get(indexToday < mAnotherDay.size() - 1 ? indexToday + 1 : mAnotherDay.size() - 1);


                        // Both arrows are shown first, and then only an end with no neighbour is
                        // hidden again.
                        mBtnDailyLeft.setVisibility(View.VISIBLE);
                        mBtnDailyRight.setVisibility(View.VISIBLE);

                        if (mAfterDay.equals(mDaily.dailyPickCd)) {
                            // 마지막일때 [다음] 버튼 아웃
                            mBtnDailyRight.setVisibility(View.GONE);

                        }

                        if (mBeforeDay.equals(mDaily.dailyPickCd)) {
                            // 처음일때 [이전] 버튼 아웃
                            mBtnDailyLeft.setVisibility(View.GONE);
                        }

                        getLangPracticeCount();


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }

        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * First step for each topic. It clears and unfocuses the input, shows the loading view, and
     * requests either today's topic or the topic given by position.
     */
    private void setTopic(int position) {

        hideKeyboard();

        mComment.setText("");

        setLoading(true);


        JSONObject params = new JSONObject();
        String URL = position == TODAY ? URL_PRACTICE_DAILYPICK_TODAY : URL_PRACTICE_DAILYPICK_VIEW;

        // An account practising "EN" is served in its native language. For example, practiceLang
        // "en" with nativeLang "fr" sends "fr", while practiceLang "ja" sends "ja".
        final String practiceLang = mAccount.practiceLang.equalsIgnoreCase("EN") ? mAccount.nativeLang : mAccount.practiceLang;

        try {

            params.put("practiceLang", practiceLang);

            // Switching topic empties the list and resets paging, so the later refreshListView
            // asks for page 0 and replaces the items instead of appending.
            if (position != TODAY) {
                page = 0;
                adapter.setItems(null);
                adapter.notifyDataSetChanged();

                if (position == SELECTLANG) {
                    params.put("dailyPickCd", mCurrentDay);
                } else {
                    // NEXTDAY and BEFOREDAY use the neighbours found by the last getCodeList, so
                    // the arrows only work after that call has finished.
                    params.put("dailyPickCd", position == NEXTDAY ? mAfterDay : mBeforeDay);

                }
            }

        } catch (JSONException e) {

            setLoading(false);

            e.printStackTrace();
        }


        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Replaces mDaily, which getCodeList, getLangPracticeCount,
                        // refreshListView and writeDailypick all read for the current topic code.
                        mDaily = new Gson().fromJson(response, ExchangePracticeDailypick.class);


                        // Asks the hosting activity to rebuild its options menu after each topic
                        // loads.
                        AppCompatActivity activity = (AppCompatActivity) mContext;
                        if (activity != null)
                            activity.supportInvalidateOptionsMenu();

                        try {
                            // dateOfTheme is read as eight digits in yyyyMMdd order and shown
                            // again using the app's date_format string.
                            Date parsedDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(mDaily.dateOfTheme.toString());
                            SimpleDateFormat formatter;
                            formatter = new SimpleDateFormat(mContext.getString(R.string.date_format), Locale.getDefault());
                            String formatDate = formatter.format(parsedDate);
                            mDate.setText(formatDate);
                            mTopic.setText(mDaily.theme);
                            // Stored so that a later language change or a successful post reloads
                            // this same topic through SELECTLANG.
                            mCurrentDay = mDaily.dailyPickCd;


                            // 글쓰기 부분 보이기
                            mComment.requestFocus();

                            // The writing controls are shown first and hidden again below only
                            // when practiceYn is exactly "Y".
                            mBtnDailyWrite.setVisibility(View.VISIBLE);
                            mComment.setVisibility(View.VISIBLE);


                            // Builds a bracketed language name from the same EN-to-native rule,
                            // finds it inside the guide string, and bolds just that part.
                            String lang = mAccount.practiceLang.equalsIgnoreCase("EN")
                                    ? "(" + TranslateExecutor.getDisplayNameByCode(mLangList, mAccount.nativeLang) + ")"
                                    : "(" + TranslateExecutor.getDisplayNameByCode(mLangList, mAccount.practiceLang) + ")";

                            String guideTitle = getString(R.string.dailypick_guide_title, getString(R.string.translate), lang);
                            SpannableStringBuilder sb = new SpannableStringBuilder(guideTitle);
                            int startIndex = guideTitle.indexOf(lang);
                            StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
                            sb.setSpan(bss, startIndex, startIndex + lang.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mGuide.setText(sb);

                            if ("Y".equals(mDaily.practiceYn)) {
                                mBtnDailyWrite.setVisibility(View.GONE);
                                mComment.setVisibility(View.GONE);
                            }

                            // 과거 이전 몇일이 있는지 검사
                            getCodeList();

                        } catch (Exception e) {

                            // Any failure while reading or formatting the topic stops the chain
                            // here and brings the views back.
                            setLoading(false);

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
            }

        });
        mApp.getRequestQueue().add(req);
    }

    /**
     * Fetches the language list, with names in the device language, and fills the spinner with the
     * names in the same order as mLangList, so a spinner position indexes mLangList directly.
     */
    private void setLangList() {
        setLoading(true);

        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> list) {
                if (list != null && !list.isEmpty()) {
                    mLangList = list;

                    List<String> langName = Lists.newArrayList();
                    for (LanguagesResource lang : mLangList) {
                        langName.add(lang.getName());
                    }

                    mLangNative.setAdapter(new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, langName));


                    // On the first load this selects the entry matching the account language under
                    // the EN-to-native rule. The loop does not stop at a match, so if codes
                    // repeat, the last match wins.
                    if (isFirstLanguageSet) {

                        int index = 0;
                        String lang = (mAccount.practiceLang.equalsIgnoreCase("EN"))
                                ? mAccount.nativeLang
                                : mAccount.practiceLang;

                        for (LanguagesResource langResource : mLangList) {
                            if (lang.equals(langResource.getLanguage())) {

                                mLangNative.setSelection(index);
                            }
                            index++;
                        }

                        isFirstLanguageSet = false;
                    } else {
                        int index = 0;

                        for (LanguagesResource langResource : mLangList) {
                            if (mAccount.practiceLang != null) {
                                if (mAccount.practiceLang.equals(langResource.getLanguage())) {
                                    mLangNative.setSelection(index);
                                }
                            }
                            index++;
                        }
                    }

                    // 영어는 모국어 기준으로 가져옴
                    setTopic(mCurrentDay != null && mCurrentDay > 0 ? SELECTLANG : TODAY);

                } else {
                    // A null or empty language list ends the chain here, because every later step
                    // indexes mLangList.
                    setLoading(false);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.network_unstable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the input text as the user's post on the loaded topic. Empty input sends nothing.
     */
    private void writeDailypick() {

        final String content = mComment.getText().toString();

        if (TextUtils.isEmpty(mComment.getText())) {
            return;
        }

        setLoading(true);


        // The input is cleared before the request, and the failure and error paths put the saved
        // text back so it is not lost.
        mComment.setText("");
        hideKeyboard();

        JSONObject params = new JSONObject();

        final String lang = (mAccount.practiceLang.equalsIgnoreCase("EN"))
                ? mAccount.nativeLang
                : mAccount.practiceLang;

        try {
            params.put("practiceLang", lang);
            params.put("content", content);
            params.put("dailyPickCd", mDaily.dailyPickCd);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        AutoLoginRequest req = new AutoLoginRequest(mContext, Request.Method.POST, URL_PRACTICE_DAILYPICK_WRITE, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setLoading(false);
                        // Boolean.valueOf treats only "true", in any letter case, as success; any
                        // other response counts as a failed post.
                        Boolean result = Boolean.valueOf(response);
                        if (result) {

                            int index = 0;
                            // After a successful post, the spinner is moved to the language the
                            // post was written in, and the current topic is reloaded so practiceYn
                            // and the list show the new post.
                            for (LanguagesResource langResource : mLangList) {
                                if (lang.equals(langResource.getLanguage())) {

                                    mLangNative.setSelection(index);
                                    break;
                                }
                                index++;
                            }

                            setTopic(SELECTLANG);

                            Toast.makeText(mContext, R.string.post_completed, Toast.LENGTH_LONG).show();

                        } else {
                            mComment.setText(content);
                            Toast.makeText(mContext, R.string.posting_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                setLoading(false);
                mComment.setText(content);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }

        });
        mApp.getRequestQueue().add(req);

    }

    /**
     * Loads one page of posts for the loaded topic and the spinner's language. showProgress
     * switches the full loading view on, and callback runs once the page response or an error
     * arrives. When forceNoNextRefresh is set and showProgress is not, it only clears the loading
     * state and returns without a request.
     */
    public synchronized void refreshListView(boolean showProgress, final boolean forceNoNextRefresh, final Runnable callback) {

        if (showProgress) {
            setLoading(true);

        }

        // Registered again on every call. When the adapter reports it is close to the end, the
        // footer spinner is shown and the next page is requested, with a callback that hides the
        // footer again.
        adapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {
            @Override
            public boolean onCloseToEnd(long lastIndex, int lastPosition) {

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

        if (forceNoNextRefresh && !showProgress) {
            setLoading(false);
            return;
        }
        AutoLoginRequest req;


        JSONObject params = new JSONObject();
        // argPage keeps the number sent in this request while page moves on. With page at 2, this
        // sends 2 and leaves page at 3; an error sets it back to 2.
        final int argPage = page;
        try {

            params.put("page", page++);

            params.put("dailyPickCd", mDaily.dailyPickCd);

            params.put("practiceLang", mLangList.get(mLangNative.getSelectedItemPosition()).getLanguage());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        req = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_PRACTICE_DAILYPICK_LIST, params.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        setLoading(false);
                        if (callback != null) {
                            callback.run();
                        }

                        Type type = new TypeToken<List<ExchangePracticeDailypickSummary>>() {
                        }.getType();

                        List<ExchangePracticeDailypickSummary> list = new Gson().fromJson(response, type);
                        // An empty or missing page tells the adapter there are no more items, and
                        // nothing is added.
                        if (list == null || list.isEmpty() || list.size() == 0) {
                            adapter.setHasMoreItemsEnd(false);
                            return;
                        }

                        // Page 0 sets the adapter on the list again and replaces its items; later
                        // pages are appended.
                        if (argPage == 0) {
                            mListView.setAdapter(adapter);
                            adapter.setItems(list);
                        } else {
                            adapter.addItems(list);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                // On a network error, the adapter is removed from the list and the page counter is
                // stepped back, so the same page is asked for again next time.
                mListView.setAdapter(null);
                page--;
                if (callback != null) {
                    callback.run();
                }
            }

        });

        mApp.getRequestQueue().add(req);

    }

    /**
     * While loading, the central progress bar replaces both the header and the list; when loading
     * ends, they swap back.
     */
    private void setLoading(boolean show) {
        mHeaderView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    public void hideKeyboard() {
        // Hides the keyboard using the window token of the input field, and does nothing before
        // that field is bound.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mComment != null) {
            if (imm.isActive()) { // 모든 소프트키보드가 열려있는 경우

                imm.hideSoftInputFromWindow(mComment.getWindowToken(), 0); // 실직적으로 키보드를 숨기는 메소드. InputMethodManager클래스가 hidessoftkey를 가지고 있다
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The left arrow loads the previous code, the right arrow loads the next one, and the
        // write button posts the input.
        switch (v.getId()) {
            case R.id.daily_btn_left:
                setTopic(BEFOREDAY);
                break;
            case R.id.daily_btn_right:
                setTopic(NEXTDAY);
                break;
            case R.id.btn_write:
                writeDailypick();
                break;
            default:
                break;
        }

    }

    /**
     * Selects the spinner entry whose language code matches the given resource, and needs
     * mLangList to be loaded first. It changes nothing when no entry matches or when the account
     * has no practiceLang. A changed selection reaches the listener set in onCreateView, which
     * reloads the topic.
     */
    public void changeSelectedLang(LanguagesResource languagesResource) {

        int index = 0;

        for (LanguagesResource langResource : mLangList) {
            if (mAccount.practiceLang != null) {
                if (languagesResource.getLanguage().equals(langResource.getLanguage())) {
                    mLangNative.setSelection(index);
                    break;
                }
            }
            index++;
        }
    }

}
