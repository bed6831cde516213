package com.velvonia.app.mgf.guestbook;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Bitmaps;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the photo of one guestbook entry, passed as a one-element JSON array in "jsonStory", with
 * like, report, download and comments.
 */
public class GuestBookPhotoviewActivity extends TalkActionBarActivity implements View.OnClickListener {

	private static final String TAG = "GuestBookPhotoviewActivity";
	public static final int RESULT_STORY_DELETE = 1004;

	private static final String URL_REPORT = "https://api.talk.example:9002/mypage/guestbook/accuse/add";
	private static final String URL_DOWNLOAD_POINT = "https://api.talk.example:9002/point/picdown";
	private static final String URL_LIKE = "https://api.talk.example:9002/mypage/guestbook/like/add";
	private static final String URL_LIKE_CANCEL = "https://api.talk.example:9002/mypage/guestbook/like/delete";

	private StorySummary mStory;
	private ViewPager mViewPager;
	private ImageButton mDownload;
	private ImageButton mWarning;
	private TextView mCommentCount;
	private TextView mLikeCount;
	private ProgressBar mProgress;
	private View mInfoBar;
	private ProgressBar mProgLike;

	private boolean mIsSaving = false;
	private boolean mIsDataChanged = false;
	private String mJsonComments;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_story_photoview );

		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		if ( toolbar != null ) {
			setSupportActionBar( toolbar );
		}

		String jsonStory = getIntent().getStringExtra( "jsonStory" );
		List< StorySummary > stories = null;
		if ( jsonStory != null ) {
			stories = new Gson().fromJson( jsonStory, new TypeToken< ArrayList< StorySummary > >() {}.getType() );
		}
		if ( stories == null || stories.isEmpty() ) {
			Toast.makeText( this, R.string.unknown_error, Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		mStory = stories.get( 0 );

		initViews();

		mProgress.setVisibility( View.GONE );
		mInfoBar.setVisibility( View.VISIBLE );
		mViewPager.setAdapter( new PhotoPagerAdapter( this ) );
		updateCounts();

		// Users cannot report their own photo.
		if ( isMyPhoto() ) {
			mWarning.setVisibility( View.GONE );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled( true );
		ab.setDisplayHomeAsUpEnabled( true );
		ab.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
		ab.setTitle( mStory != null && mStory.name != null ? mStory.name : getString( R.string.photo ) );
		ab.setHomeAsUpIndicator( R.drawable.ic_ab_back );
		return true;
	}

	private void initViews() {
		mDownload = (ImageButton) findViewById( R.id.btn_image_download );
		mWarning = (ImageButton) findViewById( R.id.btn_warning );
		mCommentCount = (TextView) findViewById( R.id.comment_count );
		mLikeCount = (TextView) findViewById( R.id.like_count );
		mViewPager = (ViewPager) findViewById( R.id.viewpager );
		mProgress = (ProgressBar) findViewById( R.id.progress );
		mInfoBar = findViewById( R.id.bottom_tools );
		mProgLike = (ProgressBar) findViewById( R.id.prog_like );

		mDownload.setOnClickListener( this );
		mWarning.setOnClickListener( this );
		mCommentCount.setOnClickListener( this );
		mLikeCount.setOnClickListener( this );
	}

	private void updateCounts() {
		mCommentCount.setText( String.valueOf( mStory.commentCnt ) );
		mLikeCount.setText( String.valueOf( mStory.likeCnt ) );
		mLikeCount.setSelected( "Y".equalsIgnoreCase( mStory.likeYn ) );
	}

	private String getImageUrl() {
		return String.format( GuestBookAdapter.FORMAT_URL_GUESTBOOK_IMAGE, mStory.hostUserId, mStory.guestBookCd, mStory.picNm );
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
			case R.id.comment_count:
				showPopupView( 0 );
				break;

			case R.id.btn_image_download:
				PermissionChecker pc = PermissionChecker.getInstance();
				pc.setPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
				pc.setMessage( getString( R.string.permission_denied_external_storage ) );
				pc.setListener( new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						askDownloadPhoto();
					}

					@Override
					public void onPermissionDenied( ArrayList< String > deniedPermissionsList ) {
						Log.d( TAG, "Permission: onPermissionDenied, list=" + deniedPermissionsList.toString() );
					}
				} );
				pc.checkPermissions( this );
				break;

			case R.id.like_count:
				doLike();
				break;

			case R.id.btn_warning:
				askReportPhoto();
				break;
		}
	}

	private void storyDeleted() {
		Toast.makeText( this, R.string.story_deleted, Toast.LENGTH_LONG ).show();
		setResult( RESULT_STORY_DELETE );
		finish();
	}

	/**
	 * The writer of the entry owns the photo.
	 */
	private boolean isMyPhoto() {
		Long myUserId = Account.getSavedAccount( this ).userId;
		return myUserId != null && myUserId.equals( mStory.userId );
	}

	private void askDownloadPhoto() {
		if ( isMyPhoto() ) {
			savePhoto();
			return;
		}

		int point = Points.getDownLoadStoryImagePoint( this );
		if ( point == 0 ) {
			savePhoto();
			return;
		}

		new TalkDialog.Builder( this )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						pointValidate();
					}
				} )
				.setNegativeButton( android.R.string.cancel, null )
				.setMessage( getString( R.string.ask_save_image, point ) )
				.show();
	}

	private void pointValidate() {
		JSONObject params = new JSONObject();
		try {
			params.put( "guestBookCd", mStory.guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST, URL_DOWNLOAD_POINT, params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						if ( "true".equals( response ) ) {
							savePhoto();
						} else if ( "false".equals( response ) ) {
							Toast.makeText( GuestBookPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
						} else {
							Points.showNotEnoughPointDialog( GuestBookPhotoviewActivity.this );
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						Toast.makeText( GuestBookPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					}
				} );
		( (TalkApp) getApplication() ).getRequestQueue().add( req );
	}

	/**
	 * Saves the image as TalkGallery/{guestBookCd}.jpg; back is refused until it is done.
	 */
	private void savePhoto() {
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			Toast.makeText( this, R.string.external_story_error, Toast.LENGTH_LONG ).show();
			return;
		}
		mIsSaving = true;

		final ProgressDialog dialog = new ProgressDialog( this );
		dialog.setMessage( getString( R.string.saving ) );
		dialog.show();

		final long guestBookCd = mStory.guestBookCd;
		( (TalkApp) getApplication() ).getImageLoader().get( getImageUrl(), new ImageLoader.ImageListener() {
			@Override
			public void onResponse( final ImageLoader.ImageContainer response, boolean isImmediate ) {
				final Bitmap bitmap = response.getBitmap();
				if ( bitmap == null ) {
					return;
				}
				new Thread( new Runnable() {
					@Override
					public void run() {
						File externalDir = new File( Environment.getExternalStorageDirectory(), "TalkGallery" );
						File saved = null;
						if ( externalDir.exists() || externalDir.mkdirs() ) {
							saved = Bitmaps.saveBitmapAsFile( bitmap, new File( externalDir, guestBookCd + ".jpg" ).getAbsolutePath(),
									Bitmap.CompressFormat.JPEG, 100, true );
						}
						final File resultFile = saved;
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								mIsSaving = false;
								if ( resultFile == null ) {
									Toast.makeText( GuestBookPhotoviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG ).show();
									return;
								}
								galleryAddPic( resultFile );
								Toast.makeText( GuestBookPhotoviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT ).show();
							}
						} );
					}
				} ).start();
			}

			@Override
			public void onErrorResponse( VolleyError error ) {
				dialog.dismiss();
				mIsSaving = false;
				Toast.makeText( GuestBookPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
			}
		} );
	}

	private void galleryAddPic( File file ) {
		MediaScannerConnection.scanFile( this, new String[] { file.getAbsolutePath() }, null, null );

		Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
		mediaScanIntent.setData( Uri.fromFile( file ) );
		sendBroadcast( mediaScanIntent );
	}

	private void askReportPhoto() {
		new TalkDialog.Builder( this )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						reportPhoto();
					}
				} )
				.setNegativeButton( android.R.string.cancel, null )
				.setMessage( R.string.ask_report )
				.show();
	}

	private void reportPhoto() {
		JSONObject params = new JSONObject();
		try {
			params.put( "guestBookCd", mStory.guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST, URL_REPORT, params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						if ( "true".equals( response ) ) {
							Toast.makeText( GuestBookPhotoviewActivity.this, R.string.report_success_photo, Toast.LENGTH_LONG ).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						Toast.makeText( GuestBookPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					}
				} );
		( (TalkApp) getApplication() ).getRequestQueue().add( req );
	}

	private void showPopupView( int tab ) {
		Intent it = new Intent( this, GuestBookPopupActivity.class );
		it.putExtra( "likeCount", mStory.likeCnt );
		it.putExtra( "commentCount", mStory.commentCnt );
		it.putExtra( "guestBookCd", mStory.guestBookCd );
		it.putExtra( "storyTab", tab );
		it.putExtra( "nativeLang", mStory.nativeLang );
		it.putExtra( "likeYn", mStory.likeYn );
		// Owner means the host of the guestbook.
		it.putExtra( "isOwner", mStory.hostUserId != null && mStory.hostUserId.equals( Account.getSavedAccount( this ).userId ) );
		startActivityForResult( it, 50 );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		if ( requestCode == 50 && data != null && data.getLongExtra( "guestBookCd", -1 ) != -1 ) {
			mStory.likeCnt = data.getIntExtra( "likeCount", 0 );
			mStory.commentCnt = data.getIntExtra( "commentCount", 0 );
			String likeYn = data.getStringExtra( "likeYn" );
			if ( likeYn != null ) {
				mStory.likeYn = likeYn;
			}
			if ( data.getBooleanExtra( "isDataChanged", false ) ) {
				mIsDataChanged = true;
				mJsonComments = data.getStringExtra( "jsonComments" );
			}
			updateCounts();
		}
	}

	private void doLike() {
		mProgLike.setVisibility( View.VISIBLE );
		mLikeCount.setVisibility( View.GONE );

		JSONObject params = new JSONObject();
		try {
			params.put( "guestBookCd", mStory.guestBookCd );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		final boolean isCancelLike = "Y".equalsIgnoreCase( mStory.likeYn );
		AutoLoginRequest req = new AutoLoginRequest( this, Request.Method.POST,
				isCancelLike ? URL_LIKE_CANCEL : URL_LIKE, params.toString(),
				new Response.Listener< String >() {
					@Override
					public void onResponse( String response ) {
						mProgLike.setVisibility( View.GONE );
						mLikeCount.setVisibility( View.VISIBLE );
						if ( Boolean.parseBoolean( response ) ) {
							mStory.likeCnt = mStory.likeCnt + ( isCancelLike ? -1 : 1 );
							mStory.likeYn = isCancelLike ? "N" : "Y";
							updateCounts();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error ) {
						Toast.makeText( getBaseContext(), R.string.network_unstable, Toast.LENGTH_SHORT ).show();
						mProgLike.setVisibility( View.GONE );
						mLikeCount.setVisibility( View.VISIBLE );
					}
				} );
		( (TalkApp) getApplication() ).getRequestQueue().add( req );
	}

	/**
	 * Sends the counts and like state back under the keys the guestbook lists read.
	 */
	private void finishWithResult() {
		Intent it = new Intent();
		it.putExtra( "likeCount", mStory.likeCnt );
		it.putExtra( "commentCount", mStory.commentCnt );
		it.putExtra( "guestBookCd", mStory.guestBookCd );
		it.putExtra( "likeYn", mStory.likeYn );
		it.putExtra( "isDataChanged", mIsDataChanged );
		if ( mIsDataChanged && mJsonComments != null ) {
			it.putExtra( "jsonComments", mJsonComments );
		}
		setResult( Activity.RESULT_OK, it );
		finish();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onBackPressed() {
		if ( mIsSaving ) {
			Toast.makeText( this, R.string.saving, Toast.LENGTH_SHORT ).show();
			return;
		}
		finishWithResult();
	}

	/**
	 * A single page holding the entry's image; a 404 means the entry was deleted.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private Context mContext;
		private ImageLoader mImageLoader;

		public PhotoPagerAdapter( Context context ) {
			mContext = context;
			mImageLoader = ( (TalkApp) getApplication() ).getImageLoader();
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject( View view, Object object ) {
			return view == object;
		}

		@Override
		public View instantiateItem( ViewGroup container, int position ) {
			View layout = LayoutInflater.from( mContext ).inflate( R.layout.progress_photo_view, null );
			final PhotoView photoBox = (PhotoView) layout.findViewById( R.id.photo );
			photoBox.setVisibility( View.GONE );
			final ProgressBar progBar = (ProgressBar) layout.findViewById( R.id.progress );
			progBar.setVisibility( View.VISIBLE );

			loadImage( photoBox, progBar, getImageUrl() );

			container.addView( layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			return layout;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object ) {
			container.removeView( (View) object );
		}

		private void loadImage( final ImageView photoBox, final View progBar, String imageUrl ) {
			mImageLoader.get( imageUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse( ImageLoader.ImageContainer response, boolean isImmediate ) {
					if ( response.getBitmap() == null ) {
						return;
					}
					progBar.setVisibility( View.GONE );
					photoBox.setVisibility( View.VISIBLE );
					photoBox.setImageBitmap( response.getBitmap() );
				}

				@Override
				public void onErrorResponse( VolleyError error ) {
					if ( error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND ) {
						storyDeleted();
						return;
					}
					Toast.makeText( mContext, R.string.network_unstable, Toast.LENGTH_LONG ).show();
					progBar.setVisibility( View.GONE );
					photoBox.setVisibility( View.VISIBLE );
				}
			} );
		}
	}
}
