/*
 * Base for commands sent by the server and run as background tasks. A subclass builds an
 * ExecutionResult from a Param in doInBackground. onPostExecute then runs on the main thread,
 * copies the request's CommandUUID into that result and sends the result's JSON through
 * NetworkManager. The shared helpers read the request's "Payload" object and fetch system services
 * and this app's admin component, which the subclasses use.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.util.NetworkManager;

import org.json.JSONObject;

/**
 * The task takes a Param as input, reports no progress and produces an ExecutionResult.
 */
public abstract class AbstractCommand extends AsyncTask<Param, Void, ExecutionResult> {

    protected final String TAG = getClass().getSimpleName();

    static final String KEY_PACKAGE = "package";
    static final String KEY_ENABLE = "enable";
    static final String KEY_VISIBLE = "visible";

    @Override
    protected void onPostExecute(ExecutionResult executionResult) {
        // A failure here is only logged, so the result is still sent, with a null CommandUUID.
        try {
            executionResult.commandUUID = getCommandUUID(executionResult.data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get Command UUID", e);
        }
        Context context = executionResult.getContext();
        // The result is sent even when the command failed, since the status and error chain travel
        // inside the JSON.
        NetworkManager.get(context).request(context, executionResult.toJson(), null);
    }

    DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
    }

    KeyguardManager getKeyguardManager(Context context) {
        return (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * optJSONObject returns null when "Payload" is missing or is not an object, so a caller that
     * uses the result directly throws, and its catch block records that as an error.
     */
    JSONObject getPayload(JSONObject request) {
        return request.optJSONObject("Payload");
    }

    protected String getCommandUUID(JSONObject request) {
        // Gives null, not an empty string, when "CommandUUID" is absent.
        return request.optString("CommandUUID", null);
    }

    protected ComponentName getComponentName(Context context) {
        return DeviceAdminReceiver.getComponentName(context);
    }
}
