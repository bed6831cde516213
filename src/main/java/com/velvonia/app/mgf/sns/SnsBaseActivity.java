/*
 * Base activity for one social-network backend. It reads the request code and extras from its
 * launching Intent, dispatches them once to one of seven abstract handlers, and leaves the reply
 * to the subclass. onStart calls handleIntent only while mDidHandledIntent is false, and that flag
 * and the request code survive recreation through onSaveInstanceState and onCreate, so a recreated
 * activity does not repeat the request. Login, logout and revoke first pass a READ_PHONE_STATE
 * check and finish on denial, while invite and publish decode a JSON string stored under
 * KEY_REQUEST_DATA.
 */
package com.velvonia.app.mgf.sns;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SnsBaseActivity extends TalkActionBarActivity {

    /**
     * Extra key for the JSON payload of invite and publish requests; SnsRequestActivity writes the
     * same literal "requestData".
     */
    public static final String KEY_REQUEST_DATA = "requestData";
    /**
     * Extra key that SnsRequestActivity reads from the result Intent when its static
     * bigResponseData is not set.
     */
    public static final String KEY_RESPONSE_DATA = "responseData";

    /**
     * Stays -1 until handleIntent runs or saved state restores it. -1 also results when the Intent
     * has no request code, and handleRequest then finishes.
     */
    private int mRequest = -1;
    private Bundle mRequestData;

    /**
     * Set before any handler runs, so a handler that throws is not retried on the next onStart.
     */
    private boolean mDidHandledIntent = false;

    public int getRequestCode() {
        return mRequest;
    }

    public Bundle getRequestData() {
        return mRequestData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated activity restores state. The request Bundle itself is not saved, so it
        // is re-read from the Intent, and only if the request was already dispatched.
        if (savedInstanceState != null) {
            mDidHandledIntent = savedInstanceState.getBoolean("didHandledIntent", false);
            mRequest = savedInstanceState.getInt("requestCode", -1);
            if (mDidHandledIntent && getIntent() != null) {
                mRequestData = getIntent().getExtras();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("didHandledIntent", mDidHandledIntent);
        outState.putInt("requestCode", mRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dispatch waits for onStart and runs at most once per Intent; a restored activity whose
        // flag is true skips it.
        if (!mDidHandledIntent) {
            handleIntent();
        }
    }

    /**
     * Marks the Intent handled, then caches the request code and all extras before dispatching. A
     * null Intent throws NullPointerException after the flag is already set.
     */
    public void handleIntent() {
        mDidHandledIntent = true;

        Intent intent = getIntent();
        if (intent == null) {
            throw new NullPointerException("cannot handle the null Intent");
        }

        mRequest = intent.getIntExtra(SnsRequestActivity.KEY_REQUEST_CODE, -1);
        mRequestData = intent.getExtras();

        handleRequest(mRequest, mRequestData);
    }

    /**
     * Each matched case returns, so only unmatched codes reach the final finish(). In the
     * permission cases the handler runs later, from the checker's callback.
     */
    public void handleRequest(int requestCode, Bundle requestData) {

        switch (requestCode) {
            case SnsRequestActivity.REQUEST_CODE_ACCOUNT:
                onGetAccountRequest();
                return;

            case SnsRequestActivity.REQUEST_CODE_LOGIN: {
                // The checker's permission, message and listener are all set before
                // checkPermissions(this), so the listener is in place when a result arrives.
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                permissionChecker.setPermissions(Manifest.permission.READ_PHONE_STATE);
                permissionChecker.setMessage(getString(R.string.permission_denied_phone_state_message));
                permissionChecker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d("Permission", "onPermissionGranted");
                        onLoginRequest();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissionList) {
                        Log.d("Permission", "onPermissionDenied, list=" + deniedPermissionList.toString());

                        // Denial ends the request without calling onLoginRequest.
                        finish();
                    }
                });
                permissionChecker.checkPermissions(this);
                return;
            }
            case SnsRequestActivity.REQUEST_CODE_LOGOUT: {
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                permissionChecker.setPermissions(Manifest.permission.READ_PHONE_STATE);
                permissionChecker.setMessage(getString(R.string.permission_denied_phone_state_message));
                permissionChecker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d("Permission", "onPermissionGranted");
                        onLogoutRequest();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissionList) {
                        // On denial, logout finishes here so the caller still gets a result.
                        Log.d("Permission", "onPermissionDenied, list=" + deniedPermissionList.toString());
                        finish();
                    }
                });
                permissionChecker.checkPermissions(this);
                return;
            }
            case SnsRequestActivity.REQUEST_CODE_REVOKE: {
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                permissionChecker.setPermissions(Manifest.permission.READ_PHONE_STATE);
                permissionChecker.setMessage(getString(R.string.permission_denied_phone_state_message));
                permissionChecker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d("Permission", "onPermissionGranted");
                        onRevokeRequest();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissionList) {
                        Log.d("Permission", "onPermissionDenied, list=" + deniedPermissionList.toString());
                        finish();
                    }
                });
                permissionChecker.checkPermissions(this);
                return;
            }
            case SnsRequestActivity.REQUEST_CODE_LIST_FRIENDS:
                onGetFriendListRequest();
                return;

            case SnsRequestActivity.REQUEST_CODE_INVITE_FRIENDS:
                // requestData must be non-null here. If the JSON extra is missing, Gson returns
                // null and onInviteFriendRequest receives a null list.
                String jsonDataFriends = requestData.getString(KEY_REQUEST_DATA);
                List<Account> friendList = new Gson().fromJson(jsonDataFriends, new TypeToken<List<Account>>() {
                }.getType());
                onInviteFriendRequest(friendList);
                return;

            case SnsRequestActivity.REQUEST_CODE_PUBLISH_STORY:
                String jsonDataPost = requestData.getString(KEY_REQUEST_DATA);
                // The TypeToken keeps the generic type, so {"title":"hi"} becomes a HashMap with
                // one string entry.
                Map<String, String> post = new Gson().fromJson(jsonDataPost, new TypeToken<HashMap<String, String>>() {
                }.getType());
                onPublishStoryRequest(post);
                return;
        }

        // Reached only for codes not matched above, including -1.
        finish();
    }

    public abstract void onGetAccountRequest();

    public abstract void onLoginRequest();

    public abstract void onLogoutRequest();

    public abstract void onRevokeRequest();

    public abstract void onGetFriendListRequest();

    public abstract void onInviteFriendRequest(List<Account> friendList);

    public abstract void onPublishStoryRequest(Map<String, String> data);

    /**
     * Returns {@code size} secure random bytes as URL-safe base64 without padding.
     */
    public static String makeRandomKey(int size) {
        // Example: size 16 gives 16 bytes, or 128 bits, which encode to 22 characters. A negative
        // size throws NegativeArraySizeException.
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return BaseEncoding.base64Url().omitPadding().encode(bytes);
    }
}
