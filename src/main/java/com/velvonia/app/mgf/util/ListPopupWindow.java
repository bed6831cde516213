/*
 * Popup whose content is a single ListView sized to its rows. Before showing, relayout measures
 * every adapter row to pick the widest width and the summed height, capped by the room around the
 * anchor. A text adapter with no items is installed at first and can be replaced by any
 * ListAdapter; item clicks go straight to the list.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ListPopupWindow extends BasePopupWindow {
	private ListView mListView;

	private ListAdapter mAdapter;

	public ListPopupWindow(Context context) {
		super(context);

		mListView = createListView(context);
		mAdapter = new SimpleTextAdapter(context, null);
		mListView.setAdapter(mAdapter);

		setContentView(mListView);
	}

	private ListView createListView(Context context) {
		ListView listView = new ListView(context);
		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		return listView;
	}

	@Override
	protected void relayout(View anchor, int desiredWidth, int yOffset) {
		// Size the popup to its items instead of an overly wide default
		if (mAdapter.getCount() == 0)
			return;
		
		// The first row is attached to the container only for measurement, so measuring the
		// container includes it. It is removed again after the loop.
		ViewGroup container = getContainer();
		View view = mAdapter.getView(0, null, container);
		container.addView(view, 0);
		
		int h = 0;
		int w = desiredWidth;
		int maxW = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// One view is reused as convertView for every row, so only one child sits in the
			// container during measurement.
			view = mAdapter.getView(i, view, container);
			view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int pw = view.getMeasuredWidth();
			h += view.getMeasuredHeight() + mListView.getDividerHeight();
			// The container is remeasured only when a row is wider than all earlier ones, so w
			// ends as the container width at the widest row. If every row measures zero wide, w
			// stays desiredWidth.
			if (maxW < pw) {
				container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				w = container.getMeasuredWidth();
				maxW = pw;
			}
		}
		container.removeViewAt(0);
		
		setWidth(w);
		// The height is the total of all items and dividers. For items 40, 50 and 60 high with a 2px
		// divider, h is 156, so the height is 156 plus yOffset. It is capped at the space available
		// for the anchor.
		setHeight(Math.min(getMaxAvailableHeight(anchor), h + yOffset));
		
	}

	public ListView getListView() {
		return mListView;
	}

	public void setAdapter(ListAdapter adapter) {
		// The field and the list are updated together, so relayout measures the same adapter the
		// list shows.
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public static class SimpleTextAdapter extends BaseAdapter {
		private Context mContext;
		private float mDensity;

		private String[] mList;

		public SimpleTextAdapter(Context context, String[] items) {
			mContext = context;
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			mDensity = metrics.density;

			setData(items);
		}

		public void setData(String[] items) {
			// A null array becomes empty, so getCount is 0 and relayout leaves the size unchanged.
			mList = items != null ? items : new String[0];
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				textView = new TextView(mContext);
				// This is 10dp of padding converted to pixels; at density 2.0 it is 20px on each
				// side.
				int p = (int) (10 * mDensity);
				textView.setPadding(p, p, p, p);
				textView.setTextSize(18);
			} else {
				// A recycled view is taken to be a TextView made by this adapter, and only its
				// text is replaced.
				textView = (TextView) convertView;
			}

			textView.setText(mList[position]);
			return textView;
		}
	}
}
