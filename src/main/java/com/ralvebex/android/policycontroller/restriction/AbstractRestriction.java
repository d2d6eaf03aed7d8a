/*
 * Models one on/off device restriction and decides whether it ends up set or cleared by looking at
 * every installed profile in default SharedPreferences. The InstalledProfiles string set lists
 * profile UUIDs, each mapping to a JSON payload whose Restrictions object holds booleans keyed by
 * restriction class name. apply first asks hasRestrictionSetBefore whether any stored profile
 * mentions this restriction, then asks canBeChanged whether another profile forbids it, and only
 * then calls DevicePolicyManager. isAllowed reads the live state back from UserManager, and
 * getRestrictions builds the full catalogue.
 */
package com.ralvebex.android.policycontroller.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.common.PayloadType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class AbstractRestriction {
    /**
     * UserManager restriction key handed to add/clearUserRestriction and hasUserRestriction; the
     * subclasses shown here that pass null also override apply and isAllowed.
     */
    private final String restrictionKey;

    protected AbstractRestriction(String restrictionKey) {
        this.restrictionKey = restrictionKey;
    }

    /**
     * The simple class name doubles as the key looked up in each stored payload's Restrictions
     * object, so renaming a subclass changes which entries it matches.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public boolean isDisallowedByDefault() {
        return false;
    }

    protected DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected UserManager getUserManager(Context context) {
        return (UserManager)context.getSystemService(Context.USER_SERVICE);
    }

    protected ComponentName getComponentName(Context context) {
        return DeviceAdminReceiver.getComponentName(context);
    }

    // True unless another installed profile disallows this restriction
    boolean canBeChanged(final Context context, final String uuid) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh empty set is the default, so with no installed profiles the loop does nothing
        // and the result stays true.
        final Set<String> profiles = preferences.getStringSet("InstalledProfiles", new HashSet<String>());
        boolean canChange = true;

        for (String profile : profiles) {
            // The profile being applied is excluded, so its own stored value cannot block it.
            if (profile.equals(uuid)) {
                continue;
            }

            final String json = preferences.getString(profile, null);
            if (json == null) {
                continue;
            }
            try {
                final JSONObject payload = new JSONObject(json);
                if (!payload.has(PayloadType.RESTRICTIONS.key)) {
                    continue;
                }
                final JSONObject restrictions = payload.getJSONObject(PayloadType.RESTRICTIONS.key);
                final String name = getName();
                if (restrictions.has(name)) {
                    // AND-ing means one false from any other profile wins: stored values true and
                    // false give true & false = false, while a profile without this key leaves the
                    // result unchanged.
                    canChange &= restrictions.getBoolean(name);
                }
            } catch (Exception e) {
                // A payload that fails to parse is logged and ignored, leaving canChange as it
                // was.
                Log.e(AbstractRestriction.class.getSimpleName(),
                        "Failed to restore profile " + profile, e);
            }
        }

        return canChange;
    }

    public void apply(boolean allow, Context context, JSONObject payload) {
        String uuid = payload.optString("PayloadUUID");
        DevicePolicyManager devicePolicyManager = getPolicyManager(context);
        ComponentName component = getComponentName(context);
        try {
            // If no profile mentions this restriction yet, it is applied exactly as asked.
            // Otherwise it is cleared only when asked to allow and no other profile disallows, and
            // added in every remaining case; with another profile storing false, allow=true still
            // leads to addUserRestriction.
            if (!hasRestrictionSetBefore(context)) {
                if (allow) {
                    devicePolicyManager.clearUserRestriction(component, restrictionKey);
                } else {
                    devicePolicyManager.addUserRestriction(component, restrictionKey);
                }
            } else if (allow && canBeChanged(context, uuid)) {
                devicePolicyManager.clearUserRestriction(component, restrictionKey);
            } else {
                devicePolicyManager.addUserRestriction(component, restrictionKey);
            }
        } catch (Exception e) {
            // Logged and rethrown, so the command reports the failure as an Error.
            Log.e(AbstractRestriction.class.getSimpleName(), e.getMessage());
            throw e;
        }
    }

    /**
     * True as soon as any installed profile has an entry for this name, whatever its value,
     * including the profile being applied if it is already stored; unreadable payloads are
     * skipped.
     */
    private boolean hasRestrictionSetBefore(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Set<String> profiles = preferences.getStringSet("InstalledProfiles", new HashSet<String>());

        boolean result = false;
        for (String profile : profiles) {
            final String json = preferences.getString(profile, null);
            if (json == null) {
                continue;
            }

            try {
                final JSONObject payload = new JSONObject(json);
                if (!payload.has(PayloadType.RESTRICTIONS.key)) {
                    continue;
                }
                final JSONObject restrictions = payload.getJSONObject(PayloadType.RESTRICTIONS.key);
                final String name = getName();
                if (restrictions.has(name)) {
                    result = true;
                    break;
                }
            } catch (Exception e) {
                Log.e(AbstractRestriction.class.getSimpleName(),
                        "Failed to restore profile " + profile, e);
            }
        }

        return result;
    }

    /**
     * Reads the restriction currently in force for the user, not the stored profiles.
     */
    public boolean isAllowed(Context context) {
        UserManager userManager = getUserManager(context);
        return !userManager.hasUserRestriction(restrictionKey);
    }

    /**
     * Returns a new list of new instances on every call, in the order written here.
     */
    public static List<? extends AbstractRestriction> getRestrictions() {
        return Arrays.asList(new AccountManagement(),
                new AddUser(),
                new AdjustVolume(),
                new AppsControl(),
                new BluetoothContactSharing(),
                new Camera(),
                new ConfigBluetooth(),
                new ConfigCellBroadcasts(),
                new ConfigCredentials(),
                new ConfigMobileNetworks(),
                new ConfigTethering(),
                new ConfigVpn(),
                new ConfigWiFi(),
                new CreateWindows(),
                new CrossProfileCallerId(),
                new CrossProfileCopyPaste(),
                new FactoryReset(),
                new InstallApps(),
                new InstallNonMarketApps(),
                new ModifyAccounts(),
                new MountPhysicalMedia(),
                new NetworkReset(),
                new OutgoingBeam(),
                new OutgoingCalls(),
                new ParentProfileAppLinking(),
                new RecordAudio(),
                new RemoveUser(),
                new SafeBoot(),
                new ScreenCapture(),
                new ShareLocation(),
                new Sms(),
                new UninstallApps(),
                new UnmuteMicrophone(),
                new UsbDebugging(),
                new UsbFileTransfer(),
                new VerifyApps());
    }
}
