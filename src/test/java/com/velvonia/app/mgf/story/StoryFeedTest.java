/*
 * Checks the story feed against stories that other accounts post: the latest tab lists public
 * stories with the newest first and leaves out a private one, the popular tab puts the most-liked
 * story first, and the detail screen shows one story alone. postStory registers the writer and
 * posts a text story, returning the code parsed from the JSON answer; contents reads the feed's
 * list items in order.
 */
package com.velvonia.app.mgf.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.StorySummary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryFeedTest {
    /**
     * The story server's base URL, which StoryReactTest also uses for its posts.
     */
    static final String HOST = "https://lb.storyapp.example:9002";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Another user's story, posted as their phone would. Returns its code. */
    static long postStory(String email, String content, String publicType) {
        AppRun.register(email, "pw12345", "Writer");
        // The body is form-encoded, so callers write spaces as plus signs; "First+story+here" is
        // listed as "First story here". publicType A is a public story and P a private one.
        String json = AppRun.post(HOST + "/story/registration/return/storycd",
                "content=" + content + "&typeCd=TXT&publicType=" + publicType);
        return new com.google.gson.JsonParser().parse(json).getAsJsonObject().get("storyCd").getAsLong();
    }

    /** The stories the feed lists, top first. */
    static List<String> contents(Activity a) {
        List<String> out = new ArrayList<>();
        // List items that are not StorySummary objects, or that have no content, are skipped, so
        // only the stories' texts come back.
        for (Object o : Screen.items(a.findViewById(android.R.id.content))) {
            if (o instanceof StorySummary && ((StorySummary) o).content != null) {
                out.add(((StorySummary) o).content);
            }
        }
        return out;
    }

    @Test
    public void feedShowsLatestAndPopularAndOneStoryAlone() {
        long first = postStory("feed1@example.com", "First+story+here", "A");
        long liked = postStory("feed2@example.com", "Liked+story+here", "A");
        postStory("feed3@example.com", "Private+story+here", "P");
        // Liked by two people, so it is first on the popular tab.
        AppRun.post(HOST + "/story/like/add", "storyCd=" + first);
        AppRun.signIn("reader@example.com", "pw12345", "Reader");
        AppRun.post(HOST + "/story/like/add", "storyCd=" + first);

        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> Screen.shows(main, "Liked story here"));
        List<String> latest = contents(main);
        // Liked was posted after First, so in the latest tab, which puts the newest first, it must
        // come above First.
        assertTrue(latest.indexOf("Liked story here") < latest.indexOf("First story here"));
        assertFalse(latest.contains("Private story here"));

        main.findViewById(R.id.btn_popularity).performClick();
        // Switching tabs reloads the list, so the wait covers the tab's selection and the new
        // order together.
        AppRun.idleUntil(() -> main.findViewById(R.id.btn_popularity).isSelected()
                && contents(main).indexOf("First story here") == 0 && contents(main).contains("Liked story here"));

        // The detail screen is opened by story code alone, without going through the feed.
        Activity detail = Robolectric.buildActivity(StoryDetailActivity.class,
                new Intent().putExtra("storyCode", liked)).setup().get();
        AppRun.idleUntil(() -> Screen.shows(detail, "Liked story here"));
        assertFalse(Screen.shows(detail, "First story here"));
    }
}
