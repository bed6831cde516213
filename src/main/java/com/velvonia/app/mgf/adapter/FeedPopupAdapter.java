/*
 * Lists AccountStory rows for a popup whose box kind, fixed at construction, picks the row layout,
 * the text and visibility of the two row buttons, and what a click on them does. getView stores
 * each row's story, holder and position as tags on the buttons, and the shared onClick reads them
 * back to choose the work for that kind. In some kinds the buttons hand accept and reject to the
 * registered listeners, with the row position. In others they send like, follow or friend requests
 * through the app's Volley request queue. Those requests write the server's answer back into the
 * matching story and refresh the list.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.me.Gifts;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every like, follow and gift image view it binds, so each click
 * is routed by view id and mKind in onClick.
 */
public class FeedPopupAdapter extends BaseLazyLoadAdapter<AccountStory> implements View.OnClickListener
{
	/**
	 * Called only for the request box kinds, from the like button; a null listener means the click
	 * does nothing.
	 */
	private OnAcceptClickedListener mAcceptListener;
	private OnRejectClickedListener mRejectListener;
	
	/**
	 * Sets the listener that receives the accept click; replaces any earlier one.
	 */
	public void setOnAcceptListener( OnAcceptClickedListener listener )
	{
		mAcceptListener = listener;
	}
	
	public void setOnRejectListener( OnRejectClickedListener listener )
	{
		mRejectListener = listener;
	}
	
	/**
	 * The context must be an Activity whose Application is TalkApp, since both the image loader
	 * here and every request queue call cast it that way; otherwise these casts throw
	 * ClassCastException.
	 */
	public FeedPopupAdapter( Context c, long my_userId, int kind )
	{
		mContext = c;
		mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
		// Holds the saved account; makeUserStoryLinkable compares its userId with each row's
		// userId.
		mAccount = Account.getSavedAccount( mContext );
		mMyid = my_userId;
		mKind = kind;
		
		// Positions with a like or follow request still in flight are added here and removed when
		// the request answers.
		mLikeRows = Lists.newLinkedList();
		mFollowRows = Lists.newLinkedList();
	}
	
	@Override
	public int getCount()
	{
		// With no item list yet the adapter reports an empty list rather than failing.
		if( getItems() == null )
		{
			return 0;
		}
		return getItems().size();
	}

	@Override
	public Object getItem(int position)
	{
		return getItems().get( position );
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the story's userId, not its position, so ids stay with users when rows are
		// removed.
		return getItems().get( position ).userId;
	}

	@Override
	public View getView( final int position, View row, ViewGroup parent)
	{
		// The base lazy-load adapter is called before binding.
		super.getView( position, row, parent );
		
		ViewHolder holder = null;
		
		// A row is inflated only when none is given to reuse; because mKind never changes, a
		// reused row always has the same layout as a new one would.
		if( row == null )
		{
			int resId;
			
			// The gift layout has gift image, point and date views but no like or follow buttons,
			// so the gift kind never touches those holder fields.
			if( mKind == R.id.feed_gift_box )
			{
				resId = R.layout.row_mygift;
				
				row = LayoutInflater.from( mContext ).inflate( resId, null );
				holder = new ViewHolder();
				holder.image = (NetworkImageView) row.findViewById( R.id.image );
				holder.name = (TextView) row.findViewById( R.id.name );
				holder.age = (TextView) row.findViewById( R.id.age );
				holder.image_gift = (ImageView) row.findViewById( R.id.gift_image );
				holder.point = (TextView) row.findViewById( R.id.point );
				holder.content = (TextView) row.findViewById( R.id.message );
				holder.date = (TextView) row.findViewById( R.id.date );
				row.setTag( holder );
			}
			else
			{
				resId = R.layout.row_feed_popup;
				
				row = LayoutInflater.from( mContext ).inflate( resId, null );
				holder = new ViewHolder();
				holder.image = (NetworkImageView) row.findViewById( R.id.image );
				// The default image shows while the profile photo loads, and the error image shows
				// if the load fails.
				holder.image.setDefaultImageResId( R.drawable.ic_profile_default );
				holder.image.setErrorImageResId( R.drawable.ic_profile_default );
				holder.name = (TextView) row.findViewById( R.id.name );
				holder.age = (TextView) row.findViewById( R.id.age );
				holder.like = (Button) row.findViewById( R.id.btn_like );
				holder.follow = (Button) row.findViewById( R.id.btn_follow );
				holder.content = (TextView) row.findViewById( R.id.content );
				row.setTag( holder );
			}
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}
		
		final AccountStory story = getItems().get( position );
		
		// Each kind sets button visibility on every bind, because a reused row may still carry the
		// state of the row it showed before.
		switch( mKind )
		{
			case R.id.feed_follow_box:
			case R.id.feed_like_box:
				// Users never get buttons on their own row; comparison is by userId against the id
				// passed to the constructor.
				if( story.userId == mMyid )
				{
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.GONE );
				}
				else
				{
					holder.follow.setText( mContext.getString( R.string.follow ) );
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.VISIBLE );
				}
				
