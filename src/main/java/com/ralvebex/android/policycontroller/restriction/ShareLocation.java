/*
 * Declares the location-sharing user restriction by handing UserManager.DISALLOW_SHARE_LOCATION to
 * AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class ShareLocation extends AbstractRestriction {
    public ShareLocation() {
        super(UserManager.DISALLOW_SHARE_LOCATION);
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to turn on location sharing";
    }
}
