/*
 * Finds every activity that can install an APK. For each one that belongs to a system app, it
 * hides the package when the blacklist holds it and shows it otherwise, so one call both hides
 * newly listed installers and restores those dropped from the list.
 */
package com.ralvebex.android.policycontroller.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.api.ApplicationManager;

import java.util.Collection;

/**
 * Hides the system apps that install packages when they are blacklisted, and shows the others.
 */
public class DisableSystemInstallers {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final Context mContext;

    public DisableSystemInstallers(Context context) {
        mContext = context;
    }

    public void cleanUpBlacklistedInstallers(Collection<String> blacklist) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(mContext);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setType(APK_MIME_TYPE);
        // MATCH_UNINSTALLED_PACKAGES keeps installers hidden by an earlier call in the results, so
        // they can be shown again.
        for (ResolveInfo info : mContext.getPackageManager()
                .queryIntentActivities(install, PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            if (ApplicationManager.isSystemApp(info.activityInfo.applicationInfo)) {
                String packageName = info.activityInfo.packageName;
                // A package with several installer activities is set more than once, always to the
                // same value.
                dpm.setApplicationHidden(admin, packageName, blacklist.contains(packageName));
            }
        }
    }
}
