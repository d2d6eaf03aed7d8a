/*
 * Applies server-supplied runtime permission grant states to one package through
 * DevicePolicyManager on Android M and later. doInBackground reads the target package from the
 * payload's "package" field and takes the "permissions" array. It maps each entry's textual
 * grantState to the platform constant and calls setPermissionGrantState once per entry. A false
 * return is only logged and the loop goes on, while a thrown exception stops the loop and marks
 * the result as an error. The two private helpers list the permissions a package requests whose
 * protection level is dangerous.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import com.ralvebex.android.policycontroller.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionGrantStateCommand extends AbstractCommand {
    /**
     * JSON field names: KEY_PERMISSIONS names the array in the payload, the other two name the
     * fields inside each array entry.
     */
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_GRANT_STATE = "grantState";
    public static final String KEY_PERMISSION = "permission";

    /**
     * Accepted grantState values, compared ignoring case, so "granted" and "GRANTED" both select
     * the granted constant.
     */
    public static final String KEY_GRANT_STATE_DEFAULT = "Default";
    public static final String KEY_GRANT_STATE_GRANTED = "Granted";
    public static final String KEY_GRANT_STATE_DENIED = "Denied";

    /**{@inheritDoc}*/
    @Override protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult result = new ExecutionResult(param);

        // Below Android M the payload is never read and the result is returned as created, with no
        // error set.
        if(Util.isAtLeastM()) {
            try {
                Context context = param.context;
                ComponentName componentName = getComponentName(context);
                JSONObject payload = getPayload(param.command);
                String packageName = payload.getString("package");
                JSONArray permArray = payload.getJSONArray(KEY_PERMISSIONS);

                DevicePolicyManager dpm = getDevicePolicyManager(context);
                for(int i=0, len=permArray.length(); i<len; i++) {
                    JSONObject permission = permArray.getJSONObject(i);
                    String grantStateName = permission.getString(KEY_GRANT_STATE);
                    String permissionName = permission.getString(KEY_PERMISSION);

                    // -1 marks an unrecognised grantState; such an entry skips the platform call
                    // and is not logged, e.g. "Allow" leaves grantState at -1.
                    int grantState = -1;
                    if(KEY_GRANT_STATE_DEFAULT.equalsIgnoreCase(grantStateName)) {
                        grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
                    } else if(KEY_GRANT_STATE_GRANTED.equalsIgnoreCase(grantStateName)) {
                        grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                    } else if(KEY_GRANT_STATE_DENIED.equalsIgnoreCase(grantStateName)) {
                        grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
                    }
                    // setPermissionGrantState returns false when the state could not be applied;
                    // that entry is logged and the remaining entries are still processed.
                    if(grantState!=-1 && !dpm.setPermissionGrantState(componentName, packageName,
                                                                      permissionName,
                                                                      grantState)) {
                        Log.e(TAG,
                              "Failed to grant permission " + grantStateName + " to " + packageName);
                    }
                }
            } catch(Exception e) {
                // A missing package, permissions, grantState or permission field throws
                // JSONException and ends the loop here; entries handled before it stay applied.
                result.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
                result.error = e;
            }
        }

        return result;
    }

    /**
     * Collects, in the order the package requests them, the permissions that isRuntimePermission
     * accepts; an unknown package is logged and yields an empty list rather than an exception.
     */
    private List<String> getRuntimePermissions(PackageManager packageManager,
                                                String packageName) {
        List<String> permissions = new ArrayList<>();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                                                                    PackageManager.GET_PERMISSIONS);
            if(packageInfo!=null && packageInfo.requestedPermissions!=null) {
                for(String requestedPermission : packageInfo.requestedPermissions) {
                    if(isRuntimePermission(packageManager, requestedPermission)) {
                        permissions.add(requestedPermission);
                    }
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return permissions;
    }

    private boolean isRuntimePermission(PackageManager packageManager,
                                        String permission) {
        try {
            PermissionInfo permissionInfo =
                    packageManager.getPermissionInfo(permission, 0);

            // Only the base protection level is compared, so flag bits above PROTECTION_MASK_BASE
            // do not stop a dangerous permission from matching; an undefined permission name is
            // logged and counts as not runtime.
            if(permissionInfo!=null &&
                    (permissionInfo.protectionLevel &
                            PermissionInfo.PROTECTION_MASK_BASE)==PermissionInfo.PROTECTION_DANGEROUS) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }
}
