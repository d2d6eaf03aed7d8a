/*
 * Defines the factory-reset user restriction by passing UserManager.DISALLOW_FACTORY_RESET to
 * AbstractRestriction, which does the applying.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

public class FactoryReset extends AbstractRestriction {
    public FactoryReset() {
        super(UserManager.DISALLOW_FACTORY_RESET);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Only a device owner goes on to the superclass; for any other provisioning state apply
        // returns without touching the restriction.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to factory reset from Settings";
    }
}
