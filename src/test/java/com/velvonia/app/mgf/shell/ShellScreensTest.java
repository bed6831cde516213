/*
 * Runs the app's shell screens under Robolectric: deep links through the splash screen and
 * ActionHandler, the loading screen that saves stickers and gifts, the help section's notices and
 * help page, the message popup, image cropping and the ad banner. Most tests sign an account in
 * and open the main screen through AppRun, drive it with clicks, and then wait with
 * AppRun.idleUntil for results that arrive later instead of asserting at once. The test that
 * changes a StubServer route registers a route for that path again in a finally block. Two helpers
 * at the end open an activity from an intent another screen started and gather every text in a
 * dialog.
 */
package com.velvonia.app.mgf.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvonia.app.mgf.ActionHandler;
import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.BrowserActivity;
import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.LoadActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.PopupActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.SplashActivity;
import com.velvonia.app.mgf.TranslatorActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.friend.FriendshipFragment;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.support.NoticeActivity;
import com.velvonia.app.mgf.support.SupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
    /**
     * The Robolectric application, used as the context for explicit intents, for the files and
     * cache directories, and for reading and saving the account.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.host();
    }

    /**
     * The section the main screen shows is the fragment in its container. It is returned as Object
     * because callers only test its type with instanceof; it is null while the container holds no
     * fragment.
     */
    private static Object section(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void deepLinkFromLauncherOpensItsSection() {
        AppRun.signIn("link@example.com", "secret1", "Link");
        // The link is aimed at the splash screen by class name, as a launcher would deliver it.
        // The splash screen has to hand the link on to the main screen, which must open the
        // support section and put the help string in the action bar.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("anygram://support"))
                .setClassName(app, SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // Waits for the splash screen to start MainActivity and returns that activity, so the
        // section check runs on the screen the link reached.
        MainActivity main = AppRun.runUntil(splash, MainActivity.class);
        assertTrue(section(main) instanceof SupportFragment);
        assertEquals(main.getString(R.string.help), String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void linkRules() {
        AppRun.signIn("linkrules@example.com", "secret1", "Rules");
        MainActivity main = AppRun.main();
        // A friendship link without its sub tab still opens the section.
        ActionHandler.handleAction(main, Uri.parse("anygram://friendship?tabPosition=1"));
        // The fragment switch does not happen inside handleAction itself, so the main looper is
        // idled before the container is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(section(main) instanceof FriendshipFragment);
        // Another scheme or an unknown host leaves the section as it is.
        ActionHandler.handleAction(main, Uri.parse("https://support"));
        ActionHandler.handleAction(main, Uri.parse("anygram://no-such-screen"));
        assertTrue(section(main) instanceof FriendshipFragment);
        // A link to a screen of its own starts it with the link's values.
        shadowOf(main).clearNextStartedActivities();
        ActionHandler.handleAction(main, Uri.parse("anygram://translator?message=hello"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TranslatorActivity.class.getName(), started.getComponent().getClassName());
        // The link's message query value is carried into the translator as the translate_input
        // extra.
        assertEquals("hello", started.getStringExtra("translate_input"));
    }

    @Test
    public void preloadSavesStickersAndGiftsAndReturnsToMainScreen() {
        AppRun.signIn("load@example.com", "secret1", "Load");
        MainActivity main = AppRun.main();
        // Opening the main screen is enough to start the loading screen; the test waits until it
        // finishes and then, separately, until a sticker and a gift file both exist, rather than
        // expecting the files the moment the screen closes.
        LoadActivity load = AppRun.runUntil(main, LoadActivity.class);
        AppRun.idleUntil(load::isFinishing);
        File files = app.getFilesDir();
        AppRun.idleUntil(() -> new File(files, "emoticons/STK0000001/STK000000102").exists() && new File(files, "gifts/cake").exists());
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so this checks that
        // the saved sticker is a readable image and not just present.
        assertNotNull(BitmapFactory.decodeFile(new File(files, "emoticons/STK0000001/STK000000101").getPath()));
        assertTrue(new File(files, "gifts/rose").exists());
        // The loading screen closes back onto the main screen, which must still be open.
        assertTrue(!main.isFinishing());
    }

    /** A gift shop list that does not parse, or parses to null, still lets the preload return. */
    @Test
    public void preloadReturnsWhenTheGiftListIsNoList() {
        AppRun.signIn("load2@example.com", "secret1", "Load");
        // The Route returned by this first registration is kept and registered again for the same
        // path in the finally block, after both rounds of the loop.
        StubServer.Route shops = StubServer.route("/gift/shop/list", r -> "[{\"gifts\":");
        try {
            // Two gift list bodies: a JSON array cut off mid-object, which fails to parse, and the
            // literal null, which parses to no list. In each round the loading screen must still
            // finish and not hang.
            for (String body : new String[] {"[{\"gifts\":", "null"}) {
                // Each round's body is its own effectively final variable, so the lambda answers
                // with that round's text.
                StubServer.route("/gift/shop/list", r -> body);
                MainActivity main = AppRun.main();
                LoadActivity load = AppRun.runUntil(main, LoadActivity.class);
                AppRun.idleUntil(load::isFinishing);
            }
        } finally {
            StubServer.route("/gift/shop/list", shops);
        }
    }

    @Test
    public void helpShowsNoticesPopupNoticeAndHelpPage() {
        AppRun.signIn("help@example.com", "secret1", "Help");
        AppRun.post("http://lb.talk-server.example:9001/stub/notice", "title=Old&content=first");
        AppRun.post("http://lb.talk-server.example:9001/stub/notice", "title=Maintenance&content=Down at noon&popup=Y");
        // The second sign-in comes after both notices are posted, so the main screen starts from a
        // session that already sees the popup notice.
        AppRun.signIn("help@example.com", "secret1", "Help");
        MainActivity main = AppRun.main();
        // The notice marked on the account pops up once at the start.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The dialog's text is gathered from its whole view tree, so the check does not depend on
        // which view shows the message.
        assertTrue(text(popup.getWindow().getDecorView()).contains("Down at noon"));
        popup.dismiss();

        main.findViewById(R.id.navi_support).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clearing earlier starts makes the next started intent the one for the notice screen.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.notice).performClick();
        NoticeActivity notices = (NoticeActivity) open(shadowOf(main).getNextStartedActivity());
        ExpandableListView list = notices.findViewById(R.id.list);
        // The adapter is set only once the notices load, so the wait covers both its absence and a
        // partial list before the count is checked.
        AppRun.idleUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        // Maintenance was posted after Old, so group 0 holding it shows the list puts the latest
        // notice first.
        assertEquals("Maintenance", ((com.velvonia.app.mgf.data.NoticeSummary) list.getExpandableListAdapter().getGroup(0)).title);

        main.findViewById(R.id.usage).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // The usage item on the same support section starts the browser screen, whose web view
        // must have loaded the usage page.
        BrowserActivity browser = (BrowserActivity) open(page);
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("http://www.talkapp.example/support/usage.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void popupTapStartsAppWithItsAction() {
        // The popup takes the sender's name, the message, the sender's user id and a link to run
        // when tapped.
        Intent in = new Intent(app, PopupActivity.class).putExtra("name", "Mina").putExtra("message", "Hi there")
                .putExtra("userId", 77L).putExtra("action", "anygram://chat-list");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, in).setup().get();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Mina", ((TextView) dlg.findViewById(R.id.name)).getText().toString());
        assertEquals("Hi there", ((TextView) dlg.findViewById(R.id.content)).getText().toString());
        // Tapping the dialog's background starts the splash screen with the action as its data, so
        // the link follows the same route as a launcher link.
        dlg.findViewById(R.id.background).performClick();
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("anygram://chat-list", started.getDataString());

        // Without the sender the popup closes at once.
        Intent noSender = new Intent(app, PopupActivity.class).putExtra("message", "Hi");
        // This intent has a message but no name, and the popup must already be finishing when
        // setup returns.
        assertTrue(Robolectric.buildActivity(PopupActivity.class, noSender).setup().get().isFinishing());
    }

    @Test
    public void cropReturnsSquareCroppedFile() throws Exception {
        File in = new File(app.getCacheDir(), "in.png");
        // A 200 by 100 source is not square, so a square result shows that fix_aspect_ratio was
        // applied.
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(in)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File outFile = new File(app.getCacheDir(), "out.jpg");
        Intent intent = new Intent(app, ImageCropActivity.class).putExtra("image_input_file_path", in.getPath())
                .putExtra("image_output_file_path", outFile.getPath()).putExtra("fix_aspect_ratio", true);
        // visible() attaches the activity's window so its views are in a shown window before OK is
        // pressed.
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().visible().get();
        crop.findViewById(R.id.btn_ok).performClick();
        AppRun.idleUntil(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The result's data is the file Uri of the output path the caller passed in.
        assertEquals(Uri.fromFile(outFile), result.getData());
        Bitmap cropped = BitmapFactory.decodeFile(outFile.getPath());
        assertEquals(cropped.getWidth(), cropped.getHeight());
    }

    @Test
    public void adsFailToFillForNonMemberAndMemberHasNoBanner() {
        AppRun.signIn("ads@example.com", "secret1", "Ads");
        MainActivity main = AppRun.main();
        // The test waits until the non-member's ad container is hidden and then checks that no ad
        // view is left inside it.
        AppRun.idleUntil(() -> main.mAdContainer.getVisibility() == View.GONE);
        assertEquals(0, main.mAdContainer.getChildCount());

        // Membership is set on the saved account and written back as JSON, and a fresh main screen
        // is opened after that change.
        Account member = Account.getSavedAccount(app);
        member.membershipYn = "Y";
        Account.saveAccount(app, new Gson().toJson(member));
        MainActivity memberMain = AppRun.main();
        assertEquals(View.GONE, memberMain.mAdContainer.getVisibility());
        // Calling showAd directly for a member must still leave the container hidden and empty.
        memberMain.showAd();
        assertEquals(View.GONE, memberMain.mAdContainer.getVisibility());
        assertEquals(0, memberMain.mAdContainer.getChildCount());
    }

    /**
     * Turns the checked ClassNotFoundException from AppRun.open into an AssertionError, so a test
     * whose intent names a class that cannot be loaded fails without declaring the exception.
     */
    private static Activity open(Intent intent) {
        try {
            return AppRun.open(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks the tree depth first, appending each TextView's text followed by a newline. Hidden
     * views are read as well, and a tree with no TextView gives an empty string.
     */
    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
