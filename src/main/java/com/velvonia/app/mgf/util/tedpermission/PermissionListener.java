package com.velvonia.app.mgf.util.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    /**
     * deniedPermissions may be null when the request ended without an answer.
     */
    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
