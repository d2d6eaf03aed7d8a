/*
 * Asks the server at the input URL whether the input account may enroll, by sending an
 * authorization payload and reading a boolean from the JSON reply. A successful reply with a body
 * echoes ACCOUNT and SERVER_URL and sets AUTHORIZED. An empty body makes WorkManager retry, and an
 * HTTP error or exception fails with CAUSE.
 */
package com.ralvebex.android.policycontroller.worker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvebex.android.policycontroller.common.MessageType;
import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * A worker which checks if user is allowed to proceed to enroll device based on account
 * resolved to server URL.
 */
public class UserAuthorizationWorker extends Worker {

    private static final String TAG = "UserAuthorizationWorker";

    public static final String ACCOUNT = "account";
    public static final String SERVER_URL = "url";
    public static final String AUTHORIZED = "authorized";
    public static final String CAUSE = "cause";

    public UserAuthorizationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Neither input value is checked here; both are passed on as given, null included.
        Data input = getInputData();
        String account = input.getString(ACCOUNT);
        String serverUrl = input.getString(SERVER_URL);
        Context context = getApplicationContext();

        Log.d(TAG, "Checking Authorization status for user: "
                + account + " and server: " + serverUrl);

        Data.Builder output = new Data.Builder();
        try (Response response = NetworkManager.get(context)
                .requestSync(serverUrl, Payloads.forAuthorization(context, account))) {

            if (response.isSuccessful()) {
                String body = response.body().string();
                Log.d(TAG, "Authorization response: " + body);
                if (!TextUtils.isEmpty(body)) {
                    JSONObject json = new JSONObject(body);
                    output.putString(ACCOUNT, account);
                    output.putString(SERVER_URL, serverUrl);
                    // optBoolean gives false when the key named by MessageType.Authorize is absent
                    // or not a boolean, so a missing answer reads as not authorized.
                    output.putBoolean(AUTHORIZED, json.optBoolean(MessageType.Authorize.name()));
                    return Result.success(output.build());
                }
                // A successful but empty body is treated as transient and retried.
                return Result.retry();
            }
            // response.message() is the HTTP reason phrase, which can be empty.
            return Result.failure(output.putString(CAUSE, response.message()).build());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // JSON parse errors also land here, failing with the parser's message.
            return Result.failure(output.putString(CAUSE, e.getMessage()).build());
        }
    }

}
