/*
 * Maps CrossProfileCopyPaste to UserManager's DISALLOW_CROSS_PROFILE_COPY_PASTE key and uses the
 * shared apply and isAllowed, with no owner check of its own.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.os.UserManager;

@SuppressWarnings("unused")
public class CrossProfileCopyPaste extends AbstractRestriction {
    public CrossProfileCopyPaste() {
        super(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
    }

    @Override
    public String getDescription() {
        return "Specifies if what is copied in the clipboard of this profile can be pasted in related profiles";
    }
}
