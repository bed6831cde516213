/*
 * Loads, caches and stores gift images by gift key and wraps them in drawables sized for display.
 * init must run first, because it sets the static density, the on-disk gift directory and the
 * LruBitmapCache that the other methods read. Lookups try the memory cache, then the file in the
 * gift directory, then an HTTP download that fills both the cache and the file. setGiftImage and
 * the callback form of getGiftDrawable do the local lookup on the calling thread. On a miss they
 * download on a new thread and hand the result back through a Handler.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.LruBitmapCache;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Gifts {

    /**
     * Edge length in dp, multiplied by the display density in bitmapToDrawable. For example,
     * density 2.0 gives 144-pixel bounds, and density 1.33 gives 95.76, which the int cast
     * truncates to 95.
     */
    private static final int GIF_SIZE = 72;
    private static final String FORMAT_URL_GIFT = "http://cdn.talkservice.example/gift/image/%s";
    private static float density;
    private static File giftDir;
    private static LruBitmapCache bitmapCache;

    public static void init(Context context) {
        init(context, null);
    }

    /**
     * Calling init again replaces the cache, so every bitmap held in memory is dropped, while
     * files already in the gift directory stay.
     */
    public static void init(Context context, Runnable onInitialzeComplete) {
        density = context.getResources().getDisplayMetrics().density;
        giftDir = new File(context.getFilesDir(), "/gifts");
        giftDir.mkdirs();

        bitmapCache = new LruBitmapCache(context);
    }

    /**
     * Each call wraps the shared bitmap in a new drawable with fixed square bounds, so the size is
     * set wherever the drawable is drawn from its bounds.
     */
    private static Drawable bitmapToDrawable(Context context, Bitmap b) {
        BitmapDrawable d = new BitmapDrawable(context.getResources(), b);
        d.setBounds(0, 0, (int) (GIF_SIZE * density), (int) (GIF_SIZE * density));
        d.setDither(true);
        d.setAntiAlias(true);
        return d;
    }

    /**
     * Never touches the network. Returns null for a null key, a missing or zero-length file, an
     * undecodable file or any exception. A recycled cached bitmap counts as a miss: it is reloaded
     * from the file and put back under the same key.
     */
    public static Drawable getGiftDrawableFromFile(Context context, String giftKey) {
        if (giftKey == null) {
            return null;
        }

        File giftFile = new File(giftDir, giftKey);
        try {
            Bitmap bitmap = bitmapCache.getBitmap(giftKey);
            if (bitmap == null || bitmap.isRecycled()) {
                if (!giftFile.exists() || giftFile.length() == 0) {
                    return null;
                }

                bitmap = Bitmaps.getBitmap(giftFile);
                if (bitmap == null) {
                    return null;
                }

                bitmapCache.put(giftKey, bitmap);
            }

            return bitmapToDrawable(context, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Drawable getGiftDrawableFromServer(Context context, String giftKey) {
        Drawable drawable = null;
        HttpURLConnection con = null;
        try {
            // The connection blocks, so this must run off the main thread, as the Handler-based
            // methods below arrange.
            con = (HttpURLConnection) new URL(String.format(FORMAT_URL_GIFT, giftKey)).openConnection();

            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setUseCaches(true);
            // Starts the query
            InputStream is = con.getInputStream();

            Bitmap bitmap = Bitmaps.getBitmap(is);
            is.close();
            if (bitmap == null) {
                // An undecodable body is turned into an exception so it takes the catch path and
                // returns null without caching or saving anything.
                throw new IllegalStateException("cannot load gift bitmap");
            }

            // Filling both the cache and the file lets the next getGiftDrawableFromFile call
            // succeed without downloading again.
            bitmapCache.put(giftKey, bitmap);
            saveGift(giftKey, bitmap);

            drawable = bitmapToDrawable(context, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so the connection is disconnected on
            // success and failure alike.
            return null;
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return drawable;
    }

    /**
     * Fully synchronous: on a local miss it downloads on the calling thread.
     */
    public static Drawable getGiftDrawable(Context context, String giftKey) {
        Drawable drawable = getGiftDrawableFromFile(context, giftKey);
        if (drawable != null) {
            return drawable;
        }

        return getGiftDrawableFromServer(context, giftKey);
    }

    public static void saveGift(String giftKey, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // The file name is the key itself, matching the path getGiftDrawableFromFile reads. PNG is
        // lossless, so the quality value of 100 does not change the output.
        File file = new File(giftDir, giftKey);
        Bitmaps.saveBitmapAsFile(bitmap, file.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100, true);
    }

    public static void setGiftImage(final ImageView imageView, final String giftKey, final Runnable callback, final Context context) {
        // A local hit sets the image and runs the callback at once on the calling thread, with no
        // thread or Handler involved.
        Drawable d = getGiftDrawableFromFile(context, giftKey);
        if (d != null) {
            imageView.setImageDrawable(d);
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this method needs a thread with a
        // Looper, usually the main thread. handleMessage then runs there, where touching the
        // ImageView is allowed.
        final Handler callbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // After a failed download msg.obj is null, so the image is cleared and the
                    // callback still runs.
                    imageView.setImageDrawable((Drawable) msg.obj);
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                    // ignored..
                    e.printStackTrace();
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = getGiftDrawableFromServer(context, giftKey);

                Message msg = new Message();
                msg.obj = drawable;
                callbackHandler.sendMessage(msg);
            }
        }).start();
    }

    public static void setBitmapCache(String giftKey, Bitmap bitmap) {
        bitmapCache.putBitmap(giftKey, bitmap);
    }

    /**
     * Follows the same flow as setGiftImage but hands the drawable to the caller, passing null
     * when the download fails. With a null callback the download still runs and still fills the
     * cache and the file.
     */
    public static void getGiftDrawable(final String giftKey, final IGiftDrawableCallback callback, final Context context) {
        final Drawable drawable = getGiftDrawableFromFile(context, giftKey);
        if (drawable != null) {
            if (callback != null) {
                callback.onLoadDrawable(drawable);
            }
        } else {
            final Handler callbackHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        if (callback != null) {
                            callback.onLoadDrawable((Drawable) msg.obj);
                        }
                    } catch (Exception e) {
                        // ignored..
                        e.printStackTrace();
                    }
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Drawable drawable = getGiftDrawableFromServer(context, giftKey);
                    Message msg = new Message();
                    msg.obj = drawable;
                    callbackHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    public static interface IGiftDrawableCallback {
        void onLoadDrawable(Drawable d);
    }
}
