/*
 * Declares the network-reset user restriction by passing UserManager.DISALLOW_NETWORK_RESET to
 * AbstractRestriction, which does the applying.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

public class NetworkReset extends AbstractRestriction {
    public NetworkReset() {
        super(UserManager.DISALLOW_NETWORK_RESET);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Any caller that is not device owner gets a silent no-op from apply, so nothing changes
        // for them.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to reset network settings from Settings";
    }
}
