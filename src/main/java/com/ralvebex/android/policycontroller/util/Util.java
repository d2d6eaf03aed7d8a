package com.ralvebex.android.policycontroller.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ralvebex.android.policycontroller.Configs;
import com.ralvebex.android.policycontroller.R;
import com.ralvebex.android.policycontroller.restriction.Password;

/**
 * Static helpers for API level checks, device wipe and password compliance handling.
 */
public final class Util {
    private static final String TAG = "Util";

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Wipe all data on the device.
     */
    public static void wipeDevice(Context context) {
        // 0 wipes data with no extra options.
        int wipeFlag = 0;
        // The reset protection flag is passed only for a device owner on API 22 and later, which
        // is where the constant exists.
        if (ProvisioningStateUtil.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            wipeFlag = DevicePolicyManager.WIPE_RESET_PROTECTION_DATA;
        }
        getDevicePolicyManager(context).wipeData(wipeFlag);
    }

    /**
     * Notify that password requirement changed due to whether app status is compliant and
     * take action to bring the device to be compliant
     */
    public static void notifyPasswordChanged(Context context, String action) {
        Log.i(TAG, "Notifying password changed");
        // Update whether current password is compliant with the set requirement
        boolean isPasswordCompliant = Password.isActivePasswordSufficient(context);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory value at once, so the receivers of the broadcast sent
        // below already read the new "isCompliant" value.
        preferences.edit().putBoolean("isCompliant", isPasswordCompliant).apply();

        Intent changePasswordIntent = new Intent(action);
        // NEW_TASK is required because the context may not be an Activity.
        changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // We also need to trigger the password change activity here, so user can conveniently
        // set a good password on time. Without this, device will stay in non compliant state
        // until user changes password on their own.
        context.startActivity(changePasswordIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Show notification if password is not compliant
        if (!isPasswordCompliant) {
            Log.i(TAG, "Active password is not sufficient");
            // Tapping the notification opens the same action as the activity started above.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, new Intent(action) , 0);
            String title = context.getString(R.string.password_not_compliant_title);
            String content = context.getString(R.string.password_not_compliant_content);
            // Set ongoing to true so even if user clears all notifications, they can still see it.
            NotificationUtil.showNotification(context, title, content, NotificationUtil.CHANGE_PASSWORD_NOTIFICATION_ID, pendingIntent);
            // Toasts need a Looper thread, and this method may run on a background thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Toast.makeText(context, R.string.not_compliant_restricted, Toast.LENGTH_LONG).show();
            });
        } else {
            // Clear notification if password is compliant
            notificationManager.cancel(NotificationUtil.CHANGE_PASSWORD_NOTIFICATION_ID);
        }

        // The broadcast is sent whether or not the password is compliant, always after the
        // preference has been updated.
        Log.i(TAG, "Sending compliance changed broadcast...");
        Intent intent = new Intent(Configs.Compliance.ACTION_COMPLIANCE_CHANGED);
        context.sendBroadcast(intent);
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
