/*
 * Turns uninstall blocking on or off for one package, using the payload's "package" and "enable"
 * values, and records any failure in the result.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;


import org.json.JSONObject;

public class AllowPackageUninstallCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            Context context = param.context;
            JSONObject payload = this.getPayload(param.command);
            boolean isEnable = payload.getBoolean(KEY_ENABLE);
            DevicePolicyManager policyManager = this.getDevicePolicyManager(context);
            // The flag is inverted: "enable": true clears the uninstall block and false sets it.
            // getBoolean and getString throw when a key is missing, which ends as Status.Error.
            policyManager.setUninstallBlocked(this.getComponentName(context),
                    payload.getString(KEY_PACKAGE), !isEnable);
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }
}
