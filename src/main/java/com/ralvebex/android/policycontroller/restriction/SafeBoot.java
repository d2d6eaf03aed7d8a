/*
 * Declares the safe-boot user restriction on top of AbstractRestriction, changing only when apply
 * is allowed to run.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

import org.json.JSONObject;

public class SafeBoot extends AbstractRestriction {
    public SafeBoot() {
        super(UserManager.DISALLOW_SAFE_BOOT);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Util.isAtLeastM is tested first and device-owner status second; if either is false the
        // call is silently ignored.
        if (Util.isAtLeastM() && ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if the user is allowed to reboot the device into safe boot mode";
    }
}
