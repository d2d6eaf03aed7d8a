/*
 * Declares the NFC outgoing-beam user restriction on top of AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.UserManager;

public class OutgoingBeam extends AbstractRestriction {
    /**
     * The annotation lets the constructor reference a constant that needs API LOLLIPOP_MR1 without
     * a lint error.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public OutgoingBeam() {
        super(UserManager.DISALLOW_OUTGOING_BEAM);
    }

    @Override
    public String getDescription() {
        return "Specifies if the user is allowed to use NFC to beam out data from apps";
    }
}
