/*
 * Keeps two broadcast receivers alive for as long as this device admin service exists on API 26
 * and above: one for package installs and removals and one for compliance changes. onCreate
 * registers both on the application context and onDestroy unregisters them. The fields keep the
 * registered instances so the same objects can be passed back when unregistering.
 */
package com.ralvebex.android.policycontroller;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.ralvebex.android.policycontroller.service.ComplianceReceiver;
import com.ralvebex.android.policycontroller.service.PackageMonitorReceiver;

@RequiresApi(api = Build.VERSION_CODES.O)
public class DeviceAdminService extends android.app.admin.DeviceAdminService {

    private BroadcastReceiver mPackageChangedReceiver;
    private BroadcastReceiver mComplianceChangedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Register broadcast receivers
        registerPackageChangesReceiver();
        registerComplianceChangesReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterPackageChangesReceiver();
        unregisterComplianceChangesReceiver();
    }

    private void registerPackageChangesReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        mPackageChangedReceiver = new PackageMonitorReceiver();

        // Registered on the application context, so unregistering must use that same context, as
        // the unregister methods do.
        getApplicationContext().registerReceiver(mPackageChangedReceiver, filter);
    }

    private void registerComplianceChangesReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Configs.Compliance.ACTION_COMPLIANCE_CHANGED);
        mComplianceChangedReceiver = new ComplianceReceiver();

        getApplicationContext().registerReceiver(mComplianceChangedReceiver, filter);
    }

    private void unregisterPackageChangesReceiver() {
        // The null check and the reset to null make a repeated unregister a no-op instead of
        // raising IllegalArgumentException for a receiver that is not registered.
        if (mPackageChangedReceiver != null) {
            getApplicationContext().unregisterReceiver(mPackageChangedReceiver);
            mPackageChangedReceiver = null;
        }
    }

    private void unregisterComplianceChangesReceiver() {
        if (mComplianceChangedReceiver != null) {
            getApplicationContext().unregisterReceiver(mComplianceChangedReceiver);
            mComplianceChangedReceiver = null;
        }
    }
}
