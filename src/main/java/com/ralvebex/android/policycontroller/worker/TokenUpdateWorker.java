/*
 * Sends a push token, given as input under TOKEN, to the MDM server in one synchronous request
 * built by Payloads.forTokenUpdate. Success and retry depend on the HTTP status, while exceptions
 * fail with their message under CAUSE.
 */
package com.ralvebex.android.policycontroller.worker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import okhttp3.Response;

/**
 * Worker which sends updated push token to MDM server.
 */
public class TokenUpdateWorker extends Worker {

    public static final String TAG = "TokenUpdateWorker";
    
    public static final String TOKEN = "token";
    public static final String CAUSE = "cause";
    
    public TokenUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String token = getInputData().getString(TOKEN);
        // A missing or empty token fails at once, with no output data and no request sent.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Empty push token provided. Skipping task.");
            return Result.failure();
        }

        Context context = getApplicationContext();
        // This requestSync overload takes the context in place of a URL; try-with-resources closes
        // the response on each path.
        try (Response response = NetworkManager.get(context)
                .requestSync(context, Payloads.forTokenUpdate(context, token))) {
            
            if (response.isSuccessful()) {
                Log.i(TAG, "Successfully sent updated push token to server.");
                return Result.success();
            }
            // A rejected response returns RETRY so WorkManager runs the work again.
            Log.e(TAG, "Request to update push token was unsuccessful: " + response.toString());
            return Result.retry();
        } catch (Exception e) {
            Log.e(TAG, "Failed to send token update: " + e.getMessage());
            // Unlike a rejected response, an exception fails for good, so WorkManager does not
            // rerun it; the message goes under CAUSE.
            return Result.failure(new Data.Builder().putString(CAUSE, e.getMessage()).build());
        }
        
    }

}
