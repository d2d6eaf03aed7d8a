/*
 * Stand-in for the permissions helper library's callback, which no package registry serves.
 */
package com.nabinbhandari.android.permissions;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied() {
    }
}
