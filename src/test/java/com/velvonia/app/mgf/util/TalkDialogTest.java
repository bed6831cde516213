/*
 * Checks the TalkDialog builder under Robolectric on a plain Activity. The first test checks that
 * a button's listener runs while the dialog is still showing and that the dialog then closes; the
 * second checks that unused title and button areas are hidden.
 */
package com.velvonia.app.mgf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velvonia.app.mgf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkDialogTest {

    @Test
    public void buttonRunsItsListenerWhileOpenThenCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] openDuringListener = {false};
        // The array lets the listener read the dialog, which is stored only after show returns; by
        // click time it is set.
        final TalkDialog[] shown = new TalkDialog[1];
        shown[0] = new TalkDialog.Builder(activity)
                .setTitle("Title")
                .setMessage("Body")
                .setPositiveButton("OK", (dialog, which) -> openDuringListener[0] = shown[0].isShowing())
                .show();

        assertEquals("Body", ((TextView) shown[0].findViewById(R.id.message)).getText().toString());
        // Only a positive button was set, so the negative one is hidden.
        assertEquals(View.GONE, shown[0].findViewById(R.id.negativeButton).getVisibility());
        shown[0].findViewById(R.id.positiveButton).performClick();

        assertTrue(openDuringListener[0]);
        assertFalse(shown[0].isShowing());
    }

    @Test
    public void noTitleHidesTitleArea() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TalkDialog dialog = new TalkDialog.Builder(activity).setMessage("Body").show();

        assertEquals(View.GONE, dialog.findViewById(R.id.title_container).getVisibility());
        // With no buttons set, the whole button row is hidden as well.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_container).getVisibility());
    }
}
