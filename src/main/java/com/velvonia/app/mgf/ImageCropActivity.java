/*
 * Lets the user crop and rotate an image file and writes the crop to a second file, whose paths
 * arrive as intent extras. onCreate reads the extras, configures the crop view and loads the input
 * bitmap. The OK button leads to sendResult, which crops and saves on a worker thread and then
 * returns the output path to the caller on the UI thread. Cancel and the toolbar back arrow finish
 * without sending the output.
 */
package com.velvonia.app.mgf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvonia.app.mgf.util.Bitmaps;
import com.edmodo.cropper.CropImageView;

import java.io.File;

public class ImageCropActivity extends TalkActionBarActivity
        implements View.OnClickListener {

    /**
     * Keys shared with the caller: onCreate reads them as extras, and sendResult writes both path
     * keys back into the result intent.
     */
    public static final String KEY_EXTRA_FIX_ASPECT_RATIO =
            "fix_aspect_ratio";
    public static final String KEY_EXTRA_ASPECT_X = "aspectX";
    public static final String KEY_EXTRA_ASPECT_Y = "aspectY";
    public static final String KEY_EXTRA_INPUT_IMAGE_PATH =
            "image_input_file_path";
    public static final String KEY_EXTRA_OUTPUT_IMAGE_PATH =
            "image_output_file_path";

    private CropImageView mCropView;
    private ProgressDialog mProgressDlg;

    private String mInputPath;
    private String mOutputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_image_crop);


        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        Intent intent = getIntent();
        mInputPath = intent.getStringExtra(KEY_EXTRA_INPUT_IMAGE_PATH);
        mOutputPath = intent.getStringExtra(KEY_EXTRA_OUTPUT_IMAGE_PATH);
        boolean fixAspectRatio =
                intent.getBooleanExtra(KEY_EXTRA_FIX_ASPECT_RATIO, false);

        // Both paths are required, so a missing extra aborts creation before any view is set up.
        if (mInputPath == null || mOutputPath == null) {
            throw new IllegalStateException(
                    "input/output path cannot be null");
        }

        mProgressDlg = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the dialog while the worker thread is still
        // cropping and saving.
        mProgressDlg.setCancelable(false);

        mCropView = (CropImageView) findViewById(R.id.crop);
        // Each side defaults to 1, giving a square 1:1 ratio, which is enforced only when the
        // fixed-ratio flag is true.
        mCropView.setAspectRatio(
                intent.getIntExtra(KEY_EXTRA_ASPECT_X, 1),
                intent.getIntExtra(KEY_EXTRA_ASPECT_Y, 1)
        );
        mCropView.setFixedAspectRatio(fixAspectRatio);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_rotate).setOnClickListener(this);

        // Runs after the aspect ratio is configured, so the bitmap is shown under those settings.
        initCropView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow finishes without calling setResult here.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initCropView() {
        // Decodes the file at the input path and shows it in the crop view for editing.
        Bitmap bitmap = Bitmaps.getBitmap(new File(mInputPath));
        mCropView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_ok:
                sendResult();
                break;

            case R.id.btn_rotate:
                // Each press rotates by 90 degrees, so four presses bring the image back to its
                // starting orientation.
                mCropView.rotateImage(90);
                break;
        }
    }

    private void sendResult() {
        showLoadingDlg(true);

        // Cropping and saving run off the UI thread; the dialog dismissal, setResult and finish
        // are posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = mCropView.getCroppedImage();
                // With no cropped bitmap, the dialog is closed and the activity finishes without a
                // result intent.
                if (bitmap == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoadingDlg(false);
                            finish();
                        }
                    });
                    return;
                }
                // Saves as JPEG at quality 100.
                Bitmaps.saveBitmapAsFile(
                        bitmap, mOutputPath, Bitmap.CompressFormat.JPEG, 100, true);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDlg(false);

                        // The caller gets the output file as a file Uri in the data field, plus
                        // both paths as extras under the same keys it sent.
                        Intent result = new Intent();
                        result.setData(Uri.fromFile(new File(mOutputPath)));
                        result.putExtra(KEY_EXTRA_INPUT_IMAGE_PATH, mInputPath);
                        result.putExtra(KEY_EXTRA_OUTPUT_IMAGE_PATH, mOutputPath);

                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }).start();
    }

    private void showLoadingDlg(boolean goOn) {
        // The message is reset on every call; true shows the dialog and false dismisses it.
        mProgressDlg.setMessage(getString(R.string.loading));
        if (goOn) {
            mProgressDlg.show();
        } else {
            mProgressDlg.dismiss();
        }
    }
}
