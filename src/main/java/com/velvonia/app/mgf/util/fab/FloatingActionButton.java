/*
 * Gives an image button a default round look built in code: unless the layout tag itself sets
 * android:background, the button gets an oval filled with the theme's colorAccent, and on API 21
 * and later a shadow. All three constructors end in init, so the default applies however the view
 * is created.
 */
package com.velvonia.app.mgf.util.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round image button floating over a list. Without a background from the layout it gets an
 * oval in the theme's accent colour.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Only attributes written on the layout tag are seen here, so a background that comes from
        // a style is replaced by the oval. With no attrs, as when built from code, the oval is
        // always applied.
        if (attrs != null && attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") != null) {
            return;
        }
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(getAccentColor());
        setBackground(oval);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Converts 6 dp to pixels: at density 2.0 this is 12 px.
            setElevation(6 * getResources().getDisplayMetrics().density);
        }
    }

    private int getAccentColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            // Dark gray is the fallback when the theme defines no accent colour.
            return a.getColor(0, Color.DKGRAY);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            a.recycle();
        }
    }
}
