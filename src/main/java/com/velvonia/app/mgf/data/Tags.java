/*
 * Provides a TagUtil chip whose text is its name and whose integer type picks both a layout and a
 * background color resource. The default type 0 yields 0 from both getters, while type 5, for
 * example, gets the double close layout with the agora_tab_5 color.
 */
package com.velvonia.app.mgf.data;

import android.os.Parcel;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.util.TagUtil.Chip;

public class Tags extends Chip {
    private String mName;
    private int mType = 0;

    public Tags(String name) {
        mName = name;
    }

    public Tags(String name, int type) {
        this(name);
        mType = type;
    }

    public String getText() {
        return mName;
    }

    /**
     * Type 3 gets the single close layout and 1 or 5 the double close layout; 0, 2, 4 and unknown
     * types return 0.
     */
    public int getLayoutRes() {
        int layoutResId = 0;
        switch (mType) {
            case 3:
                layoutResId = R.layout.chip_close;
                break;
            case 1:
            case 5:
                layoutResId = R.layout.chip_double_close;
                break;
        }
        return layoutResId;
    }

    /**
     * Types 1 and 4 share one color, 2 and 5 another, 3 a third; 0 and unknown types return 0.
     */
    public int getBackgroundColorRes() {
        int resId = 0;
        switch (mType) {
            case 1:
            case 4:
                resId = R.color.le_title_blue;
                break;
            case 2:
            case 5:
                resId = R.color.agora_tab_5;
                break;
            case 3:
                resId = R.color.agora_tab_4;
                break;
        }

        return resId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
