/*
 * A ViewPager whose swiping can be switched off, and which lets a chosen child view keep its
 * touches on chosen pages. setViewId and setChildId supply page indices and view ids, paired by
 * array position, and onInterceptTouchEvent checks them before paging.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AnygramViewPager extends ViewPager {
    private boolean isPagingEnabled = true;
    private int[] childId;
    private int[] page;

    public AnygramViewPager(Context context) {
        super(context);
    }

    public AnygramViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging disabled this returns false, so swipes never move pages.
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A touch inside the child's hit rect on its page is never intercepted, even with paging
        // enabled; childId needs an id at every index used in page.
        if(page != null && page.length > 0) {
            for(int i=0; i < page.length; ++i) {
                if(page[i] == getCurrentItem()) {
                    View view = findViewById(childId[i]);
                    Rect rect = new Rect();
                    view.getHitRect(rect);

                    if (rect.contains((int)event.getX(), (int)event.getY())) {//disable paging on this event
                        return false;
                    }
                }
            }
        }
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    public void setChildId(int[] ids) {
        this.childId = ids;
    }

    public void setViewId(int[] ids) {
        this.page = ids;
    }
}
