/*
 * Declares the physical-media mount restriction, keyed by a literal string rather than a
 * UserManager constant.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

public class MountPhysicalMedia extends AbstractRestriction {
    public MountPhysicalMedia() {
        // The key is a plain string, so it must match the platform restriction name exactly.
        super("no_physical_media");
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Only a device owner reaches the superclass; other callers make apply a no-op.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to mount physical external media";
    }
}
