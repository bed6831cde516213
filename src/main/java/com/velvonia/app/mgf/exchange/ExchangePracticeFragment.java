/*
 * Hosts the correction-market screen: a three-page pager with two list pages of
 * ExchangePracticeTabContentFragment and a daily-pick page, kept in step with a TabView. The
 * adapter records each page it creates in mFragmentMap by position. Refresh requests, activity
 * results and tab switches reach the child fragments through that map. When the saved account's
 * native and practice language are equal, a bottom guide with a language spinner is overlaid;
 * confirming it posts the new practice language with the other profile fields, then re-fetches the
 * account, and only after that refreshes the daily-pick and request pages and removes the guide.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TabView;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ExchangePracticeFragment extends MainFragment {
    /**
     * These positions serve as pager positions, TabView positions and mFragmentMap keys at once,
     * so they must follow the order in which initTab adds the tabs.
     */
    public static final int TAB_REQUEST_CORRECTION = 0;
    public static final int TAB_MY_CORRECTION = 1;
    public static final int TAB_DAILYPICK = 2;
    private PracticePagerAdapter mAdapter;
    /**
     * Comes from the "tabPositionSecondary" argument and stays 0 when the fragment has no
     * arguments.
     */
    private int mInitTabPosition = 0;
    private ViewPager mViewPager;
    private View mProgress;
    /**
     * Filled by the adapter's getItem, keyed by position. An entry is null until its page has been
     * created, so readers either check for null or cast inside a catch.
     */
    private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();
    /**
     * Set in onAttach and used in place of the activity for resources, toasts and the
     * application's request queue.
     */
    private Context mContext;
    /**
     * Passed to the daily-pick page as "dailyPickId"; it is null when the arguments carry no "id".
     */
    private String mDailyId;

    /**
     * The section title is reported only when the host is a MainActivity; any other host gets no
     * title.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof MainActivity) {
            ((MainActivity) context).onSectionAttached(mContext.getString(R.string.correction_market));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a root, so the layout params of the layout's own root element are not
        // applied.
        return inflater.inflate(R.layout.activity_exchange_common, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Picks the starting page. For example, 2 opens the daily-pick page.
            mInitTabPosition = args.getInt("tabPositionSecondary", 0);
            mDailyId = args.getString("id");
        }

        mProgress = view.findViewById(R.id.progress);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the pages children of this fragment rather than of the
        // activity.
        mAdapter = new PracticePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mInitTabPosition);
        // With three pages and a limit of 2, every page stays alive. The fragments held in
        // mFragmentMap therefore remain the ones on screen.
        mViewPager.setOffscreenPageLimit(2);

        // Keeps the tab highlight in step with pages reached by swiping.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((TabView) view.findViewById(R.id.tabview)).selectTab(position);
            }
        });

        // The tabs must exist before the delayed selectTab below runs, and before
        // checkLanguageSettings may lay the guide over this view.
        initTab(view);
        checkLanguageSettings(view);

        // The starting tab is highlighted 200 ms later, by position, which assumes the three tabs
        // have been added by then.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TabView) view.findViewById(R.id.tabview)).selectTab(mInitTabPosition);
            }
        }, 200);

    }

    /**
     * Adds three tabs whose order fixes positions 0 to 2: two icon tabs whose drawables are looked
     * up by name in this package, then a text tab. If a drawable name is not found, getIdentifier
     * returns 0 and that tab shows no icon.
     */
    private void initTab(final View rootView) {
        TabView tabView = (TabView) rootView.findViewById(R.id.tabview);

        TabView.Tab tab = tabView.newTab();
        tab.setCompoundDrawablesWithIntrinsicBounds(
                mContext.getResources().getIdentifier("selector_tab_post", "drawable", mContext.getPackageName()),
                0, 0, 0);
        tabView.addTab(tab);

        tab = tabView.newTab();
        tab.setCompoundDrawablesWithIntrinsicBounds(
                mContext.getResources().getIdentifier("selector_tab_mypost", "drawable", mContext.getPackageName()),
                0, 0, 0);
        tabView.addTab(tab);

        tab = tabView.newTab();
        tab.setText(R.string.daily_practice);
        tabView.addTab(tab);

        tabView.setTabListener(new TabView.TabListener() {
            @Override
            public void onTabSelected(TabView.Tab tab, int position) {
                // Until the daily-pick page has been created, the TAB_DAILYPICK lookup yields
                // null. The catch absorbs the resulting exception, so the page switch below still
                // runs for every position.
                try {
                    // On the daily-pick tab, that page's edit text gets focus; on either list tab,
                    // its keyboard is hidden instead.
                    if(position==TAB_DAILYPICK) {
                        ExchangePracticeDailypickFragment getF = (ExchangePracticeDailypickFragment)mFragmentMap.get(TAB_DAILYPICK);
                        getF.setEditTextFocus();
                    } else {
                        ExchangePracticeDailypickFragment getF = (ExchangePracticeDailypickFragment)mFragmentMap.get(TAB_DAILYPICK);
                        getF.hideKeyboard();
                    }
                }catch(Exception e){

                }
                // This line sits after the try, so the page changes even when the daily-pick
                // lookup throws.
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselected(TabView.Tab tab, int position) {

            }

            @Override
            public void onTabUnselected(TabView.Tab tab, int position) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the pager for the progress view. It needs mProgress and mViewPager from onViewCreated,
     * and refreshUserInfo calls it with false on both success and error.
     */
    public void setLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Animates to the page. With autoRefresh, only the list pages (0 and 1) reload: the daily-pick
     * fragment fails the instanceof check, and a page not yet created is null.
     */
    public void setPage(int position, boolean autoRefresh) {
        mViewPager.setCurrentItem(position, true);
        if (autoRefresh) {
            Fragment fragment = mFragmentMap.get(position);
            if (fragment instanceof ExchangePracticeTabContentFragment) {
                ExchangePracticeTabContentFragment item = (ExchangePracticeTabContentFragment) fragment;
                item.refreshListView(true, false, null);
            }
        }
    }

    /**
     * 강제 리프레쉬
     */
    public void doRefresh(int position) {
        // Does nothing for a page not yet created or for a position outside 0 to 2. Each position
        // is cast to its own fragment type, so the constants must match the adapter's choice in
        // getItem.
        Fragment fragment = mFragmentMap.get(position);
        if (fragment != null) {
            if(position==TAB_REQUEST_CORRECTION) {
                ExchangePracticeTabContentFragment item = (ExchangePracticeTabContentFragment) fragment;
                item.refreshListView(true, false, null);
            } else if(position==TAB_MY_CORRECTION) {
                ExchangePracticeTabContentFragment item = (ExchangePracticeTabContentFragment) fragment;
                item.refreshListView(true, false, null);
            } else if(position==TAB_DAILYPICK) {
                ExchangePracticeDailypickFragment getF = (ExchangePracticeDailypickFragment)fragment;
                getF.refreshListView(true, false, null);
            }
        }
    }

    /**
     * Builds a new fragment whenever the pager asks for a position and records it in mFragmentMap,
     * replacing any earlier entry, so the map holds the latest instance for each page.
     */
    public class PracticePagerAdapter extends FragmentStatePagerAdapter {
        public PracticePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Only the daily-pick page receives the daily id; the two list pages tell themselves
            // apart by "tabPosition" alone.
            if(TAB_DAILYPICK==position) {
                fragment = new ExchangePracticeDailypickFragment();
                Bundle b = new Bundle();
                b.putInt("tabPosition", position);
                b.putString("dailyPickId", mDailyId);
                fragment.setArguments(b);
            }else{
                fragment = new ExchangePracticeTabContentFragment();
                Bundle b = new Bundle();
                b.putInt("tabPosition", position);
                fragment.setArguments(b);
            }

            mFragmentMap.put(position, fragment);
            return fragment;
        }


        @Override
        public int getCount() {
            // Must match the three tabs added in initTab, the last being TAB_DAILYPICK.
            return 3;
        }
    }

    private void checkLanguageSettings(View rootView) {
        // The guide appears only when both languages are set, non-empty and equal. A missing
        // account or an empty language leaves the screen unchanged.
        Account me = Account.getSavedAccount(mContext);
        if (me != null && !TextUtils.isEmpty(me.nativeLang) && !TextUtils.isEmpty(me.practiceLang)
                && me.nativeLang.equals(me.practiceLang)) {
            // So, just invite to setup when the native and practice language settings are conflicted.
            setGuideOption((RelativeLayout) rootView.findViewById(R.id.le));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_OK from writing a correction or a post ends on the my-correction page, and a
        // deleted post does the same after reloading the request list. The two checks below run
        // independently of this chain, so one result can lead to more than one refresh.
        if(resultCode == Activity.RESULT_OK) {
            ExchangePracticeTabContentFragment getF = (ExchangePracticeTabContentFragment)mFragmentMap.get(TAB_REQUEST_CORRECTION);
            // The request list reloads first, and the switch to the my-correction page happens in
            // its completion callback.
            if (requestCode == ExchangePracticeTabContentFragment.REQ_CODE_WRITE_CORRECTION && getF != null) {
                getF.refreshListView(true, false, new Runnable() {
                    @Override
                    public void run() {
                        setPage(TAB_MY_CORRECTION, true);
                    }
                });
            } else if (requestCode == ExchangePracticeTabContentFragment.REQ_CODE_WRITE_CORRECTION) {
                setPage(TAB_MY_CORRECTION, true);
            }
            if (requestCode == ExchangePracticeTabContentFragment.REQ_CODE_WRITE_POST) {
                setPage(TAB_MY_CORRECTION, true);
            }
        }else if(resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
            doRefresh(TAB_REQUEST_CORRECTION);
            setPage(TAB_MY_CORRECTION, true);
        }

        // A return from the post detail reloads the request list whatever the result code.
        if(requestCode==ExchangePracticeTabContentFragment.REQ_CODE_POST_DETAIL) {
            doRefresh(TAB_REQUEST_CORRECTION);
        }

        if(resultCode == ExchangePracticeDetailActivity.RESULT_CODE_BEST_SELECTED) {
            doRefresh(TAB_REQUEST_CORRECTION);
            doRefresh(TAB_MY_CORRECTION);
        }
    }

    /**
     * The spinner is filled asynchronously from the translation languages, named in the device
     * language, with a "select" placeholder at index 0. Spinner position p therefore maps to
     * mLangList entry p - 1. The OK button stays disabled until a real language is picked.
     */
    private void setGuideOption(final RelativeLayout parentView) {
        RelativeLayout convertView = null;
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = (RelativeLayout) vi.inflate(R.layout.bottom_language_exchange, null);
        final RelativeLayout guideView = convertView;
        guideView.findViewById(R.id.language_exchange_guider).bringToFront();

        guideView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFirstPractice(parentView, guideView);
            }
        });

        mLangPractice = (Spinner) guideView.findViewById(R.id.spinner_lang_practice);
        TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> result) {
                // Stored for the selection listener, which reads entries by offset position.
                mLangList = result;

                List<String> langNames = Lists.newArrayList();
                if (isAdded()) {
                    langNames.add(mContext.getString(R.string.select));
                }
                for (LanguagesResource resource : mLangList) {
                    langNames.add(resource.getName());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        mContext, R.layout.simple_list_item_1, langNames);
                mLangPractice.setAdapter(adapter);
            }
        });

        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder clears the tag and disables OK, so saveFirstPractice never sees
                // a stale language from an earlier pick.
                if (position == 0) {
                    parent.setTag(null);
                    guideView.findViewById(R.id.btn_ok).setEnabled(false);
                    guideView.findViewById(R.id.btn_ok).setBackgroundColor(getResources().getColor(R.color.le_hint));
                } else {
                    guideView.findViewById(R.id.btn_ok).setEnabled(true);
                    guideView.findViewById(R.id.btn_ok).setBackgroundColor(getResources().getColor(R.color.orange_default));
                    // Position 1, the first real language, maps to mLangList.get(0).
                    parent.setTag(mLangList.get(position - 1));

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        };

        mLangPractice.setOnItemSelectedListener(selectedListener);

        // The guide fills the parent and is aligned to its bottom. It is added as the last child,
        // so it draws above the pager.
        RelativeLayout.LayoutParams tipMenu = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tipMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        parentView.addView(guideView, tipMenu);
    }

    /**
     * Save Native and Practice Language
     */
    public void saveFirstPractice(final RelativeLayout parentView, final View guideView) {
        // Rejects the placeholder with a toast. After this, the chosen LanguagesResource is read
        // from the spinner's tag, which the selection listener set.
        Spinner sp = (Spinner) guideView.findViewById(R.id.spinner_lang_practice);
        if (sp.getSelectedItemPosition() == 0) {
            Toast.makeText(mContext, R.string.select_practice_language, Toast.LENGTH_LONG).show();
            return;
        }

        final LanguagesResource langPractice = (LanguagesResource) mLangPractice.getTag();

        Account me = Account.getSavedAccount(mContext);

        // The language code is compared with the native language; a match shows a toast and sends
        // no request.
        if (me.nativeLang.equals(langPractice.getLanguage())) {
            Toast.makeText(mContext, R.string.same_language, Toast.LENGTH_LONG).show();
            return;
        }

        // Two requests run in sequence: the profile update, then an account re-fetch. If either
        // fails, only a toast is shown and the guide stays on screen.
        requestAccountUpdate(langPractice.getLanguage(), new Runnable() {
            @Override
            public void run() {
                // The Handler binds to the looper of the thread running this callback. Volley
                // delivers responses on the main thread, so handleMessage touches the views there.
                refreshUserInfo(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        ExchangePracticeDailypickFragment getF = (ExchangePracticeDailypickFragment) mFragmentMap.get(TAB_DAILYPICK);
                        if (getF != null) {
                            getF.changeSelectedLang(langPractice);
                        }
                        ExchangePracticeFragment.this.doRefresh(TAB_DAILYPICK);
                        ExchangePracticeFragment.this.doRefresh(TAB_REQUEST_CORRECTION);
                        // The guide is removed last, only after both requests have succeeded.
                        parentView.removeView(guideView);
                    }
                });

            }
        });

    }

    /**
     * Sends practiceLang together with each non-null profile field of the saved account, so the
     * update carries the rest of the profile unchanged. Null fields are left out of the form.
     */
    public void requestAccountUpdate(String practiceLanguage, final Runnable callback) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        Account me = Account.getSavedAccount(mContext);

        entityBuilder.setCharset(Charsets.UTF_8);
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // A UTF-8 text type for every part, matching the builder charset, so non-ASCII profile
        // text is encoded consistently.
        ContentType textType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
        entityBuilder.addTextBody("practiceLang", practiceLanguage, textType);

        if (me.name != null) {
            entityBuilder.addTextBody("name", me.name, textType);
        }
        if (me.nation != null) {
            entityBuilder.addTextBody("nation", me.nation, textType);
        }
        if (me.lives != null) {
            entityBuilder.addTextBody("lives", me.lives, textType);
        }
        if (me.nativeLang != null) {
            entityBuilder.addTextBody("nativeLang", me.nativeLang, textType);
        }
        if (me.introduce != null) {
            entityBuilder.addTextBody("introduce", me.introduce, textType);
        }
        if (me.greeting != null) {
            entityBuilder.addTextBody("greeting", me.greeting, textType);
        }
        if (me.gender != null) {
            entityBuilder.addTextBody("gender", me.gender, textType);
        }
        if (me.tags != null) {
            entityBuilder.addTextBody("tags", me.tags, textType);
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://lb.service.example:9002/user/update", entityBuilder.build(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            if (response != null && !TextUtils.isEmpty(response)) {
                    if (mContext != null) {
                        Toast.makeText(mContext, R.string.profile_updated, Toast.LENGTH_LONG).show();
                    }
                    // The response is stored as the saved account before the callback runs, so
                    // code in the callback that reads the saved account sees the new languages. An
                    // empty response skips both and only shows a toast.
                    Account.saveAccount(mContext, response);
                    if (callback != null) {
                        callback.run();
                    }

                } else {
                    if (mContext != null) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Shows the progress view, posts to the account endpoint with no body, and passes the parsed
     * Account to the handler as msg.obj. The progress view is hidden again on both success and
     * error.
     */
    public void refreshUserInfo(final Handler callback) {
        setLoading(true);
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://lb.service.example:9002/user/account", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);

                try {
                    Gson gson = new Gson();
                    // Parsing happens before saving. If Gson throws on a malformed body, the
                    // account is not saved, the callback is not sent, and a toast is shown
                    // instead.
                    Account me = gson.fromJson(response, Account.class);

                    Account.saveAccount(mContext, response);
                    if (callback != null) {
                        // The handler in saveFirstPractice does not read msg.obj; it acts only on
                        // the message's arrival.
                        Message msg = callback.obtainMessage();
                        msg.obj = me;
                        callback.sendMessage(msg);
                    }

                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setLoading(false);
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);

    }

    /**
     * The guide's spinner. Its tag holds the picked LanguagesResource, or null while the
     * placeholder is selected.
     */
    private Spinner mLangPractice;
    /**
     * Null until TranslateExecutor delivers the languages. The selection listener reads it with an
     * offset of one for the placeholder.
     */
    private List<LanguagesResource> mLangList;

}
