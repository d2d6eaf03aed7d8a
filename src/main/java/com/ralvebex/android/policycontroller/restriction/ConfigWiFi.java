/*
 * Maps ConfigWiFi to UserManager's DISALLOW_CONFIG_WIFI key and relies on the shared apply and
 * isAllowed, with no owner check.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class ConfigWiFi extends AbstractRestriction {
    public ConfigWiFi() {
        super(UserManager.DISALLOW_CONFIG_WIFI);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to configure Wi-Fi access points";
    }
}
