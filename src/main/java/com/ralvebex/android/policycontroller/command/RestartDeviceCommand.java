/*
 * Reboots the device through DevicePolicyManager when this app is device owner and the platform is
 * Android N or later, which DevicePolicyManager.reboot requires.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

public class RestartDeviceCommand extends AbstractCommand {
    /**{@inheritDoc}*/
    @Override protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        Context context = param.context;
        ExecutionResult result = new ExecutionResult(param);

        try {
            // If either condition is unmet, the command returns quietly with no error set, so the
            // caller cannot tell a skipped reboot from a requested one.
            if(!ProvisioningStateUtil.isDeviceOwner(context) || !Util.isAtLeastN()) {
                return result;
            }

            DevicePolicyManager mgr = getDevicePolicyManager(context);
            mgr.reboot(getComponentName(context));
        } catch(Exception e) {
            result.error = e;
            result.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
        }
        return result;
    }
}
