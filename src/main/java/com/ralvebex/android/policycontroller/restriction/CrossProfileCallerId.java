/*
 * Controls through DevicePolicyManager whether managed-profile caller-ID shows in the parent
 * profile. It acts only when this app is a profile owner and merges the caller's wish with other
 * installed profiles.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CrossProfileCallerId extends AbstractRestriction {
    public CrossProfileCallerId() {
        super(null);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {

        // In any other owner state, apply does nothing.
        if (ProvisioningStateUtil.isProfileOwner(context)) {
            String uuid = payload.optString("PayloadUUID");
            boolean disabled = !allow || !canBeChanged(context, uuid);
            getPolicyManager(context).setCrossProfileCallerIdDisabled(getComponentName(context), disabled);
        }
    }

    @Override
    public boolean isAllowed(Context context) {
        // Outside a profile owner this always reports allowed; otherwise it is the inverse of the
        // current flag.
        return !ProvisioningStateUtil.isProfileOwner(context) ||
                !getPolicyManager(context).getCrossProfileCallerIdDisabled(getComponentName(context));
    }

    @Override
    public String getDescription() {
        return "Specifies whether caller-Id information from the " +
                "managed profile will be shown in " +
                "the parent profile, for incoming calls";
    }
}
