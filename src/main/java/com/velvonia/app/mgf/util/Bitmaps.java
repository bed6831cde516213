/*
 * Decodes images from streams or files into bitmaps no larger than MAX_DECODE_SIZE per side, and
 * writes bitmaps to files. The file overload opens and closes the stream and delegates to the
 * stream overload, which buffers all bytes so they can be decoded twice: first for bounds, then at
 * the sample size from getSampleSize.
 */
package com.velvonia.app.mgf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Bitmaps {
    private static final String TAG = "Bitmaps";

    /**
     * Larger images are subsampled by powers of two until both sides fit this size.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * Reads the stream to its end without closing it. Returns null when it cannot be read or
     * decoded.
     */
    public static Bitmap getBitmap(InputStream is) {
        if (is == null) {
            return null;
        }

        try {
            // The whole stream is buffered because the bounds pass and the decode pass each need
            // the bytes from the start.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // For bytes that are not an image the bounds stay -1, so the sample size is 1 and the
            // second decode returns null.
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | OutOfMemoryError e) {
            Log.w(TAG, "cannot decode stream", e);
            return null;
        }
    }

    public static Bitmap getBitmap(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // A missing or unreadable file throws FileNotFoundException, an IOException, and gives
            // null.
            return getBitmap(is);
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + file, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compresses the bitmap to path and returns that file, or null when writing fails. An existing
     * file is kept as it is unless overwrite is true. The bitmap is not recycled.
     */
    public static File saveBitmapAsFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality,
                                        boolean overwrite) {
        File file = new File(path);
        // An existing file is returned before the null check, so a null bitmap still yields the
        // old file when overwrite is false.
        if (file.exists() && !overwrite) {
            return file;
        }
        if (bitmap == null) {
            return null;
        }

        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress returns false when the bitmap cannot be written in that format; the method
            // then gives null.
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Log.w(TAG, "cannot save " + path, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static int getSampleSize(int width, int height) {
        int sampleSize = 1;
        // Example: 5000 x 3000 tries 1 (5000 too wide), 2 (2500 too wide), then 4 (1250 x 750),
        // returning 4.
        while (width / sampleSize > MAX_DECODE_SIZE || height / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
