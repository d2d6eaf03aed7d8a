/*
 * Builds the ProfileList response by reading the set of installed profile names from default
 * shared preferences. It then loads the JSON string stored under each name and collects that
 * profile's general "Configuration" object into an array, returned under the key "ProfileList".
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.common.PayloadType;
import com.ralvebex.android.policycontroller.common.RequestType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileListCommand extends AbstractCommand {
    @Override protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);

        try {
            Context context = param.context;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);

            Set<String> installedProfiles =
                    prefs.getStringSet("InstalledProfiles",
                                       new HashSet<String>());

            JSONArray payload = new JSONArray();

            // Array order follows the set's iteration order, which the Set contract does not fix.
            // Names with no stored string are skipped silently, and unparsable entries or ones
            // lacking the general object are logged and skipped, so one bad profile does not fail
            // the whole list.
            for(String profileName : installedProfiles) {
                String profileStr = prefs.getString(profileName, null);
                if(profileStr!=null) {
                    try {
                        JSONObject profile = new JSONObject(profileStr);
                        payload.put(profile.getJSONObject(PayloadType.GENERAL.key));
                    } catch(Exception e) {
                        Log.e(TAG,
                              "Failed to restore profile " + profileName, e);
                    }
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(RequestType.ProfileList.name(), payload);

            executionResult.payload = jsonObject;
        } catch(Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }

        return executionResult;
    }
}
