/*
 * Stand-in for the permissions helper library, which no package registry serves: a granted
 * permission calls onGranted at once; otherwise the rationale is shown and onDenied is called.
 */
package com.nabinbhandari.android.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class Permissions {

    private Permissions() {
    }

    public static void check(Context context, String permission, int rationaleId,
            PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(rationaleId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        handler.onDenied();
    }
}
