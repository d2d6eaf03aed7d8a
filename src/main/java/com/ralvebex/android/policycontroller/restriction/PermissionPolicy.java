/*
 * Sets the device's runtime permission policy from a payload integer merged with the same payload
 * type from every other installed profile. Stored profiles are found through the
 * "InstalledProfiles" UUID set in the default SharedPreferences, and the stored payload sharing
 * the incoming PayloadUUID is skipped. The largest integer wins and is passed to
 * DevicePolicyManager.setPermissionPolicy. Before M nothing is applied.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.common.PayloadType;
import com.ralvebex.android.policycontroller.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PermissionPolicy extends AbstractPolicy<JSONObject> {


    /**
     * Key is read from both the incoming payload and each stored permission-policy payload.
     */
    public static final String PERMISSION_POLICY = "PermissionPolicy";
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void apply(JSONObject payload, Context context) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> payloadUuids = preference.getStringSet("InstalledProfiles", new HashSet<String>());

        // Preferences are read first, but below M the method ends here without merging or applying
        // anything.
        if (Util.isAtLeastM()) {

            // Combine with the values enforced in the other installed policies
            int permissionPolicy = payload.optInt(PERMISSION_POLICY);

            for (String uuid : payloadUuids) {
                String profile = preference.getString(uuid, null);
                if (profile != null) {
                    try {
                        // Parse errors for one stored profile are logged by the catch below, and
                        // the remaining profiles are still merged.
                        JSONObject root = new JSONObject(profile);
                        if (root.has(PayloadType.PERMISSION_POLICY.key)) {
                            JSONObject permissionPolicyPayload = root.getJSONObject(PayloadType.PERMISSION_POLICY.key);
                            String existingPolicyUuid = permissionPolicyPayload.optString("PayloadUUID");
                            if (payload.optString("PayloadUUID").equals(existingPolicyUuid)) {
                                // Make sure we skip our current profile
                                continue;
                            }

                            // Keeps the largest value seen; for example, incoming 1 and stored 2
                            // give 2.
                            permissionPolicy = Math.max(permissionPolicyPayload.optInt(PERMISSION_POLICY), permissionPolicy);
                        }
                    } catch (Exception e) {
                        Log.e(AbstractRestriction.class.getSimpleName(), "Failed to restore profile " + uuid, e);
                    }
                }
            }

            // Errors from the policy manager are passed to logError instead of propagating to the
            // caller.
            try {
                final DevicePolicyManager devicePolicyManager = getPolicyManager(context);
                final ComponentName component = getComponentName(context);
                devicePolicyManager.setPermissionPolicy(component, permissionPolicy);
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    @Override
    public JSONObject get(JSONObject jsonConfig, Context context) {
        // Returns the config as given; the device's current policy is not read.
        return jsonConfig;
    }
}
