/*
 * Covers the notification drawer and the push service. Rows are either saved straight through
 * NotificationDrawerFragment.saveNotification or made by starting FcmJobService with a push
 * payload. rows() reads them back from the NotificationDb singleton for the signed-in account, and
 * shown() reads the system notifications from Robolectric's NotificationManager shadow. The tests
 * check drawer tabs, per-tab deletion and the count, a push that opens the friendship section, and
 * push rules for folding, unknown types and auto sign-in turned off. The singleton reset in setUp
 * must run before any rows() call.
 */
package com.velvonia.app.mgf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.jobdispatcher.JobService;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.NotificationDb;
import com.velvonia.app.mgf.NotificationDbHelper;
import com.velvonia.app.mgf.NotificationDrawerFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Notification;
import com.velvonia.app.mgf.fcm.FcmJobService;
import com.velvonia.app.mgf.friend.FriendshipFragment;
import com.velvonia.app.mgf.util.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        // The notification store is one per process; each test here is a fresh install.
        java.lang.reflect.Field instance = NotificationDb.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The push host's part: hands one payload to the app's push service. */
    private void push(String... keyValues) {
        // Arguments come as key, value pairs put as string extras on an ACTION_EXECUTE intent, and
        // an odd count throws ArrayIndexOutOfBoundsException at the last key.
        Intent intent = new Intent(app, FcmJobService.class).setAction(JobService.ACTION_EXECUTE);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // The service is created through Robolectric and onStartCommand is called directly. Idling
        // the main looper afterwards runs any work the service posted before the caller checks
        // rows or notifications.
        FcmJobService service = Robolectric.buildService(FcmJobService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Notification> rows() {
        // initializeInstance runs on every call because setUp cleared the instance. The store is
        // opened for a single getAll on the saved account's userId and then closed.
        NotificationDb.initializeInstance(new NotificationDbHelper(app), app);
        NotificationDb db = NotificationDb.getInstance();
        db.openDatabase();
        List<Notification> all = db.getAll(Account.getSavedAccount(app).userId);
        db.closeDatabase();
        return all;
    }

    private List<android.app.Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The drawer list is looked up afresh from the notification_drawer fragment on each call, so
     * polling lambdas always read the current view.
     */
    private static ListView list(MainActivity main) {
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.notification_drawer)
                .getView().findViewById(R.id.list);
    }

    @Test
    public void drawerListsByTabDeletesByTabAndCountsNew() {
        AppRun.signIn("drawer@example.com", "secret1", "Drawer");
        // Three rows of friend, story and point types are saved, and the count view is expected to
        // show 3 for them.
        NotificationDrawerFragment.saveNotification(app, 1, "anygram://friendship", FcmJobService.FOLLOW_YOU2, null, "Ann follows you", true);
        NotificationDrawerFragment.saveNotification(app, 2, "anygram://story", FcmJobService.COMMENT_YOUR_STORY2, null, "A comment on #travel", true);
        NotificationDrawerFragment.saveNotification(app, 3, "anygram://earn-point", FcmJobService.GET_POINT2, null, "10 points", true);
        MainActivity main = AppRun.main();
        TextView count = main.findViewById(R.id.notification_count);
        AppRun.idleUntil(() -> list(main).getAdapter().getCount() == 3 && "3".equals(String.valueOf(count.getText())));
        // A hashtag in the text is no tag and is shown as it is.
        ListView all = list(main);
        String texts = "";
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            texts += com.velvonia.app.mgf.story.Screen.texts(all.getAdapter().getView(i, null, all));
        }
        assertTrue(texts.contains("A comment on #travel"));

        // The Friend tab lists only the follow row.
        main.findViewById(R.id.notification_tab_friend).performClick();
        AppRun.idleUntil(() -> list(main).getAdapter().getCount() == 1);
        assertEquals("Ann follows you", ((Notification) list(main).getAdapter().getItem(0)).message);

        // Remove all in the Friend tab deletes only that tab's row. The store keeps 2 rows and the
        // Friend list empties, and back on All both the list and the count show 2.
        main.findViewById(R.id.remove_all_notification).performClick();
        AppRun.idleUntil(() -> rows().size() == 2 && list(main).getAdapter().getCount() == 0);
        main.findViewById(R.id.notification_tab_all).performClick();
        AppRun.idleUntil(() -> list(main).getAdapter().getCount() == 2 && "2".equals(String.valueOf(count.getText())));

        // The Others tab deletes what no other tab holds.
        main.findViewById(R.id.notification_tab_others).performClick();
        // Here the point row is removed, leaving only the story-comment row.
        main.findViewById(R.id.remove_all_notification).performClick();
        AppRun.idleUntil(() -> rows().size() == 1);
        assertEquals(FcmJobService.COMMENT_YOUR_STORY2, rows().get(0).type);
    }

    @Test
    public void pushMakesNotificationAndDrawerRowThatOpensItsSection() {
        AppRun.signIn("push@example.com", "secret1", "Push");
        // A FOLLOW_YOU2 push with id 42, value Mina and a friendship link; the value is worked
        // into the notification text.
        push("type", FcmJobService.FOLLOW_YOU2, "id", "42", "value", "Mina", "action", "anygram://friendship?tabPosition=1");

        assertEquals(1, shown().size());
        assertEquals("Mina started following you.", shown().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(1, rows().size());
        // The stored notification id is derived by the service from the pushed id, and this is the
        // value expected for id 42.
        assertEquals(Integer.valueOf(1000000043), rows().get(0).notificationId);

        MainActivity main = AppRun.main();
        AppRun.idleUntil(() -> list(main).getAdapter().getCount() == 1);
        ListView list = list(main);
        // Clicks position 0, passing the first child view when one is laid out. The row's link
        // must then put FriendshipFragment into the container.
        list.performItemClick(list.getChildAt(0) != null ? list.getChildAt(0) : null, 0, 0);
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FriendshipFragment);
    }

    @Test
    public void pushRules() {
        AppRun.signIn("pushrules@example.com", "secret1", "Rules");
        // A second comment on the same story folds into its row, with the count in the text.
        push("type", FcmJobService.COMMENT_YOUR_STORY2, "id", "7");
        push("type", FcmJobService.COMMENT_YOUR_STORY2, "id", "7");
        assertEquals(1, rows().size());
        assertEquals(app.getString(R.string.comment_replied_on_your_story_multi, "2"), rows().get(0).message);
        assertEquals(Integer.valueOf(2), rows().get(0).badge);

        // A type the app has no text for makes neither a notification nor a row.
        int before = shown().size();
        // before is read from shown() so the count check holds whatever earlier pushes posted.
        push("type", "SOMETHING_NEW2", "id", "8");
        assertEquals(before, shown().size());
        assertEquals(1, rows().size());

        // Signed out of auto sign-in: the row is kept, the system notification is not shown.
        Pref.save(app, "pref_key_bool_auto_login_enabled", false);
        // With auto sign-in off, a GET_POINT2 push with value 10 still adds a row, making 2, but
        // posts no system notification.
        push("type", FcmJobService.GET_POINT2, "value", "10");
        assertEquals(before, shown().size());
        assertEquals(2, rows().size());
    }
}
