/*
 * A focusable popup that dismisses on outside touches and wraps its content in a padded
 * FrameLayout with a dropdown panel background. The constructor installs that container as the
 * real content view, so later setContentView calls add children to it, and show measures the
 * container, sizes the popup through relayout and drops it below the anchor.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.velvonia.app.mgf.R;

public class BasePopupWindow extends PopupWindow {

    private FrameLayout mContainer;
    private Context mContext;

    public BasePopupWindow(Context context) {
        super(context);

        mContext = context;

        // Calls super directly: the override below uses mContainer, which createContainer has not
        // built yet.
        super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        super.setContentView(createContainer(context));
    }

    @Override
    public void setContentView(View v) {
        // Each call adds another child to the container rather than replacing the previous one.
        mContainer.addView(v);
    }

    @Override
    public void setBackgroundDrawable(Drawable bg) {
        // From Jelly Bean on the call is ignored, so the container keeps its panel background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mContainer.setBackgroundDrawable(bg);
        }
    }

    private View createContainer(Context context) {
        mContainer = new FrameLayout(context);
        mContainer.setBackgroundResource(R.drawable.menu_dropdown_panel_holo_light);

        Resources res = context.getResources();
        // 10 dp, which is 20 px at density 2.0.
        int padding = 10; // dips
        int paddingPx = (int) (padding * res.getDisplayMetrics().density);
        mContainer.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        return mContainer;
    }

    protected ViewGroup getContainer() {
        return mContainer;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Default sizing uses only width and height; the anchor is passed through for overrides.
     */
    protected void relayout(View anchor, int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void show(View anchor) {
        View content = getContentView();
        content.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup takes the container's measured size, padding included, before it is shown.
        relayout(anchor, content.getMeasuredWidth(), content.getMeasuredHeight());
        showAsDropDown(anchor);
    }

}
