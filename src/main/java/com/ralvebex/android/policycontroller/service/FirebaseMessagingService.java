/*
 * Reacts to Firebase Cloud Messaging events on a device managed by this app. A new push token is
 * stored, announced inside the app and, for registered devices, sent to the server through a
 * queued background job. Any incoming push message only triggers a poll of the server for
 * commands. Both paths check registration through the deviceRegistered preference.
 */
package com.ralvebex.android.policycontroller.service;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvebex.android.policycontroller.Configs;
import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.worker.TokenUpdateWorker;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        if (ProvisioningStateUtil.isManagedByDPC(this)) {
            Log.d(TAG, "Received new push token.");
            // Stored and broadcast before the registration check, so an unregistered device keeps
            // the token for later use.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(Configs.Fcm.PUSH_TOKEN, token).apply();
            LocalBroadcastManager.getInstance(this).
                    sendBroadcast(new Intent(Configs.ACTION_NEW_PUSH_TOKEN));

            if (isDeviceRegistered()) {
                // The job waits until a network connection is available.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                Data data = new Data.Builder()
                        .putString(TokenUpdateWorker.TOKEN, token)
                        .build();

                OneTimeWorkRequest oneTimeTokenUpdateWork = new OneTimeWorkRequest.Builder(TokenUpdateWorker.class)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .build();
                // REPLACE under TokenUpdateWorker.TAG drops a pending update for an older token,
                // so only the newest token is sent.
                WorkManager.getInstance().
                        beginUniqueWork(TokenUpdateWorker.TAG, ExistingWorkPolicy.REPLACE, oneTimeTokenUpdateWork)
                        .enqueue();
                Log.i(TAG, "Successfully scheduled token update task.");
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i(TAG, "Push message received from " + message.getFrom());
        if (isDeviceRegistered()) {
            // The message content is not read; the push only signals that commands should be
            // fetched.
            NetworkManager.get(this).request(this, Payloads.forCommand(this), null);
        } else {
            Log.w(TAG, "Device is not registered. Skipping server poll.");
        }
    }

    private boolean isDeviceRegistered() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deviceRegistered", false);
    }
}
