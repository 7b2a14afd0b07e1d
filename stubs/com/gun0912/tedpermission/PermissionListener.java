/*
 * Stand-in for TedPermission 2.x (not served in this form): the permission result callback.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
