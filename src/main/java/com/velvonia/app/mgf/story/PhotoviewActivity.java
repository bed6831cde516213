/*
 * Shows a swipeable pager of photos, given either as web URLs or as local file paths, and can save
 * the current one to external storage. onCreate decodes a JSON array of paths from the intent and
 * gives it to PhotoPagerAdapter, which loads each page through the app's shared Volley ImageLoader
 * or straight from disk. The download button saves the current page after a storage permission
 * check: remote images are re-encoded as JPEG, and local files are copied byte for byte. Both save
 * paths do their file work on a background thread, return to the UI thread to close the progress
 * dialog, and then ask the media scanner to index the result.
 */
package com.velvonia.app.mgf.story;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhotoviewActivity extends TalkActionBarActivity implements View.OnClickListener {
	private static final String IS_LOCKED_ARG = "isLocked";

	private ViewPager mViewPager;
	/**
	 * Paths in pager order; index i is page i, which is how the download button finds the current
	 * photo's source.
	 */
	private List<String> mImagePathList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoview);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Without the jsonPaths extra there is nothing to show, so the activity reports an error
		// and finishes before it builds the pager.
		String jsonPaths = getIntent().getStringExtra("jsonPaths");
		if (jsonPaths == null) {
			Toast.makeText(PhotoviewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mImagePathList = new Gson().fromJson(jsonPaths, new TypeToken<ArrayList<String>>() {}.getType());

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new PhotoPagerAdapter(this, mImagePathList));
		findViewById(R.id.btn_image_download_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_image_download_photo: {

				// The path is captured before the permission prompt, so the save uses the page
				// that was showing when the button was tapped.
				final String uri = mImagePathList.get(mViewPager.getCurrentItem());
				PermissionChecker permissionChecker = PermissionChecker.getInstance();
				// Both read and write storage permissions are requested, and savePhoto runs only
				// from the granted callback; a denial is just logged.
				permissionChecker.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				permissionChecker.setMessage(getString(R.string.permission_denied_external_storage));
				permissionChecker.setListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						Log.d("Permission", "onPermissionGranted");
						savePhoto(uri);
					}

					@Override
					public void onPermissionDenied(ArrayList<String> list) {
						Log.d("Permission", "onPermissionDenied, list=" + list.toString());
					}
				});
				permissionChecker.checkPermissions(PhotoviewActivity.this);
				break;
			}

		}
	}

	/**
	 * Chooses a save strategy by the path's prefix. Either way, the progress dialog is dismissed
	 * on the UI thread on every success and failure path.
	 */
	private void savePhoto(final String uri) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(PhotoviewActivity.this, R.string.external_story_error, Toast.LENGTH_LONG).show();
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(PhotoviewActivity.this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();

		// Paths starting with http are fetched through the shared image loader, so a photo already
		// shown in the pager can come from its cache.
		if (uri.startsWith("http")) {

			((TalkApp) getApplication()).getImageLoader().get(uri, new ImageLoader.ImageListener() {

				@Override
				public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
					// An uncached image first arrives without a bitmap; wait for the real one
					if (response.getBitmap() == null) {
						return;
					}

					// Compressing and writing happen off the main thread; all UI updates are
					// posted back with runOnUiThread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Files are written to a fixed folder at the root of external storage,
							// which is created on the first save; if it cannot be created, the
							// save stops with a storage error.
							File dir = new File(Environment.getExternalStorageDirectory(), "Anygram");
							if (!dir.exists()) {
								if (!dir.mkdirs()) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
											Toast.makeText(PhotoviewActivity.this, R.string.image_save_failed_storage, Toast
													.LENGTH_LONG)
													.show();
										}
									});
									return;
								}
							}

							File file = LocalImagePicker.createTempImageFile(dir);
							// The JPEG quality is 100, and galleryAddPic is handed whatever File
							// saveBitmapAsFile returns.
							final File resultFile = Bitmaps.saveBitmapAsFile(response.getBitmap(), file.getAbsolutePath(), Bitmap.CompressFormat
									.JPEG, 100, true);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									galleryAddPic(resultFile);
									Toast.makeText(PhotoviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
								}
							});
						}

					}).start();

				}

				@Override
				public void onErrorResponse(VolleyError error) {
					progressDialog.dismiss();
					Toast.makeText(PhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}

			});

		} else {

			new Thread(new Runnable() {
				@Override
				public void run() {
					File dir = new File(Environment.getExternalStorageDirectory(), "Anygram");
					if (!dir.exists()) {
						if (!dir.mkdirs()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(PhotoviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
					}

					// A new temporary file is created in the same folder, and the local source is
					// copied into it unchanged.
					final File resultFile = LocalImagePicker.createTempImageFile(dir);
					try (FileInputStream inputStream = new FileInputStream(new File(uri));
						 FileOutputStream outputStream = new FileOutputStream(resultFile)) {
						ByteStreams.copy(inputStream, outputStream);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed copy deletes the partly written file so that no broken image is
						// left for the gallery to index.
						resultFile.delete();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								Toast.makeText(PhotoviewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
							}
						});
						return;
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							galleryAddPic(resultFile);
							Toast.makeText(PhotoviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
						}
					});
				}

			}).start();
		}
	}

	/**
	 * Registers the saved file with the media store in two ways: a direct MediaScannerConnection
	 * scan and an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast.
	 */
	private void galleryAddPic(File file) {
		MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);

		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(file));
		sendBroadcast(mediaScanIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setTitle(R.string.photo);
		ab.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Result code 53 is set before finish so that the caller receives it.
				setResult(53);
				finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// setResult has to come before super.onBackPressed, because finishing delivers whatever
		// result is set at that moment.
		setResult(53);
		super.onBackPressed();
		finish();
	}

	/**
	 * Creates one page per path on demand and loads its image into a zoomable PhotoView, with a
	 * spinner shown until the image is ready.
	 */
	private static class PhotoPagerAdapter extends PagerAdapter {
		private List<String> mPaths;
		private Context mContext;
		private ImageLoader mImageLoader;

		public PhotoPagerAdapter(Context context, List<String> photos) {
			mContext = context;
			mPaths = photos;
			// The context must be an Activity, because the shared image loader is reached through
			// its TalkApp application.
			mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
		}

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {

			View childView = LayoutInflater.from(mContext).inflate(R.layout.progress_photo_view, null);
			final PhotoView photoView = ((PhotoView) childView.findViewById(R.id.photo));
			photoView.setVisibility(View.GONE);
			// Each page's PhotoView is tagged photo plus its index, so page 2's view can be found
			// by the tag photo2.
			photoView.setTag("photo" + position);

			final ProgressBar progressBar = (ProgressBar) childView.findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);

			loadImage(mPaths.get(position), photoView, progressBar);

			// The page view itself is returned as the page key, which is why isViewFromObject
			// compares by identity and destroyItem removes that object.
			container.addView(childView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return childView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Remote paths load asynchronously and reveal the view once a bitmap arrives; local paths
		 * are decoded on the calling thread right away.
		 */
		private void loadImage(final String path, final PhotoView imgView, final ProgressBar prog) {
			if (path.startsWith("http")) {
				mImageLoader.get(path, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// For an image not in cache, Volley's ImageLoader can call this twice, the
						// first time with a null bitmap; the spinner stays until the image arrives.
						if (response.getBitmap() == null)
							return;
						imgView.setImageBitmap(response.getBitmap());
						imgView.setVisibility(View.VISIBLE);
						prog.setVisibility(View.GONE);

					}

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						// On a load error the view is still made visible and the spinner removed,
						// so the page stops showing progress.
						imgView.setVisibility(View.VISIBLE);
						prog.setVisibility(View.GONE);
					}
				});

			} else {
				imgView.setImageBitmap(Bitmaps.getBitmap(new File(path)));
				imgView.setVisibility(View.VISIBLE);
				prog.setVisibility(View.GONE);
			}

		}
	}

}
