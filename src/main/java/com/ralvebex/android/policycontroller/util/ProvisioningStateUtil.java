package com.ralvebex.android.policycontroller.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.R;

import java.util.List;

/**
 * Stateless checks over DevicePolicyManager and global settings.
 */
public class ProvisioningStateUtil {

    private ProvisioningStateUtil() {
    }

    /**
     * Checks if the device is in an unprovisioned state, i.e. not finished with setup wizard,
     * and has no device or profile owner.
     */
    public static boolean isDeviceUnprovisionedAndNoDeviceOwner(Context context) {
        return !isDeviceProvisioned(context) && !isManaged(context);
    }

    /**
     * Checks if the device has completed provisioning, i.e. Setup Wizard.
     */
    public static boolean isDeviceProvisioned(Context context) {
        // The setting reads 0 until setup finishes. An absent value also defaults to 0, which
        // counts as not provisioned.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Returns whether the app is managed by us, either as Device Owner or Profile Owner
     */
    public static boolean isManagedByDPC(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only this package counts here, unlike isManaged, which accepts any admin package.
        return isProfileOwner(context) || dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Returns whether any active admin is a Device Owner or Profile Owner.
     */
    public static boolean isManaged(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getActiveAdmins returns null, not an empty list, when there are no active admins.
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        if (activeAdmins == null) {
            return false;
        } else {
            for (ComponentName who : activeAdmins) {
                String packageName = who.getPackageName();
                // Returns true at the first active admin that is a device owner or profile owner.
                if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the app is a Profile Owner of a managed profile.
     */
    public static boolean isProfileOwner(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Util.isAtLeastN()) {
            try {
                return dpm.isManagedProfile(DeviceAdminReceiver.getComponentName(context));
            } catch (SecurityException e) {
                // There is no managed profile, so the app can't be a profile owner.
                return false;
            }
        } else {
            // Before N, the check is on the package alone.
            return dpm.isProfileOwnerApp(context.getPackageName());
        }
    }

    /**
     * Whether this app is the Device Owner (DO) app.
     */
    public static boolean isDeviceOwner(Context context) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Checks DevicePolicyManager.isProvisioningAllowed on N+. On older API levels, managed
     * profile provisioning is allowed, and device owner provisioning only on M on an
     * unprovisioned device without a device owner.
     *
     * @param action The provisioning action
     * @return Whether provisioning via the action is allowed
     */
    public static boolean isProvisioningAllowed(Context context, String action) {
        // On N and later, the platform decides for any action. Below N, only the two known actions
        // can return true.
        if (Util.isAtLeastN()) {
            return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .isProvisioningAllowed(action);
        } else if (DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE.equals(action)) {
            // Device owner provisioning was only possible on unprovisioned devices
            // without an existing device owner on M and lower.
            return Util.isAtLeastM()
                    && isDeviceUnprovisionedAndNoDeviceOwner(context);
        } else if (DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(action)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names and enables this managed profile.
     */
    public static void enableProfile(Context context) {
        // The caller must be the profile owner of a managed profile, or these calls throw
        // SecurityException.
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponentName = DeviceAdminReceiver.getComponentName(context);

        // Set name so user can distinguish between regular and managed apps.
        dpm.setProfileName(adminComponentName, context.getString(R.string.profile_name));

        // The name is set before enabling, so the profile is already named when it becomes
        // visible.
        dpm.setProfileEnabled(adminComponentName);
    }
}
