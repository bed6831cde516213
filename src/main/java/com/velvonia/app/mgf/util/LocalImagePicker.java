/*
 * Lets an activity or fragment obtain an image from a content picker or from the camera and
 * returns it as a local JPEG file. pickImage or cameraCapture starts the external activity with
 * its request code, and the host must forward onActivityResult to handleResult, which dispatches
 * by that code. Both result paths decode the image on a background thread and write a downscaled
 * copy into the app files directory under the cache path. They then dismiss the shared progress
 * dialog and call the listener on the UI thread with the file or null. The camera path depends on
 * mTempCameraImageFile set by cameraCapture, so it only works for results from that same instance.
 */
package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.velvonia.app.mgf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LocalImagePicker {

    private static final String TAG = "LocalImagePicker";

    /**
     * handleResult ignores any request code other than these two, so a host can pass all of its
     * results through.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 10100;
    private static final int REQUEST_CODE_CAMERA = 10200;

    /**
     * Resolved as a child of the files directory or the external cache directory; java.io.File
     * places it under that parent despite the leading slash.
     */
    public static final String DEFAULT_CACHE_DIR = "/cache/pickimage/";

    private Activity mActivity;

    private File mTempCameraImageFile;
    private ProgressDialog mProgressDlg;
    private String mCacheDirPath;


    /**
     * A null cache path falls back to DEFAULT_CACHE_DIR. With isClearCashe the directory is
     * emptied asynchronously, so the clear may still be running when the first pick starts.
     */
    public LocalImagePicker(Activity activity, String cacheDirPath, boolean isClearCashe) {
        mActivity = activity;
        mProgressDlg = new ProgressDialog(activity);
        mCacheDirPath = cacheDirPath != null ? cacheDirPath : DEFAULT_CACHE_DIR;

        if (isClearCashe) {
            clearCacheDir();
        }
    }

    public String getCacheDirPath() {
        return mCacheDirPath;
    }

    public void clearCacheDir() {
        // Runs off the UI thread. Only direct children are deleted, and the folder delete fails
        // quietly if anything remains. The camera folder in the external cache is not touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File filesDir = mActivity.getFilesDir();
                File cacheDir = new File(filesDir, mCacheDirPath);
                if (!cacheDir.exists()) {
                    return;
                }

                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File child : files) {
                        child.delete();
                    }
                }
                cacheDir.delete();
            }
        }).start();
    }

    public interface OnImagePickedListener {
        void onImagePicked(File imageFile);
    }

    public void pickImage() {
        pickImage(null);
    }
    public void pickImage(Fragment fragment) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the chooser to sources whose URI can be opened as a stream,
        // which getDrawableFromUri needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (fragment != null) {
            // Starting through the fragment routes the result to that fragment's onActivityResult,
            // which must then call handleResult.
            fragment.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } else {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
    }

    public void cameraCapture() {
        cameraCapture(null);
    }
    public void cameraCapture(Fragment fragment) {
        // Each failed check shows a toast and returns without starting an activity or creating a
        // file.
        if (!hasCamera()) {
            Toast.makeText(mActivity, R.string.not_found_camera, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!hasDefaultCameraApp()) {
            Toast.makeText(mActivity, R.string.not_found_camera_app, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cameraFolder = mActivity.getExternalCacheDir();
        if (cameraFolder == null) {
            Toast.makeText(mActivity, R.string.image_save_failed_storage, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        cameraFolder = new File(cameraFolder, mCacheDirPath);
        if (!cameraFolder.exists()) {
            cameraFolder.mkdirs();
        }
        // The camera writes into this empty file, and it is kept so that handleCameraCaptureResult
        // can read it later.
        mTempCameraImageFile = createTempImageFile(cameraFolder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri imageUri = FileProvider.getUriForFile(mActivity, "com.velvonia.app.mgf.fileprovider", mTempCameraImageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCameraImageFile));
        }

        intent.putExtra("return-data", true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
            mActivity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    private static boolean deleteFile(File file) {
        // A null or absent file counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }

        return file.delete();
    }

    public static File createTempImageFile(File folder) {

        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name uses a random number from 0 to 99999, so Math.random() of 0.123456 gives
        // image12345.jpg. If the name is taken, the method recurses to draw a new one.
        final File file = new File(folder,
                "image" + (int) (Math.random() * 100000) + ".jpg");
        if ((file != null) && file.exists()) {
            return createTempImageFile(folder);
        }
        // A failed create is only logged, so the returned file may not exist on disk.
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Same naming and retry as createTempImageFile, with a .gif suffix.
     */
    public static File createTempImageFileGif(File folder) {

        if (!folder.exists()) {
            folder.mkdirs();
        }
        final File file = new File(folder,
                "image" + (int) (Math.random() * 100000) + ".gif");
        if ((file != null) && file.exists()) {
            return createTempImageFileGif(folder);
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public File handleResult(int requestCode, int resultCode, Intent data, OnImagePickedListener listener) {

        // Cancelled results and unknown request codes do nothing, and the listener is not called.
        // The picked file arrives through the listener; this method returns null.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                handlePickImageResult(data, listener);

            } else if (requestCode == REQUEST_CODE_CAMERA) {
                handleCameraCaptureResult(data, listener);
            }
        }
        return null;
    }

    private Drawable getDrawableFromUri(Uri uri) {
        String scheme = uri.getScheme();
        // content and file URIs are read through the ContentResolver, and the stream is closed in
        // finally. Any other scheme is handed to Drawable.createFromPath as a path string.
        // Failures are logged and give null.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            InputStream is = null;
            try {
                is = mActivity.getContentResolver().openInputStream(uri);
                return new BitmapDrawable(mActivity.getResources(), Bitmaps.getBitmap(is));
            } catch (Exception e) {
                Log.w(TAG, "Unable to open content: " + uri, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to close content: " + uri, e);
                    }
                }
            }
        } else {
            return Drawable.createFromPath(uri.toString());
        }

        return null;
    }

    // Saves the drawable as JPEG, scaled down to at most 1400px wide / 2200px high
    private void convertDrawableToFile(String filename, Drawable drawable){
        // The caller must pass a BitmapDrawable. If opening the stream fails, out is still null,
        // so close throws in the finally block and saved becomes false. Any failure deletes the
        // partly written file, which is how callers detect it.
        BitmapDrawable bd = (BitmapDrawable) drawable;
        FileOutputStream out = null;
        boolean saved = false;
        try{
            out = new FileOutputStream(filename);
            Bitmap bm = bd.getBitmap();
            int originWidth = bm.getWidth();
            int originHeight = bm.getHeight();
            int width = originWidth;
            int height = originHeight;
            // The height limit is applied to the size left by the width limit. For example,
            // 2800x1400 becomes 1400x700.
            if(originWidth > 1400) {
                width = 1400;
                float ratio = width/(float)originWidth;
                height = (int)(originHeight * ratio);
            }
            // Example: 1000x3000 skips the width step. The ratio is then 2200/3000, giving
            // 733x2200.
            if(height > 2200) {
                float ratio = 2200/(float)height;
                height = 2200;
                width = (int)(width * ratio);
            }
            // An image within both limits is compressed as it is, without making a scaled copy.
            if(width == originWidth && height == originHeight) {
                saved = bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                Bitmap resized = Bitmap.createScaledBitmap(bm, width, height, true);
                saved = resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try {
                out.close();
            } catch(Exception e) {
                saved = false;
                e.printStackTrace();
            }
            if (!saved) {
                new File(filename).delete();
            }
        }
    }

    public void handlePickImageResult(Intent data, final OnImagePickedListener listener) {
        // data must be non-null here. When it carries no URI, the EXTRA_OUTPUT extra is tried
        // instead.
        Uri localImageUri = data.getData();
        if (localImageUri == null) {
            localImageUri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }

        if (localImageUri != null) {
            showLoadingDlg(true);

            final Uri uri = localImageUri;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File filesDir = mActivity.getFilesDir();
                    final File cacheDir = new File(filesDir, mCacheDirPath);
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // The target file is created before decoding, so it exists in the cache even
                    // when decoding then fails.
                    final File imageFile = createTempImageFile(cacheDir);

                    final Drawable drawable = getDrawableFromUri(uri);
                    if (drawable != null && ((BitmapDrawable) drawable).getBitmap() != null) {
                        convertDrawableToFile(imageFile.getAbsolutePath(), drawable);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDlg(false);
                                // convertDrawableToFile deletes its output on failure, so whether
                                // the file exists tells success apart from failure.
                                if (listener != null) listener.onImagePicked(imageFile.exists() ? imageFile : null);
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingDlg(false);
                                if (listener != null) listener.onImagePicked(null);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Without a URI only a toast is shown, and the listener is not called.
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void handleCameraCaptureResult(Intent data, final OnImagePickedListener listener) {
        // Covers a result that reaches an instance which never ran cameraCapture.
        if (mTempCameraImageFile == null) {
            if (listener != null) listener.onImagePicked(null);
            return;
        }

        // The result Intent is not read, because the camera wrote straight into the file given as
        // EXTRA_OUTPUT. A plain file URI works here because this process reads the file itself.
        final Uri uri = Uri.fromFile(mTempCameraImageFile);

        showLoadingDlg(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File filesDir = mActivity.getFilesDir();
                File cacheDir = new File(filesDir, mCacheDirPath);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                final File imageFile = createTempImageFile(cacheDir);

                final Drawable drawable = getDrawableFromUri(uri);
                // A null drawable makes convertDrawableToFile throw inside its try block. The
                // output is then deleted, so the listener receives null.
                convertDrawableToFile(imageFile.getAbsolutePath(), drawable);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDlg(false);
                        if (listener != null) listener.onImagePicked(imageFile.exists() ? imageFile : null);
                    }
                });
            }
        }).start();
    }

    private void showLoadingDlg(boolean isShow) {
        // The same dialog serves both result paths. show and dismiss must run on the UI thread,
        // which is why the worker threads post back before hiding it.
        mProgressDlg.setMessage(mActivity.getString(R.string.loading));

        if (isShow) {
            mProgressDlg.show();
        } else {
            mProgressDlg.dismiss();
        }
    }

    private boolean hasCamera() {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean hasDefaultCameraApp() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which are the ones
        // an implicit startActivityForResult can reach.
        final List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
