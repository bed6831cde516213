/*
 * Lays out story summaries in a lazily loaded list where each row shows three consecutive items as
 * square cells. getCount, getItem and getItemId convert between row positions and item indexes.
 * getView fills each cell through fillColumn and hides the cells past the end of the items.
 * Stories with a picture show its thumbnail. Text-only stories show their text on a background and
 * text colour picked from two matching palettes by story code. A tapped cell passes its tagged
 * StorySummary to the registered listener.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class StoryGridAdapter extends BaseLazyLoadAdapter<StorySummary> implements View.OnClickListener {

	public interface OnItemClickListener {
		public void onItemClicked(StorySummary item);
	}

	private static final int COLUMN_COUNT = 3;

	private Context mContext;
	private ImageLoader mImageLoader;
	private OnItemClickListener mItemClickListener;
	/**
	 * Seven background and seven text colour resources kept at matching indexes, so one index
	 * picks a matching pair.
	 */
	private List<Integer> mBgColor = Lists.newArrayList();
	private List<Integer> mTxColor = Lists.newArrayList();

	public StoryGridAdapter(Context context) {
		mContext = context;
		mImageLoader = getApp().getImageLoader();
		// Starts with an empty list through the inherited setItems, so counts work before any data
		// arrives.
		setItems(new ArrayList<StorySummary>());
		mBgColor.add(R.color.random_bg_1);
		mBgColor.add(R.color.random_bg_2);
		mBgColor.add(R.color.random_bg_3);
		mBgColor.add(R.color.random_bg_4);
		mBgColor.add(R.color.random_bg_5);
		mBgColor.add(R.color.random_bg_6);
		mBgColor.add(R.color.random_bg_7);
		mTxColor.add(R.color.random_tx_1);
		mTxColor.add(R.color.random_tx_2);
		mTxColor.add(R.color.random_tx_3);
		mTxColor.add(R.color.random_tx_4);
		mTxColor.add(R.color.random_tx_5);
		mTxColor.add(R.color.random_tx_6);
		mTxColor.add(R.color.random_tx_7);
	}

	@Override
	public void onClick(View v) {
		if (mItemClickListener != null) {
			StorySummary item = (StorySummary) v.getTag();
			// Cells past the end of the items carry a null tag, so this check keeps them from
			// reaching the listener.
			if (item != null) {
				mItemClickListener.onItemClicked(item);
			}
		}
	}

	private TalkApp getApp() {
		return (TalkApp) ((Activity) mContext).getApplication();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int itemCount = getItems().size();
		// Rows round up: 7 items give 7/3 = 2 plus 1 for the remainder, so 3 rows, and 6 items
		// give exactly 2.
		return itemCount / COLUMN_COUNT + (itemCount % COLUMN_COUNT == 0 ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		int start = position * COLUMN_COUNT;
		// For row 2 of 7 items, start is 6 and the end is min(9, 7) = 7, giving a one-item sublist
		// view of the list.
		return getItems().subList(start, Math.min(start + COLUMN_COUNT, getItems().size()));
	}

	@Override
	public long getItemId(int position) {
		// The row id is the storyCd of the row's first item, so row 1 uses item 3.
		return getItems().get(position * COLUMN_COUNT).storyCd;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			rowView = LayoutInflater.from(mContext).inflate(R.layout.row_story_grid, null);
			holder = new ViewHolder();
			// The order col1, col2, col3 matches index + i in the binding loop.
			List<View> columns = new ArrayList<View>(COLUMN_COUNT);
			columns.add(rowView.findViewById(R.id.col1));
			columns.add(rowView.findViewById(R.id.col2));
			columns.add(rowView.findViewById(R.id.col3));
			holder.columns = ImmutableList.copyOf(columns);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		List<StorySummary> items = getItems();

		int index = position * COLUMN_COUNT;
		for (int i = 0; i < COLUMN_COUNT; i++) {
			View column = holder.columns.get(i);
			// set the height equal to the width
			if (column.getWidth() != 0) {
				column.getLayoutParams().height = column.getWidth();
			}

			// determine the index for the current item
			int currentItemIndex = index + i;
			if (currentItemIndex >= items.size()) {
				// disable the square
				fillColumn(column, null);
				// Clearing the tag and the listener stops a reused row's trailing cell from
				// reporting the item it showed before.
				column.setTag(null);
				column.setOnClickListener(null);
			} else {
				// fill the square
				StorySummary currentItem = items.get(currentItemIndex);
				fillColumn(column, currentItem);
				column.setTag(currentItem);
				column.setOnClickListener(this);
			}
		}
		return rowView;
	}

	private void fillColumn(View column, StorySummary item) {
		if (item == null) {
			// INVISIBLE rather than GONE keeps the cell's space, so the cells before it keep their
			// width and place in the row.
			column.setVisibility(View.INVISIBLE);
			return;
		} else {
			column.setVisibility(View.VISIBLE);
		}
		FadeInNetworkImageView image = (FadeInNetworkImageView) column.findViewById(R.id.image);
		ImageView contentType = (ImageView) column.findViewById(R.id.content_type);
		TextView content = (TextView) column.findViewById(R.id.content);
		// A non-empty picNm means the story has a picture. Its thumbnail URL is built from the
		// user id, story code and picture name, and the profile default shows both while loading
		// and on error.
		if (item.picNm != null && item.picNm.length() > 0) {
			image.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
			image.setDefaultImageResId(R.drawable.ic_profile_default);
			image.setErrorImageResId(R.drawable.ic_profile_default);
			image.setImageUrl(String.format("https://cdn.example/story/%s/%s/%s_thumb", item.userId, item.storyCd, item.picNm), mImageLoader);
		} else {
			// storyCd 23 gives 23 % 7 = 2, which selects random_bg_3 and random_tx_3, so a story
			// keeps the same colours every time it is bound.
			int index = item.storyCd.intValue() % mBgColor.size();
			image.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			Emoticons.applyEmoticonInBackground(content, item.content, false, null, mContext);
			content.setBackgroundResource(mBgColor.get(index));
			content.setTextColor(mContext.getResources().getColor(mTxColor.get(index)));
		}
		// The badge is shown only when youTubeUrl is set and is hidden otherwise, so a reused cell
		// loses a previous badge.
		if (item.youTubeUrl != null) {
			contentType.setVisibility(View.VISIBLE);
			contentType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_youtube_enabled));
		} else {
			contentType.setVisibility(View.GONE);
		}
	}

	private class ViewHolder {
		public ImmutableList<View> columns;
	}

}
