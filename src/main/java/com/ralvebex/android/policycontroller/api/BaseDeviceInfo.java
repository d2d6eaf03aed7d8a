/*
 * Static, non-instantiable collection of device facts: a device identifier cached in default
 * shared preferences, internal storage sizes from the data partition and the roaming setting. It
 * also gives a serial number with permission-based and manufacturer-specific sources, plain Build
 * fields and the device owner state. Every call reads current values except getUdid, whose first
 * call fixes the answer for all later calls.
 */
package com.ralvebex.android.policycontroller.api;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.ralvebex.android.policycontroller.util.CheckinHelper;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

import java.io.File;
import java.lang.reflect.Method;

public class BaseDeviceInfo {

    private BaseDeviceInfo() {
    }

    /**
     * The first call chooses an id and stores it under UDID. Later calls return the stored value
     * without consulting either source again.
     */
    public static String getUdid(Context ctx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sp.contains("UDID")) {
            return sp.getString("UDID", null);
        }
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        CheckinHelper checkinHelper = new CheckinHelper(ctx, null);

        final String deviceUdid = checkinHelper.getAndroidId();
        // The CheckinHelper id is used when it is non-empty, otherwise the secure ANDROID_ID is
        // stored. The value is then read back from preferences, with ANDROID_ID as the default,
        // after apply queues the write.
        sp.edit().putString("UDID", TextUtils.isEmpty(deviceUdid) ? androidId : deviceUdid).apply();
        return sp.getString("UDID", androidId);
    }

    /**
     * Free bytes on the data partition are available blocks times block size, for example 250,000
     * blocks of 4096 bytes giving 1,024,000,000. Both operands are held as long before
     * multiplying, so the older int getters cannot overflow the product.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
        } else {
            blockSize = stat.getBlockSize();
        }
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }

    /**
     * Same computation with the total block count instead of available blocks, so the result is
     * the partition size rather than the free space.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
        } else {
            blockSize = stat.getBlockSize();
        }
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount = stat.getBlockCountLong();
        } else {
            blockCount = stat.getBlockCount();
        }
        return blockCount * blockSize;
    }

    public static boolean isDataRoamingEnabled(Context context) {
        try {
            // A stored value of 1 means enabled. Any other value, or a missing setting, yields
            // false.
            return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING) == 1);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    public static String getBuildVersion() {
        return Build.DISPLAY;
    }

    /**
     * Starts from Build.SERIAL and replaces it with Build.getSerial on O and later only when
     * READ_PHONE_STATE is granted. For one manufacturer it then overrides both with a system
     * property read through reflection, which gives the text unknown when the property is unset.
     */
    public static String getSerialNumber(Context context) {
        String serialNumber = Build.SERIAL;
        if (Util.isAtLeastO() && PermissionChecker.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
            serialNumber = Build.getSerial();
        }
        if ("samsung".equalsIgnoreCase(getDeviceManufacturer())) {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get", String.class, String.class);
                serialNumber = (String) get.invoke(systemProperties, "ril.serialnumber", "unknown");
            } catch (Exception e) {
                Log.e(BaseDeviceInfo.class.getSimpleName(), "Failed to get real serial number for Samsung", e);
            }
        }
        return serialNumber;
    }

    public static String getProductName() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getRadioFirmwareVersion() {
        return Build.getRadioVersion();
    }

    public static String getSystemBootloaderVersion() {
        return Build.BOOTLOADER;
    }

    public static String getBuildTag() {
        return Build.TAGS;
    }

    public static boolean isSupervised(Context context) {
        return ProvisioningStateUtil.isDeviceOwner(context);
    }
}
