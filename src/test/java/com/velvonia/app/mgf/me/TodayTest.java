/*
 * Checks the Today cards of MainActivity against data that other users put on the server before
 * the user under test signs in. The first test has a friend send a gift and a penpal request,
 * registers a third user with native ko and practice en, and follows the friend. It then checks
 * the theme, the two counts, the two horizontal lists and the list each card's popup opens. The
 * second test has two users send friend requests, then accepts one and rejects the other from the
 * what's-new popup, and reads both lists back from the server.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.story.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * Today's cards come from the server: the day's theme, the gift and penpal request a friend sent me
     * (each opens its list), the one I follow, and a partner whose native language I practise.
     */
    @Test
    public void todayShowsThemeAndReceivedGift() {
        String tina = AppRun.register("today@example.com", "secret12", "Tina");
        // Cuts the registration answer down to the digits after userId; this id addresses the gift
        // and the penpal request.
        long tinaId = Long.parseLong(tina.replaceAll(".*\"userId\":(\\d+).*", "$1"));
        String ben = AppRun.register("today.friend@example.com", "secret12", "Ben");
        // Posted while the friend is the last user registered, so the gift goes from the friend to
        // the user under test; the server answers "true" on success.
        assertEquals("true", AppRun.post("https://lb.talkapp.example:9002/gift/shop/buy",
                "{\"toUserId\":" + tinaId + ",\"giftCd\":\"rose\",\"msg\":\"hi\"}"));
        AppRun.post("https://lb.talkapp.example:9002/le/penpal/request/add", "userId=" + tinaId);
        // A third user registered directly through the sign-up path; this is the partner expected
        // among the recommendations.
        AppRun.post("https://api.signup.example:9002/user/registration", "email=today.kim@example.com&password=secret12"
                + "&name=Kim&gender=F&birthday=631152000000&nation=KOR&nativeLang=ko&practiceLang=en&snsType=A");
        AppRun.signIn("today@example.com", "secret12", "Tina");
        // Follows the friend once signed in; the friends row below must hold exactly this one
        // user.
        AppRun.post("https://lb.talkapp.example:9002/user/follow/add", "userId=" + ben.replaceAll(".*\"userId\":(\\d+).*", "$1"));

        MainActivity main = AppRun.main();
        TextView theme = main.findViewById(R.id.theme_today);
        TextView gift = main.findViewById(R.id.feed_gift);
        // The gift text being filled in means the Today data has arrived.
        AppRun.idleUntil(() -> gift.getText().length() > 0);
        // The theme must be the day's text from the server, not the placeholder string.
        assertNotEquals(main.getString(R.string.whats_up), theme.getText().toString());
        assertTrue(theme.getText().length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.feed_gift_box).getVisibility());
        // One gift and one penpal request were sent, so both counts read 1.
        assertEquals(main.getString(R.string.feed_gift_received, "1"), gift.getText().toString());
        assertEquals(main.getString(R.string.feed_request_penpal, "1"),
                ((TextView) main.findViewById(R.id.feed_penpal_request)).getText().toString());
        RecyclerView friends = main.findViewById(R.id.horizontal_friends_list);
        RecyclerView partners = main.findViewById(R.id.horizontal_recommend_partner_list);
        AppRun.idleUntil(() -> friends.getAdapter().getItemCount() == 1 && partners.getAdapter().getItemCount() > 0);
        // Creates and binds the first partner row directly to read its texts.
        RecyclerView.ViewHolder partner = partners.getAdapter().createViewHolder(partners, 0);
        partners.getAdapter().bindViewHolder(partner, 0);
        assertTrue(Screen.texts(partner.itemView).contains("Kim"));
        // No network warning was shown while the cards loaded.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.network_unstable)));

        // Each box opens FeedPopupActivity with one row: the gift row carries the message and 0p,
        // and the penpal row the sender's name.
        for (int box : new int[] {R.id.feed_gift_box, R.id.feed_penpal_request_box}) {
            main.findViewById(box).performClick();
            FeedPopupActivity popup = AppRun.runUntil(main, FeedPopupActivity.class);
            AppRun.idleUntil(() -> Screen.items(popup.findViewById(R.id.list)).size() == 1);
            assertTrue(Screen.texts(Screen.row(popup.findViewById(R.id.list), 0)).contains(box == R.id.feed_gift_box ? "hi" : "Ben"));
            // Only the gift row is checked for the 0p text; for the penpal box the condition is
            // true at once.
            assertTrue(box != R.id.feed_gift_box || Screen.texts(Screen.row(popup.findViewById(R.id.list), 0)).contains("0p"));
        }
    }

    /**
     * Two friend requests show in Today's what's-new box; its popup accepts one (we become friends) and
     * rejects the other (the request is gone), and the box is cleared.
     */
    @Test
    public void friendRequestsAcceptedAndRejectedFromWhatsNew() {
        long me = AppRun.signIn("today.req@example.com", "secret12", "Rae").userId;
        for (String name : new String[] {"Ann", "Bo"}) {
            // Each new user sends the request right after registering, addressed to the user under
            // test.
            AppRun.register("today." + name + "@example.com", "secret12", name);
            AppRun.post("https://lb.talkapp.example:9002/fs/follow/friend/request", "userId=" + me);
        }
        // Signs in again as the receiver, so the app shows the received requests.
        AppRun.signIn("today.req@example.com", "secret12", "Rae");

        MainActivity main = AppRun.main();
        TextView line = main.findViewById(R.id.feed_friend_request);
        AppRun.idleUntil(() -> line.isShown() && line.getText().length() > 0);
        // Two requests sent, so the line reads the count 2.
        assertEquals(main.getString(R.string.feed_request_friend, "2"), line.getText().toString());
        // A tap on the line reaches the view that holds it.
        ((View) line.getParent()).performClick();
        FeedPopupActivity popup = AppRun.runUntil(main, FeedPopupActivity.class);
        // Once the popup opens, the line is no longer shown; this is how the box is cleared.
        assertFalse(line.isShown());
        ListView list = popup.findViewById(R.id.list);
        AppRun.idleUntil(() -> Screen.items(list).size() == 2);
        for (String name : new String[] {"Ann", "Bo"}) {
            // Finds each name's row instead of relying on the order of the server's answer.
            int at = ((AccountStory) Screen.items(list).get(0)).name.equals(name) ? 0 : 1;
            // One sender's row gets the button that accepts and the other's the one that rejects,
            // each then confirmed in a dialog.
            list.getAdapter().getView(at, null, list).findViewById(name.equals("Ann") ? R.id.btn_like : R.id.btn_follow)
                    .performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
            // Waits for the popup's request to finish before the next row is handled.
            AppRun.idleUntil(() -> popup.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        }
        String friends = AppRun.post("https://lb.talkapp.example:9002/fs/anytalk/friend/list", "");
        // Only the accepted sender is now a friend.
        assertTrue(friends.contains("\"name\":\"Ann\"") && !friends.contains("\"name\":\"Bo\""));
        // No requests remain: one was accepted and the other rejected.
        assertEquals("[]", AppRun.post("https://lb.talkapp.example:9002/fs/anytalk/friend/request/list", ""));
    }
}
