package com.velvonia.app.mgf.util;

import com.android.volley.Response;

import org.apache.http.HttpEntity;

/**
 * Sends an HttpEntity with the entity's own content type and hands back the body as a UTF-8
 * String. It shares AutoLoginRequest's body, length and progress code but never logs in again:
 * a session-error reply reaches the listener as it is.
 */
public class HttpEntityRequest extends AutoLoginRequest {

    private Response.Listener<String> mListener;

    public HttpEntityRequest(int method, String url, HttpEntity entity, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(null, method, url, entity, listener, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
