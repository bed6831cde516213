package com.velvonia.app.mgf.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the exchange tests share: other phones' accounts, dialogs, list rows. */
final class Ex {
    private Ex() {
    }

    static final String HOST = "https://lb.service.example:9002";

    /** Signs an account in on the server as its own phone would: its later posts are its own. */
    static void as(String email) {
        AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
    }

    static long id(String accountJson) {
        return com.google.gson.JsonParser.parseString(accountJson).getAsJsonObject().get("userId").getAsLong();
    }

    /** Presses OK on the dialog that is shown. */
    static void ok() {
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveButton).performClick();
    }

    /** The text of every TextView under the view, joined. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }

    /** The row views the list's adapter makes, as the screen would lay them out. */
    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item == null) {
                continue;
            }
            b.append(texts(a.getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    /** Taps the first row whose texts hold the text. */
    static void tapRow(ListView list, String text) {
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) != null && texts(a.getView(i, null, list)).contains(text)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void finished(Activity a) {
        AppRun.idleUntil(a::isFinishing);
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Hands a finished activity's result to the one that started it, as the system would. */
    static void back(Activity caller, Activity finished) {
        finished(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Credits points to an account, as a purchase would. */
    static void points(long userId, int points) {
        AppRun.post(HOST + "/stub/points", "userId=" + userId + "&points=" + points);
    }

    /** The first row view whose texts hold the text. */
    static View row(ListView list, String text) {
        android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) != null) {
                View v = a.getView(i, null, list);
                if (texts(v).contains(text)) {
                    return v;
                }
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + rows(list));
    }
}
