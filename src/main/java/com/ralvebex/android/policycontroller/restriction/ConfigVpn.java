/*
 * Maps ConfigVpn to UserManager's DISALLOW_CONFIG_VPN key and relies on the shared apply and
 * isAllowed, with no owner check.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class ConfigVpn extends AbstractRestriction {
    public ConfigVpn() {
        super(UserManager.DISALLOW_CONFIG_VPN);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to configure VPN";
    }
}
