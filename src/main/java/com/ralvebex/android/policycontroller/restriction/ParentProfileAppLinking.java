/*
 * Declares the parent-profile app-linking setting, an ALLOW_ key rather than DISALLOW_, on top of
 * AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class ParentProfileAppLinking extends AbstractRestriction {
    public ParentProfileAppLinking() {
        super(UserManager.ALLOW_PARENT_PROFILE_APP_LINKING);
    }

    @Override
    public String getDescription() {
        return "Allows apps in the parent profile to handle web links from the managed profile";
    }
}
