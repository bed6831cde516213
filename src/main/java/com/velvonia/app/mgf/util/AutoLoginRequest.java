/*
 * Sends a request whose reply is read as UTF-8 text, and recovers from an expired session by
 * signing in through SnsRequestActivity and adding itself back to the app's request queue. The
 * body is built from mData in getBody, and getBodyContentType and getContentLength follow the same
 * type checks. State lives on this instance, so mTriedLogin survives the re-queue and limits
 * recovery to one sign-in. An optional listener is posted to the main thread once the body is
 * built.
 */
package com.velvonia.app.mgf.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.me.ChooseAccountActivity;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Volley request whose body is a String, JSONObject or HttpEntity. When the reply is a
 * session-error marker, it logs in again once and re-queues itself; a sign-in that fails reaches
 * the error listener.
 */
public class AutoLoginRequest extends Request<String> {
    private static final String TAG = "AutoLoginRequest";

    private Response.Listener<String> mListener;
    /**
     * Set on the first session-error reply and never reset, so one sign-in is attempted per
     * request object.
     */
    private boolean mTriedLogin = false;
    private Context mContext;
    private Object mData;
    private OnContentSentListener mOnContentSentListener;

    public interface OnContentSentListener {
        void onContentSent(int sent, int total);
    }

    public AutoLoginRequest(Context context, int method, String url, Object data, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mData = data;
        mListener = listener;
        mContext = context;

        Log.d(TAG, "LOAD URL : " + url);

        // Entity bodies get a ten-minute timeout with no retries; other bodies get 60 seconds with
        // Volley's default retry count and backoff.
        if (mData instanceof HttpEntity) {
            setRetryPolicy(new DefaultRetryPolicy(600000, 0, 0f));
        } else{
            setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    public void setOnContentSentListener(OnContentSentListener listener) {
        mOnContentSentListener = listener;
    }

    private void startChooseAccountActivity() {
        if(mContext != null) {
            Intent intent = new Intent(mContext, ChooseAccountActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decodes as UTF-8 whatever charset the reply declares, and passes along this request's
        // existing cache entry.
        return Response.success(new String(response.data, Charsets.UTF_8),
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(String response) {

        // Only an exact match with one of these marker strings counts as a session error.
        if ("USER_LOGIN_INVALID".equals(response) || "INVALID_SESSION".equals(response)) {

            // session expired: log in again once, then retry this request
            if(!mTriedLogin) {
                mTriedLogin = true;
            } else {
                // A second session-error reply after the one sign-in is dropped: neither the
                // response nor the error listener is called.
                return;
            }

            if(mContext == null) {
                return;
            }

            // Signs in again with the stored account type, "A" when none is saved.
            String accountType = (String) Pref.load(mContext, "pref_key_str_account_type", "A");

            SnsRequestActivity.login(mContext, accountType, new SnsRequestActivity.OnSnsResponseListener() {

                @Override
                public void onSnsResponse(String accountType, int requestCode, int resultCode, String data) {
                    if (mContext == null) {
                        return;
                    }

                    // Each failure path reports AuthFailureError to the error listener instead of
                    // resending.
                    if (resultCode == Activity.RESULT_OK) {
                        if (TextUtils.isEmpty(data)) {
                            deliverError(new AuthFailureError());
                            return;
                        }

                        // On success the account is saved, auto login is turned on, and this same
                        // request is queued again; its reply returns through deliverResponse with
                        // mTriedLogin already true.
                        if (Account.saveAccount(mContext, data)) {
                            Pref.save(mContext, "pref_key_str_account_type", accountType);
                            Pref.save(mContext, "pref_key_bool_auto_login_enabled", true);

                            TalkApp app = (TalkApp) mContext.getApplicationContext();
                            app.getRequestQueue().add(AutoLoginRequest.this);
                        } else {
                            deliverError(new AuthFailureError());
                        }
                    } else {
                        deliverError(new AuthFailureError());
                    }
                }
            });
        } else {
            Log.d(TAG, "RESPONSE : " + response);
            mListener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        final byte[] body = buildBody();
        // Volley 1.2.1 reports no upload progress, so the whole body counts as sent once it is
        // handed over. The listener runs on the main thread.
        if (body != null && mOnContentSentListener != null) {
            // Copied to a local so a later setOnContentSentListener call does not change which
            // listener this post reaches.
            final OnContentSentListener listener = mOnContentSentListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onContentSent(body.length, body.length);
                }
            });
        }
        return body;
    }

    /**
     * Encodes a String or JSONObject as UTF-8 and writes an HttpEntity into memory; for other
     * data, or when writing fails, it falls back to Volley's params-based body.
     */
    private byte[] buildBody() throws AuthFailureError {
        if (mData instanceof String) {
            return ((String) mData).getBytes(Charsets.UTF_8);
        } else if (mData instanceof JSONObject) {
            return ((JSONObject) mData).toString().getBytes(Charsets.UTF_8);
        } else if (mData instanceof HttpEntity) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                ((HttpEntity) mData).writeTo(byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return super.getBody();
    }

    @Override
    public String getBodyContentType() {

        if (mData instanceof HttpEntity) {
            // An entity sends its own Content-Type, such as a multipart type with its boundary.
            return ((HttpEntity) mData).getContentType().getValue();
        } else {
            // Every non-entity body, plain String included, is labeled as UTF-8 JSON.
            return "application/json;charset=utf-8";
        }
    }

    /**
     * Byte counts match what buildBody produces for Strings and JSONObjects; an entity reports its
     * own length.
     */
    public long getContentLength() {
        if (mData == null) {
            return 0;
        } else if (mData instanceof String) {
            return ((String) mData).getBytes(Charsets.UTF_8).length;
        } else if (mData instanceof JSONObject) {
            return ((JSONObject) mData).toString().getBytes(Charsets.UTF_8).length;
        } else if (mData instanceof HttpEntity) {
            return ((HttpEntity) mData).getContentLength();
        }

        return 0;
    }
}
