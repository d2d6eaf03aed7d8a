/*
 * Gathers installed apps for the admin component by combining apps that have a launcher entry and
 * are not hidden with apps hidden through the device policy manager. The combined list is sorted
 * by display name and each entry is wrapped in a BaseAppInfo. The package and device policy
 * managers and the admin component name are fetched from the stored context on every use rather
 * than cached. A separate query lists system packages that appear only when uninstalled packages
 * are included, and a static helper classifies an ApplicationInfo as a system app.
 */
package com.ralvebex.android.policycontroller.api;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationManager {
    private static final String TAG = ApplicationManager.class.getSimpleName();

    private final Context mContext;

    public ApplicationManager(Context context) {
        mContext = context;
    }

    public Collection<BaseAppInfo> getApps() {
        final List<ApplicationInfo> allApps = new ArrayList<>();
        allApps.addAll(getAllVisibleApps());
        allApps.addAll(getAllHiddenApps());
        // Sorting runs on the combined ApplicationInfo list, so visible and hidden apps are
        // interleaved by label instead of kept in two blocks.
        Collections.sort(allApps, new ApplicationInfo.DisplayNameComparator(getPackageManager()));

        final Collection<BaseAppInfo> allAppInfos = new ArrayList<>();
        final String ownPackageName = mContext.getPackageName();
        for (ApplicationInfo info : allApps) {
            // The BaseAppInfo constructor looks the package up again. A package that vanishes
            // before that lookup is logged and skipped, so one missing package does not abort the
            // whole list.
            try {
                if (!info.packageName.equals(ownPackageName)) { // do not list this app
                    allAppInfos.add(new BaseAppInfo(info, mContext));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package not found: " + info.packageName, e);
            }
        }
        return allAppInfos;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Collection<ApplicationInfo> getAllHiddenApps() {
        List<ApplicationInfo> hiddenPackages = new ArrayList<>();
        List<ApplicationInfo> allApps;
        // The uninstalled flag makes the query also return packages not currently installed for
        // the user. The newer flag name is used from N onward.
        if (Util.isAtLeastN()) {
            allApps = getPackageManager().getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else {
            allApps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        for (ApplicationInfo ai : allApps) {
            if (getPolicyManager().isApplicationHidden(getAdminComponentName(), ai.packageName)) {
                hiddenPackages.add(ai);
            }
        }
        return hiddenPackages;
    }

    public Collection<ApplicationInfo> getDisabledSystemApps() {
        List<ApplicationInfo> disabledPackages = new ArrayList<>();
        List<ApplicationInfo> completeApps;

        if (Util.isAtLeastN()) {
            completeApps = getPackageManager().getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else {
            completeApps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }

        // Packages reported with flag 0 form the installed set. A HashSet keeps each membership
        // check constant-time while the fuller list is scanned.
        Set<String> installedPackageNames = new HashSet<>();
        for (ApplicationInfo ai: getPackageManager().getInstalledApplications(0)) {
            installedPackageNames.add(ai.packageName);
        }

        // A package is reported only if it is in the uninstalled-inclusive list, is missing from
        // the installed set and carries FLAG_SYSTEM. For example, a preinstalled package
        // uninstalled for this user qualifies, while a non-system package in the same state does
        // not.
        for (ApplicationInfo ai: completeApps) {
            if (!installedPackageNames.contains(ai.packageName)) {
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    disabledPackages.add(ai);
                }
            }
        }
        return disabledPackages;
    }

    public List<ApplicationInfo> getAllVisibleApps() {
        List<ApplicationInfo> allApps = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();

        final Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(main, 0);

        // An app with several launcher activities yields several ResolveInfo entries, and the
        // package-name list keeps only the first. Its contains check is linear, so the loop is
        // quadratic in the number of launcher entries.
        for (ResolveInfo ri : apps) {
            if (!packageNames.contains(ri.activityInfo.packageName) &&
                    !getPolicyManager().isApplicationHidden(getAdminComponentName(), ri.activityInfo.packageName)) {
                packageNames.add(ri.activityInfo.packageName);
                allApps.add(ri.activityInfo.applicationInfo);
            }
        }

        return allApps;
    }

    private DevicePolicyManager getPolicyManager() {
        return (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private PackageManager getPackageManager() {
        return mContext.getPackageManager();
    }

    private ComponentName getAdminComponentName() {
        return DeviceAdminReceiver.getComponentName(mContext);
    }

    /**
     * Returns true if either flag is set, so FLAG_UPDATED_SYSTEM_APP alone is enough.
     * getDisabledSystemApps tests FLAG_SYSTEM only.
     */
    public static boolean isSystemApp(ApplicationInfo app) {
        return (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
