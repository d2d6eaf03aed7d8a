package com.ralvebex.android.policycontroller.util;

/**
 * Result of a wait for a part of the working environment, such as check-in or push registration.
 */
public interface WorkingEnvironmentCallback {

    void onSuccess();

    void onFailure(Error error);
}
