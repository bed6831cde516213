/*
 * Drives the app's story section under Robolectric: stories are posted first, then a hashtag in a
 * feed row is tapped to open the tag screen, and then the search options screen searches by
 * another tag. The helpers grid and next read a screen's story list and wait for a given screen to
 * start. Each test needs the test host that the @Before method sets up.
 */
package com.velvonia.app.mgf.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.StoryGridAdapter;
import com.velvonia.app.mgf.data.StorySummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryTagTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** The stories a grid screen lists, in order. */
    static List<String> grid(Activity a) {
        List<String> out = new ArrayList<>();
        // ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added,
        // so it is unwrapped before the type check. Any other adapter yields an empty list, which
        // keeps the callers' idle waits polling.
        ListAdapter ad = ((ListView) a.findViewById(R.id.list)).getAdapter();
        if (ad instanceof HeaderViewListAdapter) {
            ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
        }
        if (ad instanceof StoryGridAdapter) {
            for (StorySummary s : ((StoryGridAdapter) ad).getItems()) {
                out.add(s.content);
            }
        }
        return out;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll takes one intent off the activity's started queue, so intents for other
        // classes are discarded; the one-element array lets the lambda hand the match out.
        AppRun.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return AppRun.open(next[0]);
    }

    @Test
    public void tapAHashtagThenSearchWithOptions() throws Exception {
        // Contents are form-encoded, with '+' as a space and %23 as '#'. Only the fourth story
        // uses "P" instead of "A", and it never appears in the tag grid below.
        StoryFeedTest.postStory("sea@example.com", "Sunset+%23sunset+at+sea", "A");
        StoryFeedTest.postStory("hill@example.com", "Red+sky+%23Sunset", "A");
        StoryFeedTest.postStory("park@example.com", "Morning+%23run", "A");
        StoryFeedTest.postStory("home@example.com", "Hidden+%23sunset", "P");
        AppRun.signIn("tagger@example.com", "pw12345", "Tagger");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryFeedTest.contents(main).contains("Sunset #sunset at sea"));

        android.view.View row = Screen.row(main.findViewById(android.R.id.content),
                StoryFeedTest.contents(main).indexOf("Sunset #sunset at sea"));
        // The row's text view is matched with a fullwidth number sign, while the feed's data holds
        // the plain '#'.
        TextView content = Screen.withText(row, "Sunset ＃sunset at sea");
        Spanned text = (Spanned) content.getText();
        // The first clickable span in the content is the hashtag; calling its onClick directly
        // acts as the tap.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        StoryTagActivity tag = next(main, StoryTagActivity.class);
        AppRun.idleUntil(() -> grid(tag).size() == 2);
        // Both "#sunset" and "#Sunset" are listed, so the tag lookup ignores case; the
        // later-posted story is expected first and "Morning #run" is left out.
        assertEquals(List.of("Red sky #Sunset", "Sunset #sunset at sea"), grid(tag));
        AppRun.idleUntil(() -> Screen.shows(tag, tag.getString(R.string.content_count, "2")));

        // Options: the main screen's search item, shown with the story section, opens them.
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        menu.performIdentifierAction(R.id.action_search, 0);
        StorySearchOptionsActivity options = next(main, StorySearchOptionsActivity.class);
        ((EditText) options.findViewById(R.id.edt_story_hashtag)).setText("#run");
        options.findViewById(R.id.btn_ok).performClick();
        StoryTagSearchActivity found = next(options, StoryTagSearchActivity.class);
        // Pressing OK closes the options screen once the search screen starts.
        assertTrue(options.isFinishing());
        AppRun.idleUntil(() -> grid(found).size() == 1);
        assertEquals(List.of("Morning #run"), grid(found));
    }
}
