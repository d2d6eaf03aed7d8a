/*
 * Declares the uninstall-apps user restriction by handing UserManager.DISALLOW_UNINSTALL_APPS to
 * AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class UninstallApps extends AbstractRestriction {
    public UninstallApps() {
        super(UserManager.DISALLOW_UNINSTALL_APPS);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to uninstall applications";
    }
}
