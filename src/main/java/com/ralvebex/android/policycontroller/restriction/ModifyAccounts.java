/*
 * Declares the account add and remove user restriction by handing
 * UserManager.DISALLOW_MODIFY_ACCOUNTS to AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class ModifyAccounts extends AbstractRestriction {
    public ModifyAccounts() {
        super(UserManager.DISALLOW_MODIFY_ACCOUNTS);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to add and remove accounts";
    }
}
