package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import org.json.JSONArray;

/**
 * Policy whose value is a JSON array of credential entries.
 */
public class Credentials extends AbstractPolicy<JSONArray> {
    private static final String TAG = "Credentials";
    private static final String PASSWORD = "Password";
    @SuppressWarnings("unused")
    private static final String CERTIFICATE = "Certificate";

    @Override
    public void apply(JSONArray credentialList, Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager)context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        for (int i = 0, size = credentialList.length(); i < size; i++) {
            try {
                credentialList.getJSONObject(i);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Returns the given array unchanged; nothing is read back from the device.
     */
    @Override
    public JSONArray get(JSONArray arr, Context context) {
        return arr;
    }
}
