/*
 * Maps ConfigBluetooth to UserManager's DISALLOW_CONFIG_BLUETOOTH key and relies on the shared
 * apply and isAllowed, with no owner check.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class ConfigBluetooth extends AbstractRestriction {
    public ConfigBluetooth() {
        super(UserManager.DISALLOW_CONFIG_BLUETOOTH);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to configure bluetooth";
    }
}
