/*
 * Base for policies that carry a typed value. Subclasses push a value to the device with apply and
 * return one from get, using the shared helpers that fetch the DevicePolicyManager service and
 * this app's admin component.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;

public abstract class AbstractPolicy<T> {
    public abstract void apply(T value, Context context);

    public abstract T get(T obj, Context context);

    /**
     * Uses the runtime class, so each subclass reports its own simple name.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected static DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected static ComponentName getComponentName(Context context) {
        return DeviceAdminReceiver.getComponentName(context);
    }

    protected void logError(Exception e) {
        Log.e(this.getClass().getSimpleName(),
                "Failed to apply restriction or policy", e);
    }
}
