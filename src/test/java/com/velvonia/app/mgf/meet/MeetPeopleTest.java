/*
 * Drives the meet-people section of the main screen against a hosted back end. Accounts are
 * registered through the sign-up endpoint, one account signs in, and the section is opened from
 * the drawer. The section's lazy-loading adapter is then polled until its items reach the expected
 * state. One test checks paging and that the USA account is absent. The other opens the search
 * options screen, picks men, hands its result back to the main screen by hand, and checks that
 * only men remain.
 */
package com.velvonia.app.mgf.meet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.data.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeetPeopleTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Registers one account by posting a form to the sign-up endpoint. Every account gets the same
     * password, name and languages, and its lives value equals its nation, so only email, gender
     * and nation vary between calls.
     */
    private static void join(String email, String gender, String nation) {
        AppRun.post("https://api.signup.example:9002/user/registration", "email=" + email
                + "&password=secret12&name=P&gender=" + gender + "&birthday=788918400000&nation=" + nation
                + "&lives=" + nation + "&nativeLang=ko&practiceLang=en&snsType=A&timeZone=UTC");
    }

    /**
     * Foreigners (accounts of another country) are found a page of 100 at a time, the next page
     * when the list nears its end; an account of my own country is not listed.
     */
    @Test
    public void searchPagesThroughResultsAndFilters() {
        // The 101 women and the two men below make 103 accounts. That is more than the page size
        // of 100, so the first page fills exactly and a second page still has items to bring.
        for (int i = 0; i < 101; i++) {
            join("meet.f" + i + "@example.com", "F", "KOR");
        }
        join("meet.m1@example.com", "M", "KOR");
        join("meet.m2@example.com", "M", "KOR");
        // This is the only account with nation USA, and the loop at the end checks that it never
        // appears among the adapter's items.
        join("meet.same@example.com", "M", "USA");
        AppRun.signIn("meet.me@example.com", "secret12", "Mia");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_meet_people).performClick();
        // Draining the main looper lets the fragment transaction started by the drawer click
        // complete, so the lookup below finds MeetPeopleFragment and its view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PullToRefreshListView list = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeetPeopleFragment).findFirst().get().getView().findViewById(R.id.list);
        ListView inner = list.getRefreshableView();
        // ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are
        // present, so the app's lazy-load adapter is reached through getWrappedAdapter.
        BaseLazyLoadAdapter<?> people = (BaseLazyLoadAdapter<?>) ((HeaderViewListAdapter) inner.getAdapter())
                .getWrappedAdapter();
        // The first page arrives asynchronously, and waiting for exactly 100 items fixes the page
        // size before the next page is asked for.
        AppRun.idleUntil(() -> people.getItems().size() == 100);
        // Building the view for the last position stands for the list nearing its end. The wait
        // below passes only once the adapter has appended more than the first 100 items.
        people.getView(people.getCount() - 1, null, inner);
        AppRun.idleUntil(() -> people.getItems().size() > 100);
        for (Object one : people.getItems()) {
            assertEquals(false, "USA".equals(((com.velvonia.app.mgf.data.Account) one).nation));
        }

    }

    /** The options screen, opened by the main screen's search item: after choosing men and applying, only men are listed. */
    @Test
    public void genderFilterListsOnlyMatchingPeople() {
        AppRun.post("https://api.signup.example:9002/user/registration", "email=meet.fay@example.com&password=secret12"
                + "&name=Fay&gender=F&birthday=788918400000&nation=KOR&lives=KOR&nativeLang=ko&practiceLang=en");
        AppRun.post("https://api.signup.example:9002/user/registration", "email=meet.mo@example.com&password=secret12"
                + "&name=Mo&gender=M&birthday=788918400000&nation=KOR&lives=KOR&nativeLang=ko&practiceLang=en");
        AppRun.signIn("meet.filter@example.com", "secret12", "Ida");
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_meet_people).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeetPeopleFragment).findFirst().get().getView();
        ListView inner = ((PullToRefreshListView) page.findViewById(R.id.list)).getRefreshableView();
        BaseLazyLoadAdapter<?> people = (BaseLazyLoadAdapter<?>) ((HeaderViewListAdapter) inner.getAdapter())
                .getWrappedAdapter();
        // Names are joined with a comma before, between and after them, so contains(",Fay,")
        // matches a whole name only; for Fay and Mo the text is ",Fay,Mo,".
        java.util.function.Supplier<String> names = () -> people.getItems().stream()
                .map(a -> ((Account) a).name).collect(java.util.stream.Collectors.joining(",", ",", ","));
        // Both names must show before the filter is applied, otherwise the later wait could pass
        // only because Fay had not loaded yet.
        AppRun.idleUntil(() -> names.get().contains(",Fay,") && names.get().contains(",Mo,"));

        // A phone reports a spinner's selection after laying it out, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchOptionsActivity options;
        try {
            // The finally block clears the property even if the options screen never starts, so it
            // cannot carry into later tests in the same JVM.
            options = AppRun.runUntil(main, SearchOptionsActivity.class);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        ((android.widget.RadioGroup) options.findViewById(R.id.gender_group)).check(R.id.gender_male);
        options.findViewById(R.id.btn_ok).performClick();
        // Robolectric does not route a finished activity's result back by itself. This call hands
        // the options screen's result code and intent to the main activity, so it can apply the
        // chosen options.
        shadowOf(main).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        // Waiting for Fay to leave while Mo stays makes the loop below read the filtered list, not
        // the old one.
        AppRun.idleUntil(() -> !names.get().contains(",Fay,") && names.get().contains(",Mo,"));
        for (Object one : people.getItems()) {
            assertEquals("M", ((Account) one).gender);
        }
    }
}
