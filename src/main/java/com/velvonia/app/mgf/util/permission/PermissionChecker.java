/*
 * Shared singleton that holds the permission list, deny message and listener for one request. It
 * calls the listener at once when everything is granted, or else starts PermissionActivity. That
 * activity reports back through post, which queues a message on a main-looper Handler, and
 * handleMessage delivers granted (what 0) or denied (what 1). Call the setters before
 * checkPermissions, and set the listener again for each request, because it is cleared after every
 * delivery.
 */
package com.velvonia.app.mgf.util.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velvonia.app.mgf.util.tedpermission.PermissionListener;

import java.util.ArrayList;

public class PermissionChecker implements Handler.Callback {
    static final String TAG = "PermissionChecker";

    private final Handler mHandler;
    private static PermissionChecker instance;

    public String[] mPermissions;
    public String mDenyMessage;
    public PermissionListener mListener;

    public PermissionChecker() {
        // Binding to the main looper makes listener callbacks run on the UI thread, whatever
        // thread calls post.
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public static PermissionChecker getInstance() {
        if (instance == null) {
            instance = new PermissionChecker();
        }
        return instance;
    }

    public void setPermissions(String ...permissions) {
        this.mPermissions = permissions;
    }

    public void setMessage(String message) {
        this.mDenyMessage = message;
    }

    public void setListener(PermissionListener listener) {
        this.mListener = listener;
    }

    public void checkPermissions(Context context) {
        checkPermissions(context, false);
    }

    public void checkPermissions(Context context, boolean isEssentialPermissions) {
        Log.d(TAG, "checkPermissions: context=" + context.toString());
        boolean isGranted = true;
        // Below API 23 the loop is skipped and isGranted stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : mPermissions) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        }
        Log.d(TAG, "checkPermissions, isGranted=" + isGranted);

        if (isGranted) {
            // 모든 권한 허락됨
            PermissionListener listener = mListener;
            // The field is cleared before the callback runs, so a listener set during the callback
            // is kept.
            mListener = null;
            listener.onPermissionGranted();
        } else {
            // 팝업이 필요하면 팝업 띄우기
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, mPermissions);
            intent.putExtra(PermissionActivity.EXTRA_DENY_MESSAGE, mDenyMessage);
            intent.putExtra(PermissionActivity.EXTRA_PACKAGE_NAME, context.getPackageName());
            intent.putExtra(PermissionActivity.EXTRA_ESSENTIAL_PERMISSIONS, isEssentialPermissions);

            // Needed so that context can be a non-activity Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void post(int what, Object obj) {
        Message message = mHandler.obtainMessage(what, obj);
        mHandler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Read before the switch because each handled case clears the field before making the
        // callback.
        PermissionListener listener = mListener;
        switch (msg.what) {
            case 0: // granted
                mListener = null;
                listener.onPermissionGranted();
                return true;
            case 1: // denied
                mListener = null;
                if (msg.obj != null) {
                    listener.onPermissionDenied((ArrayList<String>) msg.obj);
                } else {
                    listener.onPermissionDenied(null);
                }
                return true;
            default:
                return false;
        }
    }
}
