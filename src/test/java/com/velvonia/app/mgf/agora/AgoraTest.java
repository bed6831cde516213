/*
 * Drives the agora section end to end. Debates are created by posting straight to the test server,
 * as another phone would. The signed-in user then finds them on the hot or newest tab, votes,
 * writes opinions, opens the statistics, fills in the write form, likes an opinion and comments on
 * it, and is refused a vote that breaks a debate's conditions. Helpers build url-encoded or
 * multipart requests, find a tab's view among the main screen's child fragments and search views
 * by exact text. Screens fill in after server replies, so every check on them waits through
 * AppRun.idleUntil.
 */
package com.velvonia.app.mgf.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.story.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgoraTest {
    /**
     * Base address for every agora endpoint these tests call directly.
     */
    static final String HOST = "https://api.talkserver.example:9002";

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** A debate with two choices, posted as another phone would. */
    static String postDebate(String email, String title) {
        // The body is url-encoded, so callers pass titles already encoded: "Summer+or+winter"
        // becomes "Summer or winter", which is the text the detail screen is later checked
        // against. The reply body is returned as a string.
        AppRun.register(email, "pw12345", "Debater");
        return AppRun.post(HOST + "/agora/registration", "title=" + title
                + "&categoryCd=SOC&pollFlag=Y&pollChoiceType=T&panelConditionFlag=N&genderFlag=A&profileOpenFlag=Y");
    }

    /** The view of the agora section's page of the type. */
    static View page(MainActivity main, Class<?> type) {
        // The agora section keeps its tabs as child fragments of the fragment in the container, so
        // the search runs in that child manager. If several fragments match, the last one wins.
        // The result is null when none matches or when the match has no view yet.
        View page = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            page = type.isInstance(f) ? f.getView() : page;
        }
        return page;
    }

    static View hot(MainActivity main) {
        return page(main, AgoraDailyHotFragment.class);
    }

    @Test
    public void voteOnTodaysDebateWriteAnOpinionAndSeeTheStatistics() throws Exception {
        AppRun.register("debater@example.com", "pw12345", "Debater");
        // b opens one part of a multipart body using boundary x, which multipart() declares. The
        // two choice parts repeat the same field name, and that is how the poll gets its two
        // options.
        String b = "--x\r\nContent-Disposition: form-data; name=\"";
        String body = b + "title\"\r\n\r\nCats or dogs\r\n" + b + "categoryCd\"\r\n\r\nSOC\r\n" + b + "pollFlag\"\r\n\r\nY\r\n"
                + b + "pollChoiceType\"\r\n\r\nT\r\n" + b + "choice\"\r\n\r\nCats\r\n" + b + "choice\"\r\n\r\nDogs\r\n--x--\r\n";
        // The reply body is the new debate's code, used as agoraCd below.
        String cats = multipart(HOST + "/agora/registration", body);
        // Its writer's own opinion puts it among the most discussed, today's debate.
        AppRun.post(HOST + "/agora/opinion/add", "agoraCd=" + cats + "&opinion=Both+are+fine&commentFlag=Y");
        AppRun.signIn("voter@example.com", "pw12345", "Voter");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_agora, null);
        // The clicks below need the page, the debate's title and the graph box, so the wait covers
        // all three.
        AppRun.idleUntil(() -> hot(main) != null && Screen.withText(hot(main), "Cats or dogs") != null
                && hot(main).findViewById(R.id.graph_rel_box) != null);

        // An opinion waits for the vote, and an empty one is refused.
        hot(main).findViewById(R.id.tab_opinion_write).performClick();
        EditText opinion = hot(main).findViewById(R.id.comment);
        opinion.setText("");
        // An empty opinion is refused before the missing vote is checked.
        hot(main).findViewById(R.id.btn_write_comment).performClick();
        assertEquals(main.getString(R.string.empty_opinion), ShadowToast.getTextOfLatestToast());
        opinion.setText("Dogs are loyal");
        hot(main).findViewById(R.id.btn_write_comment).performClick();
        assertEquals(main.getString(R.string.opinion_guide), ShadowToast.getTextOfLatestToast());

        // The second choice, Dogs.
        hot(main).findViewWithTag(2).performClick();
        // The vote asks for confirmation in a dialog, and its positive button sends the vote.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // With one voter, the chosen option holds 1 vote of 1, shown as 100%.
        AppRun.idleUntil(() -> Screen.withText(hot(main), "100%") != null);

        EditText again = hot(main).findViewById(R.id.comment);
        again.setText("Dogs are loyal");
        hot(main).findViewById(R.id.btn_write_comment).performClick();
        // The comment counts as sent once the field is cleared and an AgoraDetailSummary with the
        // same text is among the page's list items.
        AppRun.idleUntil(() -> again.getText().length() == 0 && Screen.items(hot(main)).stream().anyMatch(
                o -> o instanceof com.velvonia.app.mgf.data.AgoraDetailSummary
                        && "Dogs are loyal".equals(((com.velvonia.app.mgf.data.AgoraDetailSummary) o).opinion)));

        hot(main).findViewById(R.id.agora_poll_count).performClick();
        // The count opens the statistics popup as a new activity. nextStarted yields its intent,
        // and open builds the activity from it.
        AgoraStatsPopupActivity stats = AppRun.open(AppRun.nextStarted(main));
        // The popup ignores a tab's click while the first tab, nations, still loads.
        AppRun.idleUntil(() -> Screen.shows(stats, stats.getString(R.string.vote_results, "1"))
                && stats.findViewById(R.id.progress).getVisibility() == View.GONE);
        stats.findViewById(R.id.stats_gender).performClick();
        // After the switch to the gender tab, the wait ends when loading is done and the male
        // chart is hidden. The female chart must then be the one shown.
        AppRun.idleUntil(() -> stats.findViewById(R.id.progress).getVisibility() == View.GONE
                && stats.findViewById(R.id.pie_chart_male).getVisibility() == View.GONE);
        assertTrue(stats.findViewById(R.id.pie_chart_female).isShown());
    }

    /** The first opinion a debate's screen lists. */
    static com.velvonia.app.mgf.data.AgoraDetailSummary opinion(Activity screen) {
        // Items come in list order, so this returns the top opinion. It returns null while none is
        // listed, which the waits treat as not yet loaded.
        for (Object o : Screen.items(screen.findViewById(android.R.id.content))) {
            if (o instanceof com.velvonia.app.mgf.data.AgoraDetailSummary) {
                return (com.velvonia.app.mgf.data.AgoraDetailSummary) o;
            }
        }
        return null;
    }

    /** The shown TextView whose text is exactly the given one. */
    static View exact(View root, String text) {
        // EditText is excluded because it extends TextView, so a field holding the same typed text
        // is not taken for a label. The search is depth first and returns the first match.
        if (root instanceof TextView && !(root instanceof EditText) && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = exact(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static String multipart(String url, String body) throws Exception {
        // setDoOutput makes this a POST, and the body must use boundary x to match the header. The
        // reply is read whole as UTF-8. A failing HTTP status makes getInputStream throw an
        // IOException.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=x");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void writeADebateSeeItNewestAndOpenIt() throws Exception {
        // A debate by another account is posted first, so the detail screen can later be shown not
        // to mix that debate's title in.
        postDebate("first@example.com", "Summer+or+winter");
        AppRun.signIn("author@example.com", "pw12345", "Author");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_agora, null);
        AppRun.idleUntil(() -> main.findViewById(R.id.info_text) != null && main.findViewById(R.id.fab) != null);
        // The newest tab is chosen so that the written debate shows up there. The floating button
        // starts the write form.
        main.findViewById(R.id.tab_new).performClick();
        main.findViewById(R.id.fab).performClick();
        Intent writeIntent = AppRun.nextStarted(main);
        AgoraWriteActivity write = AppRun.open(writeIntent);

        // Refused: no title; a poll with one choice; an age range upside down.
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(write.getString(R.string.story_agora_empty_title), ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.agora_write_title)).setText("Tea or coffee");
        ((android.widget.CheckBox) write.findViewById(R.id.agora_write_check_poll)).setChecked(true);
        LinearLayout choices = write.findViewById(R.id.agora_write_choices);
        // Only the first choice row is filled, which leaves the poll with one choice.
        Screen.find(choices.getChildAt(0), EditText.class).setText("Tea");
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(write.getString(R.string.story_agora_few_choices), ShadowToast.getTextOfLatestToast());
        Screen.find(choices.getChildAt(1), EditText.class).setText("Coffee");
        ((android.widget.CheckBox) write.findViewById(R.id.agora_write_check_condition)).setChecked(true);
        ((android.widget.Spinner) write.findViewById(R.id.agora_write_age_start)).setSelection(40);
        ((android.widget.Spinner) write.findViewById(R.id.agora_write_age_end)).setSelection(10);
        // The start age selection, 40, is above the end selection, 10, so the form refuses it. The
        // condition box is then unticked so the ages no longer apply.
        write.findViewById(R.id.btn_post).performClick();
        assertEquals(write.getString(R.string.must_lower_than_to_age), ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) write.findViewById(R.id.agora_write_check_condition)).setChecked(false);
        // A country ticked and then backed out of is not kept.
        TextView country = write.findViewById(R.id.agora_write_country);
        // The click is repeated inside the wait until the country picker, an AlertDialog, is the
        // latest dialog.
        AppRun.idleUntil(() -> {
            country.performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().onBackPressed();
        country.performClick();
        Dialog picked = ShadowDialog.getLatestDialog();
        ((AlertDialog) picked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> !picked.isShowing());
        // Reopening the picker and confirming with nothing ticked leaves the label showing the
        // everyone text.
        assertEquals(write.getString(R.string.everyone), country.getText().toString());

        write.findViewById(R.id.btn_post).performClick();
        // The result is handed back to the main screen by hand, because Robolectric does not
        // deliver activity results between activities on its own.
        AppRun.idleUntil(write::isFinishing);
        shadowOf(main).receiveResult(writeIntent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        AppRun.idleUntil(() -> Screen.shows(main, "Tea or coffee"));

        View page = page(main, AgoraNewFragment.class);
        View row = Screen.withText(page, "Tea or coffee");
        // The loop climbs from the title's TextView up to the nearest ancestor with a click
        // listener, which is the row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Another user votes and gives an opinion that welcomes comments.
        String code = com.google.gson.JsonParser.parseString(AppRun.post(HOST + "/agora/new/cd", ""))
                .getAsJsonArray().get(0).getAsString();
        // A third account registers and logs in directly on the server, so the vote on the second
        // choice and the opinion are recorded as that account.
        AppRun.register("bo@example.com", "pw12345", "Bo");
        AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk", "{\"email\":\"bo@example.com\",\"password\":\"pw12345\"}");
        AppRun.post(HOST + "/agora/panel/vote", "agoraCd=" + code + "&seqNo=2");
        AppRun.post(HOST + "/agora/opinion/add", "agoraCd=" + code + "&opinion=Coffee+wakes+me&commentFlag=Y");
        // The author signs in again before the app carries on.
        AppRun.signIn("author@example.com", "pw12345", "Author");

        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. Started intents that are
        // not for the detail screen are used up and skipped on each poll.
        AppRun.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(AgoraDetailActivity.class.getName()));
        AgoraDetailActivity detail = AppRun.open(next[0]);
        AppRun.idleUntil(() -> Screen.shows(detail, "Tea or coffee") && opinion(detail) != null);
        // The detail screen shows only its own debate, not the one posted first.
        assertFalse(Screen.shows(detail, "Summer or winter"));

        // Good on Bo's opinion, then a comment on it.
        Screen.row(detail.findViewById(android.R.id.content), 0).findViewById(R.id.good).performClick();
        // The like is read back from the opinion item: goodYn is Y and goodCnt is 1 for this
        // single like.
        AppRun.idleUntil(() -> "Y".equals(opinion(detail).goodYn) && opinion(detail).goodCnt == 1);
        Screen.row(detail.findViewById(android.R.id.content), 0).findViewById(R.id.comment_box).performClick();
        AgoraDetailPopupActivity comments = AppRun.open(com.velvonia.app.mgf.guestbook.GuestbookTest.nextIntent(
                detail, AgoraDetailPopupActivity.class));
        ((EditText) comments.findViewById(R.id.edt_comment)).setText("Tea calms me");
        comments.findViewById(R.id.btn_send_comment).performClick();
        // One item means the sent comment is listed, and its content is checked next.
        AppRun.idleUntil(() -> Screen.items(comments.findViewById(android.R.id.content)).size() == 1);
        assertEquals("Tea calms me", ((com.velvonia.app.mgf.data.AgoraDetailPopupSummary)
                Screen.items(comments.findViewById(android.R.id.content)).get(0)).content);
    }

    /** Signs the voter in and opens the debate of the title from the agora's newest tab. */
    static AgoraDetailActivity openFromNewest(String title) throws Exception {
        AppRun.signIn("woman@example.com", "pw12345", "Woman");
        MainActivity main = AppRun.main();
        main.changeFragment(R.id.navi_agora, null);
        AppRun.idleUntil(() -> main.findViewById(R.id.tab_new) != null);
        main.findViewById(R.id.tab_new).performClick();
        // The tab's fragment may be missing or not yet hold the title, so the wait covers both.
        AppRun.idleUntil(() -> page(main, AgoraNewFragment.class) != null
                && Screen.withText(page(main, AgoraNewFragment.class), title) != null);
        View row = Screen.withText(page(main, AgoraNewFragment.class), title);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return AppRun.open(com.velvonia.app.mgf.guestbook.GuestbookTest.nextIntent(main, AgoraDetailActivity.class));
    }

    /** A debate with participation conditions, posted by a new account as another phone would. */
    static String conditionalDebate(String host, String title, String genderFlag) throws Exception {
        // The host account is registered just before the post, so the debate is its own.
        // panelConditionFlag Y turns the conditions on, and genderFlag sets who may vote; the
        // tests use M and A.
        AppRun.register(host, "pw12345", "Host");
        String b = "--x\r\nContent-Disposition: form-data; name=\"";
        return multipart(HOST + "/agora/registration", b + "title\"\r\n\r\n" + title + "\r\n" + b + "categoryCd\"\r\n\r\nSOC\r\n"
                + b + "pollFlag\"\r\n\r\nY\r\n" + b + "pollChoiceType\"\r\n\r\nT\r\n" + b + "choice\"\r\n\r\nYes\r\n"
                + b + "choice\"\r\n\r\nNo\r\n" + b + "panelConditionFlag\"\r\n\r\nY\r\n" + b + "genderFlag\"\r\n\r\n"
                + genderFlag + "\r\n--x--\r\n");
    }

    @Test
    public void aDebateForMenOnlyRefusesAWomansVote() throws Exception {
        String code = conditionalDebate("host@example.com", "Men only", "M");
        AgoraDetailActivity detail = openFromNewest("Men only");
        // Tag 1 is the first choice. Waiting for it means the poll has been drawn.
        AppRun.idleUntil(() -> detail.findViewById(android.R.id.content).findViewWithTag(1) != null);
        detail.findViewById(android.R.id.content).findViewWithTag(1).performClick();
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(refusal.getWindow().getDecorView()).contains(detail.getString(R.string.not_conditions)));
        // The server counts no votes for the debate, so the refusal came before any vote was sent.
        assertEquals("0", AppRun.post(HOST + "/agora/stat/vote/all/cnt", "agoraCd=" + code));
    }

    @Test
    public void aDebateWhoseConditionsNarrowNothingIsForEveryone() throws Exception {
        conditionalDebate("opener@example.com", "Open to all", "A");
        AgoraDetailActivity detail = openFromNewest("Open to all");
        AppRun.idleUntil(() -> detail.findViewById(android.R.id.content).findViewWithTag(1) != null);
        // Gender A with no other condition narrows nothing, so the terms show the everyone text.
        assertEquals(detail.getString(R.string.everyone), ((TextView) detail.findViewById(R.id.agora_terms)).getText().toString());
    }
}
