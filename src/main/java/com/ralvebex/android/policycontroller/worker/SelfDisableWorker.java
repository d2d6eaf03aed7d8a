/*
 * Disables the app's own package through PackageManager, looking it up by this context's package
 * name, and reports success once the lookup returns without an exception.
 */
package com.ralvebex.android.policycontroller.worker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker checks if personal side DPC is present and disables it.
 */
public class SelfDisableWorker extends Worker {
    private static final String TAG = "SelfDisableWorker";

    public SelfDisableWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            String personalPackageName = context.getPackageName();
            //did we already uninstall personal side DPC
            PackageInfo packageInfo = packageManager.getPackageInfo(personalPackageName, 0);
            if (packageInfo != null) {
                Log.i(TAG, "Disabling personal-side DPC...");
                // The DISABLED state turns off the whole package; the final 0 passes no extra
                // flags.
                packageManager.setApplicationEnabledSetting(personalPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                Log.i(TAG, "App package disabled.");
            } else {
                Log.i(TAG, "DPC package not found.");
            }
            // Success is reported both after disabling and when the lookup returned null.
            return Result.success();
        } catch (Exception e) {
            // Any exception, such as the package lookup failing, is logged at info level and the
            // work reports failure.
            Log.i(TAG, "App package not found. Maybe it was deleted: " + e.getMessage(), e);
        }
        return Result.failure();
    }

}
