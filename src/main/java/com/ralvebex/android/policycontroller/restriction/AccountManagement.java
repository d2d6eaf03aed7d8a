/*
 * Turns account management on or off for every account type that has a registered authenticator,
 * passing null as its key and overriding apply. isAllowed judges the state by the Google account
 * type alone.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

public class AccountManagement extends AbstractRestriction {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public AccountManagement() {
        super(null);
    }


    @Override
    public void apply(boolean allow, Context context, JSONObject payload) {
        String uuid = payload.optString("PayloadUUID");
        DevicePolicyManager devicePolicyManager = getPolicyManager(context);
        ComponentName component = getComponentName(context);

        final AccountManager accountManager = AccountManager.get(context);
        // Only types with an authenticator installed at call time are covered; an account type
        // added later is not touched by this call.
        final AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription authenticator : authenticators) {
            // disabled is true when the caller disallows or when any other installed profile
            // stores false for AccountManagement.
            boolean disabled = !allow || !canBeChanged(context, uuid);
            devicePolicyManager.setAccountManagementDisabled(component, authenticator.type, disabled);
        }
    }

    @Override
    public boolean isAllowed(Context context) {
        final Collection<String> types = getAccountTypesWithManagementDisabled(context);
        return !types.contains(GOOGLE_ACCOUNT_TYPE);
    }

    public Collection<String> getAccountTypesWithManagementDisabled(Context context) {
        final String[] types =
                getPolicyManager(context).getAccountTypesWithManagementDisabled();
        // A null array from the manager becomes an empty list, so isAllowed then returns true.
        return types != null ? Arrays.asList(types) : Collections.<String>emptyList();
    }

    @Override
    public String getDescription() {
        return "Specifies if account management is enabled. " +
                "When account management is disabled, " +
                "adding or removing an account of any " +
                "type will not be possible.";
    }
}
