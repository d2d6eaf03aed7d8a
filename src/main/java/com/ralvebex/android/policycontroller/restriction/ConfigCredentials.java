/*
 * Maps ConfigCredentials to UserManager's DISALLOW_CONFIG_CREDENTIALS key and relies on the shared
 * apply and isAllowed, with no owner check.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class ConfigCredentials extends AbstractRestriction {
    public ConfigCredentials() {
        super(UserManager.DISALLOW_CONFIG_CREDENTIALS);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to configure user credentials";
    }
}
