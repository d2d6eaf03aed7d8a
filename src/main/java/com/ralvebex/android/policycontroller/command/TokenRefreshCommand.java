/*
 * Sends the stored push token to the server. doInBackground only creates the result, and
 * onPostExecute reads "pushToken" from default preferences, builds a TokenUpdate message with
 * Payloads.forTokenUpdate and passes it to NetworkManager with no callback.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvebex.android.policycontroller.common.Payloads;
import com.ralvebex.android.policycontroller.util.NetworkManager;

public class TokenRefreshCommand extends AbstractCommand {
    @Override protected ExecutionResult doInBackground(Param... params) {
        return new ExecutionResult(params[0]);
    }

    @Override protected void onPostExecute(ExecutionResult executionResult) {
        Context context = executionResult.getContext();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no token has been stored; forTokenUpdate then leaves out the Token field.
        String token = prefs.getString("pushToken", null);

        NetworkManager.get(context)
                      .request(context, Payloads.forTokenUpdate(context, token), null);
    }
}
