/*
 * Reuses the GIF viewer's screen logic for a still guestbook photo by swapping in its own layout,
 * page adapter and save routine. setContentView always loads the photo layout, whatever layout the
 * parent asks for. initForSingleImage fills the title, counts and like state from the entry at
 * mPagePosition and pages it with PhotoPagerAdapter. onActivityResult stores changed comments, and
 * onBackPressed, also reached from the home button, returns them with the counts and like state.
 */
package com.velvonia.app.mgf.guestbook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.GuestBookAdapter;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.Bitmaps;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Shows the still photo of one guestbook entry, passed as a one-element JSON array in "jsonStory":
 * the GIF viewer's like, report, download and comments, with the photo in a zoomable page.
 */
public class GuestBookPhotoviewActivity extends GuestBookGifviewActivity {

	/**
	 * Comment JSON from the comment screen. It stays null unless a result reported a change, and
	 * then isDataChanged is false on return.
	 */
	private String mJsonComments;

	@Override
	public void setContentView( int layoutResID ) {
		super.setContentView( R.layout.activity_story_photoview );
	}

	@Override
	protected void initForSingleImage() {
		StorySummary story = mStoryInfoList.get( mPagePosition );
		getSupportActionBar().setTitle( story.name );
		mCommentCount.setText( String.valueOf( story.commentCnt ) );
		mLikeCount.setText( String.valueOf( story.likeCnt ) );
		mLikeCount.setSelected( "Y".equalsIgnoreCase( story.likeYn ) );
		( (ViewPager) findViewById( R.id.viewpager ) ).setAdapter( new PhotoPagerAdapter( this, story.hostUserId, mStoryInfoList ) );
		// The warning view is hidden when isMyPhoto reports the photo as the user's own.
		if ( isMyPhoto() ) {
			mWarning.setVisibility( View.GONE );
		}
	}

	/**
	 * Saves the photo as TalkGallery/{guestBookCd}.jpg.
	 */
	@Override
	protected void savePhoto() {
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			Toast.makeText( this, R.string.external_story_error, Toast.LENGTH_LONG ).show();
			return;
		}
		final ProgressDialog dialog = new ProgressDialog( this );
		dialog.setMessage( getString( R.string.saving ) );
		dialog.show();
		final StorySummary story = mStoryInfoList.get( mPagePosition );
		String url = String.format( GuestBookAdapter.FORMAT_URL_GUESTBOOK_IMAGE, story.hostUserId, story.guestBookCd, story.picNm );
		( (TalkApp) getApplication() ).getImageLoader().get( url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse( final ImageLoader.ImageContainer response, boolean isImmediate ) {
				// Volley's ImageLoader may answer at once with a null bitmap when the image is not
				// cached, then call again once it loads. Only a call carrying a bitmap saves.
				if ( response.getBitmap() == null ) {
					return;
				}
				// Compression and writing run off the UI thread, and the dialog and toasts go back
				// to it through runOnUiThread.
				new Thread( new Runnable() {
					@Override
					public void run() {
						File dir = new File( Environment.getExternalStorageDirectory(), "TalkGallery" );
						// A missing folder that cannot be created, or a failed write, leaves saved
						// null and shows the storage error. Files are JPEG at quality 100, named
						// by guestbook code, so saving the same entry again targets the same file.
						final File saved = dir.exists() || dir.mkdirs() ? Bitmaps.saveBitmapAsFile( response.getBitmap(),
								new File( dir, story.guestBookCd + ".jpg" ).getAbsolutePath(), Bitmap.CompressFormat.JPEG, 100, true ) : null;
						runOnUiThread( new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								if ( saved == null ) {
									Toast.makeText( GuestBookPhotoviewActivity.this, R.string.image_save_failed_storage, Toast.LENGTH_LONG ).show();
									return;
								}
								galleryAddPic( saved );
								Toast.makeText( GuestBookPhotoviewActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT ).show();
							}
						} );
					}
				} ).start();
			}

			@Override
			public void onErrorResponse( VolleyError error ) {
				dialog.dismiss();
				Toast.makeText( GuestBookPhotoviewActivity.this, R.string.network_unstable, Toast.LENGTH_LONG ).show();
			}
		} );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Only request code 50 with isDataChanged set replaces the stored comments.
		if ( requestCode == 50 && data.getBooleanExtra( "isDataChanged", false ) ) {
			mJsonComments = data.getStringExtra( "jsonComments" );
		}
	}

	/**
	 * Sends the counts and like state back, with the comments changed in the popup.
	 */
	@Override
	public void onBackPressed() {
		StorySummary story = mStoryInfoList.get( mPagePosition );
		setResult( RESULT_OK, new Intent().putExtra( "likeCount", story.likeCnt ).putExtra( "commentCount", story.commentCnt )
				.putExtra( "guestBookCd", story.guestBookCd ).putExtra( "likeYn", story.likeYn )
				.putExtra( "isDataChanged", mJsonComments != null ).putExtra( "jsonComments", mJsonComments ) );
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
}
