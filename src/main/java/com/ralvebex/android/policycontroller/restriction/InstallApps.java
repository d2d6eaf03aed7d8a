/*
 * Declares the install-apps user restriction by handing UserManager.DISALLOW_INSTALL_APPS to
 * AbstractRestriction, which does the applying.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class InstallApps extends AbstractRestriction {
    public InstallApps() {
        super(UserManager.DISALLOW_INSTALL_APPS);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to install applications";
    }
}
