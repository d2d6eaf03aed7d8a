/*
 * Reports total and currently available RAM in bytes from the activity manager. Each getter fills
 * a fresh MemoryInfo snapshot, so the two values can come from different moments.
 */
package com.ralvebex.android.policycontroller.api;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryInfo {
    private final ActivityManager mActivityManager;

    public MemoryInfo(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public long getTotalRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    public long getAvailableRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mi);
        return mi.availMem;
    }
}
