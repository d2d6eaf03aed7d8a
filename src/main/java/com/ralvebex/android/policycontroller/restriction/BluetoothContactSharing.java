/*
 * Uses DevicePolicyManager's Bluetooth contact-sharing flag instead of a UserManager key, and acts
 * only when this app is profile owner on Android M or later.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class BluetoothContactSharing extends AbstractRestriction {
    public BluetoothContactSharing() {
        super(null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Outside a profile owner, or below M, apply changes nothing.
        if (ProvisioningStateUtil.isProfileOwner(context) && Util.isAtLeastM()) {
            String uuid = payload.optString("PayloadUUID");
            // Disabled when the caller disallows or any other installed profile stores false for
            // this restriction.
            boolean disabled = !allow || !canBeChanged(context, uuid);
            getPolicyManager(context)
                    .setBluetoothContactSharingDisabled(getComponentName(context), disabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean isAllowed(Context context) {
        // Reports allowed whenever the flag cannot apply (not profile owner, or below M), so only
        // a set flag yields false.
        return !ProvisioningStateUtil.isProfileOwner(context) ||
                !Util.isAtLeastM() ||
                !getPolicyManager(context).getBluetoothContactSharingDisabled(getComponentName(context));
    }

    @Override
    public String getDescription() {
        return "Specifies whether bluetooth devices can access enterprise contacts";
    }
}
