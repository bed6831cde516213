package com.velvonia.app.mgf.me;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.ChatListFragmentV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.exchange.ExchangePenpalFragment;
import com.velvonia.app.mgf.util.Pref;

/**
 * My page: a tab strip over one child page at a time. Tabs: 0 Today, 1 news feed, 2 my content,
 * 3 chats, 4 penpal letters, 5 profile, 6 options. The children start their requests with this
 * fragment's startActivityForResult, so every result is handed on to the page that is shown.
 * Outside MainActivity (MyPageActivity) only the page asked for is shown, without the strip.
 */
public class NewMyPageFragment extends MainFragment implements View.OnClickListener {

    public static final int TAB_TODAY = 0;
    public static final int TAB_FEED = 1;
    public static final int TAB_MY_CONTENT = 2;
    public static final int TAB_CHAT = 3;
    public static final int TAB_PENPAL = 4;
    public static final int TAB_PROFILE = 5;
    public static final int TAB_OPTION = 6;

    public static final int REQ_SETTINGS = 102;

    /**
     * Unread counts kept for the tab badges, one Pref key per kind of news.
     */
    public static final int COUNT_FRIEND_STORY = 2001;
    public static final int COUNT_CHAT = 2002;
    public static final int COUNT_PENPAL_MESSAGE = 2003;
    private static final String ACTION_COUNT_CHANGED = "com.velvonia.app.mgf.action.MYPAGE_COUNT_CHANGED";

    private static final int[] TAB_IDS = {R.id.me_tab_today, R.id.me_tab_feed, R.id.me_tab_content,
            R.id.me_tab_chat, R.id.me_tab_penpal, R.id.me_tab_profile, R.id.me_tab_option};
    private static final int[] TAB_TITLES = {R.string.me_tab_today, R.string.me_tab_feed, R.string.me_tab_content,
            R.string.me_tab_chat, R.string.me_tab_penpal, R.string.me_tab_profile, R.string.me_tab_option};

    private Context mContext;
    private TextView[] mTabs = new TextView[TAB_IDS.length];
    private int mCurrentTab = -1;
    /**
     * Set once MyFeedFragment has taken "contentTab" and "itemId" from its arguments, so a deep
     * link opens its item only once.
     */
    private boolean mUsedMyStoryBundle = false;
    private boolean mReloadMyPage = false;

