/*
 * Maps CreateWindows to UserManager's DISALLOW_CREATE_WINDOWS key and forwards apply to the shared
 * logic only when this app is the device owner.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CreateWindows extends AbstractRestriction {
    public CreateWindows() {
        super(UserManager.DISALLOW_CREATE_WINDOWS);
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
        return "Specifies that windows besides app windows could be created";
    }
}
