/*
 * Drives the phrase book from a chat room under Robolectric. Phrases are written straight into the
 * local phrase database, and a translation is stubbed on the phrase service. The test then
 * favourites a phrase from its category list, finds it by search, opens the favourites list from
 * the room's options menu, and checks that selecting the phrase fills the room's message box. The
 * database rows and the stubbed translation are tied together only by the phrase code.
 */
package com.velvonia.app.mgf.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDb;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDbHelper;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDetailActivity;
import com.velvonia.app.mgf.data.PhraseBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhraseBookTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    /** English phrases of one sub-category, stored on the phone as the phrase book's download stores them. */
    private static void downloaded(Context app, String... phrases) {
        // initializeInstance has to run before any getInstance call below, which all go through
        // this one shared database instance.
        PhraseBookDb.initializeInstance(new PhraseBookDbHelper(app), app);
        PhraseBookDb.getInstance().openDatabase();
        List<PhraseBook> list = new ArrayList<>();
        for (int i = 0; i < phrases.length; i++) {
            PhraseBook p = new PhraseBook();
            // Every phrase lands in the same category and sub-category; S1 is the code the detail
            // screen is later opened with.
            p.categoryMstCd = "C1";
            p.categoryMstNm = "Daily life";
            p.categorySubCd = "S1";
            p.categorySubNm = "Greetings";
            // Codes follow argument order, so downloaded(app, "Good morning", "Thank you") stores
            // P0 for the first phrase and P1 for the second.
            p.phraseCd = "P" + i;
            p.phrase = phrases[i];
            list.add(p);
        }
        PhraseBookDb.getInstance().updatePhraseBook(list, "en");
        PhraseBookDb.getInstance().closeDatabase();
    }

    /** Taps the row's phrase and waits for its translation to show. */
    private static View opened(PhraseBookDetailActivity book, String phrase, String translation) {
        View row = Screens.row((ListView) book.findViewById(R.id.phrase_list), phrase);
        row.findViewById(R.id.content).performClick();
        // Polls until some visible text in the row contains the translation, so the returned row
        // is the one whose buttons the callers tap next.
        AppRun.idleUntil(() -> Screens.shows(row, translation));
        return row;
    }

    @Test
    public void phraseFavouritedFoundAndInsertedIntoTheMessage() throws Exception {
        long bea = ChatRoomTest.userId(AppRun.register("bea31@example.com", "pw2222", "Bea"));
        AppRun.signIn("ann31@example.com", "pw1111", "Ann");
        // The stub's phraseCd P0 matches the first phrase stored below, so only that phrase shows
        // this translation when tapped.
        AppRun.post("https://lb.phrase-service.example:9002/stub/phrasebook", "phraseCd=P0&languageCd=ko&phrase=좋은 아침");
        AppRun.services(ChatService.class);
        ChatMessageActivityV2 room = ChatRoomTest.openChatWith(AppRun.main(), "Bea", bea);
        downloaded(room.getApplicationContext(), "Good morning", "Thank you");

        // A category's phrases, as the phrase book's category list opens them.
        PhraseBookDetailActivity greetings = AppRun.open(new Intent(room, PhraseBookDetailActivity.class)
                .putExtra("categoryCd", "S1").putExtra("languageCd", "en").putExtra("targetLanguageCd", "ko"));
        // Waits until the second phrase is laid out in the list too, so the category is known to
        // list both phrases before one is favourited.
        Screens.row((ListView) greetings.findViewById(R.id.phrase_list), "Thank you");
        opened(greetings, "Good morning", "좋은 아침").findViewById(R.id.btn_phrase_detail_favorite).performClick();

        PhraseBookDetailActivity search = AppRun.open(new Intent(room, PhraseBookDetailActivity.class)
                .putExtra("isSearch", true).putExtra("word", "morn").putExtra("targetLanguageCd", "ko"));
        Screens.row((ListView) search.findViewById(R.id.phrase_list), "Good morning");
        // Of the two stored phrases, only the first contains morn, and the search list must hold
        // exactly that one row.
        assertEquals(1, ((ListView) search.findViewById(R.id.phrase_list)).getCount());

        // The options item with id Menu.FIRST + 4 starts the screen used here as the favourites
        // list; its single row is the one phrase favourited above.
        shadowOf(room).clickMenuItem(Menu.FIRST + 4);
        PhraseBookDetailActivity favourites = AppRun.runUntil(room, PhraseBookDetailActivity.class);
        assertEquals(1, ((ListView) favourites.findViewById(R.id.phrase_list)).getCount());
        opened(favourites, "Good morning", "좋은 아침").findViewById(R.id.phrase_select).performClick();
        // The chosen phrase's result is handed to the room explicitly, because under Robolectric a
        // finished activity's result does not reach its caller on its own.
        shadowOf(room).receiveResult(new Intent(room, PhraseBookDetailActivity.class),
                shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
        assertEquals("좋은 아침", ((EditText) room.findViewById(R.id.chat_edit_message)).getText().toString());
    }
}
