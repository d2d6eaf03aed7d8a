/*
 * Defines the DISALLOW_FUN user restriction on top of AbstractRestriction, changing only when
 * apply is allowed to run.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

import org.json.JSONObject;

public class Fun extends AbstractRestriction {
    public Fun() {
        super(UserManager.DISALLOW_FUN);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Both checks must pass: the app must be device owner and Util.isAtLeastM must be true, or
        // the call is silently dropped.
        if (ProvisioningStateUtil.isDeviceOwner(context) && Util.isAtLeastM()) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if the user is allowed to have fun";
    }
}
