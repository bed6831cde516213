/*
 * Checks another user's page as the signed-in user sees it: its stories, debates, guestbook,
 * follower count, details, gifts, chat and blocking, and what a user with limited settings hides.
 * Setup posts straight to the server with as and AppRun.post before the app signs in. listed turns
 * whatever list a page shows into display strings, and text reads a TextView.
 */
package com.velvonia.app.mgf.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraSummary;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.guestbook.GuestbookTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
    static final String HOST = "https://lb.talkservice.example:9002";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** Signs a user up and in on another phone, so the next posts are theirs. Returns the id. */
    static long as(String email, String name) {
        // Registers through the app helper, then logs in with a JSON body and reads userId from
        // the JSON reply with Gson; the password matches the one registered.
        AppRun.register(email, "pw12345", name);
        String json = AppRun.post(HOST + "/user/login/anytalk", "{\"email\":\"" + email + "\",\"password\":\"pw12345\"}");
        return com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("userId").getAsLong();
    }

    static List<String> listed(Activity page) {
        List<String> out = new ArrayList<>();
        for (Object o : Screen.items(page.findViewById(android.R.id.content))) {
            // Stories map to their content, debates to their title and accounts to their name;
            // anything else falls back to String.valueOf.
            out.add(o instanceof StorySummary ? ((StorySummary) o).content
                    : o instanceof AgoraSummary ? ((AgoraSummary) o).title
                    : o instanceof Account ? ((Account) o).name : String.valueOf(o));
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aUsersPageStoriesDebatesFollowersAndFollow() throws Exception {
        long hana = as("hana@example.com", "Hana");
        // Form-encoded bodies, with '+' as a space.
        AppRun.post(HOST + "/story/registration/return/storycd", "content=Hello+from+Hana&typeCd=TXT&publicType=A");
        AppRun.post(HOST + "/agora/registration", "title=Tea+time&categoryCd=SOC&pollFlag=N");
        as("bo@example.com", "Bo");
        // The second user follows the first and buys her a gift, giving her one follower and one
        // gift before the app signs in.
        AppRun.post(HOST + "/user/follow/add", "userId=" + hana);
        AppRun.post(HOST + "/gift/shop/buy", "giftCd=rose&toUserId=" + hana);
        AppRun.signIn("fan@example.com", "pw12345", "Fan");

        MainActivity main = AppRun.main();
        Activity page = GuestbookTest.writersPage(main);
        AppRun.idleUntil(() -> listed(page).contains("Hello from Hana") && Screen.shows(page, "Hana"));
        // At this point only the second user follows her.
        assertEquals("1", text(page, R.id.follower_count));

        page.findViewById(R.id.tab_guest).performClick();
        // The guestbook tab is only opened and left to finish loading; nothing in it is checked.
        AppRun.idleUntil(() -> page.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        page.findViewById(R.id.tab_debate).performClick();
        AppRun.idleUntil(() -> listed(page).contains("Tea time"));

        page.findViewById(R.id.follow_box).performClick();
        // Tapping the follow box makes the signed-in user a follower, raising the count from 1 to
        // 2.
        AppRun.idleUntil(() -> "2".equals(text(page, R.id.follower_count)));

        page.findViewById(R.id.btn_more).performClick();
        Intent detailIntent = GuestbookTest.nextIntent(page, UserDetailActivity.class);
        UserDetailActivity detail = AppRun.open(detailIntent);
        assertTrue(Screen.shows(detail, "Hana"));
        // Hana has one gift: the detail shows it instead of the empty text.
        AppRun.idleUntil(() -> detail.findViewById(R.id.progress_gift).getVisibility() == android.view.View.GONE);
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.empty_gift).getVisibility());
        detail.findViewById(R.id.followers).performClick();
        UserStoryPopupActivity followers = AppRun.open(GuestbookTest.nextIntent(detail, UserStoryPopupActivity.class));
        // The followers are the second user and the signed-in one, in any order.
        AppRun.idleUntil(() -> listed(followers).size() == 2);
        assertTrue(listed(followers).containsAll(List.of("Bo", "Fan")));

        page.findViewById(R.id.gift_box).performClick();
        Intent gift = GuestbookTest.nextIntent(page, com.velvonia.app.mgf.me.PointGiftActivity.class);
        // The default of -1 makes a missing extra fail the check.
        assertEquals(hana, gift.getLongExtra("userId", -1));

        // A phone that has saved no settings yet may start a chat.
        AppRun.services(com.velvonia.app.mgf.chat.manager.ChatService.class);
        page.findViewById(R.id.btn_chatting).performClick();
        AppRun.runUntil(page, ChatMessageActivityV2.class);

        // Blocking goes through a confirmation dialog. Success shows as a toast naming the user
        // and as her id in the server's block list.
        shadowOf(page).clickMenuItem(R.id.action_user_block);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> page.getString(R.string.format_blocked, "Hana").equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(AppRun.post(HOST + "/fs/block/list/userid", "").contains(String.valueOf(hana)));
    }

    @Test
    public void aPrivateUserClosesTheGuestbookAndHidesRelations() throws Exception {
        as("mina@example.com", "Mina");
        AppRun.post(HOST + "/story/registration/return/storycd", "content=Quiet+day&typeCd=TXT&publicType=A");
        // Mina shows her story to friends only and hides whom she knows.
        String settings = AppRun.post(HOST + "/user/setup/view", "");
        // String.replace leaves the settings unchanged if the reply lacks these exact pairs, so
        // the test depends on that JSON spelling.
        AppRun.post(HOST + "/user/setup/update", settings.replace("\"myStory\":\"ALL\"", "\"myStory\":\"FRD\"")
                .replace("\"relationOpen\":\"Y\"", "\"relationOpen\":\"N\""));
        AppRun.signIn("stranger@example.com", "pw12345", "Stranger");

        Activity page = GuestbookTest.writersPage(AppRun.main());
        // The guestbook tab view is awaited along with the name, since it is clicked next.
        AppRun.idleUntil(() -> Screen.shows(page, "Mina") && page.findViewById(R.id.tab_guest) != null);
        page.findViewById(R.id.tab_guest).performClick();
        page.findViewById(R.id.fab).performClick();
        // After the settings change, the guestbook's floating button is refused with the
        // denied_guestbook toast.
        assertEquals(page.getString(R.string.denied_guestbook), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.btn_more).performClick();
        UserDetailActivity detail = AppRun.open(GuestbookTest.nextIntent(page, UserDetailActivity.class));
        detail.findViewById(R.id.followers).performClick();
        // With relations hidden, tapping the followers entry shows the hide_friend toast.
        assertEquals(detail.getString(R.string.hide_friend), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
