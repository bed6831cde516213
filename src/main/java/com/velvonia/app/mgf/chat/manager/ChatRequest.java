/*
 * Sends a chat request as a Volley POST with a multipart body: a "json" text part, which is the
 * caller's JSON plus the saved chat session and the account user id, and an optional "image" file
 * part. deliverResponse reads the reply's status. An auth failure, a missing status or unparsable
 * text triggers one call to requestAuth, which posts the stored credentials and saves the returned
 * session. The body is then rebuilt with the new session and this same request is re-queued.
 * mTriedAuth limits each request to one re-auth, so a second failure, or a failed auth, goes to
 * the listener unchanged.
 */
package com.velvonia.app.mgf.chat.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.resp.RespBase;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.HttpEntityRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies always reach the success listener as raw text, even auth failures, because
 * parseNetworkResponse never reports an error; the error listener only sees transport-level
 * failures.
 */
public class ChatRequest extends Request<String> {

    public static final String URL_CHAT_AUTH = "https://chat.example:9002/auth/session/android";
    private static final String TAG = "ChatRequest";

    private Context mContext;
    private Response.Listener<String> mListener;

    /**
     * Set before the re-auth starts, so the re-queued copy of this request delivers its reply
     * instead of starting another auth round.
     */
    private boolean mTriedAuth = false;
    /**
     * Rebuilt after a successful re-auth so the body carries the new session; it is null when
     * makeEntity failed, and getContentLength then reports 0.
     */
    private HttpEntity mEntity;
    private TalkApp mApp;
    private String mJsonString;
    private long startTime = 0;
    private long endtime = 0;
    private File mImageFile;

    public ChatRequest(Context context, String url, String json, File imageFile, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        startTime = System.currentTimeMillis();
        mContext = context;

        mJsonString = json;
        mImageFile = imageFile;
        Log.d(TAG, "CHAT URL : "+url);
        Log.d(TAG, "CHAT REQUEST : "+json);
        mListener = listener;
        // The body is built here, so the session and user id are those saved at construction time,
        // not at send time.
        mEntity = makeEntity(json, mImageFile);

        // The application reference is needed to re-queue this request after re-auth; a context
        // that is neither an Activity nor a Service is rejected.
        if (mContext instanceof Activity) {
            mApp = (TalkApp) ((Activity) mContext).getApplication();
        } else if (mContext instanceof Service) {
            mApp = (TalkApp) ((Service) mContext).getApplication();
        } else {
            throw new IllegalArgumentException("Context error");
        }

        // Text only: 15000 ms timeout, one retry, backoff 1.0, so the retry also waits 15000 ms.
        // With an image: a 200000 ms timeout and zero retries, so the upload is sent once.
        if(mImageFile == null) {
            setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        }else {
            // timeout 200000 -> 3:20
            setRetryPolicy(new DefaultRetryPolicy(200000, 0, 0));
        }

    }

    public ChatRequest(Context context, String url, String json, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        this(context, url, json, null, listener, errorListener);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Serializes the whole multipart entity into memory; if writing throws, the base Request
        // body is returned instead.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mEntity.writeTo(bos);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        // The content type comes from the entity so the multipart boundary in the header matches
        // the one written by getBody.
        return mEntity.getContentType().getValue();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded as UTF-8 whatever charset the response headers name.
        return Response.success(new String(response.data, Charsets.UTF_8),
                getCacheEntry());
    }

