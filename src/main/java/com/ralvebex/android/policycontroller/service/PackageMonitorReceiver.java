package com.ralvebex.android.policycontroller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Hides a newly added package while the device is not compliant.
 */
public class PackageMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isCompliant = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("isCompliant", true);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !isCompliant) {
            // hideApps does nothing unless this app manages the device.
            ComplianceReceiver.hideApps(context, intent.getData().getSchemeSpecificPart());
        }
    }
}
