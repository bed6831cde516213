/*
 * Subclass of the library's NumberProgressBar that adds no behaviour of its own; each constructor
 * passes straight through.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * daimajia's NumberProgressBar under the app's name. Its listener is called after each
 * incrementProgressBy.
 */
public class NumberProgressbar extends NumberProgressBar {

    /**
     * Empty sub-interface, so callers can implement the library listener under this class's name;
     * any implementation is also the library type.
     */
    public interface OnProgressBarListener extends com.daimajia.numberprogressbar.OnProgressBarListener {
    }

    public NumberProgressbar(Context context) {
        super(context);
    }

    public NumberProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