				// The selected state mirrors the story's flags, so "Y" in any case shows as
				// selected and anything else, null included, shows as not selected.
				if( "Y".equalsIgnoreCase( story.likeYn ) )
				{
					holder.like.setSelected( true );
				}
				else
				{
					holder.like.setSelected( false );
				}
				
				if( "Y".equalsIgnoreCase( story.followYn ) )
				{
					holder.follow.setSelected( true );
				}
				else
				{
					holder.follow.setSelected( false );
				}
			break;
		
			// For the penpal kind the follow button becomes a friend request button, and its
			// selected state comes from friendYn rather than followYn.
			case R.id.feed_penpal_box:
				if( story.userId == mMyid )
				{
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.GONE );
				}
				else
				{
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.VISIBLE );
					holder.follow.setText( mContext.getString( R.string.request_friends ) );
					
					if( "Y".equalsIgnoreCase( story.friendYn ) )
					{
						holder.follow.setSelected( true );
					}
					else
					{
						holder.follow.setSelected( false );
					}
				}
			break;
			
			// Request boxes turn the two buttons into accept (like) and reject (follow); onClick
			// then passes them to the listeners.
			case R.id.feed_penpal_request_box:
				if( story.userId == mMyid )
				{
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.GONE );
				}
				else
				{
					holder.like.setVisibility( View.VISIBLE );
					holder.follow.setVisibility( View.VISIBLE );
					holder.like.setText( mContext.getString( R.string.accept ) );
					holder.follow.setText( mContext.getString( R.string.reject ) );
				}
			break;
			
			case R.id.feed_friend_box:
				holder.like.setVisibility( View.GONE );
				holder.follow.setVisibility( View.GONE );
			break;
			
			case R.id.feed_friend_request_box:
				if( story.userId == mMyid )
				{
					holder.like.setVisibility( View.GONE );
					holder.follow.setVisibility( View.GONE );
				}
				else
				{
					holder.like.setVisibility( View.VISIBLE );
					holder.follow.setVisibility( View.VISIBLE );
					holder.like.setText( mContext.getString( R.string.accept ) );
					holder.follow.setText( mContext.getString( R.string.reject ) );
				}
			break;
			
			// Translation and correction kinds hide both buttons and show the message text, with
			// emoticons applied on top of the plain text.
			case R.id.btn_other_translation:
			case R.id.btn_other_correction:
				holder.like.setVisibility( View.GONE );
				holder.follow.setVisibility( View.GONE );
				
				holder.content.setVisibility( View.VISIBLE );
				holder.content.setText( story.msg );
				
				Emoticons.applyEmoticonInBackground( holder.content, story.msg, false, null, mContext );
			break;
		}
		
		if( mKind == R.id.feed_gift_box )
		{
			// The gift code is put on the image as its tag, and the image uses this adapter as its
			// click listener.
			holder.image_gift.setTag( story.giftCd );
			holder.image_gift.setOnClickListener( FeedPopupAdapter.this );
			// The price is shown with a "p" suffix, so a price of 100 reads "100p".
			holder.point.setText( story.price + "p" );
			holder.date.setText( DateFormats.getRelativeTime( story.writeDtm ) );
			
			if( story.msg != null && !TextUtils.isEmpty( story.msg ) )
			{
				holder.content.setText( story.msg );
			}
			else
			{
				holder.content.setText( "" );
			}
			
			// The gift image is reset to the default before Gifts.setGiftImage runs, so a reused
			// row does not keep the previous row's gift image meanwhile.
			holder.image_gift.setImageResource( R.drawable.ic_profile_default );
			Gifts.setGiftImage( holder.image_gift, story.giftCd, null, mContext );
		}
		else
		{
			// The story goes in the plain tag and the holder and position go under keyed tags;
			// onClick, doLike and doFollow read all three back from the clicked button.
			holder.like.setTag( story );
			holder.like.setTag( TAG_KEY_VIEW_HOLDER, holder );
			holder.like.setTag( TAG_KEY_POSITION, position );
			holder.follow.setTag( story );
			holder.follow.setTag( TAG_KEY_VIEW_HOLDER, holder );
			holder.follow.setTag( TAG_KEY_POSITION, position );
			holder.like.setOnClickListener( FeedPopupAdapter.this );
			holder.follow.setOnClickListener( FeedPopupAdapter.this );
			
			// The flag drawable is found by the lowercased nation code; getIdentifier returns 0
			// when no drawable has that name, and 0 leaves the name without an icon.
			if( story.nation != null )
			{
				// Locale.ROOT keeps lowercasing the same on every device, whatever the user's
				// language.
				holder.name.setCompoundDrawablesWithIntrinsicBounds( mContext.getResources().getIdentifier( story.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName() ), 0, 0, 0 );
			}
			else
			{
				holder.name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			}
			
		}
		
		holder.name.setText( story.name );
		// The thumbnail URL is built from the story's userId, so each row loads that user's
		// profile photo through the shared image loader.
		holder.image.setImageUrl( String.format( "https://files.example/userProfile/%s/photo_thumb", story.userId ), mImageLoader );
		makeUserStoryLinkable( holder.image, story );
		if( holder.image == null )
		{
			holder.image.setImageUrl( "http://", mImageLoader );
			holder.name.setText( story.name );
			
			holder.image.setDefaultImageResId( R.drawable.ic_profile_default );
		}
		
		// A birthday of 0 is treated as unset, and the age text is cleared.
		if( story.birthday != 0 )
		{
			// The age from AgeUtil is shown in parentheses, e.g. "(25)".
			holder.age.setText( "(" + AgeUtil.getRealAge( story.birthday ) + ")" );
		}
		else
		{
			holder.age.setText( "" );
		}
		
		return row;
	}
	
	private Account mAccount;
	
	/**
	 * Makes the view clickable with the item background selector, and on click opens
	 * UserStoryActivity with the row's userId as the "userId" extra.
	 */
	private void makeUserStoryLinkable( View v, final AccountStory value )
	{
        v.setClickable( true );
        v.setBackgroundResource(R.drawable.selector_items_bg);
        v.setOnClickListener( new View.OnClickListener()
		{	
        	public void onClick(View v)
			{
        		// Clicking one's own photo does nothing; if the saved account has no userId, every
        		// photo opens the story screen.
        		if( (mAccount.userId == null) || !mAccount.userId.equals( value.userId ) )
        		{
	        		Intent intent = new Intent( mContext, UserStoryActivity.class );
					intent.putExtra( "userId", value.userId );
					mContext.startActivity( intent );
        		}
			}
		});
	}
	
	/**
	 * Positions at or past the end of the list are ignored; otherwise the item is removed and the
	 * list redrawn.
	 */
	public void removeItem( int position )
	{
		if( mItems == null || mItems.size() <= position )
		{
			return;
		}
		
		mItems.remove( position );
		notifyDataSetChanged();
	}
	
	/**
	 * Gets the penpal request row's idx or the friend request row's userId as key, with the box
	 * kind and the row position.
	 */
	public interface OnAcceptClickedListener
	{
		public void onAcceptClicked( long key, int kind, int position );
	}
	
	public interface OnRejectClickedListener
	{
		public void onRejectClicked( long key, int kind, int position );
	}
	
	private List<Integer> mLikeRows;
	private List<Integer> mFollowRows;
	
	/**
	 * Sends a like add or delete for the row's user, depending on its current likeYn, and hides
	 * the button until the server answers.
	 */
	private void doLike( final View btnLike )
	{
		final AccountStory summary = (AccountStory) btnLike.getTag();
		final ViewHolder holder = (ViewHolder) btnLike.getTag( TAG_KEY_VIEW_HOLDER );
		// Reads back the position that getView stored on this button.
		final int position = (Integer) btnLike.getTag( TAG_KEY_POSITION );
		
		mLikeRows.add( position );
		
		holder.like.setVisibility( View.INVISIBLE );
		
		JSONObject job = new JSONObject();
		try
		{
			job.put( "userId", summary.userId );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		// A row already liked ("Y") sends the delete call and on success becomes "N"; any other
		// value sends add and becomes "Y".
		final boolean isCancelLike = "Y".equalsIgnoreCase( summary.likeYn );
		
		AutoLoginRequest request = new AutoLoginRequest( mContext, Request.Method.POST, "https://server.example:9002/user/like/" + (isCancelLike ? "delete" : "add"), job.toString(), new Response.Listener<String>()
		{
			@Override
			public void onResponse( String response )
			{
				// The button may have been reused for another row by now; it is shown again only
				// if its tag still holds the position this request began with.
				if( position == ((Integer) btnLike.getTag( TAG_KEY_POSITION )) )
				{
					holder.like.setVisibility( View.VISIBLE );
				}
				
				// The story is found again by userId rather than by position, since the list may
				// have changed while the request was out.
				for( AccountStory story : getItems() )
				{
					if( story.userId.equals( summary.userId ) )
					{
						story.likeYn = isCancelLike ? "N" : "Y";
						
						notifyDataSetChanged();
						break;
					}
				}
				
				// Integer.valueOf makes this remove the matching value rather than the element at
				// that index.
				mLikeRows.remove( Integer.valueOf( position ) );
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse( VolleyError error )
			{
				// On failure likeYn is left as it was, so the row keeps its earlier state once
				// redrawn.
				Toast.makeText( mContext, R.string.network_unstable, Toast.LENGTH_SHORT ).show();
				
				if( position == ((Integer) btnLike.getTag( TAG_KEY_POSITION )) )
				{
					holder.like.setVisibility( View.VISIBLE );
				}
				
				mLikeRows.remove( Integer.valueOf( position ) );
				
				notifyDataSetChanged();
			}
		});
		
		((TalkApp) ((Activity) mContext).getApplication()).getRequestQueue().add( request );
	}
	
	/**
	 * Works like doLike but for follow, using followYn and the follow endpoint, and hides and
	 * restores the follow button.
	 */
	private void doFollow( final View btnFollow )
	{
		final AccountStory summary = (AccountStory) btnFollow.getTag();
		final ViewHolder holder = (ViewHolder) btnFollow.getTag( TAG_KEY_VIEW_HOLDER );
		final int position = (Integer) btnFollow.getTag( TAG_KEY_POSITION );
		
		mFollowRows.add( position );
		
		holder.follow.setVisibility( View.INVISIBLE );
		
		JSONObject job = new JSONObject();
		try
		{
			job.put( "userId", summary.userId );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		// "Y" sends the delete call and success stores "N"; otherwise add is sent and success
		// stores "Y".
		final boolean isCancelFollow = "Y".equalsIgnoreCase( summary.followYn );
		
		AutoLoginRequest request = new AutoLoginRequest( mContext, Request.Method.POST, "https://server.example:9002/user/follow/" + (isCancelFollow ? "delete" : "add"), job.toString(), new Response.Listener<String>()
		{
			@Override
			public void onResponse( String response )
			{
				// Visibility is restored only if the reused button still holds the same position.
				if( position == ((Integer) btnFollow.getTag( TAG_KEY_POSITION )) )
				{
					holder.follow.setVisibility( View.VISIBLE );
				}
				
				for( AccountStory story : getItems() )
				{
					if( story.userId.equals( summary.userId ) )
					{
						story.followYn = isCancelFollow ? "N" : "Y";
						
						notifyDataSetChanged();
						break;
					}
				}
				
				// Removes the position by value, not by index.
				mFollowRows.remove( Integer.valueOf( position ) );
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse( VolleyError error )
			{
				Toast.makeText( mContext, R.string.network_unstable, Toast.LENGTH_SHORT ).show();
				
				if( position == ((Integer) btnFollow.getTag( TAG_KEY_POSITION )) )
				{
					holder.follow.setVisibility( View.VISIBLE );
				}
				
				mFollowRows.remove( Integer.valueOf( position ) );
				
				notifyDataSetChanged();
			}
		});
		
		((TalkApp) ((Activity) mContext).getApplication()).getRequestQueue().add( request );
	}

	@Override
	public void onClick( View v )
	{
		// Like and follow buttons are told apart by view id; the meaning of each then depends on
		// the box kind.
		if( v.getId() == R.id.btn_like )
		{
			AccountStory story = (AccountStory) v.getTag();
			
			switch( mKind )
			{
				case R.id.feed_penpal_request_box:
					if( mAcceptListener != null )
					{
						// Penpal requests are keyed by the story's idx, while friend requests
						// below are keyed by userId.
						mAcceptListener.onAcceptClicked( story.idx, mKind, (Integer) v.getTag( TAG_KEY_POSITION ) );
					}
				break;
				
				case R.id.feed_friend_request_box:
					if( mAcceptListener != null )
					{
						mAcceptListener.onAcceptClicked( story.userId, mKind, (Integer) v.getTag( TAG_KEY_POSITION ) );
					}
				break;
				
				default:
					// Only adding a like is gated by Pref.isPossibleFunction; cancelling an
					// existing like always goes through.
					if( !"Y".equalsIgnoreCase( ((AccountStory) v.getTag()).likeYn ) )
					{
						if( Pref.isPossibleFunction( mContext, 2 ) )
						{
							doLike( v );
						}
						else
						{
							Pref.showMessage( mContext, 2 );
						}
					}
					else
					{
						doLike( v );
					}
				break;
			}
		}
		else if( v.getId() == R.id.btn_follow )
		{
			final AccountStory story = (AccountStory) v.getTag();
			
			switch( mKind )
			{
				case R.id.feed_penpal_box:
					// In the penpal box the follow button asks for confirmation and then sends a
					// friend request.
					onFriendRequest( story.userId );
				break;
				
				case R.id.feed_penpal_request_box:
					if( mRejectListener != null )
					{
						mRejectListener.onRejectClicked( story.idx, mKind, (Integer) v.getTag( TAG_KEY_POSITION ) );
					}
				break;
				
				case R.id.feed_friend_request_box:
					if( mRejectListener != null )
					{
						mRejectListener.onRejectClicked( story.userId, mKind, (Integer) v.getTag( TAG_KEY_POSITION ) );
					}
				break;
				
				default:
					// Following is gated the same way as liking; unfollowing is not.
					if( !"Y".equalsIgnoreCase( story.followYn ) )
					{
						if( Pref.isPossibleFunction( mContext, 2 ) )
						{
							doFollow( v );
						}
						else
						{
							Pref.showMessage( mContext, 2 );
						}
					}
					else
					{
						doFollow( v );
					}
				break;
			}
		}
	}
	
	/**
	 * Posts a friend request for the user; a response of "true" in any case counts as success and
	 * anything else as failure.
	 */
	private void requestFriend( final long userId )
	{
		JSONObject job = new JSONObject();
		try
		{
			job.put( "userId", userId );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		
		AutoLoginRequest request = new AutoLoginRequest( mContext, Request.Method.POST, "https://server.example:9002/fs/follow/friend/request", job.toString(), new Response.Listener<String>()
		{
			@Override
			public void onResponse( String response )
			{
				if( Boolean.parseBoolean( response ) )
				{
					Toast.makeText( mContext, R.string.request_completed, Toast.LENGTH_SHORT ).show();
					
					// On success the requested user's row is taken out of the list.
					refresh( userId );
				}
				else
				{
					Toast.makeText( mContext, R.string.request_failed, Toast.LENGTH_LONG ).show();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse( VolleyError error )
			{
				Toast.makeText( mContext, R.string.network_unstable, Toast.LENGTH_LONG ).show();
			}
		});
		
		((TalkApp) ((Activity) mContext).getApplication()).getRequestQueue().add( request );
	}
	
	/**
	 * Shows a confirmation dialog; only OK sends the request, and cancel just closes it.
	 */
	public void onFriendRequest( final long userId )
	{
		TalkDialog.Builder alert = new TalkDialog.Builder( mContext );
		alert.setTitle( R.string.info );
		alert.setMessage( R.string.ask_make_friends );
		alert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				requestFriend( userId );
			}
		});
		alert.setNegativeButton( android.R.string.cancel, null );
		
		alert.show();
	}
	
	/**
	 * Removes only the first item whose userId matches, then redraws; if none matches the list is
	 * left unchanged.
	 */
	private void refresh( long userId )
	{
		Iterator<AccountStory> iterator = getItems().iterator();
		while( iterator.hasNext() )
		{
			// The long argument is boxed, so equals compares values of two Long objects.
			if( iterator.next().userId.equals( userId ) )
			{
				iterator.remove();
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	private void showPopup( Long userId )
	{
		String dontShowCode = "check_follow_each_other_"+userId;
		if( !((Boolean) Pref.load(mContext, "pref_key_bool_dont_show_again_"+dontShowCode, false)) )
		{
			final TalkDialog.Builder adb = new TalkDialog.Builder( mContext );
			adb.setTitle( R.string.info );
			adb.setMessage( mContext.getString( R.string.follow_each_other_done ) );
			adb.setDontShowAgain( true );
			adb.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					if( adb.isDontShowChecked() )
					{
						Pref.save( mContext, "pref_key_bool_dont_show_again_"+dontShowCode, true );
					}
					dialog.dismiss();
				}
			});
			adb.show();
		}
	}
	
	private Context mContext;
	/**
	 * The viewer's own userId, used to hide buttons on the viewer's own row.
	 */
	private long mMyid;
	/**
	 * One of the R.id box ids; it chooses the layout, the button setup and the click handling.
	 */
	private int mKind;
	private ImageLoader mImageLoader;
	
	/**
	 * Resource ids are used as tag keys so they cannot clash with tags set elsewhere on the same
	 * view.
	 */
	private static final int TAG_KEY_POSITION = R.id.position;
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;

	/**
	 * Like and follow are bound only for the feed layout, and date, image_gift and point only for
	 * the gift layout; content comes from a different view id in each layout.
	 */
	private static class ViewHolder
	{
		public NetworkImageView image;
		public TextView name;
		public TextView age;
		public Button like;
		public Button follow;
		public TextView content;
		
		public TextView date;
		public ImageView image_gift;
		public TextView point;
	}
}
