/*
 * Locks the screen at once through the device policy manager. A thrown exception, for example when
 * this app is not an active admin, is reported as an error.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;


public class DeviceLockCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            Context context = param.context;
            DevicePolicyManager manager = this.getDevicePolicyManager(context);
            // If lockNow does not throw, the result keeps its default Acknowledged status.
            manager.lockNow();
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }

}
