/*
 * Declares the SMS user restriction by passing UserManager.DISALLOW_SMS to AbstractRestriction,
 * which does the applying.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

public class Sms extends AbstractRestriction {
    public Sms() {
        super(UserManager.DISALLOW_SMS);
    }
    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Without device-owner status apply returns without effect, so callers see no error and no
        // change.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies that the user is allowed to send or receive SMS messages";
    }
}
