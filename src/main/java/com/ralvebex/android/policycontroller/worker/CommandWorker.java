/*
 * Polls the stored server for a pending command once the device is registered, and runs it. The
 * server URL and the registration flag come from default shared preferences. The command payload
 * is sent synchronously, the body is parsed as JSON, and that JSON goes to CommandsFactory, whose
 * command receives the context and the same JSON. Any successful HTTP response yields success,
 * even when the body is empty or cannot be parsed.
 */
package com.ralvebex.android.policycontroller.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvebex.android.policycontroller.command.CommandsFactory;
import com.ralvebex.android.policycontroller.command.Param;
import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandWorker extends Worker {

    public static final String TAG = "CommandWorker";

    public CommandWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("WrongThread")
    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String serverUrl = preferences.getString("mdmServerUrl", null);
            boolean registered = preferences.getBoolean("deviceRegistered", false);
            // Without a non-empty URL and the registered flag, no request is sent and the work
            // falls through to failure.
            if (!TextUtils.isEmpty(serverUrl) && registered) {
                // try-with-resources closes the response on every exit path, including the early
                // success return.
                try (Response response = NetworkManager.get(context)
                        .requestSync(serverUrl, Payloads.forCommand(context))) {
                    if (response.isSuccessful()) {
                        String raw = response.body().string();
                        Log.d(TAG, "Raw response: " + raw);
                        if (!TextUtils.isEmpty(raw)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(raw);
                                // isNull is true both when the key is absent and when it holds
                                // JSON null, so either case ends polling without running a
                                // command.
                                if (json.isNull("RequestType")) {
                                    Log.i(TAG, "No Request Type in response. Stop polling server.");
                                } else {
                                    // Execute requested command
                                    CommandsFactory.createCommand(json)
                                            .execute(new Param[]{new Param(context, json)});
                                }
                            } catch (JSONException e) {
                                // Parse errors are only logged; control continues to the success
                                // return below.
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        return Result.success();
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception, including one thrown while creating or executing the command or
            // making the request, ends in failure.
            Log.e(TAG, "Error creating json object from response", e);
        }
        // Reached for an unregistered device, a missing URL, a non-successful HTTP status, or a
        // caught exception.
        return Result.failure();
    }

}
