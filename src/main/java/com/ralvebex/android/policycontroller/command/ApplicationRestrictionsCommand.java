/*
 * Passes the request payload to ApplicationRestrictions to apply, and marks the result as an error
 * if anything throws.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;

import com.ralvebex.android.policycontroller.restriction.ApplicationRestrictions;

import org.json.JSONObject;

public class ApplicationRestrictionsCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            Context context = param.context;
            JSONObject payload = this.getPayload(param.command);
            ApplicationRestrictions applicationRestrictions = new ApplicationRestrictions();
            // Any exception from apply, including one caused by a malformed or missing payload,
            // becomes Status.Error, and the exception is kept for the error chain.
            applicationRestrictions.apply(payload, context);
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }
}
