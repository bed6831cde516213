/*
 * Checks the My Page tabs of MainActivity against content the tests put on the server first: the
 * news feed with hiding and showing a writer again, my content by kind, and friends' birthdays.
 * Each test registers other users and posts content as them through AppRun. It then signs in as
 * the user under test and opens AppRun.main(). page taps a tab and returns the view of the
 * matching child fragment, and rows unwraps the list adapter so that indexes count content rows
 * only. Checks wait with AppRun.idleUntil because the lists fill only after the server answers.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.story.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyFeedTest {

    /** The server, as another phone (or this one, before the app starts) reaches it. */
    private static final String SERVER = "https://api.talkfeed.example:9002";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** The content rows of a page's list (headers, footers and ads left out). */
    private static ListAdapter rows(View page) {
        // The pull-to-refresh view wraps the real ListView, and the adapter is held by that inner
        // ListView.
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
        ListAdapter a = list.getAdapter();
        // With headers or footers added, ListView wraps the adapter in a HeaderViewListAdapter;
        // unwrapping it makes index 0 the first content row. The result may be null before the
        // list is set up, which the callers check.
        return a instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * The tap comes first so the child fragment is present when looked up; its tag ends in 1 for
     * the feed tab and 2 for any other tab, for example me_tab_content gives mypage_tab_2.
     */
    private static View page(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewMyPageFragment).findFirst().get()
                .getChildFragmentManager().findFragmentByTag("mypage_tab_"
                        + (tab == R.id.me_tab_feed ? 1 : 2)).getView();
    }

    /**
     * The news feed lists a friend's story; hiding its writer empties the feed, the writer is then
     * listed among my hidden users, and showing the writer again brings the story back.
     */
    @Test
    public void newsFeedHideUserAndShowAgain() {
        AppRun.register("feed.ken@example.com", "secret12", "Ken");
        // Posted right after registering, so the story belongs to the newly registered writer and
        // not to the user signed in below.
        AppRun.post(SERVER + "/story/registration/return/storycd", "content=Hello from Ken&publicType=A");
        AppRun.signIn("feed.me@example.com", "secret12", "Fay");
        MainActivity main = AppRun.main();
        View feed = page(main, R.id.me_tab_feed);
        // The instanceof check waits for a story at index 0, not just for any row in the list.
        AppRun.idleUntil(() -> rows(feed) != null && rows(feed).getCount() > 0
                && rows(feed).getItem(0) instanceof com.velvonia.app.mgf.data.StorySummary);
        // Builds the first row so its options button can be clicked as a user would click it.
        View row = rows(feed).getView(0, null, (ViewGroup) feed);
        assertEquals("Hello from Ken", ((com.velvonia.app.mgf.data.StorySummary) rows(feed).getItem(0)).content);

        row.findViewById(R.id.btn_options).performClick();
        PopupWindow more = shadowOf(main.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) more.getContentView();
        // Finds the popup entry by its label rather than its position, and clicks the one that
        // reads as the hide-user string.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (main.getString(R.string.hide_user).equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The feed's empty view showing means the only story, the hidden writer's, is gone.
        AppRun.idleUntil(() -> feed.findViewById(R.id.empty_feed_view).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.btn_option_hidden_list).performClick();
        MyPagePopupActivity hidden = AppRun.runUntil(main, MyPagePopupActivity.class);
        ListView list = hidden.findViewById(R.id.list);
        // Exactly one hidden user, the writer hidden above.
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View hiddenRow = list.getAdapter().getView(0, null, list);
        assertEquals("now", ((TextView) hiddenRow.findViewById(R.id.greeting)).getText().toString());
        hiddenRow.findViewById(R.id.btn_display).performClick();
        AppRun.idleUntil(() -> hidden.findViewById(R.id.info_text).getVisibility() == View.VISIBLE);
        // After the writer is shown again, the server's hidden list is empty.
        assertEquals("[]", AppRun.post("https://lb.chatservice.example:9002/mypage/newsfeed/user/hide/list", ""));
    }

    /**
     * My content lists what I wrote, as the areas that keep it have it: stories, debates, correction
     * posts and translation requests; another user's story is not mine.
     */
    @Test
    public void myContentListsEachKind() {
        // The other user's story is posted first. As the user under test come two stories, a
        // debate, a correction post and a translation request, so the count awaited below is 2,
        // the user's own stories only.
        AppRun.register("content.other@example.com", "secret12", "Gus");
        AppRun.post(SERVER + "/story/registration/return/storycd", "content=not mine&publicType=A");
        AppRun.signIn("content.me@example.com", "secret12", "Cat");
        AppRun.post(SERVER + "/story/registration/return/storycd", "content=my first story&publicType=A");
        AppRun.post(SERVER + "/story/registration/return/storycd", "content=my second story&publicType=A");
        AppRun.post(SERVER + "/agora/registration", "title=my debate&categoryCd=SOC");
        AppRun.post(SERVER + "/le/post/registration", "{\"point\":0,\"correctionAllow\":3,\"sentList\":"
                + "[{\"native\":\"\",\"practice\":\"Yesterday I goes to the market.\"}]}");
        AppRun.post(SERVER + "/le/translation/request/registration", "{\"nativeLang\":\"en\",\"practiceLang\":\"ko\","
                + "\"point\":0,\"reqContentType\":\"T\",\"reqContent\":\"Where is the station?\"}");
        MainActivity main = AppRun.main();
        View content = page(main, R.id.me_tab_content);
        // Waits for both the rows and the count text, so the count is read after it reflects the
        // two stories.
        AppRun.idleUntil(() -> rows(content) != null && rows(content).getCount() >= 2
                && ((TextView) content.findViewById(R.id.content_count)).getText().toString().contains("2"));

        // The guestbook view first: the other kinds are still listed as mine afterwards.
        content.findViewById(R.id.tab_guest).performClick();
        // Lets the guestbook load finish before the next tab is chosen.
        AppRun.idleUntil(() -> content.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // Pairs each tab with text that must appear in its one expected item.
        Object[][] tabs = {{R.id.tab_debate, "my debate"}, {R.id.tab_correction, "I goes"}, {R.id.tab_translation, "the station"}};
        // Each tab must end with exactly one adapter item holding the paired text and no visible
        // progress view. Serializing the items with Gson lets one substring check work for every
        // item type.
        for (Object[] tab : tabs) {
            content.findViewById((Integer) tab[0]).performClick();
            // The list's own item, not the one-row "nothing yet" message.
            AppRun.idleUntil(() -> rows(content) instanceof BaseLazyLoadAdapter && rows(content).getCount() == 1
                    && new Gson().toJson(((BaseLazyLoadAdapter<?>) rows(content)).getItems()).contains((String) tab[1])
                    && content.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        }
    }

    /** Friends' birthdays, from my page's options: a friend born today is listed as today's, another only among all. */
    @Test
    public void friendsBirthdayTodayIsListed() {
        // Id of the user under test, to whom each new friend sends a request.
        long me = AppRun.signIn("bday.me@example.com", "secret12", "Bea").userId;
        // Today's date in UTC, matching the UTC midnight sent as each birthday, so both sides
        // agree on which day is today.
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        java.util.List<String> friends = new java.util.ArrayList<>();
        // One friend is born exactly 25 years before today and the other 30 years and 3 months
        // before, so only the first has a birthday today. The first is named Dan because the list
        // is still empty then.
        for (java.time.LocalDate born : new java.time.LocalDate[] {today.minusYears(25), today.minusYears(30).minusMonths(3)}) {
            // The registration answer is cut down to the digits after userId; for example a body
            // holding "userId":42 gives 42.
            friends.add(AppRun.post("https://api.signup.example:9002/user/registration", "email=bday" + born
                    + "@example.com&password=secret12&name=" + (friends.isEmpty() ? "Dan" : "Eli") + "&gender=M&nation=KOR&birthday="
                    + born.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()).replaceAll(".*\"userId\":(\\d+).*", "$1"));
            // Sent right after registering, so each request comes from the friend just made.
            AppRun.post(SERVER + "/fs/follow/friend/request", "userId=" + me);
        }
        // Signs in again as the user under test, so the accepts below are made by that user.
        AppRun.signIn("bday.me@example.com", "secret12", "Bea");
        friends.forEach(id -> AppRun.post(SERVER + "/fs/anytalk/friend/request/accept", "friendId=" + id));

        MainActivity main = AppRun.main();
        main.findViewById(R.id.me_tab_option).performClick();
        main.findViewById(R.id.btn_option_birthday).performClick();
        BirthDayActivity birthdays = AppRun.runUntil(main, BirthDayActivity.class);
        ListView todays = birthdays.findViewById(R.id.today_list);
        ListView all = birthdays.findViewById(R.id.list);
        // One entry in today's list, the friend born today, and both friends in the full list.
        AppRun.idleUntil(() -> todays.getAdapter().getCount() == 1 && Screen.items(all).size() == 2);
        assertEquals("Dan", ((TextView) todays.getAdapter().getView(0, null, todays).findViewById(R.id.name)).getText().toString());
    }
}
