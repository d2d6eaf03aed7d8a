/*
 * Hides or restores apps whenever this receiver is triggered, based on the compliance flag stored
 * in shared preferences, and reports the new state to the server once the device is registered.
 * onReceive reads isCompliant and, under a class-wide lock, either hides a computed set of apps or
 * unhides every package recorded earlier. hideApps records each package it managed to hide under
 * HiddenPackages, and restoreAllApps uses that same record to undo them, so the preference is the
 * only link between hiding and restoring. Hiding and restoring only happen when the app is the
 * device policy controller.
 */
package com.ralvebex.android.policycontroller.service;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.api.ApplicationManager;
import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComplianceReceiver extends BroadcastReceiver {

    private static final String TAG = ComplianceReceiver.class.getSimpleName();
    private static final String APP_YOUTUBE = "com.google.android.youtube";
    private static final String APP_GOOGLE = "com.google.android.googlequicksearchbox";
    private static final String APP_HANGOUTS = "com.google.android.talk";
    private static final String APP_ANDROID_PAY = "com.google.android.apps.walletnfcrel";
    private static final String APP_CAMERA = "com.google.android.GoogleCamera";
    private static final String APP_VIDEOS = "com.google.android.videos";
    private static final String APP_CLOCK = "com.google.android.deskclock";
    private static final String APP_DOCS = "com.android.documentsui";
    /**
     * Packages always added to the hide set, whether or not any activity query found them.
     */
    private static final List<String> PREDEFINED_APPS = Arrays.asList(APP_YOUTUBE, APP_HANGOUTS,
            APP_ANDROID_PAY, APP_CAMERA, APP_VIDEOS, APP_CLOCK, APP_DOCS);

    /**
     * Preference key holding the set of packages this class hid.
     */
    private static final String PREF_HIDDEN_PKGS = "HiddenPackages";

    /**
     * Static, so onReceive calls on separate receiver instances in this process do not hide and
     * restore at the same time.
     */
    private static final Object mLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag counts as compliant, which leads to a restore.
        boolean isCompliant = preferences.getBoolean("isCompliant", true);

        Log.i(TAG, "Compliance changed. Is compliant? => " + isCompliant);

        synchronized (mLock) {
            if (isCompliant) {
                restoreAllApps(context);
            } else {
                hideAllApps(context);
            }
        }

        boolean isDeviceRegistered = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("deviceRegistered", false);

        // Unregistered devices skip the server report; the hide or restore above has already run
        // either way.
        if (isDeviceRegistered) {
            NetworkManager.get(context).request(context, Payloads.forCompliance(context, isCompliant), null);
        }
    }

    private void hideAllApps(Context context) {
        if (ProvisioningStateUtil.isManagedByDPC(context)) {
            List<String> hiddenAppPackages = getApps(context);
            hideApps(context, hiddenAppPackages.toArray(new String[0]));
        }
    }

    /**
     * Hides each package through DevicePolicyManager and adds it to the stored set, merging with
     * packages hidden earlier; a package whose call throws is logged and left out of the set, so a
     * later restore will not touch it.
     */
    public static void hideApps(Context context, String... packageNames) {
        if (!ProvisioningStateUtil.isManagedByDPC(context)) {
            return;
        }

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = DeviceAdminReceiver.getComponentName(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Copy, since the set returned by SharedPreferences must not be modified
        Set<String> hiddenApps = new HashSet<>(preferences.getStringSet(PREF_HIDDEN_PKGS, new HashSet<>()));

        for (String packageName : packageNames) {
            try {
                devicePolicyManager.setApplicationHidden(componentName, packageName, true);
                hiddenApps.add(packageName);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Written once after the loop; with no package names the existing set is written back
        // unchanged.
        preferences.edit().putStringSet(PREF_HIDDEN_PKGS, hiddenApps).apply();
    }

    /**
     * Builds the hide set from resolved activities, predefined packages and all visible non-system
     * apps; the set removes duplicates before the list is returned.
     */
    private List<String> getApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> apps = new HashSet<>();
        List<ResolveInfo> resolveInfo = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_MAIN);

        if (ProvisioningStateUtil.isProfileOwner(context)) {
            // Profile owner: collect all launcher activities
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            resolveInfo.addAll(packageManager.queryIntentActivities(intent, 0));
        } else {
            // Otherwise collect only activities in the following categories:
            for (String category : Arrays.asList(
                    Intent.CATEGORY_APP_MARKET, Intent.CATEGORY_BROWSABLE,
                    Intent.CATEGORY_APP_BROWSER, Intent.CATEGORY_PREFERENCE,
                    Intent.CATEGORY_APP_CALCULATOR, Intent.CATEGORY_APP_CONTACTS,
                    Intent.CATEGORY_APP_EMAIL, Intent.CATEGORY_APP_CALENDAR,
                    Intent.CATEGORY_APP_GALLERY, Intent.CATEGORY_APP_MAPS,
                    Intent.CATEGORY_APP_MESSAGING, Intent.CATEGORY_APP_MUSIC)) {
                // Each category is added, queried and removed again, so every query carries
                // ACTION_MAIN plus one category; keeping them all would only match activities
                // declaring every category at once.
                intent.addCategory(category);
                resolveInfo.addAll(packageManager.queryIntentActivities(intent, 0));
                intent.removeCategory(category);
            }
        }

        for (ResolveInfo resolve : resolveInfo) {
            apps.add(resolve.activityInfo.applicationInfo.packageName);
        }

        apps.addAll(PREDEFINED_APPS);

        ApplicationManager appManager = new ApplicationManager(context);
        List<ApplicationInfo> infos = appManager.getAllVisibleApps();
        // Non-system apps are hidden whatever their category.
        for (ApplicationInfo info : infos) {
            boolean isSystemApp = ApplicationManager.isSystemApp(info);
            if (!isSystemApp) {
                apps.add(info.packageName);
            }
        }

        // Never hide this app or the Play Store
        apps.remove(context.getPackageName());
        // Removed last so that no earlier source can put them back into the set.
        apps.remove("com.android.vending");
        return new ArrayList<>(apps);
    }

    /**
     * Unhides every recorded package, then clears the record; the key is removed even when some
     * unhide calls threw.
     */
    private void restoreAllApps(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!ProvisioningStateUtil.isManagedByDPC(context)) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only read here, so it is not copied; the clearing goes through the editor below.
        Set<String> hiddenApps = preferences.getStringSet(PREF_HIDDEN_PKGS, new HashSet<>());
        ComponentName componentName = DeviceAdminReceiver.getComponentName(context);

        SharedPreferences.Editor editor = preferences.edit();

        for (String hiddenApp : hiddenApps) {
            try {
                devicePolicyManager.setApplicationHidden(componentName, hiddenApp, false);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        editor.remove(PREF_HIDDEN_PKGS);
        editor.apply();
    }
}
