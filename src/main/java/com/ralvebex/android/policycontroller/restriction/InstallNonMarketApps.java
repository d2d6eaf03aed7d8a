/*
 * Declares the unknown-sources user restriction on top of AbstractRestriction and marks it as
 * disallowed by default.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class InstallNonMarketApps extends AbstractRestriction {
    public InstallNonMarketApps() {
        super(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
    }

    @Override
    public boolean isDisallowedByDefault() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to enable the \"Unknown Sources\" setting," +
               " that allows installation of apps from unknown sources";
    }
}
