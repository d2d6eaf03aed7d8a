/*
 * Declares the outgoing-calls user restriction by handing UserManager.DISALLOW_OUTGOING_CALLS to
 * AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

public class OutgoingCalls extends AbstractRestriction {
    public OutgoingCalls() {
        super(UserManager.DISALLOW_OUTGOING_CALLS);
    }

    @Override
    public String getDescription() {
        return "Specifies that the user is allowed to make outgoing phone calls";
    }
}
