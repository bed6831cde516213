package com.velvonia.app.mgf.story;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what an activity's screen shows. */
public final class Screen {
    private Screen() {
    }

    /** The texts of every shown TextView under the view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    public static boolean shows(Activity a, String text) {
        for (String t : texts(a)) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The first shown view under the root of the type whose text holds the given text. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The items of the first list under the view, as its adapter holds them (headers and footers left out). */
    public static List<Object> items(View v) {
        List<Object> out = new ArrayList<>();
        android.widget.ListView list = find(v, android.widget.ListView.class);
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** The row the first list under the view shows for its n-th item, as the list would lay it out. */
    public static View row(View v, int n) {
        android.widget.ListView list = find(v, android.widget.ListView.class);
        int seen = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null && seen++ == n) {
                View row = list.getAdapter().getView(i, null, list);
                row.measure(0, 0);
                return row;
            }
        }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first view with the id under the root, shown or not. */
    public static View findById(View v, int id) {
        return v.findViewById(id);
    }

    /** Presses back until the screen closes (a first press may close a panel). */
    public static void back(Activity a) {
        for (int i = 0; i < 3 && !a.isFinishing(); i++) {
            a.onBackPressed();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
