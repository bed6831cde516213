/*
 * Builds the whole popup in code: a white LinearLayout with rounded corners and a thin border sits
 * inside a focusable PopupWindow. Each add call appends one child in call order. Only
 * addActionItem records an ActionItem, so the pos given to the click listener counts action items
 * alone, while titles and dividers only take up space. Both listeners are read when a click or
 * dismissal happens, so they can be set before or after items are added.
 */
package com.velvonia.app.mgf.util.qab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup of action items next to an anchor view. Items are laid out in a row (HORIZONTAL) or a
 * column (VERTICAL); titles and dividers may be placed between them. A click on an enabled item
 * reports it and closes the popup.
 */
public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        /**
         * pos is the item's index among the action items, for getActionItem(pos).
         */
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final int TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);
    private static final int TITLE_COLOR = Color.rgb(0x88, 0x88, 0x88);
    private static final int DIVIDER_COLOR = Color.rgb(0xdd, 0xdd, 0xdd);
    /**
     * Disabled items are drawn at 40% opacity, title and icon alike.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    private Context mContext;
    private int mOrientation;
    private float mDensity;
    private PopupWindow mWindow;
    private LinearLayout mContainer;
    private List<ActionItem> mActionItems = new ArrayList<>();
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;

    public QuickAction(Context context, int orientation) {
        mContext = context;
        mOrientation = orientation;
        mDensity = context.getResources().getDisplayMetrics().density;

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * mDensity);
        // Border width is the density rounded down, never below 1: density 1.5 gives 1 px, density
        // 3 gives 3 px.
        background.setStroke(Math.max(1, (int) mDensity), DIVIDER_COLOR);
        mContainer.setBackground(background);
        int padding = dp(4);
        mContainer.setPadding(padding, padding, padding, padding);

        // The true argument makes the window focusable, so the back key can dismiss it.
        mWindow = new PopupWindow(mContainer, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so outside touches dismiss the window; it is transparent so
        // the container's rounded corners show.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.setElevation(4 * mDensity);
        }
        // Runs on every dismissal, whether from an item click, an outside touch or back. The outer
        // listener is read at that moment.
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(ActionItem item, boolean enabled) {
        addActionItem(item, enabled, 0);
    }

    /**
     * maxLines limits the title to that many lines, e.g. for a long hint; 0 means no limit.
     */
    public void addActionItem(ActionItem item, boolean enabled, int maxLines) {
        // Index taken before the add and captured by the click listener. For the third action item
        // it is 2, even if titles or dividers came before it.
        final int pos = mActionItems.size();
        mActionItems.add(item);

        TextView view = createTextView(item.getTitle(), TEXT_COLOR);
        if (maxLines > 0) {
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        Drawable icon = item.getIcon();
        if (icon != null) {
            // An icon with no intrinsic size, such as a ColorDrawable that reports -1, is drawn 24
            // dp square.
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : dp(24);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : dp(24);
            icon.setBounds(0, 0, w, h);
            // In a row the icon sits above the title, in a column to its left.
            // setCompoundDrawables relies on the bounds set just above.
            if (mOrientation == HORIZONTAL) {
                view.setCompoundDrawables(null, icon, null, null);
            } else {
                view.setCompoundDrawables(icon, null, null, null);
            }
            view.setCompoundDrawablePadding(dp(8));
        }

        view.setEnabled(enabled);
        if (enabled) {
            TypedValue ripple = new TypedValue();
            // Uses the theme's selectable background for touch feedback. If the theme has none,
            // the item keeps no background.
            if (mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
                    && ripple.resourceId != 0) {
                view.setBackgroundResource(ripple.resourceId);
            }
            final int actionId = item.getActionId();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
                    }
                    // Dismissing here also fires the OnDismissListener, after onItemClick has
                    // returned.
                    mWindow.dismiss();
                }
            });
        } else {
            // A disabled item gets no click listener, only the faded look.
            view.setAlpha(DISABLED_ALPHA);
        }
        mContainer.addView(view);
    }

    /**
     * A header row: shown like an item but not clickable and not counted as an action item.
     */
    public void addTitle(ActionItem item) {
        // Only the title is used; the item's id and icon are ignored. The view gets no listener
        // and is not stored, so it shifts no pos.
        TextView view = createTextView(item.getTitle(), TITLE_COLOR);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        mContainer.addView(view);
    }

    public void addDivider() {
        View divider = new View(mContext);
        divider.setBackgroundColor(DIVIDER_COLOR);
        // Same thickness rule as the border: at least 1 px.
        int thickness = Math.max(1, (int) mDensity);
        // In a row the divider is a vertical line as tall as the container; in a column it is a
        // horizontal line as wide.
        LinearLayout.LayoutParams params = mOrientation == HORIZONTAL
                ? new LinearLayout.LayoutParams(thickness, ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness);
        mContainer.addView(divider, params);
    }

    public ActionItem getActionItem(int index) {
        // Takes the pos from onItemClick. An index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return mActionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Opens below the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        mWindow.showAsDropDown(anchor);
    }

    private TextView createTextView(String text, int color) {
        TextView view = new TextView(mContext);
        view.setText(text);
        view.setTextColor(color);
        // Sized in sp so the text follows the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(40));
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels rounded to the nearest: dp(24) at density 2.625 is 63 px, and
        // dp(4) at 1.5 is 6 px.
        return Math.round(value * mDensity);
    }
}
