/*
 * Tests the drawer translator for a signed-in account that has 5 points and 99 earlier
 * translations already stored in TranslatorDb. An empty translate shows a toast; a real one shows
 * the stub's result, costs points and is written to the history, which stays at 99 entries.
 */
package com.velvonia.app.mgf.exchange;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TranslatorActivity;
import com.velvonia.app.mgf.data.TransHistory;
import com.velvonia.app.mgf.util.TranslatorDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    @Test
    public void drawerTranslatorTranslatesFromNativeToPracticeLanguage() throws Exception {
        long me = AppRun.signIn("tr1@example.com", "secret1", "Mina").userId;
        // A non-member's translation costs points (billing answers unpaid: points were earned earlier).
        Ex.points(me, 5);
        // 99 translations made earlier today: the history keeps 99, so the next one drops only the oldest.
        TranslatorDb db = new TranslatorDb(RuntimeEnvironment.getApplication());
        // The rows go in before the translator screen opens, so they are already on the device
        // when it starts.
        for (int i = 0; i < 99; i++) {
            TransHistory earlier = new TransHistory();
            earlier.src_code = "en";
            earlier.src_result = "Line " + i;
            earlier.target_code = "ko";
            earlier.target_result = "[ko] Line " + i;
            db.insert(earlier);
        }
        MainActivity main = AppRun.main();
        main.findViewById(R.id.navi_translator).performClick();
        TranslatorActivity translator = AppRun.runUntil(main, TranslatorActivity.class);
        TextView result = translator.findViewById(R.id.translator_result);

        translator.findViewById(R.id.translator_translate).performClick();
        // Translating with empty input gives the no_content_to_translate toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_content_to_translate), Ex.toast());

        ((EditText) translator.findViewById(R.id.translator_input)).setText("Good morning");
        translator.findViewById(R.id.translator_translate).performClick();
        AppRun.idleUntil(result::isShown);
        assertEquals("[ko] Good morning", result.getText().toString());
        // The balance goes from 5 to 3, so one translation costs 2 points.
        assertEquals("3", AppRun.post(Ex.HOST + "/user/point", "{}"));
        List<TransHistory> kept = db.getAll();
        assertEquals(99, kept.size());
        assertEquals("Good morning", kept.get(0).src_result);
        assertEquals("Line 1", kept.get(98).src_result);
    }
}
