/*
 * Builds one password policy by merging an incoming payload with the password payloads of every
 * other installed profile, then pushes the result to DevicePolicyManager. Installed profiles are
 * listed by UUID in the "InstalledProfiles" string set of the default SharedPreferences, and each
 * UUID maps to a stored JSON document. Minimums, history length and quality keep the larger value,
 * while failed-attempt and expiration limits keep the smaller nonzero one. Static helpers read the
 * current settings back for the admin component and turn quality constants into labels.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.common.PayloadType;
import com.ralvebex.android.policycontroller.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class Password extends AbstractPolicy<JSONObject> {
    /**
     * JSON keys are read from both the incoming payload and each stored password payload, so the
     * same names must appear in both for the merge to work.
     */
    private static final String PASSWORD_CONTENT_LETTER = "Letter";
    private static final String PASSWORD_CONTENT_LOWER_CASE = "LowerCase";
    private static final String PASSWORD_CONTENT_NUMERIC = "Numeric";
    private static final String PASSWORD_CONTENT_SYMBOL = "Symbol";
    private static final String PASSWORD_CONTENT_UPPER_CASE = "UpperCase";
    private static final String PASSWORD_CONTENT_NON_LETTER = "NonLetter";
    private static final String PASSWORD_EXPIRATION_TIMEOUT = "ExpirationTimeout";
    private static final String PASSWORD_HISTORY_LENGTH = "HistoryLength";
    private static final String PASSWORD_MAX_FAILED_ATTEMPT = "MaxFailedAttempt";
    private static final String PASSWORD_MIN_LENGTH = "MinLength";
    private static final String PASSWORD_QUALITY = "Quality";
    private static final String PASSWORD_APPLY_TO = "ApplyTo";

    /**
     * Used when ApplyTo is absent, so a payload without that key is treated as a device-wide
     * password.
     */
    private static final String PASSWORD_APPLY_TO_DEVICE = "Device";

    private static final String PASSWORD_APPLY_TO_PROFILE = "Profile";

    @Override
    public void apply(JSONObject payload, Context context) {
        final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // With no installed profiles the empty set skips the loop, and the payload's own values
        // are applied unchanged.
        Set<String> payloadUuids = preference.getStringSet("InstalledProfiles", new HashSet<String>());
        String applyTo = payload.optString(PASSWORD_APPLY_TO, PASSWORD_APPLY_TO_DEVICE);
        String action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        // Only on N or later with ApplyTo equal to "Device" is the parent-profile action chosen;
        // "Profile" or any other text keeps ACTION_SET_NEW_PASSWORD. The action is used only in
        // the notification at the end.
        if (Util.isAtLeastN() && PASSWORD_APPLY_TO_DEVICE.equals(applyTo)) {
            action = DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD;
        }

        // Combine with the values enforced in the other installed policies
        int quality = getPasswordQuality(payload.optString(PASSWORD_QUALITY));
        // optInt gives 0 for a missing key, and 0 is the neutral value for every max merge below.
        int minLength = payload.optInt(PASSWORD_MIN_LENGTH);
        int maxFailedAttempts = payload.optInt(PASSWORD_MAX_FAILED_ATTEMPT);
        // In milliseconds, so 30 days already exceeds an int.
        long expirationTimeout = payload.optLong(PASSWORD_EXPIRATION_TIMEOUT);
        int historyLength = payload.optInt(PASSWORD_HISTORY_LENGTH);

        // Minimum counts of each character class, merged the same way as minLength.
        int letter = payload.optInt(PASSWORD_CONTENT_LETTER);
        int lowerCase = payload.optInt(PASSWORD_CONTENT_LOWER_CASE);
        int upperCase = payload.optInt(PASSWORD_CONTENT_UPPER_CASE);
        int nonLetter = payload.optInt(PASSWORD_CONTENT_NON_LETTER);
        int numeric = payload.optInt(PASSWORD_CONTENT_NUMERIC);
        int symbol = payload.optInt(PASSWORD_CONTENT_SYMBOL);

        for (String uuid : payloadUuids) {
            // A UUID listed in the set but with no stored document yields null and is skipped.
            String profile = preference.getString(uuid, null);
            if (profile != null) {
                try {
                    // Bad JSON, or a password entry that is not an object, throws into the catch
                    // below; only that profile is dropped and the loop continues.
                    JSONObject root = new JSONObject(profile);
                    if (root.has(PayloadType.PASSWORD.key)) {
                        JSONObject passwordPayload = root.getJSONObject(PayloadType.PASSWORD.key);
                        String existingPolicyUuid = passwordPayload.optString("PayloadUUID");
                        // If neither side has a PayloadUUID, both optString calls return an empty
                        // string, so that stored payload also matches here and is skipped.
                        if (payload.optString("PayloadUUID").equals(existingPolicyUuid)) {
                            // Make sure we skip our current profile
                            continue;
                        }
                        // Quality constants rise with strictness, so max keeps the stricter one.
                        // A stored profile without Quality counts as unspecified.
                        quality = Math.max(getPasswordQuality(passwordPayload.optString(PASSWORD_QUALITY)), quality);

                        minLength = Math.max(passwordPayload.optInt(PASSWORD_MIN_LENGTH), minLength);
                        // These two take the smaller limit that is set, where 0 means no limit,
                        // so values 5 and absent give 5.
                        maxFailedAttempts = (int) stricterLimit(passwordPayload.optInt(PASSWORD_MAX_FAILED_ATTEMPT), maxFailedAttempts);
                        expirationTimeout = stricterLimit(passwordPayload.optLong(PASSWORD_EXPIRATION_TIMEOUT), expirationTimeout);
                        // A longer history is the stricter one.
                        historyLength = Math.max(passwordPayload.optInt(PASSWORD_HISTORY_LENGTH), historyLength);

                        // For example, Numeric 1 incoming and 2 stored gives a required count of
                        // 2.
                        letter = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_LETTER), letter);
                        lowerCase = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_LOWER_CASE), lowerCase);
                        upperCase = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_UPPER_CASE), upperCase);
                        nonLetter = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_NON_LETTER), nonLetter);
                        numeric = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_NUMERIC), numeric);
                        symbol = Math.max(passwordPayload.optInt(PASSWORD_CONTENT_SYMBOL), symbol);
                    }
                } catch (Exception e) {
                    // Failures are only logged, under AbstractRestriction's simple name as the
                    // tag.
                    Log.e(AbstractRestriction.class.getSimpleName(), "Failed to restore profile " + uuid, e);
                }
            }
        }

        // Every setter is called even when its merged value is 0, so a key absent from all
        // profiles sets that setting to zero.
        final DevicePolicyManager policyManager = getPolicyManager(context);
        final ComponentName component = getComponentName(context);
        policyManager.setPasswordQuality(component, quality);
        policyManager.setPasswordMinimumLength(component, minLength);
        policyManager.setMaximumFailedPasswordsForWipe(component, maxFailedAttempts);
        policyManager.setPasswordExpirationTimeout(component, expirationTimeout);
        policyManager.setPasswordHistoryLength(component, historyLength);

        policyManager.setPasswordMinimumLetters(component, letter);
        policyManager.setPasswordMinimumLowerCase(component, lowerCase);
        policyManager.setPasswordMinimumUpperCase(component, upperCase);
        policyManager.setPasswordMinimumNonLetter(component, nonLetter);
        policyManager.setPasswordMinimumNumeric(component, numeric);
        policyManager.setPasswordMinimumSymbols(component, symbol);

        // A payload that sets only lengths or counts, with no recognised Quality, applies the
        // limits but never passes the action on.
        if (quality != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {
            Util.notifyPasswordChanged(context, action);
        }
    }

    /**
     * The smaller of two limits where 0 means no limit, so a set limit is never lost to an unset
     * one.
     */
    private static long stricterLimit(long limit, long other) {
        // For example, limits 5 and 3 give 3, 0 and 7 give 7, and 0 and 0 stay 0.
        return limit == 0 ? other : other == 0 ? limit : Math.min(limit, other);
    }

    /**
     * Matching ignores case; an empty string from a missing key, or any unrecognised word, maps to
     * PASSWORD_QUALITY_UNSPECIFIED.
     */
    private int getPasswordQuality(String quality) {
        int qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        if ("alphabetic".equalsIgnoreCase(quality)) {
            qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
        } else if ("alphanumeric".equalsIgnoreCase(quality)) {
            qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        } else if ("numeric".equalsIgnoreCase(quality)) {
            qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        } else if ("complex".equalsIgnoreCase(quality)) {
            qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        } else if ("something".equalsIgnoreCase(quality)) {
            qualityLevel = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        }
        return qualityLevel;
    }

    /**
     * Checks if login password was set according to the password policies
     *
     * @param context the application context
     * @return true only if the set password meets the password policies
     */
    public static boolean isActivePasswordSufficient(Context context) {
        return getPolicyManager(context).isActivePasswordSufficient();
    }

    /**
     * Reads the quality currently enforced for this app's admin component, not the value of any
     * payload.
     */
    public static int getPasswordQuality(Context context) {
        return getPolicyManager(context).getPasswordQuality(getComponentName(context));
    }

    public static int getMinimumLength(Context context) {
        return getPolicyManager(context).getPasswordMinimumLength(getComponentName(context));
    }

    public static int getMaximumFailedPasswordsForWipe(Context context) {
        return getPolicyManager(context).getMaximumFailedPasswordsForWipe(getComponentName(context));
    }

    public static long getPasswordExpirationTimeout(Context context) {
        return getPolicyManager(context).getPasswordExpirationTimeout(getComponentName(context));
    }

    /**
     * Gives a label for each of the six known constants; any other value, including a quality not
     * parsed above, returns "Unknown".
     */
    public static String getPasswordQuality(int passwordQuality) {
        switch (passwordQuality) {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                return "Unspecified";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                return "Alphabetic";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                return "Alphanumeric";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                return "Numeric";
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                return "Complex";
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                return "Something";
            default:
                return "Unknown";
        }
    }

    @Override
    public JSONObject get(JSONObject jsonConfig, Context context) {
        // Returns the config unchanged with no device query, unlike the static getters above.
        return jsonConfig;
    }

}
