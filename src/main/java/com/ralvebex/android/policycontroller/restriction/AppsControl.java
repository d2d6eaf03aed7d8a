/*
 * Maps AppsControl to UserManager's DISALLOW_APPS_CONTROL key and uses the shared apply and
 * isAllowed unchanged, with no owner check.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class AppsControl extends AbstractRestriction {
    public AppsControl() {
        super(UserManager.DISALLOW_APPS_CONTROL);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to modify applications in Settings or launchers";
    }
}
