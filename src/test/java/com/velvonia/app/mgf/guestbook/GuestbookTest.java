package com.velvonia.app.mgf.guestbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.story.Screen;
import com.velvonia.app.mgf.story.UserStoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestbookTest {
    static final String HOST = "https://lb.storyapp.example:9002";

    @Before
    public void setUp() {
        AppRun.host();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return AppRun.open(next[0]);
    }

    public static Intent nextIntent(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    static List<StorySummary> entries(Activity page) {
        List<StorySummary> out = new ArrayList<>();
        for (Object o : Screen.items(page.findViewById(android.R.id.content))) {
            if (o instanceof StorySummary) {
                out.add((StorySummary) o);
            }
        }
        return out;
    }

    /** Opens the page of the writer of the feed's first story, as a tap on the writer's name does. */
    public static UserStoryActivity writersPage(MainActivity main) throws Exception {
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> !Screen.items(main.findViewById(android.R.id.content)).isEmpty());
        Screen.find(main.findViewById(R.id.list), android.widget.ListView.class).findViewById(R.id.user_info).performClick();
        UserStoryActivity page = next(main, UserStoryActivity.class);
        return page;
    }

    @Test
    public void writeInAUsersGuestbookLikeAndCommentOnIt() throws Exception {
        AppRun.register("hana@example.com", "pw12345", "Hana");
        AppRun.post(HOST + "/story/registration/return/storycd", "content=Hello+from+Hana&typeCd=TXT&publicType=A");
        AppRun.signIn("guest@example.com", "pw12345", "Guest");
        MainActivity main = AppRun.main();
        UserStoryActivity page = writersPage(main);
        AppRun.idleUntil(() -> Screen.shows(page, "Hana") && page.findViewById(R.id.tab_guest) != null);

        page.findViewById(R.id.tab_guest).performClick();
        page.findViewById(R.id.fab).performClick();
        Intent writeIntent = nextIntent(page, GuestbookWriteActivity.class);
        GuestbookWriteActivity write = AppRun.open(writeIntent);
        ((EditText) write.findViewById(R.id.edt_content)).setText("  ");
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(write.getString(R.string.empty_content), ShadowToast.getTextOfLatestToast());
        assertTrue(!write.isFinishing());
        ((EditText) write.findViewById(R.id.edt_content)).setText("Nice page, Hana");
        write.findViewById(R.id.btn_post).performClick();
        AppRun.idleUntil(write::isFinishing);
        shadowOf(page).receiveResult(writeIntent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        AppRun.idleUntil(() -> !entries(page).isEmpty() && "Nice page, Hana".equals(entries(page).get(0).content));

        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_like).performClick();
        AppRun.idleUntil(() -> "Y".equals(entries(page).get(0).likeYn));
        assertEquals(Integer.valueOf(1), entries(page).get(0).likeCnt);

        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_comments).performClick();
        Intent popupIntent = nextIntent(page, GuestBookPopupActivity.class);
        GuestBookPopupActivity popup = AppRun.open(popupIntent);
        ((EditText) popup.findViewById(R.id.edt_comment)).setText("Thanks for visiting");
        popup.findViewById(R.id.btn_send_comment).performClick();
        AppRun.idleUntil(() -> Screen.shows(popup, "1 " + popup.getString(R.string.comment))
                && ((EditText) popup.findViewById(R.id.edt_comment)).getText().length() == 0);
        Screen.back(popup);
        AppRun.idleUntil(popup::isFinishing);
        shadowOf(page).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        AppRun.idleUntil(() -> Integer.valueOf(1).equals(entries(page).get(0).commentCnt));

        // The writer modifies the entry.
        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_options).performClick();
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View modifyItem = Screen.withText(menu.getContentView(), page.getString(R.string.modify));
        while (!modifyItem.hasOnClickListeners()) {
            modifyItem = (View) modifyItem.getParent();
        }
        modifyItem.performClick();
        Intent modifyIntent = nextIntent(page, GuestBookModifyActivity.class);
        GuestBookModifyActivity modify = AppRun.open(modifyIntent);
        EditText edit = modify.findViewById(R.id.edt_content);
        AppRun.idleUntil(() -> "Nice page, Hana".equals(edit.getText().toString()));
        edit.setText("Lovely page, Hana");
        modify.findViewById(R.id.btn_post).performClick();
        AppRun.idleUntil(modify::isFinishing);
        shadowOf(page).receiveResult(modifyIntent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        AppRun.idleUntil(() -> "Lovely page, Hana".equals(entries(page).get(0).content));
        assertEquals(Integer.valueOf(1), entries(page).get(0).likeCnt);
    }
}
