/*
 * Drives the friends section of the main screen end to end under Robolectric, checking friend
 * requests, suggestions, blocking, contact syncing and text invitations. Each test first builds
 * server state by signing other users in through as and posting as them. It then signs the phone's
 * owner back in, opens MainActivity and switches the section with changeFragment. page and names
 * find a tab's child fragment by its tabPosition argument, and contacts installs a fake address
 * book for the sync and invite screens to read. Popups are opened from the intent the main screen
 * started, and their result is handed back with receiveResult so the section reloads.
 */
package com.velvonia.app.mgf.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.story.Screen;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Requests to this host act as whoever signed in most recently through as or AppRun.signIn, so
     * the order of those calls decides whom each post comes from.
     */
    static final String HOST = "https://api.talkserver.example:9002";

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from whatever state AppRun.host prepares.
        AppRun.host();
    }

    /** Signs the other phone's user in there, so its next posts are theirs. */
    static long as(String email, String name) {
        // Registration must come first so the login below finds the account; the login repeats the
        // same fixed password. Calling as again for an existing user is used only to switch the
        // signed-in user back, and its return value is then ignored.
        AppRun.register(email, "pw12345", name);
        String json = AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"" + email + "\",\"password\":\"pw12345\"}");
        // The login reply is read as a JSON object with a numeric userId; a reply without that
        // field throws here and fails the test.
        return new com.google.gson.JsonParser().parse(json).getAsJsonObject().get("userId").getAsLong();
    }

    /** The names a tab of the friends section lists. */
    static List<String> names(MainActivity main, int tab) {
        // An empty list can also mean the tab's view does not exist yet, so callers poll with
        // idleUntil rather than asserting at once.
        List<String> out = new ArrayList<>();
        // The section is the fragment in R.id.container, and its tabs are its child fragments,
        // told apart only by the tabPosition argument.
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : section.getChildFragmentManager().getFragments()) {
            // A tab whose view is not created yet is skipped instead of failing, so an unloaded
            // tab reads as empty.
            if (f instanceof NFriendshipFragment && f.getArguments().getInt("tabPosition") == tab && f.getView() != null) {
                for (Object o : Screen.items(f.getView())) {
                    // Every list item is cast to Account, so a tab holding any other item type
                    // throws ClassCastException.
                    out.add(((Account) o).name);
                }
            }
        }
        return out;
    }

    /**
     * Returns the view of the first tab fragment with that position, or null when none matches or
     * its view is not yet created, which is why callers check for null first.
     */
    static View page(MainActivity main, int tab) {
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment f : section.getChildFragmentManager().getFragments()) {
            if (f instanceof NFriendshipFragment && f.getArguments().getInt("tabPosition") == tab) {
                return f.getView();
            }
        }
        return null;
    }

    /** The phone's address book as the contacts provider serves it: id, name and number per row. */
    static void contacts(Object[]... rows) {
        // The provider is registered under the contacts authority, so the app's contact queries
        // are answered from rows instead of a real address book.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts",
                new android.content.ContentProvider() {
                    @Override
                    public android.database.Cursor query(android.net.Uri uri, String[] columns, String s, String[] a, String o) {
                        // The cursor has exactly the columns the caller asked for, in that order.
                        android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
                        for (Object[] row : rows) {
                            // Each row maps to _id and contact_id (both the first element),
                            // display_name and data1 (the number). For example {7, "Min Park",
                            // "010-5555 0123"} gives _id 7 and contact_id 7. Map.of rejects null
                            // values, so every row needs three non-null elements.
                            Map<String, Object> m = Map.of("_id", row[0], "contact_id", row[0],
                                    "display_name", row[1], "data1", row[2]);
                            // A requested column the map lacks gets null. The same rows come back
                            // for every query, whatever the uri, selection or sort order.
                            c.addRow(java.util.Arrays.stream(columns).map(k -> m.get(k)).toArray());
                        }
                        return c;
                    }

                    // The remaining provider operations do nothing, so the app cannot change the
                    // address book.
                    @Override public boolean onCreate() { return true; }
                    @Override public String getType(android.net.Uri uri) { return null; }
                    @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
                    @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
                    @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
                });
    }

    @Test
    public void acceptARequestSeeWhoYouMayKnowAndUnblock() throws Exception {
        Account me = AppRun.signIn("friendly@example.com", "pw12345", "Friendly");
        long bob = as("bob@example.com", "Bob");
        long alice = as("alice@example.com", "Alice");
        // Signed in as alice here, so this is alice asking bob. The next two lines switch to bob
        // and accept it, which makes the two friends so bob can later be suggested to the owner.
        AppRun.post(HOST + "/fs/follow/friend/request", "userId=" + bob);
        as("bob@example.com", "Bob");
        AppRun.post(HOST + "/fs/anytalk/friend/request/accept", "friendId=" + alice);
        as("alice@example.com", "Alice");
        // As alice, this sends the owner the one pending request that the first screen shows.
        AppRun.post(HOST + "/fs/follow/friend/request", "userId=" + me.userId);
        long carol = as("carol@example.com", "Carol");
        // Switches back to the owner, so the block on the next line is the owner's and
        // MainActivity loads the owner's data.
        AppRun.signIn("friendly@example.com", "pw12345", "Friendly");
        AppRun.post(HOST + "/fs/block/add", "userId=" + carol);

        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_friendship, null);
        // The request box appears only once the pending count arrives, so the test waits for it
        // instead of asserting right away.
        AppRun.idleUntil(() -> page(main, 0) != null && page(main, 0).findViewById(R.id.new_friend_request_box).isShown());
        assertTrue(Screen.shows(main, main.getString(R.string.friend_request, "1")));
        // The friends tab starts empty because the only relation so far is the unanswered request.
        assertTrue(names(main, 0).isEmpty());

        page(main, 0).findViewById(R.id.new_friend_request_box).performClick();
        // nextStarted returns the intent the box click started; it is kept because receiveResult
        // needs it later.
        Intent popupIntent = AppRun.nextStarted(main);
        FriendRequestPopupActivity popup = AppRun.open(popupIntent);
        AppRun.idleUntil(() -> Screen.shows(popup, "Alice"));
        // btn_1 accepts the shown request; the popup's tab title then counts 0 requests.
        popup.findViewById(R.id.btn_1).performClick();
        AppRun.idleUntil(() -> Screen.shows(popup, "0 " + popup.getString(R.string.friend_request_tab)));
        Screen.back(popup);
        AppRun.idleUntil(popup::isFinishing);
        // Handing back the popup's result code and intent is what makes the main screen reload;
        // without it the new friend would not appear in the list.
        org.robolectric.Shadows.shadowOf(main).receiveResult(popupIntent,
                org.robolectric.Shadows.shadowOf(popup).getResultCode(), org.robolectric.Shadows.shadowOf(popup).getResultIntent());
        AppRun.idleUntil(() -> names(main, 0).contains("Alice"));
        // With no requests left, the request box hides.
        assertTrue(!page(main, 0).findViewById(R.id.new_friend_request_box).isShown());

        // Alice's friend Bob is now someone you may know.
        main.changeFragment(R.id.navi_friendship, null);
        // alice's friend is now offered as someone the owner may know, with a count of one.
        AppRun.idleUntil(() -> page(main, 0) != null && page(main, 0).findViewById(R.id.friend_may_know_box).isShown());
        assertTrue(Screen.shows(main, main.getString(R.string.friend_may_know, "1")));
        // Added from there, Bob is asked to be friends and leaves the list.
        page(main, 0).findViewById(R.id.friend_may_know_box).performClick();
        FriendRequestPopupActivity may = AppRun.open(AppRun.nextStarted(main));
        AppRun.idleUntil(() -> Screen.texts(may).contains("Bob"));
        // Row 0 is the only suggestion. btn_1 asks that person to be friends, and the dialog's
        // positive button confirms the request.
        Screen.row(may.findViewById(android.R.id.content), 0).findViewById(R.id.btn_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> !Screen.texts(may).contains("Bob"));

        // Passing tabPosition 3 in the arguments opens the blocked tab directly.
        Bundle blocked = new Bundle();
        blocked.putInt("tabPosition", 3);
        main.changeFragment(R.id.navi_friendship, blocked);
        AppRun.idleUntil(() -> names(main, 3).contains("Carol"));
        // btn_2 on the only blocked row unblocks that user, and the tab then shows its empty-list
        // text.
        Screen.row(page(main, 3), 0).findViewById(R.id.btn_2).performClick();
        AppRun.idleUntil(() -> Screen.texts(page(main, 3)).contains(main.getString(R.string.empty_blocked_list)));
        // The server's block list for the owner is now an empty JSON array.
        assertEquals("[]", AppRun.post(HOST + "/fs/block/list/userid", ""));
        as("bob@example.com", "Bob");
        // As bob, the single pending request is the one sent from the suggestions list.
        assertEquals("1", AppRun.post(HOST + "/fs/anytalk/friend/request/count", ""));
    }

    @Test
    public void aContactInThePhonesBookWhoJoinedIsFoundBySyncingContacts() throws Exception {
        // The joining user is registered with the number as digits only, while the address book
        // below stores it with a dash and a space. The test can find her only if the two forms are
        // matched despite the separators.
        AppRun.post("https://api.signup.example:9002/user/registration", "email=min@example.com&password=pw12345"
                + "&name=Min&phone=01055550123&gender=F&nation=KOR&nativeLang=ko&practiceLang=en&snsType=A");
        AppRun.signIn("friendly@example.com", "pw12345", "Friendly");
        // The phone's address book holds Min's number under the name the owner gave her.
        contacts(new Object[] {7, "Min Park", "010-5555 0123"});

        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_friendship, null);
        // The fab on the friends tab starts the contact sync, which opens the popup listing
        // contacts who have accounts.
        AppRun.idleUntil(() -> page(main, 0) != null && page(main, 0).findViewById(R.id.fab).isShown());
        page(main, 0).findViewById(R.id.fab).performClick();
        // runUntil keeps the app running until a FriendRequestPopupActivity is started and returns
        // it.
        FriendRequestPopupActivity joined = AppRun.runUntil(main, FriendRequestPopupActivity.class);
        AppRun.idleUntil(() -> Screen.texts(joined).contains("Min Park"));
        // The row shows both the address-book name and the account name.
        assertTrue(Screen.texts(joined).contains("Min"));

        // Asked to be friends from there, she leaves the list and has the request.
        Screen.row(joined.findViewById(android.R.id.content), 0).findViewById(R.id.btn_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> !Screen.texts(joined).contains("Min Park"));
        // Switching to the joining user checks from her side that the request arrived: her pending
        // count is 1.
        as("min@example.com", "Min");
        assertEquals("1", AppRun.post("https://lb.talkservice.example:9002/fs/anytalk/friend/request/count", ""));
    }

    @Test
    public void twoContactsFoundBySearchAreInvitedByText() throws Exception {
        Account me = AppRun.signIn("inviter@example.com", "pw12345", "Inviter");
        as("bob@example.com", "Bob");
        // As bob, this sends the inviter a request, so the request box has a count to show after
        // the invite screen returns.
        AppRun.post(HOST + "/fs/follow/friend/request", "userId=" + me.userId);
        AppRun.signIn("inviter@example.com", "pw12345", "Inviter");
        // Two of the three contacts share the name Jin, so the search below should keep exactly
        // two.
        contacts(new Object[] {1, "Jin Ahn", "010-5555-0201"}, new Object[] {2, "Jin Choi", "010-5555-0202"},
                new Object[] {3, "Sam Lee", "010-5555-0203"});

        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_friendship, null);
        AppRun.idleUntil(() -> page(main, 0) != null && page(main, 0).findViewById(R.id.new_friend_request_box).isShown());
        // The same view is kept so the test can later check that it hides and then reappears.
        View requests = page(main, 0).findViewById(R.id.new_friend_request_box);
        page(main, 0).findViewById(R.id.btn_invite).performClick();
        Intent inviteIntent = AppRun.nextStarted(main);
        InviteActivity invite = AppRun.open(inviteIntent);
        assertEquals(invite.getString(R.string.recommend), invite.getSupportActionBar().getTitle().toString());
        ListView list = invite.findViewById(R.id.list);
        // Waits until all three contacts are loaded before searching.
        AppRun.runUntil(invite, () -> list.getCount() == 3);
        ((EditText) invite.findViewById(R.id.edt_search)).setText("Jin");
        // Searching for "Jin" filters by name, keeping two of the three rows.
        AppRun.idleUntil(() -> list.getCount() == 2);
        View send = invite.findViewById(R.id.send_invite);
        // Sending stays disabled until at least one contact is selected.
        assertFalse(send.isEnabled());
        // These clicks select rows 0 and 1, which are the two matching contacts.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        send.performClick();
        AppRun.runUntil(invite, () -> invite.getString(R.string.invite_success).equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> keys = new HashMap<>();
        // The server lists the invitations, each with the contact number and a keyString. The
        // numbers come back without separators, so "010-5555-0201" becomes "01055550201".
        for (JsonElement e : JsonParser.parseString(AppRun.post("https://lb.talkservice.example:9002/invitation", "{}")).getAsJsonArray()) {
            keys.put(e.getAsJsonObject().get("contact").getAsString(), e.getAsJsonObject().get("keyString").getAsString());
        }
        assertEquals(Set.of("01055550201", "01055550202"), keys.keySet());
        // Only the last text message is checked. Its destination picks which key belongs in the
        // expected link, so the check holds whichever of the two was sent last.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The expected text fills the short invite message with the invite link base plus that
        // contact's key, and with "MGF" followed by the inviter's userId.
        assertEquals(invite.getString(R.string.invite_message_short, "http://talkservice.example/inv/"
                + keys.get(sms.getDestinationAddress()), "MGF" + me.userId), sms.getText());

        // Back in the friends section, its boxes are hidden and shown again as their counts come.
        Screen.back(invite);
        // The result comes back with no intent. Right after it the request box is hidden, and it
        // shows again once its count is reloaded.
        shadowOf(main).receiveResult(inviteIntent, shadowOf(invite).getResultCode(), null);
        assertFalse(requests.isShown());
        AppRun.idleUntil(requests::isShown);
    }
}
