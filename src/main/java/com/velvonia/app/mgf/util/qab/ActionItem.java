package com.velvonia.app.mgf.util.qab;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: an id handed back on click, a title and an optional icon.
 */
public class ActionItem {
    private int mActionId;
    private String mTitle;
    private Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
}
