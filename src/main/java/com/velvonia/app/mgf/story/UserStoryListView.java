/*
 * A ListView that, on each computeScroll pass, reports the vertical position of a tab container
 * view to a registered listener, so the owner can follow the tab strip while the list scrolls.
 */
package com.velvonia.app.mgf.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class UserStoryListView extends ListView {

	private View mTabContainer;
	public OnTabContainerPositionChangedListener mTabPositionListener;
	
	public UserStoryListView(Context context) {
		this(context, null);
	}

	public UserStoryListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserStoryListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnTabContainerPositionChanged(OnTabContainerPositionChangedListener listener) {
		mTabPositionListener = listener;
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		if (getHeaderViewsCount() == 0) {
			return;
		}

		// Reported only when at least one header exists and both the listener and the tab
		// container are set. The position is the container parent's top plus the container's own
		// top, so it moves with the header as it scrolls; dx is always 0.
		if (mTabPositionListener != null && mTabContainer != null) {
			mTabPositionListener.onTabContainerPositionChanged(
					0,
					((View) mTabContainer.getParent()).getTop()
							+ mTabContainer.getTop());
		}
	}
	
	public interface OnTabContainerPositionChangedListener {
		public void onTabContainerPositionChanged(int dx, int tabTop);
	}
	
}
