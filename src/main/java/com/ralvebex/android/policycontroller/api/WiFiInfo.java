/*
 * Reads Wi-Fi details for the device: MAC address, IPv4 address and SSID. The services, the admin
 * component and whether this app is device owner are captured once in the constructor, so later
 * changes to device owner state are not seen. On N and later a device owner gets the MAC from the
 * device policy manager; in every other case it comes from the current connection.
 */
package com.ralvebex.android.policycontroller.api;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.ralvebex.android.policycontroller.DeviceAdminReceiver;
import com.ralvebex.android.policycontroller.util.ProvisioningStateUtil;
import com.ralvebex.android.policycontroller.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class WiFiInfo {
    private final WifiManager mWifiManager;
    private final DevicePolicyManager mDevicePolicyManager;
    private final ComponentName mComponentName;
    private final boolean mDeviceOwner;

    public WiFiInfo(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mComponentName = DeviceAdminReceiver.getComponentName(context);
        mDeviceOwner = ProvisioningStateUtil.isDeviceOwner(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public String getMacAddress() {
        if (Util.isAtLeastN() && mDeviceOwner) {
            return mDevicePolicyManager.getWifiMacAddress(mComponentName);
        } else {
            // The connection MAC can be null. When present, it is uppercased.
            String mac = mWifiManager.getConnectionInfo().getMacAddress();
            if (mac != null)
                mac = mac.toUpperCase();
            return mac;
        }
    }

    public int getIpAddress() {
        int ip = mWifiManager.getConnectionInfo().getIpAddress();
        if (ip != 0) {
            String formatted = String.format(Locale.US, "%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff));
            try {
                InetAddress inetAddress = InetAddress.getByName(formatted);
                String[] ipArray = inetAddress.getHostAddress().split("\\.");
                ip = (int) ((Long.parseLong(ipArray[0]) & 0xFF) << 24 |
                        ((Long.parseLong(ipArray[1]) & 0xFF) << 16)|
                        ((Long.parseLong(ipArray[2]) & 0xFF) << 8)|
                        (Long.parseLong(ipArray[3]) & 0xFF));
            } catch (UnknownHostException ex) {
                Log.e(WiFiInfo.class.getSimpleName(), "Can't convert the ip address " + ip + " to InetAddress.", ex);
            }
        }
        return ip;
    }

    public String getSSID() {
        return mWifiManager.getConnectionInfo().getSSID();
    }
}
