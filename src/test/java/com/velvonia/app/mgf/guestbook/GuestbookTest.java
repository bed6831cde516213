/*
 * Tests the guestbook on a user's story page: writing, liking, commenting and modifying entries,
 * and opening photo and video entries. Server state is built by registering users and posting as
 * them. Then a viewer signs in, reaches the writer's page from the story feed through writersPage,
 * and switches to the guest tab. Each child screen is caught from the started-intent queue with
 * next or nextIntent, opened with AppRun.open, and its result is handed back with receiveResult so
 * the page reloads. entries then reads the reloaded rows as StorySummary items.
 */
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

    /**
     * Polls the started-activity queue until an intent for the wanted class appears.
     * getNextStartedActivity removes each intent it returns, so intents for other classes started
     * before it are consumed and lost.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda store the intent it found.
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return AppRun.open(next[0]);
    }

    /**
     * Works like next but returns the intent itself, which the caller needs later for
     * receiveResult.
     */
    public static Intent nextIntent(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /**
     * Only StorySummary items are kept, so other kinds of items in the list are skipped.
     */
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
        // Switches to the story feed and waits until it has items, so the feed must hold at least
        // one story or the wait never ends.
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> !Screen.items(main.findViewById(android.R.id.content)).isEmpty());
        Screen.find(main.findViewById(R.id.list), android.widget.ListView.class).findViewById(R.id.user_info).performClick();
        UserStoryActivity page = next(main, UserStoryActivity.class);
        return page;
    }

    @Test
    public void writeInAUsersGuestbookLikeAndCommentOnIt() throws Exception {
        // The public text story posted next gives the feed a row whose writer is this user, so
        // writersPage opens her page.
        AppRun.register("hana@example.com", "pw12345", "Hana");
        AppRun.post(HOST + "/story/registration/return/storycd", "content=Hello+from+Hana&typeCd=TXT&publicType=A");
        AppRun.signIn("guest@example.com", "pw12345", "Guest");
        MainActivity main = AppRun.main();
        UserStoryActivity page = writersPage(main);
        // tab_guest does not exist until the page has loaded, so the test waits for both the
        // writer's name and the tab.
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
        // Handing back the write screen's result makes the page reload and list the new entry
        // first.
        shadowOf(page).receiveResult(writeIntent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        AppRun.idleUntil(() -> !entries(page).isEmpty() && "Nice page, Hana".equals(entries(page).get(0).content));

        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_like).performClick();
        // After the like, likeYn turns "Y" and likeCnt becomes 1.
        AppRun.idleUntil(() -> "Y".equals(entries(page).get(0).likeYn));
        assertEquals(Integer.valueOf(1), entries(page).get(0).likeCnt);

        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_comments).performClick();
        Intent popupIntent = nextIntent(page, GuestBookPopupActivity.class);
        GuestBookPopupActivity popup = AppRun.open(popupIntent);
        ((EditText) popup.findViewById(R.id.edt_comment)).setText("Thanks for visiting");
        popup.findViewById(R.id.btn_send_comment).performClick();
        // The test waits both for the label reading 1 comment and for the input to be cleared
        // after sending.
        AppRun.idleUntil(() -> Screen.shows(popup, "1 " + popup.getString(R.string.comment))
                && ((EditText) popup.findViewById(R.id.edt_comment)).getText().length() == 0);
        Screen.back(popup);
        AppRun.idleUntil(popup::isFinishing);
        shadowOf(page).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        AppRun.idleUntil(() -> Integer.valueOf(1).equals(entries(page).get(0).commentCnt));

        // The writer modifies the entry.
        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.btn_options).performClick();
        // The options menu is a PopupWindow, so it is taken from the application shadow rather
        // than from the page.
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View modifyItem = Screen.withText(menu.getContentView(), page.getString(R.string.modify));
        // withText finds the text view, but the click listener sits on an ancestor, so the loop
        // climbs parents until it reaches the clickable menu row.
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
        // Modifying the text keeps the entry's like count at 1.
        assertEquals(Integer.valueOf(1), entries(page).get(0).likeCnt);
    }

    /** A guestbook entry with a picture, posted as another phone would (multipart, as the app sends it). */
    static void postEntry(long host, String content, String typeCd, String youTubeKey) throws Exception {
        // The multipart body is built by hand with boundary "x". Each part starts with "--x", its
        // headers and a blank line, then its value. The last part is the image, and the body
        // closes with "--x--". host is the userId whose guestbook receives the entry.
        String b = "--x\r\nContent-Disposition: form-data; name=\"";
        String body = b + "userId\"\r\n\r\n" + host + "\r\n" + b + "content\"\r\n\r\n" + content + "\r\n"
                + b + "typeCd\"\r\n\r\n" + typeCd + "\r\n" + b + "youTubeUrl\"\r\n\r\n" + youTubeKey + "\r\n"
                + b + "img\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n";
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4x4 RGB image written as PNG gives the image part real picture bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://lb.appserver.example:9002/mypage/guestbook/registration").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=x");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write("\r\n--x--\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Reading the reply completes the request; HttpURLConnection throws IOException here on an
        // error status, which fails the test.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void viewAnEntrysPhotoAndLikeItThereAndItsVideo() throws Exception {
        AppRun.register("yuna@example.com", "pw12345", "Yuna");
        // Logging in yields her userId and makes the story posted next hers.
        long yuna = com.google.gson.JsonParser.parseString(AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"yuna@example.com\",\"password\":\"pw12345\"}")).getAsJsonObject().get("userId").getAsLong();
        AppRun.post(HOST + "/story/registration/return/storycd", "content=Yuna+writes&typeCd=TXT&publicType=A");
        AppRun.register("visitor@example.com", "pw12345", "Visitor");
        // Signs in as the visitor before the two entries are posted; the login reply is not used.
        AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"visitor@example.com\",\"password\":\"pw12345\"}");
        postEntry(yuna, "Our beach photo", "PIC", "");
        // The video entry is posted last, and the test expects it at row 0 with the photo entry at
        // row 1.
        postEntry(yuna, "Our song", "YTU", "abc123");
        AppRun.signIn("viewer@example.com", "pw12345", "Viewer");

        UserStoryActivity page = writersPage(AppRun.main());
        AppRun.idleUntil(() -> page.findViewById(R.id.tab_guest) != null && Screen.shows(page, "Yuna"));
        page.findViewById(R.id.tab_guest).performClick();
        AppRun.idleUntil(() -> entries(page).size() == 2);

        Screen.row(page.findViewById(android.R.id.content), 1).findViewById(R.id.image).performClick();
        Intent photoIntent = nextIntent(page, GuestBookPhotoviewActivity.class);
        GuestBookPhotoviewActivity photo = AppRun.open(photoIntent);
        // Volley hands images over 100 ms late: let the clock run.
        AppRun.idleUntil(() -> {
            // Each poll moves the main looper's clock forward by 100 ms, so delayed image delivery
            // can happen.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The photo stays empty, behind its spinner, until the image arrives.
            Object shown = ((android.widget.ImageView) photo.findViewById(R.id.photo)).getDrawable();
            // The wait ends once the ImageView holds a bitmap.
            return shown != null && ((android.graphics.drawable.BitmapDrawable) shown).getBitmap() != null;
        });
        assertTrue(!photo.isFinishing());
        // The photo screen starts at 0 likes, and tapping the count likes the entry.
        assertEquals("0", ((android.widget.TextView) photo.findViewById(R.id.like_count)).getText().toString());
        photo.findViewById(R.id.like_count).performClick();
        AppRun.idleUntil(() -> "1".equals(((android.widget.TextView) photo.findViewById(R.id.like_count)).getText().toString()));
        Screen.back(photo);
        AppRun.idleUntil(photo::isFinishing);
        shadowOf(page).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // After the result is handed back, the photo entry's row shows 1 like.
        AppRun.idleUntil(() -> Integer.valueOf(1).equals(entries(page).get(1).likeCnt));

        Screen.row(page.findViewById(android.R.id.content), 0).findViewById(R.id.image).performClick();
        Intent videoIntent = nextIntent(page, GuestBookYoutubeViewActivity.class);
        // The video key travels to the player screen as the youtubeKey extra.
        assertEquals("abc123", videoIntent.getStringExtra("youtubeKey"));
        GuestBookYoutubeViewActivity video = AppRun.open(videoIntent);
        // The video entry's likes are its own, so it still shows 0.
        assertEquals("0", ((android.widget.TextView) video.findViewById(R.id.like_count)).getText().toString());
    }
}
