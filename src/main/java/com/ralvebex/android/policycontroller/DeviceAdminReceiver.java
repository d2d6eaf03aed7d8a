/*
 * Admin receiver with four roles. getComponentName builds the admin component that
 * DevicePolicyManager calls need. autoGrantRequestedPermissionsToSelf uses that component to grant
 * this app its own runtime permissions. The provisioning callback sends the user either into
 * enrollment, with the server URL and account from the admin extras, or to the launch screen. A
 * password change is passed to Util with the set-new-password action.
 */
package com.ralvebex.android.policycontroller;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.ralvebex.android.policycontroller.api.RuntimePermissionInfo;
import com.ralvebex.android.policycontroller.util.Util;

/**
 * The admin component of this DPC. After provisioning it continues with enrollment for the server
 * and account carried in the admin-extras bundle.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    private static final String TAG = "DeviceAdminReceiver";

    /**
     * Built from the application context, so callers get the same component whatever Context they
     * hold; the grant method and DisableSystemInstallers pass it as the admin to
     * DevicePolicyManager.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * Grants every dangerous permission this app requests; needs device or profile owner.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void autoGrantRequestedPermissionsToSelf(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions has a null array here rather than an empty one,
            // so the loop would throw without this return.
            if (info.requestedPermissions == null) {
                return;
            }
            for (String permission : info.requestedPermissions) {
                // Only runtime permissions take a grant state, so install-time permissions are
                // skipped.
                if (RuntimePermissionInfo.isRuntimePermission(permission, pm)) {
                    dpm.setPermissionGrantState(getComponentName(context), packageName, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Own package not found", e);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        PersistableBundle extras =
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        Intent launch;
        // Enrollment requires a server URL. account_name is copied as it is and is null when the
        // bundle lacks it.
        if (extras != null && extras.getString("server_url") != null) {
            launch = new Intent(context, EnrollmentActivity.class);
            launch.putExtra("server_url", extras.getString("server_url"));
            launch.putExtra("account_name", extras.getString("account_name"));
        } else {
            launch = new Intent(context, LaunchActivity.class);
        }
        // The activity is started from a receiver's Context rather than from an Activity, so the
        // new-task flag is needed for startActivity to succeed.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        Util.notifyPasswordChanged(context, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
    }
}
