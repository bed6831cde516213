/*
 * Vertical ScrollView that declines to intercept a move once it is past the touch slop and more
 * horizontal than vertical, leaving that gesture to the child; every other case goes through
 * ScrollView's own interception.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView that takes over only vertical drags, so horizontal lists inside it keep scrolling.
 */
public class ScrollViewForNesting extends ScrollView {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public ScrollViewForNesting(Context context) {
        this(context, null);
    }

    public ScrollViewForNesting(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollViewForNesting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // With a slop of 8, a move 20 across and 5 down is left to the child, while 20
                // across and 25 down goes on to ScrollView's check.
                if (dx > mTouchSlop && dx > dy) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
