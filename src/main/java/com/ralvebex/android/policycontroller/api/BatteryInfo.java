package com.ralvebex.android.policycontroller.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky battery-changed broadcast.
 */
public class BatteryInfo {
    private final Context mContext;

    public BatteryInfo(Context context) {
        mContext = context;
    }

    /**
     * The charge level as a fraction of the full scale, e.g. 0.5 for half charged.
     */
    public float getBatteryLevel() {
        Intent battery = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level / (float) scale;
    }
}
