/*
 * Fallback for requests that cannot be mapped to a command: it does nothing and reports
 * Status.Unknown, while the base class still echoes the request's UUID.
 */
package com.ralvebex.android.policycontroller.command;


public class InvalidCommand extends AbstractCommand {

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Unknown;
        return executionResult;
    }
}
