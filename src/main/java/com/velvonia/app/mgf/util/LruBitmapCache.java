/*
 * Bitmaps are weighed by their byte count, so the limit from getCacheSize is a byte budget, and
 * least recently used entries are evicted once it is passed.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader, holding about three screens of ARGB_8888 pixels.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    private static int getCacheSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Four bytes per pixel: 1080x1920 gives 8,294,400 bytes per screen and a 24,883,200-byte
        // cache, while 320x480 (1,843,200 tripled) gets the 4,194,304-byte floor.
        int screenBytes = metrics.widthPixels * metrics.heightPixels * 4;
        return Math.max(screenBytes * 3, 4 * 1024 * 1024);
    }
}
