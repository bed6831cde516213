package com.velvonia.app.mgf.util;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.google.common.base.Charsets;

/**
 * Volley request that sends a JSON string body and hands back the raw response body as a String,
 * without parsing it as JSON.
 */
public class JsonStringRequest extends JsonRequest {

	private static final String TAG = "JsonStringRequest";

	/**
	 * Creates a new request.
	 *
	 * @param method
	 *            the HTTP method to use
	 * @param url
	 *            URL to fetch the response at
	 * @param jsonRequest
	 *            A JSON string to post with the request. Null is allowed
	 *            and indicates no parameters will be posted along with request.
	 * @param listener
	 *            Listener to receive the response as a string
	 * @param errorListener
	 *            Error listener, or null to ignore errors.
	 */
	public JsonStringRequest(int method, String url, String jsonRequest,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		Log.d(TAG, "JSONREQUEST : " + url);
		// 8-second timeout and one retry. Backoff multiplier 1.0 keeps the retry at 8 seconds too.
		setRetryPolicy(new DefaultRetryPolicy(8000,
				1,
				1.0F));
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Log.d(TAG, "JSONREQUEST result : " + new String(response.data, Charsets.UTF_8));
		// The response's charset header is ignored, and the body is always decoded as UTF-8.
		return Response.success(new String(response.data, Charsets.UTF_8),
				getCacheEntry());

	}

}
