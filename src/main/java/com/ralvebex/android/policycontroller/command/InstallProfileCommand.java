/*
 * Applies a configuration profile from the request payload. It reads "PayloadUUID" from the
 * required general section, then goes through each known payload type present and passes that
 * section to its restriction, password, Wi-Fi, permission-policy or credentials handler. Only when
 * every section applies without throwing is the UUID added to the "InstalledProfiles" set in
 * default shared preferences, with the full payload stored under that UUID. The payload is also
 * echoed back in the result.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvebex.android.policycontroller.common.PayloadType;
import com.ralvebex.android.policycontroller.restriction.AbstractRestriction;
import com.ralvebex.android.policycontroller.restriction.Credentials;
import com.ralvebex.android.policycontroller.restriction.Password;
import com.ralvebex.android.policycontroller.restriction.PermissionPolicy;
import com.ralvebex.android.policycontroller.restriction.WiFi;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstallProfileCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            JSONObject payload = this.getPayload(param.command);
            Context context = param.context;
            // getJSONObject throws if the general section is missing, so nothing is applied
            // without a profile UUID.
            JSONObject generalPayload = payload.getJSONObject(PayloadType.GENERAL.key);
            String profileUUID = generalPayload.getString("PayloadUUID");

            Object rawPayload;
            // Sections are applied in the order given by PayloadType.getTypes(), not in the order
            // they appear in the JSON.
            for (PayloadType type : PayloadType.getTypes()) {
                if (type != PayloadType.GENERAL && payload.has(type.key)) {
                    // Types that allow several entries are read as arrays, the others as objects,
                    // and a mismatch with the JSON throws and stops the install. The casts below
                    // depend on this: WIFI and CREDENTIALS are cast to JSONArray and the rest to
                    // JSONObject.
                    rawPayload = type.isAllowsMultiple() ? payload.getJSONArray(type.key) :
                            payload.getJSONObject(type.key);

                    if (type == PayloadType.RESTRICTIONS) {
                        JSONObject restrictionPayload = (JSONObject) rawPayload;
                        // Each known restriction whose name appears as a key gets that boolean and
                        // the general section. Keys that match no restriction are ignored, and a
                        // value that is not a boolean throws.
                        for (AbstractRestriction restriction : AbstractRestriction.getRestrictions()) {
                            if (restrictionPayload.has(restriction.getName())) {
                                restriction.apply(restrictionPayload.getBoolean(
                                        restriction.getName()), context, generalPayload);
                            }
                        }
                    }

                    // A section applied earlier stays applied even if a later section throws,
                    // though the profile is then not recorded.
                    if (type == PayloadType.PASSWORD) {
                        Password password = new Password();
                        password.apply((JSONObject) rawPayload, context);
                    }

                    if (type == PayloadType.WIFI) {
                        WiFi wifi = new WiFi();
                        wifi.apply((JSONArray) rawPayload, context);
                    }

                    if (type == PayloadType.PERMISSION_POLICY) {
                        PermissionPolicy permissionPolicy = new PermissionPolicy();
                        permissionPolicy.apply((JSONObject) rawPayload, context);
                    }

                    if (type == PayloadType.CREDENTIALS) {
                        Credentials credentials = new Credentials();
                        credentials.apply((JSONArray) rawPayload, context);
                    }
                }
            }

            //store profile, only when there is no error
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The set is copied into a new HashSet, because the set returned by getStringSet must
            // not be modified.
            Set<String> installedProfiles = new HashSet<>(preferences.getStringSet("InstalledProfiles", new HashSet<String>()));
            SharedPreferences.Editor editor = preferences.edit();

            // Installing the same UUID again keeps a single entry in the set and overwrites the
            // payload stored under it.
            installedProfiles.add(profileUUID);
            editor.putStringSet("InstalledProfiles", installedProfiles);
            editor.putString(profileUUID, payload.toString());

            // apply commits the changes asynchronously, so the stored profile may not be on disk
            // yet when the result is sent.
            editor.apply();

            executionResult.payload = payload;
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }
}
