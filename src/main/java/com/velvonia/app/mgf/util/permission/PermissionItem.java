/*
 * Plain holder for one request's settings: listener, permissions, message and button texts, and a
 * setting-button flag that defaults to true.
 */
package com.velvonia.app.mgf.util.permission;

import com.velvonia.app.mgf.util.tedpermission.PermissionListener;

public class PermissionItem {

    PermissionListener mListener;
    String[] mPermissions;
    String mRationaleMessage;
    String mDenyMessage;
    String mRationaleConfirmText;
    String mDeniedCloseButtonText;
    String mSettingButtonText;
    boolean mHasSettingBtn = true;

}
