/*
 * Sets and reads the longest idle time before the device locks for this app's admin component.
 * apply parses the given value's string form as a long, so both numbers and numeric strings are
 * accepted. get ignores its config and returns the current device value, the same value the static
 * helper returns.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class TimeToLock extends AbstractPolicy<Object> {
    @Override
    public void apply(Object value, Context context) {
        final DevicePolicyManager policyManager = getPolicyManager(context);
        // Long.valueOf throws on text that is not a whole number, and a null value throws before
        // parsing.
        policyManager.setMaximumTimeToLock(getComponentName(context), Long.valueOf(value.toString()));
    }

    @Override
    public Object get(final Object config, Context context) {
        final DevicePolicyManager policyManager = getPolicyManager(context);
        return policyManager.getMaximumTimeToLock(getComponentName(context));
    }

    public static long getTimeToLock(Context context) {
        final DevicePolicyManager policyManager = getPolicyManager(context);
        return policyManager.getMaximumTimeToLock(getComponentName(context));
    }
}
