/*
 * Reports in the payload's PasswordPresent field whether KeyguardManager.isKeyguardSecure returns
 * true, which it does when a PIN, pattern or password is set or the SIM card is locked; any
 * exception marks the result as an error.
 */
package com.ralvebex.android.policycontroller.command;

import org.json.JSONObject;

public class SecurityInfoCommand extends AbstractCommand {
    public static final String PasswordPresent = "PasswordPresent";

    @Override protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult result = new ExecutionResult(param);

        try {
            JSONObject payload = new JSONObject();
            payload.put(PasswordPresent,
                        getKeyguardManager(param.context).isKeyguardSecure());
            result.payload = payload;
        } catch(Exception e) {
            result.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            result.error = e;
        }

        return result;
    }
}
