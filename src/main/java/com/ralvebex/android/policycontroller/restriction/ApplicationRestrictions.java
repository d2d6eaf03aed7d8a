/*
 * Turns a JSON payload into the managed-configuration Bundle for one app package and installs it
 * through DevicePolicyManager. Each entry in the restrictions array carries a key, a
 * restrictionType and either a value or a nestedRestriction array. apply converts the top level
 * itself and hands nested entries to update, which handles only flat types. After installing, it
 * records in default SharedPreferences which packages have restrictions and which payload UUID set
 * them.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationRestrictions {
    private final String TAG = getClass().getSimpleName();

    /**
     * JSON field names read from the payload and from each restriction entry.
     */
    protected final String PACKAGE = "package";
    protected final String RESTRICTIONS = "restrictions";
    protected final String UUID = "UUID";

    protected final String RESTRICTION_KEY = "key";
    protected final String RESTRICTION_VALUE = "value";
    protected final String RESTRICTION_TYPE = "restrictionType";
    protected final String RESTRICTION_NESTED = "nestedRestriction";


    public void apply(JSONObject payload, Context context) throws JSONException {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = DeviceAdminReceiver.getComponentName(context);

        try {
            final String packageName = payload.getString(PACKAGE);
            // Optional: when absent, bundle stays null, which is passed to
            // setApplicationRestrictions and also drops the package from the tracked set below.
            final JSONArray restrictions = payload.optJSONArray(RESTRICTIONS);
            final String uuid = payload.optString(UUID);

            Bundle bundle = null;
            if (restrictions != null) {
                bundle = new Bundle();

                for (int i = 0, size = restrictions.length(); i < size; i++) {
                    JSONObject restriction = restrictions.getJSONObject(i);
                    String key = restriction.getString(RESTRICTION_KEY);
                    // An unrecognised restrictionType makes from throw, which aborts the whole
                    // payload before anything is installed.
                    RestrictionType type = RestrictionType.from(restriction.getString(RESTRICTION_TYPE));
                    switch (type) {
                        case Bundle:
                            // Nested types are built only on Android M or later; on older releases
                            // such entries are left out and the rest still apply.
                            if (Util.isAtLeastM()) {
                                Bundle nestedBundle = new Bundle();
                                // Each nested entry is flattened into nestedBundle by update, so a
                                // Bundle inside a Bundle is dropped there.
                                JSONArray nestedRestrictions = restriction.getJSONArray(RESTRICTION_NESTED);
                                for (int j = 0; j < nestedRestrictions.length(); j++) {
                                    update(nestedRestrictions.getJSONObject(j), nestedBundle);
                                }
                                bundle.putBundle(key, nestedBundle);
                            }
                            break;
                        case BundleArray:
                            if (Util.isAtLeastM()) {
                                List<Bundle> arrayOfBundles = new ArrayList<>();
                                JSONArray nestedRestrictions = restriction.getJSONArray(RESTRICTION_NESTED);
                                for (int j = 0; j < nestedRestrictions.length(); j++) {
                                    Bundle nestedBundle = new Bundle();
                                    // Every array element is itself an object whose own
                                    // nestedRestriction array fills one Bundle; an array of two
                                    // such objects becomes a Bundle[] of length two under key.
                                    JSONArray restrictionsArrayOfBundle = nestedRestrictions.getJSONObject(j).getJSONArray(RESTRICTION_NESTED);
                                    for (int k = 0; k < restrictionsArrayOfBundle.length(); k++) {
                                        update(restrictionsArrayOfBundle.getJSONObject(k), nestedBundle);
                                    }
                                    arrayOfBundles.add(nestedBundle);
                                }
                                bundle.putParcelableArray(key, arrayOfBundles.toArray(new Bundle[arrayOfBundles.size()]));
                            }
                            break;
                        case Boolean:
                            bundle.putBoolean(key, restriction.getBoolean(RESTRICTION_VALUE));
                            break;
                        // Choice values are stored as plain strings, the same as String.
                        case Choice:
                        case String:
                            bundle.putString(key, restriction.getString(RESTRICTION_VALUE));
                            break;
                        case Integer:
                            bundle.putInt(key, restriction.getInt(RESTRICTION_VALUE));
                            break;
                        case MultiSelect:
                            // MultiSelect expects a JSON array of strings; for example ["a","b"]
                            // becomes String[]{"a","b"}.
                            JSONArray values = restriction.getJSONArray(RESTRICTION_VALUE);
                            List<String> multiChoice = new ArrayList<>(values.length());
                            for (int j = 0; j < values.length(); j++) {
                                multiChoice.add(values.getString(j));
                            }
                            bundle.putStringArray(key, multiChoice.toArray(new String[multiChoice.size()]));
                            break;
                        // Hidden entries, and any type not handled above, add nothing to the
                        // Bundle.
                        case Hidden:
                        default:
                            break;
                    }
                }
            }

            // Runs before the bookkeeping, so a failure here leaves the stored package list
            // untouched.
            devicePolicyManager.setApplicationRestrictions(componentName, packageName, bundle);

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> restrictedPackages = new HashSet<>(sp.getStringSet("AppWithRestrictions", new HashSet<String>()));

            // Tracked packages map to the UUID of the payload that configured them; a payload with
            // no restrictions array clears both the set entry and the mapping.
            if (restrictions != null) {
                restrictedPackages.add(packageName);
                editor.putString(packageName, uuid);
            } else {
                restrictedPackages.remove(packageName);
                editor.remove(packageName);
            }
            editor.putStringSet("AppWithRestrictions", restrictedPackages);
            // Commits to memory at once and to disk in the background.
            editor.apply();
        } catch (Exception e) {
            // Rethrown, so the command reports the failure as an Error.
            Log.e(TAG, "Failed to apply application restrictions", e);
            throw e;
        }
    }

    /**
     * Handles the flat types for one nested entry; Bundle, BundleArray and Hidden add nothing
     * here, so only one level of nesting is honoured.
     */
    private void update(JSONObject restriction, Bundle bundle) throws JSONException {
        String key = restriction.getString(RESTRICTION_KEY);
        RestrictionType type = RestrictionType.from(restriction.getString(RESTRICTION_TYPE));
        switch (type) {
            case Boolean:
                bundle.putBoolean(key, restriction.getBoolean(RESTRICTION_VALUE));
                break;
            case Choice:
            case String:
                bundle.putString(key, restriction.getString(RESTRICTION_VALUE));
                break;
            case Integer:
                bundle.putInt(key, restriction.getInt(RESTRICTION_VALUE));
                break;
            case MultiSelect:
                JSONArray values = restriction.getJSONArray(RESTRICTION_VALUE);
                List<String> multiChoice = new ArrayList<>(values.length());
                for (int j = 0; j < values.length(); j++) {
                    multiChoice.add(values.getString(j));
                }
                bundle.putStringArray(key, multiChoice.toArray(new String[multiChoice.size()]));
                break;
            case Bundle:
            case BundleArray:
            case Hidden:
            default:
                break;
        }
    }

    /**
     * Maps the wire name of each restrictionType to a constant; Boolean is written as "bool" and
     * BundleArray as "bundleArray".
     */
    private enum RestrictionType {
        Boolean("bool"),
        String("string"),
        Integer("integer"),
        Choice("choice"),
        MultiSelect("multiselect"),
        Hidden("hidden"),
        Bundle("bundle"),
        BundleArray("bundleArray");

        public final String type;

        RestrictionType(String type) {
            this.type = type;
        }

        /**
         * Linear, case-sensitive match on the wire name; a null or unknown name throws
         * IllegalArgumentException.
         */
        public static RestrictionType from(String type) {
            for (RestrictionType restrictionType : values()) {
                if (restrictionType.type.equals(type)) {
                    return restrictionType;
                }
            }
            throw new IllegalArgumentException("Unknown restriction type: " + type);
        }
    }
}
