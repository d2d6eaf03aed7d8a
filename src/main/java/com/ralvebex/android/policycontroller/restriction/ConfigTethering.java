/*
 * Maps ConfigTethering to UserManager's DISALLOW_CONFIG_TETHERING key and forwards apply to the
 * shared logic only when this app is the device owner.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ConfigTethering extends AbstractRestriction {
    public ConfigTethering() {
        super(UserManager.DISALLOW_CONFIG_TETHERING);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Any other caller gets a no-op, with no error raised.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to configure Tethering & portable hotspots";
    }
}
