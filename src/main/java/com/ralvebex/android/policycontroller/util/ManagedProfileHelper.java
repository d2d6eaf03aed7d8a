/*
 * Registers a receiver on the application context for the managed-profile-added broadcast; the
 * receiver enqueues a one-time SelfDisableWorker through WorkManager.
 */
package com.ralvebex.android.policycontroller.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralvebex.android.policycontroller.worker.SelfDisableWorker;

/**
 * Once a managed profile is added, the personal-side copy of this app disables itself.
 */
public final class ManagedProfileHelper {

    private ManagedProfileHelper() {
    }

    public static void register(Activity activity) {
        // Because the receiver is on the application context, it stays registered after the passed
        // Activity is destroyed. Calling register again adds another receiver, and each one
        // enqueues its own request.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WorkManager.getInstance()
                        .enqueue(new OneTimeWorkRequest.Builder(SelfDisableWorker.class).build());
            }
        }, new IntentFilter(Intent.ACTION_MANAGED_PROFILE_ADDED));
    }
}
