/*
 * Maps AddUser to UserManager's DISALLOW_ADD_USER key and passes apply on to the shared logic only
 * when this app is the device owner.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AddUser extends AbstractRestriction {

    public AddUser() {
        super(UserManager.DISALLOW_ADD_USER);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Otherwise the call is a silent no-op, and isAllowed still reports the live value.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to add new users and profiles";
    }
}