    @Override
    protected void deliverResponse(final String response) {
        boolean needRetry = false;

        try {

            endtime = System.currentTimeMillis();
            // The server may answer with a JSON array or an object. For example,
            // [{"status":"500"}] needs re-auth, [{"status":"0"}] does not, and [] or an object
            // without "status" is treated as needing re-auth.
            if (response.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(response);
                if (jsonArray.length() > 0 && ((JSONObject)jsonArray.get(0)).has("status")) {
                    needRetry = StatusConst.AUTH_FAILED
                            .equals(((JSONObject)jsonArray.get(0)).getString("status"));
                } else {
                    needRetry = true;
                }
            } else {
                RespBase respBase = new Gson().fromJson(response,
                        new TypeToken<RespBase>(){}.getType());
                if (respBase.status != null) {
                    needRetry = StatusConst.AUTH_FAILED.equals(respBase.status);
                } else {
                    needRetry = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            needRetry = true;
        }

        if (needRetry) {
            // This is already the re-queued attempt, so the failing reply is handed over as is.
            if (mTriedAuth) {
                mListener.onResponse(response);
            } else {
                mTriedAuth = true;
                // With no context the reply is dropped: no auth and no listener call.
                if (mContext == null)
                    // 끝. 재전송 없음
                    return;

                requestAuth(mContext, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String session) {
                        // A session reply that does not parse as a long, for example a token
                        // string, leads to a rebuilt body and a resend. A reply such as "123"
                        // parses as a long, so the original failing response is delivered instead.
                        if (Longs.tryParse(session) == null) {
                            // makeEntity reloads the session preference that requestAuth has just
                            // saved.
                            mEntity = makeEntity(mJsonString, mImageFile);
                            mApp.getRequestQueue().add(ChatRequest.this);

                        } else {
                            mListener.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mListener.onResponse(response);
                    }
                });

                // Returns without calling the listener; the re-queued request or the auth
                // callbacks deliver later.
                return;
            }
        } else {
            Log.d(TAG, "CHAT RESPONSE : "+response);
        	mListener.onResponse(response);
        }

    }

    public long getContentLength() {
        return mEntity == null ? 0 : mEntity.getContentLength();
    }

    /**
     * Builds the multipart body. A missing saved session becomes an empty string. A missing
     * account, or JSON that does not parse, is caught and yields null.
     */
    private HttpEntity makeEntity(String chatJson, File imageFile) {
        try {
            JSONObject json = new JSONObject(chatJson);
            Account acc = Account.getSavedAccount(mContext);
            String chatSession = (String) Pref.load(mContext, "pref_key_str_chat_session", null);
            if (acc == null) {
                throw new IllegalStateException("preference data invalid");
            }
            if(chatSession == null) {
                chatSession = "";
            }

            json.put("session", chatSession);
            json.put("fromId", acc.userId);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(Charsets.UTF_8);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            final ContentType contentType =
                    ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
            builder.addTextBody("json", json.toString(), contentType);

            if (imageFile != null)
                builder.addPart("image", new FileBody(imageFile));

            return builder.build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The secret is the stored SNS token when the account type is "F" or "G", otherwise the stored
     * password after Base64 decoding. A missing type or secret throws, and that reaches
     * errorListener as a VolleyError. The raw reply body is saved as the chat session.
     */
    public static void requestAuth(final Context context, final Response.Listener<String> successListener,
                                   final Response.ErrorListener errorListener) {
        JSONObject json = new JSONObject();
        try {
            Account acc = Account.getSavedAccount(context);
            String accountType  = (String) Pref.load(context, "pref_key_str_account_type", null);
            String fcmId = (String) Pref.load(context, "pref_key_str_fcm_reg_id", null);
            String secretKey;
            if ("F".equals(accountType) || "G".equals(accountType)) {
                secretKey = (String) Pref.load(context, "pref_key_str_sns_token", null);
            } else {
                String encodedPassword = (String) Pref.load(context, "pref_key_str_account_pw", null);
                // Decoded bytes become a String in the platform default charset; a missing stored
                // password leaves the secret null.
                secretKey = encodedPassword != null ? new String(Base64.decode(encodedPassword, Base64.DEFAULT)) : null;
            }

            if (accountType == null || secretKey == null) {
                throw new IllegalStateException("preference data invalid");
            }
            String chatSession = (String) Pref.load(context, "pref_key_str_chat_session", null);

            json.put("snsType", accountType);
            json.put("email", acc.email);
            json.put("secretKey", secretKey);
            json.put("fcmId", fcmId);
            json.put("deviceId", UniqueDeviceId.get(context));

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(Charsets.UTF_8);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            final ContentType contentType =
                    ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
            builder.addTextBody("json", json.toString(), contentType);

            HttpEntityRequest request = new HttpEntityRequest(Method.POST, URL_CHAT_AUTH,
                    builder.build(), new Response.Listener<String>() {
                @Override
                public void onResponse(final String session) {
                    // Saved before the success listener runs, so a makeEntity call inside that
                    // listener reads the new session.
                    Pref.save(context, "pref_key_str_chat_session", session);
                    successListener.onResponse(session);
                }
            }, errorListener);
            TalkApp app;
            // Needs an Activity or Service to reach the app's request queue; any other context
            // ends in the catch below.
            if (context instanceof Activity) {
                app = (TalkApp) ((Activity)context).getApplication();
            } else if (context instanceof Service) {
                app = (TalkApp) ((Service)context).getApplication();
            } else {
                throw new IllegalArgumentException("Context error");
            }

            app.getRequestQueue().add(request);

        } catch (Exception e) {
            e.printStackTrace();
            // The error listener may be null, in which case a failure is only logged.
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

}