    private BroadcastReceiver mCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadges();
        }
    };

    /**
     * Counts one more unread item of the given kind (2001 friend story, 2002 chat message, 2003
     * penpal letter) for the tab badges. Called from services, so it works without a screen.
     */
    public static void setMypageContentsCount(Context context, int type) {
        String key = getCountKey(type);
        if (key == null) return;
        int count = (Integer) Pref.load(context, key, 0);
        Pref.save(context, key, count + 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_COUNT_CHANGED));
    }

    private static String getCountKey(int type) {
        switch (type) {
            case COUNT_FRIEND_STORY:
                return Pref.KEY_INT_FEED_COUNT;
            case COUNT_CHAT:
                return Pref.KEY_INT_CHAT_COUNT;
            case COUNT_PENPAL_MESSAGE:
                return Pref.KEY_INT_LETTER_COUNT;
        }
        return null;
    }

    private static String getTabCountKey(int tab) {
        switch (tab) {
            case TAB_FEED:
                return Pref.KEY_INT_FEED_COUNT;
            case TAB_CHAT:
                return Pref.KEY_INT_CHAT_COUNT;
            case TAB_PENPAL:
                return Pref.KEY_INT_LETTER_COUNT;
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof MainActivity) {
            ((MainActivity) context).onSectionAttached(mContext.getString(R.string.my_page));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUsedMyStoryBundle = savedInstanceState.getBoolean("usedMyStoryBundle", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_fragment_my_page, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int i = 0; i < TAB_IDS.length; i++) {
            mTabs[i] = (TextView) view.findViewById(TAB_IDS[i]);
            mTabs[i].setOnClickListener(this);
        }
        if (!(mContext instanceof MainActivity)) {
            view.findViewById(R.id.me_tab_scroll).setVisibility(View.GONE);
        }

        Bundle args = getArguments();
        int tab = TAB_TODAY;
        if (args != null) {
            tab = args.getInt("tab", TAB_TODAY);
        }
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("currentTab", tab);
        }
        if (tab < TAB_TODAY || tab > TAB_OPTION) {
            tab = TAB_TODAY;
        }
        showTab(tab);

        if (savedInstanceState == null && args != null && args.getBoolean("writeStory", false)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    Fragment today = getChildFragmentManager().findFragmentByTag(pageTag(TAB_TODAY));
                    if (today instanceof TodayFragment && today.isAdded()) {
                        ((TodayFragment) today).showWriteContentDialog();
                    }
                }
            });
        }
        refreshBadges();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCountReceiver, new IntentFilter(ACTION_COUNT_CHANGED));
        refreshBadges();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCountReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", mCurrentTab);
        outState.putBoolean("usedMyStoryBundle", mUsedMyStoryBundle);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                showTab(i);
                return;
            }
        }
    }

    /**
     * Shows a page. For page 2, subTab picks the content list (MyFeedFragment.TAB_CONTENT_*); -1
     * keeps the current list and reloads it.
     */
    public void setPage(int page, boolean smooth, int subTab) {
        if (page < TAB_TODAY || page > TAB_OPTION) return;
        Fragment shown = getChildFragmentManager().findFragmentByTag(pageTag(page));
        if (page == TAB_MY_CONTENT && shown == null && subTab > 0) {
            // A new page takes its list from its arguments.
            mUsedMyStoryBundle = false;
            showTab(page, subTab);
            return;
        }
        showTab(page);
        if (page == TAB_MY_CONTENT && shown instanceof MyFeedFragment && shown.getView() != null) {
            if (subTab > 0) {
                ((MyFeedFragment) shown).setListTab(subTab);
            } else {
                ((MyFeedFragment) shown).reloadStories();
            }
        }
    }

    /**
     * The profile header of my content is stale after a photo change; it is reloaded when the
     * page is shown next.
     */
    public void setReloadMyPage() {
        mReloadMyPage = true;
    }

    public void userInfoReload() {
        Fragment myContent = getChildFragmentManager().findFragmentByTag(pageTag(TAB_MY_CONTENT));
        if (myContent instanceof MyFeedFragment && myContent.getView() != null) {
            ((MyFeedFragment) myContent).reloadUserInfo();
        }
    }

    /**
     * Recommends the app to friends with a link to my page.
     */
    public void recommendFriend() {
        Account account = Account.getSavedAccount(mContext);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.introduce_msg, account.name, "http://talkfeed.example/bs/go"));
        startActivity(Intent.createChooser(intent, getString(R.string.me_share)));
    }

    public boolean getMyStoryBundle() {
        return mUsedMyStoryBundle;
    }

    public void setUsedMyStoryBundle(boolean used) {
        mUsedMyStoryBundle = used;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SETTINGS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("withdraw", false)) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).logout(true);
                    }
                    return;
                }
                if (data.hasExtra("result")) {
                    Fragment myContent = getChildFragmentManager().findFragmentByTag(pageTag(TAB_MY_CONTENT));
                    if (myContent instanceof MyFeedFragment) {
                        ((MyFeedFragment) myContent).setAutoGifPlay(data.getBooleanExtra("result", false));
                    }
                }
            }
            return;
        }
        // The page that started the request is the one shown.
        Fragment shown = getChildFragmentManager().findFragmentByTag(pageTag(mCurrentTab));
        if (shown != null) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showTab(int tab) {
        showTab(tab, -1);
    }

    private void showTab(int tab, int contentTab) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = TAB_TODAY; i <= TAB_OPTION; i++) {
            Fragment f = fm.findFragmentByTag(pageTag(i));
            if (f != null && i != tab) {
                ft.hide(f);
            }
        }
        Fragment target = fm.findFragmentByTag(pageTag(tab));
        if (target == null) {
            ft.add(R.id.me_page_container, createPage(tab, contentTab), pageTag(tab));
        } else {
            ft.show(target);
            if (tab == TAB_MY_CONTENT && mReloadMyPage && target.getView() != null) {
                mReloadMyPage = false;
                ((MyFeedFragment) target).reloadUserInfo();
            }
        }
        ft.commitNow();

        mCurrentTab = tab;
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == tab);
        }
        String key = getTabCountKey(tab);
        if (key != null) {
            Pref.save(mContext, key, 0);
        }
        refreshBadges();
    }

    private Fragment createPage(int tab, int contentTab) {
        Bundle args = getArguments();
        Bundle pageArgs = new Bundle();
        switch (tab) {
            case TAB_TODAY:
                return new TodayFragment();
            case TAB_FEED: {
                MyFeedFragment f = new MyFeedFragment();
                pageArgs.putInt("tabPosition", 1);
                f.setArguments(pageArgs);
                return f;
            }
            case TAB_MY_CONTENT: {
                MyFeedFragment f = new MyFeedFragment();
                pageArgs.putInt("tabPosition", 2);
                if (args != null) {
                    pageArgs.putInt("subTabPosition", args.getInt("subTab", MyFeedFragment.STORY_VIEW_TYPE_LIST));
                    pageArgs.putInt("contentTab", args.getInt("contentTab", MyFeedFragment.TAB_CONTENT_STORY));
                    pageArgs.putLong("itemId", args.getLong("itemId", 0L));
                }
                if (contentTab > 0) {
                    pageArgs.putInt("contentTab", contentTab);
                    pageArgs.putLong("itemId", 0L);
                }
                f.setArguments(pageArgs);
                return f;
            }
            case TAB_CHAT:
                return new ChatListFragmentV2();
            case TAB_PENPAL: {
                ExchangePenpalFragment f = new ExchangePenpalFragment();
                if (args != null) {
                    pageArgs.putString("userId", args.getString("userId"));
                    pageArgs.putInt("tabPositionSecondary", args.getInt("tabPositionSecondary", -1));
                }
                f.setArguments(pageArgs);
                return f;
            }
            case TAB_PROFILE:
                return new ProfileAccountFragment();
            default:
                return new MyOptionFragment();
        }
    }

    private void refreshBadges() {
        if (mContext == null || mTabs[0] == null) return;
        for (int i = 0; i < mTabs.length; i++) {
            String title = getString(TAB_TITLES[i]);
            String key = getTabCountKey(i);
            int count = key == null ? 0 : (Integer) Pref.load(mContext, key, 0);
            mTabs[i].setText(count > 0 ? title + " " + count : title);
        }
    }

    private static String pageTag(int tab) {
        return "mypage_tab_" + tab;
    }
}
