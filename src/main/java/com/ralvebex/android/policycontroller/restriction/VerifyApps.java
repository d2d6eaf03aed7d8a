/*
 * Declares the app-verification setting, an ENSURE_ key, by handing it to AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class VerifyApps extends AbstractRestriction {
    public VerifyApps() {
        super(UserManager.ENSURE_VERIFY_APPS);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to disable application verification";
    }
}
