/*
 * Shows one guestbook GIF entry full screen, with comment count, like toggle, download and report
 * buttons. The activity starts from either a JSON account extra, which POSTs for that user's entry
 * list, or a JSON entry list extra used as is; both paths end in initForSingleImage, which fills
 * the counts and builds a Fresco controller that plays the GIF over its thumbnail. mStoryInfoList
 * and mPagePosition are the shared state that the click, result and back handlers read. Download
 * runs through a storage permission check, a point-price decision, an optional server charge in
 * pointValidate, and a background copy to external storage followed by a media scan. Like, comment
 * and back navigation keep the list entry's counts in step with the views and hand them back to
 * the caller as the activity result.
 */
package com.velvonia.app.mgf.guestbook;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocalImagePicker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements OnClickListener so initViews can register the activity itself on all four bottom
 * buttons, and onClick dispatches on the view id.
 */
public class GuestBookGifviewActivity extends TalkActionBarActivity implements View.OnClickListener {

	private static final String TAG             = "GuestBookGifviewActivity";
	/**
	 * Result code set by stroyDeleted when an image request returns HTTP 404, so the caller can
	 * drop the entry.
	 */
	public static final int RESULT_STORY_DELETE = 1004;

	/**
	 * loadPhotoInfo POSTs {"userId": n} here, and the reply is parsed as a JSON array of
	 * StorySummary.
	 */
	private static final String URL_PROFILE_STORY_LINK_INFO = "https://api.talk.example:9002/meetpeople/people/profilepic";
	/**
	 * Takes {"guestBookCd": n}; only the literal body "true" counts as a successful report.
	 */
	private static final String URL_REPORT                  = "https://api.talk.example:9002/mypage/guestbook/accuse/add";
	/**
	 * Charges points for a download: body "true" saves, "false" shows a network error, and any
	 * other body shows the not-enough-points dialog.
	 */
	private static final String URL_DOWNLOAD_POINT          = "https://api.talk.example:9002/point/picdown";

	/**
	 * Index into mStoryInfoList of the entry on screen; counts, likes and the popup use it, while
	 * ownership, report, charge and the saved file name read entry 0.
	 */
	protected int                 mPagePosition = 0;
	private ImageButton mDownload;
	protected TextView  mCommentCount;
	protected TextView  mLikeCount;
	private ProgressBar mProgress;
	private View        mInfoBar;
	private ProgressBar mProgLike;

