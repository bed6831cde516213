/*
 * Shows users as a RecyclerView of round profile thumbnails with nation flags. When the last row
 * is bound and setFinish(true) has not been called, it calls the abstract requestFriendsList so a
 * subclass can fetch more. Tapping a photo opens MyPageActivity for the saved account's own user,
 * or otherwise UserStoryActivity for that user, flagged as recommended. setItems supplies the
 * list, and addItems appends to it.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;
import java.util.Locale;

public abstract class TodayFriendsListAdapter extends RecyclerView.Adapter<TodayFriendsListAdapter.ViewHolder> implements View.OnClickListener {

	private Context mContext;
	private ImageLoader mImageLoader;
	private List<AccountStory> items;
	private boolean isFinish = false;

	/**
	 * The context must be an Activity whose Application is TalkApp, since the shared image loader
	 * is taken from it.
	 */
	protected TodayFriendsListAdapter(Context mContext) {
		this.mContext = mContext;
		mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
	}

	@Override
	public TodayFriendsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_today_friends_list, null);
		return new TodayFriendsListAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TodayFriendsListAdapter.ViewHolder holder, int position) {
		AccountStory story = items.get(position);
		// With 10 items, binding position 9 asks for more, and this repeats on each bind of that
		// row until the list grows or loading is marked finished.
		if (position >= getItemCount() - 1 && !isFinish) {
			requestFriendsList();
		}
		String url = String.format("https://cdn.example/userProfile/%s/photo_thumb", story.userId);
		holder.image.setImageUrl(url, mImageLoader);
		// Thumbnails in this row are drawn without a border.
		holder.image.setBorderWidth(0);
		holder.image.setOnClickListener(this);
		// The story tag lets onClick know which user was tapped.
		holder.image.setTag(story);
		if (story.nation != null) {
			// The lower-cased nation code is used as a drawable name. A missing drawable gives 0,
			// and setImageResource(0) clears the flag, as in the null case.
			int resId = mContext.getResources().getIdentifier(story.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
			holder.flag.setImageResource(resId);
		} else {
			holder.flag.setImageResource(0);
		}
	}

	abstract public void requestFriendsList();

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only image views are given this listener, and each is tagged with its AccountStory
		// during binding.
		AccountStory story = (AccountStory) v.getTag();
		switch (id) {
			case R.id.image: {
				// The saved account's userId is compared with the tapped user's to choose between
				// the own-page screen and the other user's story screen.
				if (Account.getSavedAccount(mContext).userId.equals(story.userId)) {
					Intent intent = new Intent(mContext, MyPageActivity.class);
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", story.userId);
					intent.putExtra("recommended", true);
					mContext.startActivity(intent);
				}
			}
			break;
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		CircularNetworkImageView image;
		ImageView flag;

		public ViewHolder(View itemView) {
			super(itemView);
			image = (CircularNetworkImageView) itemView.findViewById(R.id.image);
			flag = (ImageView) itemView.findViewById(R.id.nation_flag);
		}
	}

	/**
	 * A null argument leaves the current rows. Otherwise the reference is replaced and all rows
	 * refresh.
	 */
	public void setItems(List<AccountStory> items) {
		if (items != null) {
			this.items = items;
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends into the list from setItems, so setItems must have supplied one first; a null
	 * argument is ignored.
	 */
	public void addItems(List<AccountStory> items) {
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

}
