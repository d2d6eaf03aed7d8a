/*
 * Holds the outcome of one command: the context and request it came from, plus the UUID, status,
 * error and payload set while it runs. toJson renders all of this as the JSON reply that is sent
 * to the server.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;
import android.util.Log;

import com.ralvebex.android.policycontroller.api.BaseDeviceInfo;
import com.ralvebex.android.policycontroller.common.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutionResult {

    private static final String TAG = ExecutionResult.class.getSimpleName();

    public final Context context;

    public final JSONObject data;

    public String commandUUID;
    public Status statusCode;
    public Throwable error;
    public JSONObject payload;

    public ExecutionResult(Param param) {
        this.context = param.context;
        this.data = param.command;
        // The status starts as Acknowledged, so a command that never sets statusCode reports
        // success.
        this.statusCode = Status.Acknowledged;
    }

    public Context getContext() {
        return context;
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            // putOpt drops null values, so a missing UUID or payload simply leaves those keys out.
            root.putOpt("CommandUUID", this.commandUUID);
            root.putOpt("UDID", BaseDeviceInfo.getUdid(context));
            // If statusCode were null, the NullPointerException would be caught below and a
            // partial object returned.
            root.putOpt("Status", this.statusCode.name());
            root.putOpt("Payload", payload);

            if (error != null) {
                // Holds the message of the error and of each nested cause, outermost first. For
                // example, a wrapper around one underlying exception gives two entries.
                JSONArray errorChain = new JSONArray();
                errorChain.put(error.getMessage());
                Throwable cause = error.getCause();
                while (cause != null) {
                    errorChain.put(cause.getMessage());
                    cause = cause.getCause();
                }
                root.putOpt("ErrorChain", errorChain);
            }
        } catch (Exception e) {
            // On failure, the method returns whatever keys were added before the exception.
            Log.e(TAG, "Exception in creating ExecutionResult", e);
        }
        return root;
    }
}
