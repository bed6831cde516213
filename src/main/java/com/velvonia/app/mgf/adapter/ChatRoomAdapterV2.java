/*
 * Binds chat rooms to a swipeable RecyclerView list, showing each room's avatar, last message
 * preview, unread badge and the action buttons revealed by swiping, and passes taps on to listener
 * interfaces set by the host screen. Rooms whose favoriteState is "S" or "E" are drawn as section
 * headers rather than chats. A Filter can swap in a title-matched copy of the room list, and
 * getItems picks between the two lists for every bind and count. While check mode is on, a set of
 * room ids tracks multi-selection. Tapping an avatar first asks the server for a block list, then
 * opens a profile screen.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is itself the click listener for every row button, the row body and the favorite
 * icon; onClick tells them apart by view id.
 */
public class ChatRoomAdapterV2 extends RecyclerSwipeAdapter<ChatRoomAdapterV2.ViewHolder> implements Filterable, View.OnClickListener {
	private TalkApp mApp;

	/**
	 * Public and toggled by setCheckMode; every bind reads it to show or hide the row checkbox.
	 */
	public boolean isCheckMode = false;

	public class ViewHolder extends RecyclerView.ViewHolder {

		public SwipeLayout swipe;
		public View row;
		public CircularNetworkImageView image;
		public TextView name, date, badge, message;
		public View dividerFavorite, favoriteText;
		public View listRow;
		public Button btnRate, btnFavorite, btnReport, btnBlock, btnExit, btnDelete;
		public View mark_le;
		public View mark_penpal;
		public TextView list_item;
		private TextView favorite;
		public CheckBox checkBox;
		/**
		 * Kept on the holder so a rebind can remove the listener attached by the previous bind
		 * before adding a new one; without that, a recycled row would pile up listeners that point
		 * at older holders.
		 */
		private SwipeLayout.SwipeListener swipeListener;

		public ViewHolder(View v) {
			super(v);


			swipe  = (SwipeLayout) v.findViewById(R.id.swipe_layout);
			row = v.findViewById(R.id.row);
			image = (CircularNetworkImageView) v.findViewById(R.id.image);
			image.setDefaultImageResId(R.drawable.ic_profile_default);
			image.setErrorImageResId(R.drawable.ic_profile_default);
			name = (TextView) v.findViewById(R.id.name);
			date = (TextView) v.findViewById(R.id.date);
			badge = (TextView) v.findViewById(R.id.badge);
			message = (TextView) v.findViewById(R.id.message2);
			dividerFavorite = v.findViewById(R.id.bottomLine);
			favoriteText = v.findViewById(R.id.favorite_text);
			favorite = (TextView) v.findViewById(R.id.favorite_chat);
			listRow = v.findViewById(R.id.list_row);
			btnRate = (Button) v.findViewById(R.id.btn_rate);
			btnFavorite = (Button) v.findViewById(R.id.btn_favorite);
			btnReport = (Button) v.findViewById(R.id.btn_report);
			btnBlock = (Button) v.findViewById(R.id.btn_block);
			btnExit = (Button) v.findViewById(R.id.btn_exit);
			btnDelete = (Button) v.findViewById(R.id.btn_delete);
			mark_le = v.findViewById(R.id.mark_le);
			mark_penpal = v.findViewById(R.id.mark_penpal);
			list_item = (TextView) v.findViewById(R.id.list_item);
			checkBox = (CheckBox) v.findViewById(R.id.multi_check_box);
		}
	}

	/**
	 * Full source list. It starts empty and setRoomList replaces it by reference, so the caller's
	 * list becomes the adapter's data.
	 */
	private List<ChatRoomV2> mRoomList;
	/**
	 * Holds the roomId of each checked room, not its position, so a check follows its room when
	 * the filtered list changes which positions are shown.
	 */
	private Set<String> mRoomCheck;
	/**
	 * Stays null until the filter first publishes results; it is read only while mFilteringEnabled
	 * is true.
	 */
	private List<ChatRoomV2> mFilteredItems;

