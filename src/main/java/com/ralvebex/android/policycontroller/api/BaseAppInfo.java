/*
 * Builds a fixed snapshot of one package for reporting, captured once in the constructor. It holds
 * the version name, the label, the hidden state under the admin component, the system flag, the
 * dangerous permissions the package requests and a restriction id read from default shared
 * preferences. toJSONObject serializes the snapshot under the public key constants and nests each
 * permission's own JSON form in an array.
 */
package com.ralvebex.android.policycontroller.api;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseAppInfo {
    public static final String PACKAGE_NAME = "package";
    public static final String VERSION = "version";
    public static final String LABEL = "label";
    public static final String HIDDEN = "hidden";
    public static final String SYSTEM = "system";
    public static final String PERMISSIONS = "permissions";
    public static final String RESTRICTION = "restriction";

    public final String label;
    public final String packageName;
    public final String version;
    public final boolean hidden;
    public final boolean system;
    public final List<RuntimePermissionInfo> runtimePermissions;
    /**
     * Read from default shared preferences using the package name itself as the key. It is null
     * when nothing is stored for that package.
     */
    public final String restrictionUUID;

    @TargetApi(Build.VERSION_CODES.N)
    public BaseAppInfo(ApplicationInfo applicationInfo, Context context) throws PackageManager.NameNotFoundException {
        packageName = applicationInfo.packageName;

        final PackageManager pm = context.getPackageManager();

        // The lookup includes packages not installed for the user and asks for permissions so that
        // requestedPermissions is filled. A NameNotFoundException propagates to the caller.
        PackageInfo pi;
        if (Util.isAtLeastN()) {
            pi = pm.getPackageInfo(applicationInfo.packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES|PackageManager.GET_PERMISSIONS);
        } else {
            pi = pm.getPackageInfo(applicationInfo.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES|PackageManager.GET_PERMISSIONS);
        }

        version = pi.versionName;
        label = applicationInfo.loadLabel(pm).toString();
        hidden = isHidden(applicationInfo.packageName, context);
        // Only FLAG_SYSTEM is tested here, not FLAG_UPDATED_SYSTEM_APP as in
        // ApplicationManager.isSystemApp.
        system = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        final List<RuntimePermissionInfo> perms = new ArrayList<>();
        // requestedPermissions is null for a package that requests none, which leaves the list
        // empty. Each name is filtered through isRuntimePermission first because the
        // RuntimePermissionInfo constructor throws for any other permission.
        if (pi.requestedPermissions != null) {
            for (String permission : pi.requestedPermissions) {
                if (RuntimePermissionInfo.isRuntimePermission(permission, pm)) {
                    perms.add(new RuntimePermissionInfo(permission, pm));
                }
            }
        }
        // The list is wrapped as unmodifiable so callers cannot change the public field after
        // construction.
        runtimePermissions = Collections.unmodifiableList(perms);
        restrictionUUID = PreferenceManager.getDefaultSharedPreferences(context).getString(packageName, null);
    }

    public JSONObject toJSONObject() {
        final JSONObject appInfo = new JSONObject();
        // A null version or restriction id removes the key instead of writing a JSON null, so
        // those keys may be absent. If a put throws, the object filled so far is still returned.
        try {
            appInfo.put(PACKAGE_NAME, packageName);
            appInfo.put(VERSION, version);
            appInfo.put(LABEL, label);
            appInfo.put(HIDDEN, hidden);
            appInfo.put(SYSTEM, system);

            final JSONArray permissions = new JSONArray();
            for (RuntimePermissionInfo rp : runtimePermissions) {
                permissions.put(rp.toJSONObject());
            }
            appInfo.put(PERMISSIONS, permissions);
            appInfo.put(RESTRICTION, restrictionUUID);
        } catch (JSONException jex) {
            Log.e(BaseAppInfo.class.getSimpleName(), "Failed to convert app into json object", jex);
        }
        return appInfo;
    }

    private static boolean isHidden(String pkgName, Context ctx) {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isApplicationHidden(DeviceAdminReceiver.getComponentName(ctx), pkgName);
    }
}
