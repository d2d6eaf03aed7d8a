/*
 * Reports the installed apps in a payload of the form {"InstalledApplicationList": [...]}, with
 * one JSON object for each app returned by ApplicationManager.
 */
package com.ralvebex.android.policycontroller.command;

import com.ralvebex.android.policycontroller.api.ApplicationManager;
import com.ralvebex.android.policycontroller.api.BaseAppInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstalledApplicationListCommand extends AbstractCommand {

    /**
     * This key name is both the command's type name and the single key in the reply payload.
     */
    public static final String INSTALLED_APPLICATION_LIST = "InstalledApplicationList";

    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            JSONArray appList = new JSONArray();

            ApplicationManager applicationManager = new ApplicationManager(param.context);
            for (BaseAppInfo applicationInfo : applicationManager.getApps()) {
                // The fields of each entry come from BaseAppInfo.toJSONObject. An exception for
                // any single app fails the whole list.
                appList.put(applicationInfo.toJSONObject());
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(INSTALLED_APPLICATION_LIST, appList);

            // The payload is set only after every app has been added, so an error never sends a
            // partial list.
            executionResult.payload = jsonObject;
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }
}
