/*
 * Removes a profile named by the payload's Identifier: the name is dropped from the
 * InstalledProfiles set and its stored JSON string is deleted from default shared preferences.
 * Each payload section that string contains is then undone. Every registered AbstractRestriction
 * is applied again, Password and PermissionPolicy are applied with empty JSON objects, and the
 * listed Wi-Fi networks are removed. Sections are visited in PayloadType.getTypes order, and
 * GENERAL is skipped.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvebex.android.policycontroller.common.PayloadType;
import com.ralvebex.android.policycontroller.restriction.AbstractRestriction;
import com.ralvebex.android.policycontroller.restriction.Password;
import com.ralvebex.android.policycontroller.restriction.PermissionPolicy;
import com.ralvebex.android.policycontroller.restriction.WiFi;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes specified profile.
 */
public class RemoveProfileCommand extends AbstractCommand {
    public static final String Identifier = "Identifier";

    @Override protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);

        try {
            JSONObject payload = getPayload(param.command);
            String profileName = payload.getString(Identifier);
            Context context = param.context;

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // The stored set is copied before removal because Android does not allow modifying the
            // instance returned by getStringSet.
            Set<String> installedProfiles =
                    new HashSet<>(prefs.getStringSet("InstalledProfiles",
                                       new HashSet<String>()));

            // Stays null when the name is not installed, so an unknown Identifier removes nothing
            // and the result carries no error.
            String profileStr = null;
            if(installedProfiles.remove(profileName)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("InstalledProfiles",
                                    installedProfiles);
                // The profile string is read before editor.apply takes effect; reading it
                // afterwards would return null and skip everything below.
                profileStr = prefs.getString(profileName, null);
                editor.remove(profileName);
                editor.apply();
            }

            // Preferences are already updated at this point, so any failure below leaves the
            // profile unregistered even if its settings were not all undone.
            if(!TextUtils.isEmpty(profileStr)) {
                try {
                    JSONObject profile = new JSONObject(profileStr);
                    for(PayloadType payloadType : PayloadType.getTypes()) {
                        // profile.General doesn't make sense to remove
                        if(payloadType==PayloadType.GENERAL) {
                            continue;
                        }

                        // this will remove all defined restrictions and revert to defaults
                        if(payloadType==PayloadType.RESTRICTIONS &&
                                profile.has(payloadType.key)) {
                            // Each restriction also receives the stored profile; the boolean
                            // passed is the opposite of its isDisallowedByDefault value.
                            for(AbstractRestriction restriction : AbstractRestriction.getRestrictions()) {
                                restriction.apply(!restriction.isDisallowedByDefault(),
                                                  context, profile);
                            }
                        }

                        if(payloadType==PayloadType.PASSWORD &&
                                profile.has(payloadType.key)) {
                            new Password().apply(new JSONObject(), context);
                        }

                        if(payloadType==PayloadType.WIFI &&
                                profile.has(payloadType.key)) {
                            // Removal is driven by the stored WiFi array, so only the networks
                            // listed in this profile are passed to WiFi.remove.
                            JSONArray wifis = profile.getJSONArray(payloadType.key);
                            (new WiFi()).remove(wifis, context);
                        }

                        if(payloadType==PayloadType.PERMISSION_POLICY && profile.has(payloadType.key)) {
                            new PermissionPolicy().apply(new JSONObject(), context);
                        }
                    }
                } catch(JSONException e) {
                    // A parse error is only logged: the profile is already gone from preferences
                    // and the result is not marked as an error.
                    Log.e(TAG, "Failed to parse profile payload", e);
                }
            }
        } catch(Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }

        return executionResult;
    }
}
