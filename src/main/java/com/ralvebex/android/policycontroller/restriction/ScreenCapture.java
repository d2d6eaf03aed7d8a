package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

public class ScreenCapture extends AbstractRestriction {
    public ScreenCapture() {
        // No user restriction key; this class drives the screen-capture setting through
        // DevicePolicyManager instead.
        super(null);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Screen capture is disabled unless it is allowed and may be changed
        boolean disabled = false;
        // allow=true with a changeable payload passes false, leaving capture enabled; every
        // other combination disables it.
        if (!allow || !canBeChanged(context, payload.optString("PayloadUUID"))) {
            disabled = true;
        }

        final DevicePolicyManager policyManager = getPolicyManager(context);
        final ComponentName component = getComponentName(context);
        policyManager.setScreenCaptureDisabled(component, disabled);
    }

    @Override
    public boolean isAllowed(Context context) {
        final DevicePolicyManager policyManager = getPolicyManager(context);
        return !policyManager.getScreenCaptureDisabled(getComponentName(context));
    }

    @Override
    public String getDescription() {
        return "Specifies whether the screen capture is enabled";
    }
}
