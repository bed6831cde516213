package com.velvonia.app.mgf.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Plain Spinner under the name the layouts use; the callers need only the Spinner API.
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
