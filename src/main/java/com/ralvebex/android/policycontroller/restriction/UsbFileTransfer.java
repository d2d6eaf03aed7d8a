/*
 * Declares the USB file-transfer user restriction by passing
 * UserManager.DISALLOW_USB_FILE_TRANSFER to AbstractRestriction.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONObject;

public class UsbFileTransfer extends AbstractRestriction {
    public UsbFileTransfer() {
        super(UserManager.DISALLOW_USB_FILE_TRANSFER);
    }

    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        // Non-device-owner callers get a silent no-op, so the restriction stays as it was.
        if (ProvisioningStateUtil.isDeviceOwner(context)) {
            super.apply(allow, context, payload);
        }
    }

    @Override
    public String getDescription() {
        return "Specifies if a user is allowed to transfer files over USB";
    }
}
