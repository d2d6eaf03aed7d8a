/*
 * Hides or shows one package through the device policy manager, using the payload's "package" and
 * "visible" values. When the store package is made visible again, it also checks whether Google
 * Play services is available. If the problem is one the user can fix, it posts the library's error
 * notification.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

public class ApplicationVisibilityCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            Context context = param.context;
            ComponentName componentName = this.getComponentName(context);

            JSONObject payload = this.getPayload(param.command);
            boolean isVisible = payload.getBoolean(KEY_VISIBLE);
            String pkgName = payload.getString(KEY_PACKAGE);

            DevicePolicyManager policyManager = this.getDevicePolicyManager(context);
            // Hidden is the inverse of visible: "visible": false hides the package, and true
            // unhides it.
            policyManager.setApplicationHidden(componentName, pkgName, !isVisible);

            // Only the exact store package name triggers the check, and only when it is being
            // shown; hiding it never does.
            if (isVisible && "com.android.vending".equals(pkgName)) {
                // show google play service, when play store is shown again
                checkPlayServices(context);
            }

        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }

    private void checkPlayServices(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        // SUCCESS means there is nothing to do, and errors the user cannot resolve are dropped
        // without a notification.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                // This runs on the task's background thread, because it is called from
                // doInBackground.
                availability.showErrorNotification(context, resultCode);
            }
        }
    }
}
