/*
 * Walks a story through writing, modifying and deleting, and checks that modifying can drop a
 * story's photo. The helpers chain together: pickPhoto uses nextForResult to catch the gallery
 * request and then the crop request, and hands each result back by hand with receiveResult.
 * finishInto does the same for the write and modify screens, while first and option read and act
 * on the top story in the feed.
 */
package com.velvonia.app.mgf.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.StorySummaryAdapter;
import com.velvonia.app.mgf.data.StorySummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Native graphics mode makes Bitmap encoding and decoding produce real pixels, which the photo
 * upload and the served-image checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryWriteTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** A photo in the phone's gallery. */
    static Uri galleryPhoto() throws Exception {
        // The same cache file is overwritten on every call, so each pick hands over an identical
        // 64 by 48 PNG filled with one colour.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** The next screen started for a result whose action or class name is the given one (the queue is the app's). */
    static Intent nextForResult(Activity from, String what) {
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> {
            // Each call removes one entry from the queue. Requests that match neither the action
            // nor the class name are dropped, and once a match is stored the condition stays true.
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
            Intent i = r == null ? null : r.intent;
            if (i != null && (what.equals(i.getAction())
                    || i.getComponent() != null && what.equals(i.getComponent().getClassName()))) {
                next[0] = i;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Picks the photo in the gallery the screen opens, and crops it as it is. */
    static void pickPhoto(Activity screen, int galleryButton) throws Exception {
        screen.findViewById(galleryButton).performClick();
        Intent pick = nextForResult(screen, Intent.ACTION_GET_CONTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The crop request is looked for only after this gallery result, a file Uri of the
        // generated photo, has been delivered.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        Intent cropIntent = nextForResult(screen, ImageCropActivity.class.getName());
        ImageCropActivity crop = AppRun.open(cropIntent);
        // OK is pressed without moving the crop area, so the photo is kept as it is.
        crop.findViewById(R.id.btn_ok).performClick();
        AppRun.idleUntil(crop::isFinishing);
        // The crop screen's result code and data are read from its shadow and passed back under
        // the same intent that started it.
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Hands an activity's result back to the screen that started it. */
    static void finishInto(Activity from, Intent started, Activity done) {
        // Result code and data are read only once the screen is finishing, so they hold what it
        // set when posting.
        AppRun.idleUntil(done::isFinishing);
        shadowOf(from).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static StorySummary first(MainActivity main) {
        List<Object> items = Screen.items(main.findViewById(android.R.id.content));
        // Returns null when the list under the content view is empty; the cast expects every item
        // to be a StorySummary.
        return items.isEmpty() ? null : (StorySummary) items.get(0);
    }

    /** Opens the options of the first story in the feed and taps the named action. */
    static void option(MainActivity main, int action) {
        View row = Screen.find(main.findViewById(android.R.id.content), android.widget.ListView.class);
        Screen.findById(row, R.id.btn_options).performClick();
        // The options menu appears as a PopupWindow, so the latest one the application opened is
        // searched for the item whose text matches the action's string.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Screen.withText(popup.getContentView(), main.getString(action)).performClick();
    }

    @Test
    public void writePhotoStoryModifyAndDeleteIt() throws Exception {
        AppRun.signIn("writer@example.com", "pw12345", "Writer");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        // The feed counts as loaded once the info text exists and the progress view is gone; the
        // new account has no stories yet.
        AppRun.idleUntil(() -> main.findViewById(R.id.info_text) != null
                && main.findViewById(R.id.progress).getVisibility() == View.GONE);

        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = AppRun.nextStarted(main);
        StoryWriteActivity write = AppRun.open(writeIntent);
        EditText content = write.findViewById(R.id.edt_content);
        // Content made only of spaces counts as empty: posting shows the empty_story toast and the
        // write screen stays open.
        content.setText("   ");
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(write.getString(R.string.empty_story), ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());

        pickPhoto(write, R.id.take_gallery);
        content.setText("Sunset at the river");
        write.findViewById(R.id.btn_post).performClick();
        finishInto(main, writeIntent, write);
        AppRun.idleUntil(() -> first(main) != null && "Sunset at the river".equals(first(main).content));
        assertNotNull(first(main).picNm);
        assertEquals("PIC", first(main).typeCd);
        // The feed's photo and its thumb are served as posted.
        for (String end : new String[] {"", "_thumb"}) {
            // Both the full photo and its "_thumb" variant are fetched from the URL built with the
            // adapter's format, and each must decode as a bitmap.
            String url = String.format(StorySummaryAdapter.FORMAT_URL_STORY_IMAGE, first(main).userId, first(main).storyCd,
                    first(main).picNm + end);
            try (InputStream in = new URL(url).openStream()) {
                byte[] photo = in.readAllBytes();
                assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
            }
        }

        option(main, R.string.modify_story);
        Intent modifyIntent = AppRun.nextStarted(main);
        StoryModifyActivity modify = AppRun.open(modifyIntent);
        EditText edit = modify.findViewById(R.id.edt_content);
        // The edit waits until the story's current text has loaded into the field before replacing
        // it.
        AppRun.idleUntil(() -> "Sunset at the river".equals(edit.getText().toString()));
        edit.setText("Sunrise at the river");
        modify.findViewById(R.id.btn_post).performClick();
        finishInto(main, modifyIntent, modify);
        AppRun.idleUntil(() -> "Sunrise at the river".equals(first(main).content));
        // Changing only the text keeps the photo.
        assertNotNull(first(main).picNm);

        option(main, R.string.delete);
        // Deletion asks for confirmation, and the dialog's positive button carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppRun.idleUntil(() -> first(main) == null);
        assertTrue(main.findViewById(R.id.info_text).isShown() || first(main) == null);
    }

    @Test
    public void modifyRemovesAStorysPhoto() throws Exception {
        AppRun.signIn("framer@example.com", "pw12345", "Framer");
        StoryReactTest.postPhotoStory("Old frame", "PIC");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_story, null);
        AppRun.idleUntil(() -> first(main) != null);

        option(main, R.string.modify_story);
        Intent modifyIntent = AppRun.nextStarted(main);
        StoryModifyActivity modify = AppRun.open(modifyIntent);
        // The image box being shown means the story's photo has loaded into the modify screen.
        AppRun.idleUntil(() -> modify.findViewById(R.id.image_box).isShown()
                && "Old frame".equals(((EditText) modify.findViewById(R.id.edt_content)).getText().toString()));
        // The test expects that tapping the gallery control while a photo is shown, then posting,
        // leaves the story without a photo and with type TXT.
        modify.findViewById(R.id.take_gallery).performClick();
        modify.findViewById(R.id.btn_post).performClick();
        finishInto(main, modifyIntent, modify);
        AppRun.idleUntil(() -> first(main).picNm == null);
        assertEquals("TXT", first(main).typeCd);
    }
}
