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
    public void apply(boolean disable, Context context, JSONObject payload) {
        // Screen capture is disabled unless it is allowed and may be changed
        boolean state = false;
        // disable=true with a changeable payload passes false, leaving capture enabled; every
        // other combination disables it.
        if (!disable || !canBeChanged(context, payload.optString("PayloadUUID"))) {
            state = true;
        }

        final DevicePolicyManager policyManager = getPolicyManager(context);
        final ComponentName component = getComponentName(context);
        policyManager.setScreenCaptureDisabled(component, state);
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
