/*
 * Declares the remove-user restriction by handing UserManager.DISALLOW_REMOVE_USER to
 * AbstractRestriction, which does the applying.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class RemoveUser extends AbstractRestriction {
    public RemoveUser() {
        super(UserManager.DISALLOW_REMOVE_USER);
    }

    @Override
    public String getDescription() {
        return "When set on the primary user this specifies if the user can remove other users";
    }
}
