/*
 * Shows a toast from a string resource at the given gravity, with no offset.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.widget.Toast;

public class T {

    public static void makeToast(Context context, int resId, int duration, int gravity) {
        Toast toast = Toast.makeText(context, resId, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
