/*
 * Describes one dangerous-level permission, resolved through the package manager at construction:
 * its label and description, plus the group's name, label and description when it belongs to a
 * group. isRuntimePermission is the gate both for callers filtering a package's requested
 * permissions and for the constructor, which rejects any other name. toJSONObject and toString
 * render the fields as JSON.
 */
package com.ralvebex.android.policycontroller.api;

import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimePermissionInfo {
    private static final String TAG = RuntimePermissionInfo.class.getSimpleName();

    public static final String NAME = "name";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    public static final String GROUP_NAME = "groupName";
    public static final String GROUP_LABEL = "groupLabel";
    public static final String GROUP_DESCRIPTION = "groupDescription";

    public final String name;
    public final String label;
    public final String description;

    public final String groupName;
    /**
     * These two fields are not final because they stay null when the permission has no group or
     * the group lookup fails.
     */
    public String groupLabel;
    public String groupDescription;

    public RuntimePermissionInfo(String permission, PackageManager pm) {
        // An unknown name also fails here, since isRuntimePermission returns false for it. The
        // NameNotFoundException branch below is therefore reached only if the permission vanishes
        // between the two lookups.
        if (!isRuntimePermission(permission, pm)) {
            throw new IllegalArgumentException("Not a Runtime Permission: " + permission);
        }
        try {
            final PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            name = permission;
            label = pi.loadLabel(pm).toString();
            final CharSequence desc = pi.loadDescription(pm);
            description = desc != null ? desc.toString() : null;
            groupName = pi.group;
            if (pi.group != null) {
                // A failure resolving the group is logged and leaves groupLabel and
                // groupDescription null, while the rest of the object is kept.
                try {
                    final PermissionGroupInfo gi = pm.getPermissionGroupInfo(groupName, PackageManager.GET_META_DATA);
                    groupLabel = gi.loadLabel(pm).toString();
                    final CharSequence groupDesc = gi.loadDescription(pm);
                    groupDescription = groupDesc != null ? groupDesc.toString() : null;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } catch(PackageManager.NameNotFoundException nnfe) {
            throw new IllegalArgumentException("Invalid Runtime Permission: " + nnfe.getMessage());
        }
    }

    public static boolean isRuntimePermission(String permission, PackageManager pm) {
        final PermissionInfo pi;
        try {
            pi = pm.getPermissionInfo(permission, 0);
            // Only the base protection bits are compared, so flag bits outside the mask do not
            // stop a dangerous permission from matching.
            return (pi != null && ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                    PermissionInfo.PROTECTION_DANGEROUS));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Permission " + permission +
                    " not found: " + e.getMessage());
            return false;
        }
    }


    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            // putOpt skips null values, so a missing description or missing group details are left
            // out of the JSON.
            obj.putOpt(NAME, name);
            obj.putOpt(LABEL, label);
            obj.putOpt(DESCRIPTION, description);
            obj.putOpt(GROUP_NAME, groupName);
            obj.putOpt(GROUP_LABEL, groupLabel);
            obj.putOpt(GROUP_DESCRIPTION, groupDescription);
            return obj;
        } catch (JSONException jex) {
            Log.e(TAG, jex.getMessage(), jex);
            return obj;
        }
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
