package com.peltenor.permissions.listener;

/**
 * Receives the outcome of a PermissionActivity.Permission check. The request code is the one
 * given to setRequestCode.
 */
public interface PermissionListener
{
    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
