/*
 * Horizontal, virtualized row of adapter items: only children that overlap the padded content area
 * exist, and views that leave it are pooled by view type for the adapter to reuse. A drag or a
 * fling only adds to mPendingDx and requests a layout. The next onLayout applies that distance to
 * mFirstLeft, places the kept children again, drops the ones past either end and adds new ones
 * from the adapter. mFirstPosition and mFirstLeft together are the whole scroll state; setAdapter,
 * setSelection and data changes reset parts of it and force a full rebuild through mDataChanged.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter view that lays its items out in one scrollable row. Item clicks are left to listeners
 * the adapter sets on the item views; a drag or fling takes the touch away from them.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pooled views indexed by adapter view type; recycle grows the list on demand, and it is
     * emptied whenever the data or adapter changes, since old views may no longer match their
     * types.
     */
    private final List<ArrayDeque<View>> mRecycled = new ArrayList<>();

    /** Adapter position of the first child, and that child's left edge (0 or less). */
    private int mFirstPosition = 0;
    private int mFirstLeft = 0;
    /** Scroll distance not yet applied by a layout pass; positive moves the content left. */
    private int mPendingDx = 0;
    /**
     * Set by the observer, setAdapter and setSelection; the next layout then removes every child
     * and rebuilds the row from mFirstPosition.
     */
    private boolean mDataChanged = false;

    private final OverScroller mScroller;
    /**
     * Scroller position seen in the previous fling frame; each frame scrolls by the difference, so
     * positions 37 then 60 scroll 37 then 23 pixels.
     */
    private int mLastFlingX;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mDragging = false;
    /**
     * True from a down until the finger moves past the slop; read through isScrolling.
     */
    private boolean mTap = true;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data restarts the row at its first item, while onChanged keeps the
            // position and lets onLayout clamp it.
            mFirstPosition = 0;
            mFirstLeft = 0;
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reposts only while the scroller runs; once it ends or is force-finished by
            // a touch or an edge clamp, no further frames are posted.
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                scrollByPixels(x - mLastFlingX);
                mLastFlingX = x;
                postOnAnimation(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter's observer is removed so that its changes no longer trigger layouts
            // here.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Views from the previous adapter leave the pool, any fling stops and the row restarts at
        // position 0.
        mRecycled.clear();
        mFirstPosition = 0;
        mFirstLeft = 0;
        mPendingDx = 0;
        mScroller.forceFinished(true);
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts the row.
     */
    @Override
    public void setSelection(int position) {
        // Negative positions become 0; a position past the end is clamped in onLayout, e.g. 12
        // with 5 items gives 4.
        mFirstPosition = Math.max(0, position);
        mFirstLeft = 0;
        mDataChanged = true;
        requestLayout();
    }

    /**
     * True when the last touch was a tap: no drag past the touch slop and no fling stopped by it.
     * The item click listeners act only then, so a drag over an item does not open it.
     */
    public boolean isScrolling() {
        return mTap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An EXACTLY height needs no item; with no items the height stays what super measured.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                || mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }

        // Without a fixed height, the row is as tall as its first item.
        View first = obtainView(0);
        // The first item is measured with the incoming spec and then put in the pool, so that
        // filling can reuse it.
        measureItem(first, heightMeasureSpec);
        recycle(0, first);
        int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // AT_MOST caps the height, e.g. a 120-pixel item with 8 pixels of padding under a 100
            // limit measures 100.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            removeAllViewsInLayout();
            return;
        }

        int count = mAdapter.getCount();
        // After a data change every child is removed and the pool cleared, because positions and
        // view types may have moved; the first position is clamped to the last item.
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            mRecycled.clear();
            if (mFirstPosition >= count) {
                mFirstPosition = Math.max(0, count - 1);
                mFirstLeft = 0;
            }
        }
        if (count == 0) {
            removeAllViewsInLayout();
            mFirstPosition = 0;
            mFirstLeft = 0;
            mPendingDx = 0;
            return;
        }

        // Positive pending scroll moves the first child's left edge further left: 30 pixels turn a
        // mFirstLeft of -10 into -40.
        mFirstLeft -= mPendingDx;
        mPendingDx = 0;

        // Places the children in a row from mFirstLeft, then trims and fills both ends.
        int x = getPaddingLeft() + mFirstLeft;
        // Kept children are measured again at the current height and laid out edge to edge from
        // the new left edge, which applies the scroll to all of them at once.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            placeChild(child, x);
            x += child.getMeasuredWidth();
        }
        // Children wholly outside the padded area go to the pool, then new items fill any gap at
        // the right and then at the left.
        removeInvisibleChildren();
        fillRight();
        fillLeft();

        // Keeps the content within its ends: no gap before the first item or, when the items
        // are wider than the view, after the last one.
        int shift = 0;
        int contentRight = getWidth() - getPaddingRight();
        View last = getChildAt(getChildCount() - 1);
        int lastPosition = mFirstPosition + getChildCount() - 1;
        // At position 0 a mFirstLeft of 15 gives a shift of -15, back to the left padding. When
        // the last item ends 50 short of the right padding, content moves 50 right, but at
        // position 0 only by -mFirstLeft: with mFirstLeft -20 the shift is min(50, 20) = 20, so
        // short content stays left-aligned.
        if (mFirstPosition == 0 && mFirstLeft > 0) {
            shift = -mFirstLeft;
        } else if (last != null && lastPosition == count - 1 && last.getRight() < contentRight) {
            shift = contentRight - last.getRight();
            if (mFirstPosition == 0) {
                shift = Math.min(shift, -mFirstLeft);
            }
        }
        if (shift != 0) {
            // Reaching an end stops any fling; the moved children are then trimmed and the opened
            // side is filled again.
            mScroller.forceFinished(true);
            mFirstLeft += shift;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(shift);
            }
            removeInvisibleChildren();
            fillLeft();
            fillRight();
        }
        invalidate();
    }

    private void fillRight() {
        int count = mAdapter.getCount();
        int contentRight = getWidth() - getPaddingRight();
        // New items start at the last child's right edge, or at the scrolled left edge when there
        // are no children.
        int x = getChildCount() == 0 ? getPaddingLeft() + mFirstLeft : getChildAt(getChildCount() - 1).getRight();
        int position = mFirstPosition + getChildCount();
        // Filling stops once an item reaches the right padding or the adapter runs out, so the
        // last child may be partly hidden.
        while (x < contentRight && position < count) {
            View child = obtainView(position);
            addAndMeasure(child, -1);
            placeChild(child, x);
            x += child.getMeasuredWidth();
            position++;
        }
    }

    private void fillLeft() {
        int contentLeft = getPaddingLeft();
        // Earlier items are added while the first child starts right of the left padding, that is
        // while mFirstLeft > 0; each one moves mFirstLeft left by its width, so it ends at 0 or
        // less unless position 0 is reached first.
        while (mFirstPosition > 0 && contentLeft + mFirstLeft > contentLeft) {
            View child = obtainView(mFirstPosition - 1);
            addAndMeasure(child, 0);
            mFirstPosition--;
            mFirstLeft -= child.getMeasuredWidth();
            placeChild(child, contentLeft + mFirstLeft);
        }
    }

    private void removeInvisibleChildren() {
        int contentLeft = getPaddingLeft();
        int contentRight = getWidth() - getPaddingRight();
        // Both loops keep at least one child so the scroll state stays tied to a real view; the
        // left loop adds each removed width to mFirstLeft so it tracks the new first child.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= contentLeft) {
            View child = getChildAt(0);
            mFirstLeft += child.getMeasuredWidth();
            removeViewInLayout(child);
            recycle(mFirstPosition, child);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= contentRight) {
            View child = getChildAt(getChildCount() - 1);
            removeViewInLayout(child);
            // After removal, mFirstPosition plus the child count is the removed child's own
            // position.
            recycle(mFirstPosition + getChildCount(), child);
        }
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        // Negative types and types not yet in the pool get a null convert view.
        if (type >= 0 && type < mRecycled.size()) {
            convertView = mRecycled.get(type).poll();
        }
        return mAdapter.getView(position, convertView, this);
    }

    private void recycle(int position, View view) {
        int type = mAdapter.getItemViewType(position);
        // Negative view types, such as AdapterView.ITEM_VIEW_TYPE_IGNORE, are never pooled.
        if (type < 0) {
            return;
        }
        while (mRecycled.size() <= type) {
            mRecycled.add(new ArrayDeque<View>());
        }
        mRecycled.get(type).offer(view);
    }

    private void addAndMeasure(View child, int index) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Items without layout params wrap their width and fill the height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    }

    private void measureItem(View child, int parentHeightSpec) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Fixed widths are kept; WRAP_CONTENT and MATCH_PARENT both measure with no width limit.
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Height follows the parent spec less vertical padding, so MATCH_PARENT items get the
        // content height.
        int heightSpec = getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(), params.height);
        child.measure(widthSpec, heightSpec);
    }

    private void placeChild(View child, int x) {
        int top = getPaddingTop();
        child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void scrollByPixels(int dx) {
        // Deltas add up until the next layout, so several moves within one frame are applied
        // together.
        if (dx != 0) {
            mPendingDx += dx;
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This runs before interception and child dispatch, so mTap sees every event, even ones a
        // child consumes.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that stops a running fling is not a tap.
                mTap = mScroller.isFinished();
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mTap = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                // A down during a fling catches it and takes the gesture from the children at
                // once; the fling stops either way.
                mDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                trackVelocity(ev);
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                // The distance is measured from the down position that dispatchTouchEvent
                // recorded.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDragging(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDragging();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mScroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDragging(ev);
                }
                if (mDragging) {
                    // Moving the finger left gives a positive delta, which scrolls content left;
                    // mLastX is updated so each move applies only its own part.
                    scrollByPixels(Math.round(mLastX - ev.getX()));
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    // Velocity is in pixels per second, capped at the system maximum; only speeds
                    // above the system minimum start a fling.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mLastFlingX = 0;
                        // The velocity sign is flipped so a leftward swipe scrolls content left; x
                        // has no bounds, and onLayout's edge clamp stops the fling at either end.
                        mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        postOnAnimation(mFlingRunnable);
                    }
                }
                endDragging();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDragging();
                return true;
        }
        return true;
    }

    private void startDragging(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        if (getParent() != null) {
            // Once dragging starts, parents such as a ScrollView stop intercepting for the rest of
            // this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endDragging() {
        mDragging = false;
        if (mVelocityTracker != null) {
            // The tracker is released after each gesture; trackVelocity obtains a new one on the
            // next event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }
}
