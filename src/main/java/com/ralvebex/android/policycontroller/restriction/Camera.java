/*
 * Controls all device cameras through DevicePolicyManager's camera-disabled flag for this admin,
 * with no owner check, merging the caller's wish with other installed profiles.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;

import org.json.JSONObject;

public class Camera extends AbstractRestriction {
    public Camera() {
        super(null);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        String uuid = payload.optString("PayloadUUID");
        // One false from any other installed profile keeps the camera disabled even when allow is
        // true.
        boolean disabled = !allow || !canBeChanged(context, uuid);
        getPolicyManager(context).setCameraDisabled(getComponentName(context), disabled);
    }

    @Override
    public boolean isAllowed(Context context) {
        return !getPolicyManager(context).getCameraDisabled(getComponentName(context));
    }

    @Override
    public String getDescription() {
        return "Allow use of all cameras on the device";
    }
}