	private Context mContext;

	private FavoriteClickListener mFavorite;
	private RateClickListener mRateListener;
	private ReportClickListener mReportListener;
	private BlockClickListener mBlockListener;
	private DeleteCheckedLister mDeleteCheckListener;
	private ExitClickListener mExitListener;
	private ChatListClickListener mItemListener;

	/**
	 * Resource ids used as keys for View.setTag, so one view can carry the holder and the position
	 * next to its plain room tag.
	 */
	private static final int KEY_HOLDER = R.id.view_holder;
	private static final int KEY_POSITION = R.id.position;
	private DeleteClickLister mDeleteListener;

	private Account mAccount;

	/**
	 * The context must be an Activity, because getApp casts it. mContext has to be assigned before
	 * getApp runs, since getApp reads it.
	 */
	public ChatRoomAdapterV2(Context context) {
		this.mRoomCheck = Sets.newHashSet();
		this.mContext = context;
		this.mRoomList = Lists.newArrayList();
		this.mApp = getApp();
		this.mAccount = Account.getSavedAccount(context);
	}

	/**
	 * Toggles select-all over rooms that are not headers. If the checked-set size differs from the
	 * number of selectable rooms, it adds every selectable id and returns true; otherwise it
	 * clears the set and returns false. Example: 5 rooms with 2 headers gives a count of 3. With 1
	 * checked, 1 ≠ 3, so all 3 are checked and the result is true; a second call sees 3 == 3,
	 * clears the set and returns false. It counts the full list, not the filtered one.
	 */
	public boolean setCheckAll() {
		int count = 0;

		for (ChatRoomV2 room : mRoomList) {
			if (room.favoriteState != null && (room.favoriteState.equals("E") || room.favoriteState.equals("S")))
			{

			}else
			{
				count++;
			}
		}
		if (mRoomCheck.size() != count) {
			for (ChatRoomV2 room : mRoomList) {
				if (room.favoriteState != null && (room.favoriteState.equals("E") || room.favoriteState.equals("S")))
				{

				}else
				{
					mRoomCheck.add(room.roomId);
				}
			}
			notifyDataSetChanged();
			return true;
		}
		else {
			mRoomCheck.clear();
			notifyDataSetChanged();
			return false;
		}
	}