	protected List<StorySummary> mStoryInfoList;
	protected ImageButton mWarning;
	private AccountStory mUser;
	/**
	 * True when launched with an entry list and false when loaded by account; decides whether
	 * onResume reloads and whether back and home return counts.
	 */
	private Boolean mIsFromStory;
	/**
	 * Drawee view that plays the GIF; it is hidden together with the info bar while the list
	 * loads.
	 */
	private SimpleDraweeView imageGif;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_story_gifview );

		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		if ( toolbar != null ) {
			setSupportActionBar( toolbar );
		}

		// Both extras are JSON strings; if both are present the account path wins because of the
		// else-if below.
		Intent intent  = getIntent();
		String user    = intent.getStringExtra( "jsonAccount" );
		String storys  = intent.getStringExtra( "jsonStory" );

		// With neither extra there is nothing to show, so the activity closes at once.
		if ( user == null && storys == null ) {
			Toast.makeText( this,  R.string.unknown_error, Toast.LENGTH_LONG ).show();
			finish();
			return;
		}

		// Views must be bound before either path, since loadPhotoInfo and initForSingleImage both
		// touch them.
		initViews();

		if ( user != null ) {
			// loadPhotoInfo only queues the request; the list and views are filled later in its
			// response callback.
			mUser = new Gson().fromJson( user, AccountStory.class );
			try {
				loadPhotoInfo();
			} catch ( JSONException e ) {
				Toast.makeText( this,  R.string.unknown_error, Toast.LENGTH_SHORT ).show();
				finish();
				return;
			}
			mIsFromStory = false;
		} else if ( storys != null ) {
			// The TypeToken keeps the element type so Gson builds StorySummary objects instead of
			// generic maps.
			mStoryInfoList = new Gson().fromJson( storys, new TypeToken< ArrayList< StorySummary > >() {}.getType() );

			if ( mStoryInfoList.isEmpty() ) {
				Toast.makeText( this,  R.string.unknown_error, Toast.LENGTH_SHORT ).show();
				finish();
				return;
			}

			mIsFromStory = true;
			initForSingleImage();
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Only the home-up arrow is configured; returning true with no inflated items shows the
		// bar without menu entries.
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled( true );
		ab.setDisplayHomeAsUpEnabled( true );
		ab.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
		ab.setTitle( R.string.photo );
		ab.setHomeAsUpIndicator( R.drawable.ic_ab_back );
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In account mode the list is fetched again on every resume, so counts changed elsewhere
		// show up; here a JSON error is only logged, unlike in onCreate, which closes the screen.
		if ( !mIsFromStory ) {
			try {
				loadPhotoInfo();
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One flag swaps the spinner with both the info bar and the GIF; INVISIBLE keeps their layout
	 * space so nothing shifts when loading ends.
	 */
	private void setInfoBarLoading( boolean isLoading ) {
		mInfoBar.setVisibility( isLoading ? View.INVISIBLE : View.VISIBLE );
		imageGif.setVisibility(isLoading?View.INVISIBLE:View.VISIBLE);
		mProgress.setVisibility( isLoading ? View.VISIBLE : View.INVISIBLE );
	}

	/**
	 * Fills the toolbar title and counts from the current entry, then points the drawee at that
	 * entry's GIF.
	 */
	protected void initForSingleImage() {
		if ( mStoryInfoList.isEmpty() ) {
			return;
		}

		getSupportActionBar().setTitle( mStoryInfoList.get( mPagePosition ).name );
		mCommentCount.setText( String.valueOf( mStoryInfoList.get( mPagePosition ).commentCnt ) );
		mLikeCount.setText( String.valueOf( mStoryInfoList.get( mPagePosition ).likeCnt ) );
		// Only likeYn "Y" in any case marks the like view selected; any other value, null
		// included, leaves it unselected.
		mLikeCount.setSelected( "Y".equalsIgnoreCase( mStoryInfoList.get( mPagePosition ).likeYn ) );

		// Full GIF path built from the entry's hostUserId, guestBookCd and picNm; savePhoto
		// downloads the same path.
		final Uri uri = Uri.parse(String.format("http://cdn.talk.example/gif/guestbookgif/%s/%s/%s",
				mStoryInfoList.get( mPagePosition ).hostUserId,
				mStoryInfoList.get( mPagePosition ).guestBookCd,
				mStoryInfoList.get( mPagePosition ).picNm));
		// Same path with a "_thumb" suffix, used below as the low-resolution request that shows
		// while the full GIF loads.
		final Uri thumbUri = Uri.parse(String.format("http://cdn.talk.example/gif/guestbookgif/%s/%s/%s_thumb",
				mStoryInfoList.get( mPagePosition ).hostUserId,
				mStoryInfoList.get( mPagePosition ).guestBookCd,
				mStoryInfoList.get( mPagePosition ).picNm));

		ControllerListener listener = new ControllerListener() {
			@Override
			public void onSubmit(String id, Object callerContext) {

			}

			@Override
			public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {

			}

			@Override
			public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {

			}

			@Override
			public void onIntermediateImageFailed(String id, Throwable throwable) {

			}

			// On a failed load both URIs are evicted from Fresco's caches so a later load of this
			// entry goes back to the network.
			@Override
			public void onFailure(String id, Throwable throwable) {
				ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.evictFromCache(uri);
				imagePipeline.evictFromCache(thumbUri);
			}

			@Override
			public void onRelease(String id) {

			}
		};

		// Zero fade makes the GIF replace the thumbnail at once; the progress drawable shows
		// during loading and FIT_CENTER keeps the whole frame in view.
		GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder( this.getResources() )
				.setFadeDuration( 0 )
				.setProgressBarImage(new ProgressBarDrawable(), ScalingUtils.ScaleType.CENTER_INSIDE)
				.setActualImageScaleType( ScalingUtils.ScaleType.FIT_CENTER )
				.build();

		// Auto-play starts the animation as soon as the final image is set, without a listener
		// call.
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
				.setLowResImageRequest(ImageRequest.fromUri(thumbUri))
				.setImageRequest(ImageRequest.fromUri(uri))
				.setControllerListener(listener)
				.setAutoPlayAnimations(true)
				.build();

		imageGif.setHierarchy(hierarchy);
		imageGif.setController(controller);

		// The report button is hidden for the viewer's own entries.
		if ( isMyPhoto() ) {
			mWarning.setVisibility( View.GONE );
		}
	}

	private void loadPhotoInfo() throws JSONException {
		// Hides the GIF and info bar and shows the spinner until a reply or error arrives.
		setInfoBarLoading( true );

		JSONObject params = new JSONObject();
		params.put( "userId", mUser.userId );

		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST, URL_PROFILE_STORY_LINK_INFO, params.toString(),
			new Response.Listener< String >() {
				@Override
				public void onResponse( String response ) {
					// The spinner is cleared before the empty check, so the toast below shows over
					// a settled screen.
					setInfoBarLoading( false );

					mStoryInfoList = new Gson().fromJson( response, new TypeToken< ArrayList< StorySummary > >() {}.getType() );
					// An empty or null list means the user has nothing to show, so the screen
					// closes.
					if ( mStoryInfoList == null || mStoryInfoList.isEmpty() ) {
						Toast.makeText( GuestBookGifviewActivity.this, R.string.empty_photo, Toast.LENGTH_SHORT  ).show();
						finish();
						return;
					}

					initForSingleImage();

					// Replaces the entry-name title from initForSingleImage with a counter, e.g.
					// "name (1 / 3)" for position 0 of three entries.
					getSupportActionBar().setTitle( String.format( "%s (%d / %d)", mUser.name, mPagePosition + 1, mStoryInfoList.size() ) );

					if ( !mStoryInfoList.isEmpty() ) {
						StorySummary summary = mStoryInfoList.get( mPagePosition );
						mCommentCount.setText( String.valueOf( summary.commentCnt ) );
						mLikeCount.setText( String.valueOf( summary.likeCnt ) );
						mLikeCount.setSelected( "Y".equalsIgnoreCase( summary.likeYn ) );
					}

					if ( isMyPhoto() ) {
						mWarning.setVisibility( View.GONE );
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse( VolleyError error ) {
					error.printStackTrace();
					setInfoBarLoading( false );
					// If no list was ever loaded the info bar stays hidden; after an earlier
					// success it stays visible with the previous counts.
					if ( mStoryInfoList == null ) {
						mInfoBar.setVisibility( View.INVISIBLE );
					}
					Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
				}
			});
		((TalkApp) getApplication()).getRequestQueue().add( req );
	}

	/**
	 * Binds every view field and registers this activity as the click listener for the four
	 * buttons that onClick handles.
	 */
	private void initViews() {
		mDownload = (ImageButton) findViewById( R.id.btn_image_download );
		mWarning = (ImageButton) findViewById( R.id.btn_warning );
		mCommentCount = (TextView) findViewById( R.id.comment_count );
		mLikeCount = (TextView) findViewById( R.id.like_count );
		mProgress = (ProgressBar) findViewById( R.id.progress );
		mInfoBar = findViewById( R.id.bottom_tools );
		mProgLike = (ProgressBar) findViewById( R.id.prog_like );
		imageGif = (SimpleDraweeView) findViewById(R.id.image_gif);

		mDownload.setOnClickListener( this );
		mWarning.setOnClickListener( this );
		mCommentCount.setOnClickListener( this );
		mLikeCount.setOnClickListener( this );
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
			case R.id.comment_count:
				showPopupView( GuestBookPopupActivity.TAB_COMMENT );
				break;

			case R.id.btn_image_download:
				// Download is gated on storage permissions; askDownloadPhoto runs only from the
				// granted callback, and a denial is only logged.
				PermissionChecker pc = PermissionChecker.getInstance();
				pc.setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				pc.setMessage(getString(R.string.permission_denied_external_storage));
				pc.setListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						Log.d(TAG, "Permission: onPermissionGranted");
						askDownloadPhoto();
					}

					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissionsList) {
						Log.d(TAG, "Permission: onPermissionDenied, list=" + deniedPermissionsList.toString());
					}
				});
				pc.checkPermissions(this);
				break;

			case R.id.like_count:
				doLike();
				break;

			case R.id.btn_warning:
				askReportPhoto();
				break;
		}
	}

	/**
	 * Reached from the pager's 404 handler: tells the user, sets RESULT_STORY_DELETE and closes.
	 */
	private void stroyDeleted() {
		Toast.makeText( GuestBookGifviewActivity.this, R.string.story_deleted, Toast.LENGTH_LONG ).show();
		setResult( RESULT_STORY_DELETE );
		finish();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				// Returns the same extras as onBackPressed; in account mode the screen closes with
				// no result set.
				if ( mIsFromStory ) {
					Intent it = new Intent();
					it.putExtra( "likeCount", mStoryInfoList.get( mPagePosition ).likeCnt );
					it.putExtra( "commentCount", mStoryInfoList.get( mPagePosition ).commentCnt );
					it.putExtra( "guestBookCd", mStoryInfoList.get( mPagePosition ).guestBookCd );
					it.putExtra( "likeYn", mStoryInfoList.get( mPagePosition ).likeYn );
					setResult( Activity.RESULT_OK, it );
				}
				finish();
				break;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Compares the saved account's id with entry 0's userId, falling back to mUser's id when the
	 * entry has none; e.g. saved id 42, entry userId null and mUser id 42 gives true.
	 */
	protected boolean isMyPhoto() {
		if ( mStoryInfoList.isEmpty() ) {
			return false;
		}

		Long ownerUserId = Account.getSavedAccount( this ).userId;
		Long storyUserId = mStoryInfoList.get( 0 ).userId;
		if(storyUserId == null && mUser != null) storyUserId = mUser.userId;
		// Long.equals compares values, and a null saved id always gives false.
		return ownerUserId != null && ownerUserId.equals( storyUserId );
	}

	private void askDownloadPhoto() {
		// Own entries are saved with no price and no confirmation.
		if ( isMyPhoto() ) {
			try {
				savePhoto();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return;
		}

		int point;
		// Non-profile entries in list mode use the story-image price; account mode and profile
		// entries use the profile-image price.
		if ( mIsFromStory && ( !"Y".equalsIgnoreCase( mStoryInfoList.get( 0 ).profileYn ) ) ) {
			point = Points.getDownLoadStoryImagePoint( this );
		} else {
			point = Points.getDownLoadProfileImagePoint( this );
		}

		// A price of zero saves at once, without asking or calling the charge endpoint.
		if ( point == 0 ) {
			try {
				savePhoto();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return;
		}

		// Otherwise the price is shown for confirmation, and OK sends the charge request before
		// any saving.
		new TalkDialog.Builder( GuestBookGifviewActivity.this )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						pointValidate();
					}
				})
				.setNegativeButton( android.R.string.cancel, null )
				.setMessage( getBaseContext().getString( R.string.ask_save_image, point ) )
				.show();
	}

	/**
	 * Streams the given URL into TalkGallery/<entry 0 guestBookCd>.gif on a background thread;
	 * nothing happens unless external storage is mounted.
	 */
	public void saveImage(final String imageUrl){
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			final ProgressDialog dialog = new ProgressDialog( this );
			dialog.setMessage( getString( R.string.loading ) );
			dialog.show();

			new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						File externalDir = new File( Environment.getExternalStorageDirectory(), "TalkGallery" );
						// The folder counts as ready if it exists or mkdirs creates it.
						if ( !externalDir.exists() && !externalDir.mkdirs() ) {
							Toast.makeText( GuestBookGifviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG ).show();
							return;
						}
						// The file name comes only from guestBookCd, so saving the same entry
						// again overwrites the file.
						final File file = new File( externalDir, mStoryInfoList.get(0).guestBookCd + ".gif" );

						InputStream input   = new URL(imageUrl).openStream();
						OutputStream output = new FileOutputStream(file);

						int size = 0;
						byte[] buffer = new byte[2048];
						while ((size = input.read(buffer))!=-1) {
							output.write(buffer, 0, size);
						}
						input.close();
						output.close();
					} catch (Exception e) {
						dialog.dismiss();
						e.printStackTrace();
						Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					}
				}
			}).start();
		}
	}

	protected void savePhoto() {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			final ProgressDialog dialog = new ProgressDialog( this );
			dialog.setMessage( getString( R.string.saving ) );
			dialog.show();

			// Entry 0 is captured on the main thread and used only for the file name.
			final StorySummary story = mStoryInfoList.get( 0 );
			try {

			// Network and file work run on this thread; each dialog and toast change is posted
			// back with runOnUiThread.
			new Thread( new Runnable() {
				@Override
				public void run() {
					File externalDir = new File( Environment.getExternalStorageDirectory(), "TalkGallery" );
					if ( !externalDir.exists() && !externalDir.mkdirs() ) {
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText( GuestBookGifviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG ).show();
							}
						});
						return;
					}
					// The name comes from entry 0 and the URL from the current entry; with
					// position 0 both are the same entry.
					final File file = new File( externalDir, story.guestBookCd + ".gif" );

					String imageUrl = String.format("http://cdn.talk.example/gif/guestbookgif/%s/%s/%s",
							mStoryInfoList.get( mPagePosition ).hostUserId,
							mStoryInfoList.get( mPagePosition ).guestBookCd,
							mStoryInfoList.get( mPagePosition ).picNm);

					InputStream input   = null;
					OutputStream output = null;
					// Copies the GIF in 2 KB chunks until read returns -1.
					try{
						input   = new URL(imageUrl).openStream();
						output = new FileOutputStream(file);

						int size = 0;
						byte[] buffer = new byte[2048];
						while ((size = input.read(buffer))!=-1) {
							output.write(buffer, 0, size);
						}
						input.close();
						output.close();
					} catch(Exception e){
						// On failure the dialog closes with a network toast, and the return skips
						// the gallery scan.
						e.printStackTrace();
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
							}
						});
						return;
					} finally {
						// The finally block closes both streams on every path; closing a stream
						// that is already closed has no effect here.
						try { if ( input != null ) input.close(); } catch ( IOException ignored ) {}
						try { if ( output != null ) output.close(); } catch ( IOException ignored ) {}
					}

					// Only after a complete copy is the file scanned into the gallery and the user
					// told it was saved.
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							galleryAddPic( file );
							dialog.dismiss();
							Toast.makeText( GuestBookGifviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT ).show();
						}
					});
				}
			} ).start();
			} catch ( Exception e ) {
				dialog.dismiss();
				Toast.makeText( this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
			}
		}
	}

	protected void galleryAddPic( File file ) {
		// Asks the media scanner to index the file, and the broadcast below sends the same request
		// again so gallery apps pick it up.
		MediaScannerConnection.scanFile( this, new String[] { file.getAbsolutePath() }, null, null );

		Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
		Uri    contentUri        = Uri.fromFile( file );
		mediaScanIntent.setData( contentUri );
		sendBroadcast( mediaScanIntent );
	}

	private void askReportPhoto() {
		// With no entries there is nothing to report, so no dialog is shown.
		if ( mStoryInfoList.isEmpty() ) {
			return;
		}

		new TalkDialog.Builder( GuestBookGifviewActivity.this )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						reportPhoto();
					}
				})
				.setNegativeButton( android.R.string.cancel, null )
				.setMessage( R.string.ask_report )
				.show();
	}

	private void reportPhoto() {
		JSONObject params     = new JSONObject();
		// The report always names entry 0, whatever the current position.
		long       guestBookCd = mStoryInfoList.get( 0 ).guestBookCd;
		try {
			params.put( "guestBookCd", guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST, URL_REPORT, params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						// Any body other than "true" is ignored without a message.
						if ( "true".equals( response ) ) {
							Toast.makeText( GuestBookGifviewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG ).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					}
				});
		( (TalkApp) getApplication() ).getRequestQueue().add( req );
	}

	private void pointValidate() {
		// With no entries nothing is charged or saved.
		if ( mStoryInfoList.isEmpty() ) {
			return;
		}

		final StorySummary summary = mStoryInfoList.get( 0 );
		JSONObject params          = new JSONObject();
		try {
			params.put( "guestBookCd", summary.guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST, URL_DOWNLOAD_POINT, params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						// Only "true" leads to savePhoto, so the file is written after the server
						// accepts the charge.
						if ( response.equals( "true" ) ) {
							savePhoto();

						} else if ( response.equals( "false" ) ) {
							Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();

						} else {
							Points.showNotEnoughPointDialog( GuestBookGifviewActivity.this );
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						Toast.makeText( GuestBookGifviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					}
				});
		( (TalkApp) getApplication() ).getRequestQueue().add( req );
	}

	/**
	 * Opens the comment and like popup on the given tab, passing the current entry's counts, id
	 * and native language.
	 */
	private void showPopupView( int tab ) {
		Intent it = new Intent( this, GuestBookPopupActivity.class );
		it.putExtra( "likeCount", mStoryInfoList.get( mPagePosition ).likeCnt );
		it.putExtra( "commentCount", mStoryInfoList.get( mPagePosition ).commentCnt );
		it.putExtra( "guestBookCd", mStoryInfoList.get( mPagePosition ).guestBookCd );
		it.putExtra( "storyTab", tab );
		it.putExtra( "nativeLang", mStoryInfoList.get( mPagePosition ).nativeLang );
		// The viewer is the owner when the entry's hostUserId equals the saved account id.
		it.putExtra( "isOwner", mStoryInfoList.get( mPagePosition ).hostUserId.equals( Account.getSavedAccount( this ).userId ) );
		// Request code 50 is matched in onActivityResult to take back the updated counts.
		startActivityForResult( it, 50 );
	}

	@Override
	public void onBackPressed() {
		// In list mode the current counts and like state go back to the caller so its list
		// matches; the screen then closes with finish.
		if ( mIsFromStory ) {
			Intent it = new Intent();
			it.putExtra( "likeCount", mStoryInfoList.get( mPagePosition ).likeCnt );
			it.putExtra( "commentCount", mStoryInfoList.get( mPagePosition ).commentCnt );
			it.putExtra( "guestBookCd", mStoryInfoList.get( mPagePosition ).guestBookCd );
			it.putExtra( "likeYn", mStoryInfoList.get( mPagePosition ).likeYn );
			setResult( Activity.RESULT_OK, it );
		}

		finish();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode ) {
			case 50:
				// A guestBookCd of -1 means the popup sent no entry id, so the views are left
				// unchanged.
				long guestBookCd = data.getLongExtra( "guestBookCd", -1 );
				int likeCount    = data.getIntExtra( "likeCount", 0 );
				int commentCount = data.getIntExtra( "commentCount", 0 );
				String likeYn    = data.getStringExtra( "likeYn" );

				if ( guestBookCd != -1 ) {
					mCommentCount.setText( String.valueOf( commentCount ) );
					mLikeCount.setText( String.valueOf( likeCount ) );
					// Counts are written back into the entry so back and home return the updated
					// values.
					mStoryInfoList.get( mPagePosition ).likeCnt = likeCount;
					mStoryInfoList.get( mPagePosition ).commentCnt = commentCount;
					// likeYn is optional; when it is absent the like selection stays as it was.
					if ( likeYn != null ) {
						mStoryInfoList.get( mPagePosition ).likeYn = likeYn;
						mLikeCount.setSelected( "Y".equalsIgnoreCase( likeYn ) );
					}
				}
				break;
		}
	}

	private void doLike() {
		// The like count is swapped for a spinner until the request settles, which also blocks a
		// second tap.
		mProgLike.setVisibility( View.VISIBLE );
		mLikeCount.setVisibility( View.GONE );

		final StorySummary summary         = mStoryInfoList.get( mPagePosition );
		JSONObject   params = new JSONObject();
		try {
			params.put( "guestBookCd", summary.guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		// The current like state picks the endpoint: a liked entry calls delete, any other calls
		// add.
		final boolean isCancelLike = "Y".equalsIgnoreCase( summary.likeYn );
		AutoLoginRequest loginRequest = new AutoLoginRequest( this, Request.Method.POST,
				isCancelLike ? "https://api.talk.example:9002/mypage/guestbook/like/delete"
						: "https://api.talk.example:9002/mypage/guestbook/like/add", params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						mProgLike.setVisibility( View.GONE );
						mLikeCount.setVisibility( View.VISIBLE );

						// parseBoolean is true only for "true" in any case; other bodies restore
						// the view and change nothing.
						boolean 	success = Boolean.parseBoolean( response );
						if ( success ) {
							// Counts step from the value captured when the tap happened, e.g. 5
							// liked becomes 4 with likeYn "N", and 5 not liked becomes 6 with "Y".
							if ( isCancelLike ) {
								// 좋아요 취소 성공
								int 		newCount = summary.likeCnt - 1;
								mStoryInfoList.get( mPagePosition ).likeCnt = newCount;
								mStoryInfoList.get( mPagePosition ).likeYn = "N";
								mLikeCount.setText( String.valueOf( newCount ) );
								mLikeCount.setSelected( false );
							} else {
								// 좋아요 성공
								int 		newCount = summary.likeCnt + 1;
								mStoryInfoList.get( mPagePosition ).likeCnt = newCount;
								mStoryInfoList.get( mPagePosition ).likeYn = "Y";
								mLikeCount.setText( String.valueOf( newCount ) );

								mLikeCount.setSelected( true );
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						// On error the spinner is removed and the old count and state stay as they
						// were.
						Toast.makeText( getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT ).show();
						mProgLike.setVisibility( View.GONE );
						mLikeCount.setVisibility( View.VISIBLE );
					}
				});
		( (TalkApp) getApplication() ).getRequestQueue().add( loginRequest );
	}

	/**
	 * Pager over still images: each page inflates a layout with a spinner, and Volley's
	 * ImageLoader swaps in the bitmap when it arrives.
	 */
	protected class PhotoPagerAdapter extends PagerAdapter {

		private long mUserId;
		private Context mContext;
		private List<StorySummary> mStories;
		private ImageLoader mImageLoader;

		public PhotoPagerAdapter(Context context, long userId, List<StorySummary> stories) {
			mContext = context;
			mStories = stories;
			mUserId = userId;
			// The context must be an Activity whose application is TalkApp, since both casts
			// depend on it.
			mImageLoader = ((TalkApp) ((Activity)context).getApplication()).getImageLoader();
		}


		@Override
		public int getCount() {
			return mStories.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own root view, as returned by instantiateItem and removed in
			// destroyItem.
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View layout = LayoutInflater.from(mContext).inflate(R.layout.progress_photo_view, null);
			final PhotoView photoBox = (PhotoView) layout.findViewById(R.id.photo);
			photoBox.setVisibility(View.GONE);
			final ProgressBar progBar = (ProgressBar) layout.findViewById(R.id.progress);
			progBar.setVisibility(View.VISIBLE);

			StorySummary model = mStories.get(position);

			// Pages load the entry's still picture, with the adapter's user id as the guestbook's
			// host, not the GIF paths used above.
			loadImage(photoBox, progBar, String.format("https://cdn.talk.example/guestBook/%s/%s/%s", mUserId, model.guestBookCd, model.picNm));

			// The page fills the pager; the spinner stays until loadImage's callback changes it.
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view instantiateItem added for this position.
			container.removeView((View) object);
		}

		private void loadImage(final ImageView photoBox, final View progBar, String imageUrl) {
			mImageLoader.get(imageUrl, new com.android.volley.toolbox.ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// ImageLoader can call back at once with no bitmap on a cache miss, so the
					// spinner stays until the real bitmap arrives.
					if (response.getBitmap() == null)
						return;
					progBar.setVisibility(View.GONE);
					photoBox.setVisibility(View.VISIBLE);
					photoBox.setImageBitmap(response.getBitmap());
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					if ( error.networkResponse != null ) {
						// A 404 means the entry is gone, so the whole screen closes with
						// RESULT_STORY_DELETE.
						if ( error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND ) {
							stroyDeleted();
						} else {
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();

							// Other errors show a toast and reveal the empty PhotoView in place of
							// the spinner.
							progBar.setVisibility(View.GONE);
							photoBox.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();

						progBar.setVisibility(View.GONE);
						photoBox.setVisibility(View.VISIBLE);
					}
				}
			});
		}

	}

	/**
	 * Copies a content or file URI into a new temporary GIF under the files directory; for any
	 * other scheme, or when the copy fails, the file is returned without the copied data.
	 */
	private File getUriToFile(Uri contentUri) {
		String scheme = contentUri.getScheme();
		File img = LocalImagePicker.createTempImageFileGif(new File(getFilesDir(), "/cache/pickimage/"));
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) ||
				ContentResolver.SCHEME_FILE.equals(scheme)) {
			InputStream inputStream = null;
			try {
				inputStream = getContentResolver().openInputStream(contentUri);
				OutputStream output = new FileOutputStream(img);
				final byte[] buffer = new byte[1024];
				int size; // 파일에서 읽은 데이터를 저장할 변수

				// The loop stops when read returns zero or -1.
				while ( (size = inputStream.read( buffer )) > 0 ) {
					output.write(buffer, 0, size);
				}
				output.close();
				inputStream.close();
			} catch (Exception e) {
				Log.w(TAG, "Unable to open content: " + contentUri, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.w(TAG, "Unable to close content: " + contentUri, e);
					}
				}
			}
		}
		return img;
	}
}
