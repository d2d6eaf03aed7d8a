/*
 * Stand-in for the permissions helper library, which no package registry serves: a granted
 * permission calls onGranted at once; otherwise the rationale is shown, OK asks the user for the
 * permission through the activity's result registry, and the answer calls onGranted or onDenied.
 * Cancel calls onDenied.
 */
package com.nabinbhandari.android.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request(
                        (ComponentActivity) context, permission, handler))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> handler.onDenied())
                .setCancelable(false)
                .show();
    }

    private static void request(ComponentActivity activity, String permission,
            PermissionHandler handler) {
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String> request = activity.getActivityResultRegistry().register(
                "permission:" + permission, new ActivityResultContracts.RequestPermission(),
                granted -> {
                    launcher[0].unregister();
                    if (granted) {
                        handler.onGranted();
                    } else {
                        handler.onDenied();
                    }
                });
        launcher[0] = request;
        request.launch(permission);
    }
}