	/**
	 * Reports whether every selectable room is checked by comparing sizes only. When there are no
	 * selectable rooms it returns false, so an empty or header-only list never reads as all
	 * checked.
	 */
	public boolean setCheck() {
		int count = 0;

		for (ChatRoomV2 room : mRoomList) {
			if (room.favoriteState != null && (room.favoriteState.equals("E") || room.favoriteState.equals("S")))
			{

			}else
			{
				count++;
			}
		}

		if (count > 0) {
			if (mRoomCheck.size() == count) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Leaving check mode also clears the selection, so the next time check mode is entered it
	 * starts with nothing checked.
	 */
	public void setCheckMode() {
		if (isCheckMode) {
			mRoomCheck.clear();
			isCheckMode = false;
		}
		else {
			isCheckMode = true;
		}
		notifyDataSetChanged();
	}

	public boolean getCheckMode() {
		return isCheckMode;
	}

	/**
	 * Each callback gets the room stored in the tag of the clicked view; a null listener makes
	 * onClick skip that action.
	 */
	public interface FavoriteClickListener {
		void favoriteClicked(final ChatRoomV2 room);
	}
	public interface RateClickListener {
		void rateClicked(final ChatRoomV2 room);
	}

	public interface ReportClickListener {
		void reportClicked(final ChatRoomV2 room);
	}

	public interface BlockClickListener {
		void blockClicked(final ChatRoomV2 room);
	}

	public interface ExitClickListener {
		void exitClicked(final ChatRoomV2 room);
	}

	public interface DeleteClickLister {
		void deleteClicked(final ChatRoomV2 room);
	}

	public interface DeleteCheckedLister {
		void deleteChecked(final ChatRoomV2 room);
	}

	public interface ChatListClickListener {
		void chatClicked(final ChatRoomV2 room);
	}

	public void setDeleteListener(DeleteClickLister listener) {
		this.mDeleteListener = listener;
	}

	public void setDeleteCheckListener(DeleteCheckedLister checkListener) {
		this.mDeleteCheckListener = checkListener;
	}

	public void setExitListener(ExitClickListener mExitListener) {
		this.mExitListener = mExitListener;
	}

	public void setBlockListener(BlockClickListener mBlockListener) {
		this.mBlockListener = mBlockListener;
	}

	public void setReportListener(ReportClickListener mReportListener) {
		this.mReportListener = mReportListener;
	}

	public void setFavorite(FavoriteClickListener favorite) {
		this.mFavorite = favorite;
	}

	public void setRateListener(RateClickListener rateListener) {
		this.mRateListener = rateListener;
	}

	public void setItemClickListener(ChatListClickListener itemListener) {
		this.mItemListener = itemListener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View itemLayoutView = LayoutInflater.from(mContext).inflate(R.layout.row_chat_room_swipe, parent, false);
		ViewHolder holder = new ViewHolder(itemLayoutView);
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Goes through getItems, so while a filter is active, positions index the filtered list.
		final ChatRoomV2 room = getItems().get(position);

		// Every row gets a background, headers included. setBackground needs API 16 (Jelly Bean),
		// so older devices use setBackgroundDrawable.
		if (room.isFavorite) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.listRow.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_bg_gray_orange));
			} else {
				holder.listRow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.selector_bg_gray_orange));
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.listRow.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selector_bg_white_orange));
			} else {
				holder.listRow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.selector_bg_white_orange));
			}
		}

		if (isCheckMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// Tags are set before the header branches, so the checkbox carries the current room and
		// position even on header rows.
		holder.checkBox.setTag(room);
		holder.checkBox.setTag(KEY_HOLDER, holder);
		holder.checkBox.setTag(KEY_POSITION, position);

		// A favorites header ("S") is recognized only at position 0. It hides the chat body, shows
		// the label with an orange divider, turns off right swipe, hides the checkbox and returns
		// before any chat binding.
		if (position == 0 && room.favoriteState != null && room.favoriteState.equals("S"))
		{
			holder.listRow.setVisibility(View.GONE);
			holder.favoriteText.setVisibility(View.VISIBLE);
			holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.orange_default));
			((TextView) holder.favoriteText).setText(mContext.getString(R.string.favorite));
			((TextView) holder.favoriteText).setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("chat_list_favor", "drawable", mContext.getPackageName()), 0, 0, 0);

			holder.favorite.setOnClickListener(this);
			holder.swipe.setRightSwipeEnabled(false);
			holder.checkBox.setVisibility(View.GONE);
			return;
		}


		else if (room.favoriteState != null && room.favoriteState.equals("E"))
		{
			// A chat-list header ("E") is matched at any position. It is drawn like the favorites
			// header but with a gray divider and a different label, and it also skips the chat
			// binding that follows.
			holder.listRow.setVisibility(View.GONE);
			holder.favoriteText.setVisibility(View.VISIBLE);
			holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.g1_divider));
			((TextView) holder.favoriteText).setText(mContext.getString(R.string.chat_list));
			((TextView) holder.favoriteText).setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("chat_list_nor", "drawable", mContext.getPackageName()), 0, 0, 0);
			holder.favorite.setOnClickListener(this);
			holder.swipe.setRightSwipeEnabled(false);
			holder.checkBox.setVisibility(View.GONE);
		}
		else {
		// 일반 채팅 리스트
			holder.btnRate.setOnClickListener(this);
			// Every action button and the row body share the adapter as listener, with the room
			// and holder in their tags. The tags are reset on each bind so a recycled holder
			// reports its current room, not the one it showed before.
			holder.btnFavorite.setOnClickListener(this);
			holder.btnReport.setOnClickListener(this);
			holder.btnBlock.setOnClickListener(this);
			holder.btnExit.setOnClickListener(this);
			holder.btnDelete.setOnClickListener(this);

			holder.btnRate.setTag(room);
			holder.btnFavorite.setTag(room);
			holder.btnReport.setTag(room);
			holder.btnBlock.setTag(room);
			holder.btnExit.setTag(room);
			holder.btnDelete.setTag(room);
			holder.listRow.setOnClickListener(this);
			holder.listRow.setTag(room);
			holder.btnRate.setTag(KEY_HOLDER, holder);
			holder.btnFavorite.setTag(KEY_HOLDER, holder);
			holder.btnReport.setTag(KEY_HOLDER, holder);
			holder.btnBlock.setTag(KEY_HOLDER, holder);
			holder.btnExit.setTag(KEY_HOLDER, holder);
			holder.btnDelete.setTag(KEY_HOLDER, holder);
			holder.listRow.setTag(KEY_HOLDER, holder);

			// The checkbox state is restored from the id set, because a recycled checkbox keeps
			// whatever state it last had.
			holder.checkBox.setChecked(mRoomCheck.contains(room.roomId));
			//check
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ChatRoomV2 chatRoom = (ChatRoomV2)view.getTag();

					// Taps outside check mode are ignored. In check mode the listener is told
					// about both checking and unchecking, and it receives the room so it can read
					// getCheckedList.
					if (isCheckMode) {
						if (mRoomCheck.contains(chatRoom.roomId)) {
							mRoomCheck.remove(chatRoom.roomId);
							holder.checkBox.setChecked(false);
						}
						else {
							holder.checkBox.setChecked(true);
							mRoomCheck.add(chatRoom.roomId);
						}
						if (mDeleteCheckListener != null) {
							mDeleteCheckListener.deleteChecked(chatRoom);
						}
					}
				}
			});

			// The drawable is looked up by name with getIdentifier. The selected state mirrors
			// isFavorite so the button's selector can change its look.
			if (room.isFavorite) {
				holder.btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, mContext.getResources().getIdentifier("selector_btn_list_menu_favorite_del", "drawable", mContext.getPackageName()), 0, 0);
				holder.btnFavorite.setSelected(true);
			} else {
				holder.btnFavorite.setCompoundDrawablesWithIntrinsicBounds(0, mContext.getResources().getIdentifier("selector_btn_list_menu_favorite_add", "drawable", mContext.getPackageName()), 0, 0);
				holder.btnFavorite.setSelected(false);
			}
			holder.swipe.setRightSwipeEnabled(true);
			// The divider turns orange on the last favorite just before the "E" header. Example:
			// for items [S, A, B, E, C], binding B at position 2 finds 5 > 3 and item 3 is "E", so
			// it gets orange. Any other chat row gets the gray divider.
			if (position != 0 && getItemCount() > (position + 1) && getItems().get(position + 1).favoriteState != null && getItems().get(position + 1).favoriteState.equals("E"))
			{
				holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.orange_default));
			}
			else if (position != 0 && getItemCount() > (position + 1))
			{
				holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.g1_divider));
			}
			else
			{
				holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.g1_divider));
			}
			holder.favorite.setTag(room);
			if (room.isFavorite) {
				holder.favorite.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("chat_list_favor", "drawable", mContext.getPackageName()), 0, 0, 0);
				// A favorite room in the last position also gets an orange divider, since there is
				// no following header to mark where favorites end.
				if (getItemCount() == (position + 1)) {
					holder.dividerFavorite.setBackgroundColor(mContext.getResources().getColor(R.color.orange_default));
				}
			} else {
				holder.favorite.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("chat_list_favor_add", "drawable", mContext.getPackageName()), 0, 0, 0);
			}
			holder.favorite.setOnClickListener(this);
			holder.listRow.setVisibility(View.VISIBLE);
			holder.favoriteText.setVisibility(View.GONE);
			// A value of 0 means no other member was found; further down, that leaves the avatar
			// with no click listener.
			Long oppUserId = 0L;
			final List<Long> members = room.members;
			// The avatar is reset on every bind so a recycled row does not keep the previous
			// room's picture while the new one loads.
			holder.image.setImageUrl("http://", mApp.getImageLoader());
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setBorderWidth(1);

			if (members != null && !members.isEmpty()) {
				boolean foundMember = false;
				// A room's member list can hold only the current user, so the loop takes the first
				// id that differs from the account's id.
				Long mineUserId = mAccount.userId;
				// 리스트에 오직 자신만 있을수 있다. 따라서 필터링 해야한다.
				for (Long userId : members) {
					if (!mineUserId.equals(userId)) {
						foundMember = true;
						oppUserId = userId;
						break;
					}
				}
				final String URL_USER_PROFILE_THUMB = "https://profile-cdn.chatservice.example/userProfile/%s/photo_thumb";
				// The thumbnail URL is built from oppUserId. When only the user's own id was
				// found, the default bitmap set just below takes its place.
				holder.image.setImageUrl(String.format(URL_USER_PROFILE_THUMB, oppUserId), mApp.getImageLoader());

				if (!foundMember) {
					BitmapDrawable defaultImage = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ic_profile_default);
					holder.image.setImageBitmap(defaultImage.getBitmap());
				}
			}
			else {
				BitmapDrawable defaultImage = (BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ic_profile_default);
				holder.image.setImageBitmap(defaultImage.getBitmap());
			}

			// The avatar can be clicked only when another member was found.
			if (oppUserId != 0L) {
				final Long finalOppUserId = oppUserId;
				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The block check is asynchronous. The first runnable, run when the user
						// appears in the returned set, does nothing, so that tap has no visible
						// effect. The second opens MyPageActivity when the id is the user's own,
						// and otherwise UserStoryActivity with the id passed as the "userId"
						// extra.
						checkBlockForMe(finalOppUserId, new Runnable() {
							@Override
							public void run() {
								// 차단 당함
							}
						}, new Runnable() {
							@Override
							public void run() {
								if (mAccount.userId != null && mAccount.userId.equals(finalOppUserId)) {
									Intent intent = new Intent(mContext, MyPageActivity.class);
									mContext.startActivity(intent);
								} else {
									Intent intent = new Intent(mContext, UserStoryActivity.class);
									intent.putExtra("userId", finalOppUserId);
									mContext.startActivity(intent);
								}
							}
						});
					}
				});
			} else {
				holder.image.setOnClickListener(null);
			}

			// For the preview, an empty text with an image shows the voice label when type is
			// "audio" and the photo label otherwise. An empty text with a sticker shows the
			// sticker label. Any other message is shown with emoticons applied in the background.
			if (room.lastChat != null) {
				holder.date.setText(DateFormats.getRelativeTime(room.lastChat.date));

				if ((room.lastChat.message == null || room.lastChat.message.isEmpty()) && room.lastChat.imageUrl != null && !room.lastChat.imageUrl.isEmpty()) {
					if (room.lastChat.type != null && "audio".equals(room.lastChat.type)){
						holder.message.setText(R.string.voice);
					} else {
						holder.message.setText(R.string.photo);
					}
				}
				else if ((room.lastChat.message == null || room.lastChat.message.isEmpty()) && room.lastChat.sticker != null && !TextUtils.isEmpty(room.lastChat.sticker)) {
					holder.message.setText(R.string.sticker);
				}
				else {
					Emoticons.applyEmoticonInBackground(holder.message, room.lastChat.message);
				}
			} else {
				// Both fields are cleared so a recycled row does not show another room's date or
				// message.
				holder.date.setText("");
				holder.message.setText("");
			}

			// The badge is hidden at zero, but its count text is set further down in either case.
			if (room.badge == 0)  holder.badge.setVisibility(View.GONE);
			else                       holder.badge.setVisibility(View.VISIBLE);

			// Both branches set the same title; only the penpal mark's visibility differs.
			if (ChatRoomV2.Type.PENPAL.equals(room.type)) {
				holder.mark_penpal.setVisibility(View.VISIBLE);
				holder.name.setText(room.title);
			}
			else
			{
				holder.mark_penpal.setVisibility(View.GONE);
				holder.name.setText(room.title);
			}

			// Only a leState of exactly 1 shows the mark.
			if (room.leState == 1) 	{
				holder.mark_le.setVisibility(View.VISIBLE);

			}else{
				holder.mark_le.setVisibility(View.GONE);
			}

			holder.badge.setText(String.valueOf(room.badge));

			holder.list_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles this row's swipe panel, using the open state the swipe item manager
					// keeps for the position captured at bind time.
					if(mItemManger.isOpen(position))
						holder.swipe.close();
					else
						holder.swipe.open();
				}
			});

			// Registers the row with the swipe item manager, which the library uses to track and
			// restore each position's open or closed state.
			mItemManger.bindView(holder.itemView, position);

			if (holder.swipeListener != null) {
				holder.swipe.removeSwipeListener(holder.swipeListener);
			}
			holder.swipe.addSwipeListener(holder.swipeListener = new SwipeLayout.SwipeListener() {
				@Override
				public void onStartOpen(SwipeLayout layout) {
					// Closes every other open row as soon as this one starts opening, so only one
					// row is open at a time.
					mItemManger.closeAllExcept(layout);
				}

				@Override
				public void onOpen(SwipeLayout layout) {
					// The list item's selected state follows the panel, so its selector shows the
					// open look only while the row is open.
					holder.list_item.setSelected(true);
				}

				@Override
				public void onClose(SwipeLayout layout) {
					holder.list_item.setSelected(false);
				}

				@Override
				public void onStartClose(SwipeLayout layout) {

				}

				@Override
				public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

				}

				@Override
				public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

				}
			});

		}
	}

	/**
	 * Does not run the filter again. While a filter is active, getItems keeps returning the
	 * earlier results until the filter runs once more.
	 */
	public void setRoomList(List<ChatRoomV2> rooms) {
		mRoomList = rooms;
		notifyDataSetChanged();
	}

	public List<ChatRoomV2> getRoomList() {
		return mRoomList;
	}

	public List<ChatRoomV2> getItems() {
		// Every count, bind and getItem call goes through this, so the filtered and full lists are
		// never mixed within one layout pass.
		return mFilteringEnabled ? mFilteredItems : mRoomList;
	}

	/**
	 * Returns the live set, not a copy, so changes made by the caller change which rows show as
	 * checked.
	 */
	public Set<String> getCheckedList() {
		return mRoomCheck;
	}

	private boolean mFilteringEnabled = false;

	private Filter mFilter = new Filter()
	{
		@Override
		protected FilterResults performFiltering(final CharSequence constraint)
		{
			// A null or empty constraint returns null results, and publishResults treats that as
			// turning filtering off, which brings back the full list.
			if (mRoomList == null || constraint == null || constraint.length() == 0) {
				return null;
			}

			// Keeps rooms whose title contains the constraint as a case-sensitive substring; for
			// example, "Ann" matches "Anna chat" but not "anna". Collections2.filter returns a
			// live view, so it is copied into a new list before being handed to the UI thread.
			List<ChatRoomV2> values = Lists.newArrayList(Collections2.filter(mRoomList, new Predicate<ChatRoomV2>() {
				@Override
				public boolean apply(@Nullable ChatRoomV2 item) {
					return item != null && item.title!=null&& item.title.contains(constraint);
				}
			}));

			FilterResults filterResults = new FilterResults();
			filterResults.values = values;
			filterResults.count = values.size();
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Filter calls this on the UI thread after performFiltering finishes on a worker
			// thread, so the fields change only on the main thread before the list refreshes.
			mFilteringEnabled = results != null;
			mFilteredItems = (results == null) ? null : ((List<ChatRoomV2>)results.values);
			notifyDataSetChanged();
		}
	};

	public final Filter getFilter()
	{
		return mFilter;
	}

	/**
	 * Indexes the same list as binding, so a position from the view maps to the room that is shown
	 * there.
	 */
	public Object getItem(int position)
	{
		return getItems().get(position);
	}

	@Override
	public int getItemCount() {
		return getItems().size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when rooms are added, removed or filtered.
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe layout id, which the swipe library uses to find the row's
		// SwipeLayout.
		return R.id.swipe_layout;
	}

	protected TalkApp getApp(){
		// Throws ClassCastException unless the context is an Activity whose Application is a
		// TalkApp.
		return (TalkApp)((Activity)mContext).getApplication();
	}

	@Override
	public void onClick(View v) {

		// The room comes from the plain tag and the holder from the keyed tag set during binding.
		final ChatRoomV2 room = (ChatRoomV2)v.getTag();
		final ViewHolder holder = (ViewHolder)v.getTag(KEY_HOLDER);

		// Each case calls its listener only when one is set, and only in that case closes all open
		// swipe rows.
		switch (v.getId()) {
			case R.id.list_row:
				if (mItemListener != null) {
					mItemListener.chatClicked(room); // chat
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_rate:
				if (mRateListener != null) {
					mRateListener.rateClicked(room);
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_favorite:
			// The favorite icon on the row and the favorite button in the swipe menu both go to
			// the same listener.
			case R.id.favorite_chat:
				if (mFavorite != null) {
					mFavorite.favoriteClicked(room);
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_report:
				if (mReportListener != null) {
					mReportListener.reportClicked(room);
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_block:
				if (mBlockListener != null) {
					mBlockListener.blockClicked(room);
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_exit:
				if (mExitListener != null) {
					mExitListener.exitClicked(room);
					mItemManger.closeAllItems();
				}
				break;
			case R.id.btn_delete:
				if (mDeleteListener != null) {
					mDeleteListener.deleteClicked(room);
					mItemManger.closeAllItems();
				}
				break;


		}
	}

	/**
	 * Sends the user id as a JSON POST body and reads the reply as a set of user ids. If that set
	 * holds the current account's id, blockFormeCallback runs; otherwise noBlockCallback runs. A
	 * network or server error also runs noBlockCallback, so a failed lookup still opens the
	 * profile.
	 */
	private void checkBlockForMe(final Long userId, final Runnable blockFormeCallback, final Runnable noBlockCallback) {
		JSONObject  dataJson = new JSONObject();

		try {
			dataJson.put("userId", userId);
		} catch (JSONException e) {
			if (noBlockCallback != null)
				noBlockCallback.run();
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				"https://lb.chatservice.example:9002/fs/block/list/userid", dataJson.toString(),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String responseData) {
						// The anonymous TypeToken subclass keeps the Set<Long> generic type, which
						// erasure would otherwise lose, so Gson parses the elements as Long
						// values.
						Type type = new TypeToken<Set<Long>>(){}.getType();
						Set<Long> blockedUsers = new Gson().fromJson(responseData, type);

						// Matching works only when the JSON numbers come back as Long, because the
						// set's contains compares with the account's Long id.
						if (blockedUsers.contains(mAccount.userId)) { // 나랑 관계있음. 차단을 함.
							if (blockFormeCallback != null)
								blockFormeCallback.run();
						}
						else {
							if (noBlockCallback != null)
								noBlockCallback.run();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (noBlockCallback != null)
							noBlockCallback.run();
						error.printStackTrace();
					}
				});


		// The request goes on the application's shared queue, and Volley delivers its callbacks on
		// the main thread, so the runnables can start activities directly.
		TalkApp app = (TalkApp) mContext.getApplicationContext();
		app.getRequestQueue().add(request);
	}
}
