/*
 * Wipes the device after first sending a check-out request to the server, because no reply can be
 * sent once the wipe begins. When this app is the device owner, it first lifts the factory-reset
 * restriction so that the wipe is not blocked.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.UserManager;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

public class EraseDeviceCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        Context context = param.context;
        ExecutionResult executionResult = new ExecutionResult(param);
        DevicePolicyManager dpm = this.getDevicePolicyManager(context);

        try {
            if (ProvisioningStateUtil.isDeviceOwner(context)) {
                //lift the factory reset restriction
                dpm.clearUserRestriction(this.getComponentName(context),
                        UserManager.DISALLOW_FACTORY_RESET);
            }
            // The check-out request is made on the background thread, before the wipe in the
            // finally block.
            NetworkManager.get(context).requestSync(context, Payloads.forCheckOut(context));
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        } finally {
            // This sits in finally, so the device is wiped even if lifting the restriction or the
            // check-out request throws. Any error recorded above is then never sent.
            Util.wipeDevice(context);
        }
        return executionResult;
    }

    /**
     * Overridden to skip the base class's upload of the result.
     */
    @Override
    protected void onPostExecute(ExecutionResult executionResult) {
        /* doing nothing, no way to send response. */
    }
}
