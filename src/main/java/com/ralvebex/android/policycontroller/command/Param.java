/*
 * Pairs the Android context with the raw JSON request. One Param is passed to each command's
 * execute call.
 */
package com.ralvebex.android.policycontroller.command;

import android.content.Context;

import org.json.JSONObject;

public class Param {

    public final Context context;
    public final JSONObject command;

    public Param(Context context, JSONObject command) {
        this.context = context;
        this.command = command;
    }
}
