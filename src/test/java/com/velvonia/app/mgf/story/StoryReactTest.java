/*
 * Drives reactions to stories through the feed and its viewers: liking, commenting, the photo and
 * GIF viewers, reporting, a long comment thread, a story deleted before its viewer opens, and
 * saving a GIF. postPhotoStory posts each story over a plain HttpURLConnection as multipart form
 * data, as the app sends it. Each test reads the feed's top story with StoryWriteTest.first and
 * opens every screen from the intent the screen before it started. When a screen closes,
 * StoryWriteTest.finishInto hands its result to the screen that started it, and the test then
 * checks the counts that screen shows.
 */
package com.velvonia.app.mgf.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.StorySummary;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StoryReactTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** A story with a picture, posted as another phone would (multipart, as the app sends it). */
    static String postPhotoStory(String content, String typeCd) throws Exception {
        // The boundary separates the parts: each part opens with two dashes and the boundary, and
        // the body ends with the boundary followed by two more dashes.
        String b = "xyzBOUNDARY";
        HttpURLConnection c = (HttpURLConnection) new URL(StoryFeedTest.HOST
                + "/story/registration/return/storycd").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        // Five parts: content, typeCd, publicType A, categoryCd and a file part named img with
        // filename a.png and type image/png.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"content\"\r\n\r\n" + content + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"typeCd\"\r\n\r\n" + typeCd + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"publicType\"\r\n\r\nA\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"categoryCd\"\r\n\r\nC99990\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + b + "--\r\n";
        // setDoOutput makes HttpURLConnection send a POST, and the body is written in UTF-8 to
        // match its byte length.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request and returns the server's JSON answer, which some
        // callers parse for storyCd; an error status makes getInputStream throw.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void likeCommentViewAndReportAStory() throws Exception {
        AppRun.register("painter@example.com", "pw12345", "Painter");
        postPhotoStory("My new painting", "PIC");
        AppRun.signIn("fan@example.com", "pw12345", "Fan");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryWriteTest.first(main) != null);
        android.view.View list = main.findViewById(R.id.list);

        // findViewById returns the first matching view under the list, which is the like button of
        // the top row.
        list.findViewById(R.id.btn_like).performClick();
        AppRun.idleUntil(() -> "Y".equals(StoryWriteTest.first(main).likeYn));
        assertEquals(Integer.valueOf(1), StoryWriteTest.first(main).likeCnt);

        list.findViewById(R.id.btn_comments).performClick();
        Intent commentsIntent = AppRun.nextStarted(main);
        SliderListActivity comments = AppRun.open(commentsIntent);
        ((EditText) comments.findViewById(R.id.edt_comment)).setText("Lovely colours");
        comments.findViewById(R.id.btn_send_comment).performClick();
        // The wait needs both the updated count and an emptied input box, so the comment must have
        // been accepted and the box reset.
        AppRun.idleUntil(() -> Screen.shows(comments, "1 " + comments.getString(R.string.comment))
                && ((EditText) comments.findViewById(R.id.edt_comment)).getText().length() == 0);
        Screen.back(comments);
        // The comments screen's result goes back to the main screen, whose top story must then
        // count one comment.
        StoryWriteTest.finishInto(main, commentsIntent, comments);
        AppRun.idleUntil(() -> Integer.valueOf(1).equals(StoryWriteTest.first(main).commentCnt));

        main.findViewById(R.id.list).findViewById(R.id.image).performClick();
        Intent photoIntent = AppRun.nextStarted(main);
        StoryPhotoviewActivity photo = AppRun.open(photoIntent);
        // The photo viewer must show the like and the comment made from the feed.
        AppRun.idleUntil(() -> "1".equals(((TextView) photo.findViewById(R.id.like_count)).getText().toString()));
        assertEquals("1", ((TextView) photo.findViewById(R.id.comment_count)).getText().toString());
        Screen.back(photo);
        StoryWriteTest.finishInto(main, photoIntent, photo);

        // Picks report from the top story's option menu; the confirm dialog's positive button then
        // sends the report.
        StoryWriteTest.option(main, R.string.report);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> main.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful report the story is gone from the feed, so no top story is left.
        assertTrue(StoryWriteTest.first(main) == null);
    }

    /** A story with more comments than one page keeps its whole count in the comment list. */
    @Test
    public void commentListKeepsTheCountOfALongThread() throws Exception {
        AppRun.register("speaker@example.com", "pw12345", "Speaker");
        Long storyCd = new Gson().fromJson(postPhotoStory("Ask me anything", "PIC"), StorySummary.class).storyCd;
        // Twenty-one comments are posted, one more than the 20 rows the list is waited for, so the
        // header must show the full count, not the number of rows loaded.
        for (int i = 0; i < 21; i++) {
            AppRun.post(StoryFeedTest.HOST + "/story/comment/add", "storyCd=" + storyCd + "&content=Question " + i);
        }
        AppRun.signIn("listener@example.com", "pw12345", "Listener");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryWriteTest.first(main) != null);
        main.findViewById(R.id.list).findViewById(R.id.btn_comments).performClick();
        SliderListActivity comments = AppRun.open(AppRun.nextStarted(main));
        AppRun.idleUntil(() -> ((ListView) comments.findViewById(R.id.list)).getCount() >= 20);
        // Html.fromHtml drops the bold tag, so the header is compared as the plain text "21"
        // followed by the comment string.
        assertEquals(Html.fromHtml("<b>21</b> " + comments.getString(R.string.comment)).toString(),
                ((TextView) comments.findViewById(R.id.comment_count)).getText().toString());
    }

    @Test
    public void likeAndCommentAGifInItsViewer() throws Exception {
        AppRun.register("animator@example.com", "pw12345", "Animator");
        postPhotoStory("Dancing cat", "GAN");
        AppRun.signIn("viewer@example.com", "pw12345", "Viewer");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryWriteTest.first(main) != null);

        main.findViewById(R.id.list).findViewById(R.id.image_gif).performClick();
        Intent gifIntent = AppRun.nextStarted(main);
        StoryGifviewActivity gif = AppRun.open(gifIntent);
        TextView likes = gif.findViewById(R.id.like_count);
        // Tapping the like count in the GIF viewer likes the story; the wait needs the count to
        // read 1 and the view to be shown.
        likes.performClick();
        AppRun.idleUntil(() -> "1".equals(likes.getText().toString()) && likes.isShown());

        gif.findViewById(R.id.comment_count).performClick();
        Intent commentsIntent = AppRun.nextStarted(gif);
        SliderListActivity comments = AppRun.open(commentsIntent);
        ((EditText) comments.findViewById(R.id.edt_comment)).setText("So smooth");
        comments.findViewById(R.id.btn_send_comment).performClick();
        AppRun.idleUntil(() -> Screen.shows(comments, "1 " + comments.getString(R.string.comment)));
        Screen.back(comments);
        StoryWriteTest.finishInto(gif, commentsIntent, comments);
        // Once the comments screen's result is handed back, the GIF viewer's own comment count
        // shows 1.
        assertEquals("1", ((TextView) gif.findViewById(R.id.comment_count)).getText().toString());

        Screen.back(gif);
        StoryWriteTest.finishInto(main, gifIntent, gif);
        // After the viewer closes, the feed's top story must carry both the like and the comment
        // made inside it.
        AppRun.idleUntil(() -> "Y".equals(StoryWriteTest.first(main).likeYn)
                && Integer.valueOf(1).equals(StoryWriteTest.first(main).commentCnt));
        assertEquals(Integer.valueOf(1), StoryWriteTest.first(main).likeCnt);
    }

    @Test
    public void aGifDeletedMeanwhileClosesItsViewer() throws Exception {
        AppRun.signIn("dancer@example.com", "pw12345", "Dancer");
        String story = postPhotoStory("Spinning top", "GAN");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryWriteTest.first(main) != null);
        // The story is deleted after the feed has loaded it, so the feed still offers the GIF to
        // tap.
        AppRun.post(StoryFeedTest.HOST + "/story/delete", "storyCd=" + new Gson().fromJson(story, StorySummary.class).storyCd);

        main.findViewById(R.id.list).findViewById(R.id.image_gif).performClick();
        Intent gifIntent = AppRun.nextStarted(main);
        StoryGifviewActivity gif = AppRun.open(gifIntent);
        // The host's window shows, as a phone's does: only then does the page start loading.
        ((ViewGroup) gif.findViewById(R.id.viewpager)).getChildAt(0).onVisibilityAggregated(true);
        StoryWriteTest.finishInto(main, gifIntent, gif);
        // The viewer closes with RESULT_STORY_DELETE, and the main screen must then show its
        // info_text view.
        assertEquals(StoryPhotoviewActivity.RESULT_STORY_DELETE, shadowOf(gif).getResultCode());
        AppRun.idleUntil(() -> main.findViewById(R.id.info_text).isShown());
    }

    @Test
    public void openMyGifStoryFromTheFeedAndSaveTheGif() throws Exception {
        AppRun.signIn("dancer@example.com", "pw12345", "Dancer");
        postPhotoStory("My cat dancing", "GAN");
        // External storage is marked mounted so the viewer has somewhere to save the GIF.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> StoryWriteTest.first(main) != null);
        // The story's code names the saved file.
        long story = StoryWriteTest.first(main).storyCd;

        main.findViewById(R.id.list).findViewById(R.id.image_gif).performClick();
        StoryGifviewActivity gif = AppRun.open(AppRun.nextStarted(main));
        // The writer's own GIF is saved without paying points.
        gif.findViewById(R.id.btn_image_download).performClick();
        AppRun.idleUntil(() -> gif.getString(R.string.photo_saved).equals(ShadowToast.getTextOfLatestToast()));
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "TalkGallery/" + story + ".gif");
        // Every GIF file starts with GIF87a or GIF89a, so the first four bytes show the file is a
        // GIF.
        assertEquals("GIF8", new String(java.nio.file.Files.readAllBytes(saved.toPath()), 0, 4, StandardCharsets.US_ASCII));
    }
}
