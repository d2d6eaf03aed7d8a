/*
 * Reports through a WorkingEnvironmentCallback whether a push token is available. If one is
 * already stored in shared preferences, success follows at once. Otherwise it listens for the
 * local new-token broadcast and fails after 60 seconds. Both outcomes reach the callback through
 * the given handler.
 */
package com.ralvebex.android.policycontroller.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvebex.android.policycontroller.Configs;
import com.ralvebex.android.policycontroller.R;

/**
 * Waits on a handler until a push token is stored, or the new-token broadcast arrives.
 */
public class FirebaseRegistrationHelper {

    private static final long TIMEOUT_MS = 60000;

    private final Context mContext;
    private final Handler mHandler;

    public FirebaseRegistrationHelper(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void ensureRegistrationComplete(WorkingEnvironmentCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        // A one-element array lets the receiver below refer to the timeout Runnable, which is
        // created after it.
        final Runnable[] timeout = new Runnable[1];
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering and cancelling the timeout make the first broadcast the only
                // outcome; neither a later broadcast nor the timeout fires afterwards.
                broadcastManager.unregisterReceiver(this);
                mHandler.removeCallbacks(timeout[0]);
                mHandler.post(callback::onSuccess);
            }
        };
        timeout[0] = () -> {
            broadcastManager.unregisterReceiver(receiver);
            callback.onFailure(new Error(mContext.getString(R.string.push_registration_failed)));
        };
        String token = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(Configs.Fcm.PUSH_TOKEN, null);
        if (!TextUtils.isEmpty(token)) {
            mHandler.post(callback::onSuccess);
            return;
        }
        // The receiver is registered only when no token is stored, so the early return leaves no
        // receiver or timeout behind.
        broadcastManager.registerReceiver(receiver, new IntentFilter(Configs.ACTION_NEW_PUSH_TOKEN));
        mHandler.postDelayed(timeout[0], TIMEOUT_MS);
    }
}
