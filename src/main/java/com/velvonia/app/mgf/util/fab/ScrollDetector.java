package com.velvonia.app.mgf.util.fab;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that reports the drag direction once the finger has moved past the touch slop:
 * onScrollDown while the finger moves down (the content scrolls back toward its top),
 * onScrollUp while it moves up. The touch is never consumed.
 */
public abstract class ScrollDetector implements View.OnTouchListener {

    private final int mTouchSlop;
    private float mLastY;

    public ScrollDetector(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onScrollDown();

    public abstract void onScrollUp();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastY;
                if (Math.abs(dy) > mTouchSlop) {
                    if (dy > 0) {
                        onScrollDown();
                    } else {
                        onScrollUp();
                    }
                    mLastY = event.getY();
                }
                break;
        }
        return false;
    }
}
