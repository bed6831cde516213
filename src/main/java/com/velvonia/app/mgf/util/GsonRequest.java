/*
 * Volley request whose response body is decoded as UTF-8 JSON and mapped by Gson onto the given
 * class. The parsed object reaches the listener through deliverResponse, while malformed JSON
 * becomes a ParseError for the error listener. When the caller gives headers, they replace
 * Volley's default headers entirely.
 */
package com.velvonia.app.mgf.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

/**
 * Parses the UTF-8 response body with Gson into clazz. No body is sent and there is no re-login.
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson mGson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    /**
     * POSTs like every other call to the app's server.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, clazz, headers, listener, errorListener);
    }

    /**
     * headers may be null.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map is sent as it is, so it must carry every header the server needs; null
        // falls back to Volley's default headers.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always read as UTF-8, whatever charset the Content-Type header names.
            String json = new String(response.data, Charsets.UTF_8);
            // Cache headers are parsed from the response so Volley's cache can store the parsed
            // result along with the entry.
            return Response.success(mGson.fromJson(json, mClazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            // Only Gson's JsonSyntaxException becomes a ParseError; any other runtime exception
            // from parsing propagates to Volley.
            return Response.error(new ParseError(e));
        }
    }
}
