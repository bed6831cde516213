package com.velvonia.app.mgf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that fades each newly arrived bitmap in.
 */
public class FadeInNetworkImageView extends NetworkImageView {
    private static final int FADE_IN_TIME_MS = 250;

    private Bitmap mBitmap;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        boolean changed = bm != null && bm != mBitmap;
        mBitmap = bm;
        super.setImageBitmap(bm);
        // The view's alpha is animated rather than the drawable, so getDrawable() stays a
        // BitmapDrawable.
        if (changed) {
            animate().cancel();
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_TIME_MS);
        }
    }
}
