/*
 * Clears the device password in three steps: it lowers the quality and minimum-length policy,
 * resets to an empty password, and then restores the earlier policy. If the current password no
 * longer meets the restored policy, the user is prompted to set a new one.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.ralvebex.android.policycontroller.restriction.Password;
import com.ralvebex.android.policycontroller.util.Util;

public class ClearPasscodeCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        Context context = param.context;
        DevicePolicyManager manager = this.getDevicePolicyManager(context);
        ComponentName componentName = this.getComponentName(context);
        // Both values are saved before the try, so the finally block can restore them even if the
        // reset throws.
        int oldPasswordQuality = manager.getPasswordQuality(componentName);
        int oldLength = manager.getPasswordMinimumLength(componentName);
        try {
            // The requirements are lowered first, so that an empty password can satisfy the policy
            // in force during the reset.
            manager.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            manager.setPasswordMinimumLength(componentName, 0);
            manager.resetPassword("", 0);
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        } finally {
            //restore pwd complexity requirement
            manager.setPasswordQuality(componentName, oldPasswordQuality);
            manager.setPasswordMinimumLength(componentName, oldLength);

            // If the restored policy asks for any quality or length, the now-empty password falls
            // short, and the set-new-password action is raised.
            if (!Password.isActivePasswordSufficient(context)) {
                Util.notifyPasswordChanged(context, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            }
        }
        return executionResult;
    }
}
