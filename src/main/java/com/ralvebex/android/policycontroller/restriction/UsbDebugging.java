/*
 * Declares the debugging-features user restriction on top of AbstractRestriction and marks it as
 * disallowed by default.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class UsbDebugging extends AbstractRestriction {
    public UsbDebugging() {
        super(UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    @Override
    public boolean isDisallowedByDefault() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is disallowed from enabling or accessing debugging features";
    }
}
