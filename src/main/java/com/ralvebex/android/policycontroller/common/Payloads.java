/*
 * Static factories for the JSON messages the device sends: authorization, check-in, token update,
 * command polling, check-out and compliance. Each one builds a fresh JSONObject from
 * BaseDeviceInfo and the passed arguments. Token update and compliance also use the "accountEmail"
 * value from default shared preferences. A JSONException is logged and the partly filled object is
 * still returned, so callers never receive null.
 */
package com.ralvebex.android.policycontroller.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.api.BaseDeviceInfo;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class Payloads {
    private static final String TAG = "Payloads";

    private Payloads() {
    }

    /**
     * Authorize message identifying the device; the token is sent in the User field.
     */
    public static JSONObject forAuthorization(Context context, String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips a null value, so a missing token or device field leaves that key out
            // instead of storing JSON null.
            jsonObject.putOpt(Key.MessageType, MessageType.Authorize.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
            jsonObject.putOpt(Key.User, token);
            jsonObject.putOpt(Key.OSVersion, BaseDeviceInfo.getOsVersion());
            jsonObject.putOpt(Key.BuildVersion, BaseDeviceInfo.getBuildVersion());
            jsonObject.putOpt(Key.DeviceModel, BaseDeviceInfo.getDeviceModel());
            jsonObject.putOpt(Key.SerialNumber, BaseDeviceInfo.getSerialNumber(context));
            jsonObject.putOpt(Key.ProductName, BaseDeviceInfo.getProductName());
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * Same fields as forAuthorization, but with the Authenticate message type.
     */
    public static JSONObject forCheckin(Context context, String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(Key.MessageType, MessageType.Authenticate.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
            jsonObject.putOpt(Key.User, token);
            jsonObject.putOpt(Key.OSVersion, BaseDeviceInfo.getOsVersion());
            jsonObject.putOpt(Key.BuildVersion, BaseDeviceInfo.getBuildVersion());
            jsonObject.putOpt(Key.DeviceModel, BaseDeviceInfo.getDeviceModel());
            jsonObject.putOpt(Key.SerialNumber, BaseDeviceInfo.getSerialNumber(context));
            jsonObject.putOpt(Key.ProductName, BaseDeviceInfo.getProductName());
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * The token passed in goes under Token rather than User; User carries the stored account email
     * instead.
     */
    public static JSONObject forTokenUpdate(Context context, String token) {
        JSONObject jsonObject = new JSONObject();

        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // Null when no account email is stored; putOpt below then leaves out the User key.
            String userEmail = prefs.getString("accountEmail", null);

            jsonObject.putOpt(Key.MessageType, MessageType.TokenUpdate.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
            jsonObject.putOpt(Key.Token, token);
            jsonObject.putOpt(Key.SerialNumber, BaseDeviceInfo.getSerialNumber(context));
            jsonObject.putOpt(Key.User, userEmail);
            // put, unlike putOpt, always writes these booleans, so DeviceOwner and ProfileOwner
            // are present in every token update.
            jsonObject.put(Key.DeviceOwner,
                           ProvisioningStateUtil.isDeviceOwner(context));
            jsonObject.put(Key.ProfileOwner,
                           ProvisioningStateUtil.isProfileOwner(context));
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * Polling message carrying only the Idle status and the UDID, with no MessageType field.
     */
    public static JSONObject forCommand(Context context) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt(Key.Status, Status.Idle.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * Check-out carries only the message type and the UDID.
     */
    public static JSONObject forCheckOut(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(Key.MessageType, MessageType.CheckOut.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }

    /**
     * isCompliant is boxed and therefore never null, so putOpt always writes the IsCompliant
     * field.
     */
    public static JSONObject forCompliance(Context context, boolean isCompliant) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt(Key.MessageType, MessageType.Compliance.name());
            jsonObject.putOpt(Key.UDID, BaseDeviceInfo.getUdid(context));
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            String userEmail = prefs.getString("accountEmail", null);
            jsonObject.putOpt(Key.User, userEmail);
            jsonObject.putOpt(Key.IsCompliant, isCompliant);
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return jsonObject;
    }
}
