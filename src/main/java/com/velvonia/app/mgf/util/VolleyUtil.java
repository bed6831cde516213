/*
 * Supplies ready-made Volley callbacks. The success listener ignores the response, and clazz only
 * fixes its type. The error listener shows a network-unstable toast when given a non-null context.
 */
package com.velvonia.app.mgf.util;

import android.content.Context;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class VolleyUtil {

    public static <T> Response.Listener<T> getSuccessListener(Class<T> clazz) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
            }
        };
    }

    public static Response.ErrorListener getErrorListener(final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context != null)
                    Toast.makeText(context, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
