package com.ralvebex.android.policycontroller.util;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Reads the extras of a synchronous-auth launch, in which the caller has already added the
 * account and waits for the set-up result.
 */
public final class LaunchIntentUtil {

    /** Boolean extra that marks a synchronous-auth launch. */
    public static final String EXTRA_SYNCHRONOUS_AUTH = "synchronous_auth";
    /** The Account extra of the account the caller added. */
    public static final String EXTRA_ACCOUNT = "account";

    private LaunchIntentUtil() {
    }

    public static boolean isSynchronousAuthLaunch(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SYNCHRONOUS_AUTH, false);
    }

    public static Account getAddedAccount(Intent intent) {
        return intent == null ? null : (Account) intent.getParcelableExtra(EXTRA_ACCOUNT);
    }

    /**
     * Copies the launch extras that a PersistableBundle can hold into the admin-extras bundle.
     */
    public static void prepareDeviceAdminExtras(Intent intent, PersistableBundle adminExtras) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                adminExtras.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                adminExtras.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                adminExtras.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                adminExtras.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                adminExtras.putDouble(key, (Double) value);
            } else if (value instanceof String[]) {
                adminExtras.putStringArray(key, (String[]) value);
            }
        }
    }
}
