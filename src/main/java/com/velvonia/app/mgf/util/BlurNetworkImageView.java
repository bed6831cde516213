package com.velvonia.app.mgf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that blurs every bitmap it shows while the blur radius is above 0. The bitmap
 * is scaled down before a box blur, so large radii stay cheap; the original is never changed.
 */
public class BlurNetworkImageView extends NetworkImageView {
    /**
     * Radius in pixels applied at the reduced size; the scale is chosen so that this covers the
     * requested radius at full size.
     */
    private static final int SMALL_RADIUS = 4;

    private int mBlurRadius = 0;
    private Bitmap mOriginal;

    public BlurNetworkImageView(Context context) {
        super(context);
    }

    public BlurNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBlurRadius(int radius) {
        if (radius == mBlurRadius) {
            return;
        }
        mBlurRadius = Math.max(0, radius);
        if (mOriginal != null) {
            setImageBitmap(mOriginal);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mOriginal = bm;
        if (bm == null || mBlurRadius <= 0) {
            super.setImageBitmap(bm);
        } else {
            super.setImageBitmap(blur(bm, mBlurRadius));
        }
    }

    private static Bitmap blur(Bitmap source, int radius) {
        int scale = Math.max(1, radius / SMALL_RADIUS);
        int width = Math.max(1, source.getWidth() / scale);
        int height = Math.max(1, source.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int r = Math.min(SMALL_RADIUS, radius);
        // Three box passes come close to a gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, r, true);
            boxBlur(pixels, width, height, r, false);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One moving-average pass along rows (horizontal) or columns, with edges clamped.
     */
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        int window = radius * 2 + 1;

        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }

            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = line[clamp(i, length)];
                a += p >>> 24;
                rr += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }

            for (int i = 0; i < length; i++) {
                int value = ((a / window) << 24) | ((rr / window) << 16) | ((g / window) << 8) | (b / window);
                pixels[horizontal ? l * width + i : i * width + l] = value;

                int out = line[clamp(i - radius, length)];
                int in = line[clamp(i + radius + 1, length)];
                a += (in >>> 24) - (out >>> 24);
                rr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
