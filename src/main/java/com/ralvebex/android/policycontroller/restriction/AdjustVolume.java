/*
 * Maps AdjustVolume to UserManager's DISALLOW_ADJUST_VOLUME key and applies it through the shared
 * profile-merging logic only when this app is the device owner.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AdjustVolume extends AbstractRestriction {
    public AdjustVolume() {
        super(UserManager.DISALLOW_ADJUST_VOLUME);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // When this app is not device owner, nothing is changed and no error is raised; isAllowed
        // still reads whatever restriction is in force.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to adjust the master volume. If set, the master volume will be muted";
    }
}
