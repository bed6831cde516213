/*
 * Finds what a user would see on a screen: ListView rows that show a given text, and items of the
 * latest popup window. row lays the list out and polls until a match appears. shows and find walk
 * the view tree depth-first.
 */
package com.velvonia.app.mgf.chat;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;

import org.robolectric.RuntimeEnvironment;

/** What a user finds on a screen: a list row showing a text, an item of the popup menu. */
public final class Screens {
    private Screens() {
    }

    /** Lays the list out as a phone screen would and returns the first row showing the text. */
    public static View row(ListView list, String text) {
        // An array cell is used because the polling lambda cannot assign a local variable.
        View[] found = new View[1];
        AppRun.idleUntil(() -> {
            // A ListView creates its row views only during layout. So the list is measured and
            // laid out at a fixed 1080 by 1920 on every poll, and each repeat picks up rows the
            // adapter has added since.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * True when v or any descendant is a visible TextView whose text contains the given text. Only
     * the TextView's own visibility is checked, not its parents'.
     */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE
                && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly, visible
     * or not; returns null when none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the item of the popup menu that is showing. */
    public static void popupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View item = find(popup.getContentView(), title);
        // When no item's title matches exactly, the test fails with the title in the message.
        if (item == null) {
            throw new AssertionError("no popup item " + title);
        }
        item.performClick();
    }
}
