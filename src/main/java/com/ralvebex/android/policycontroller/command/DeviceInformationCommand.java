/*
 * Collects a snapshot of the device into one JSON payload, keyed by the constants declared here.
 * It covers build and hardware identifiers, storage, battery, telephony, Bluetooth and Wi-Fi
 * addresses, RAM, the stored account and whether the active password meets policy. Each value
 * comes from a helper class, shared preferences or a system service and is added with putOpt, so a
 * value that comes back null is left out. An exception at any step drops the whole payload and
 * marks the result as an error.
 */
package com.ralvebex.android.policycontroller.command;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvebex.android.policycontroller.api.BaseDeviceInfo;
import com.ralvebex.android.policycontroller.api.BatteryInfo;
import com.ralvebex.android.policycontroller.api.BluetoothInfo;
import com.ralvebex.android.policycontroller.api.MemoryInfo;
import com.ralvebex.android.policycontroller.api.TelephonyInfo;
import com.ralvebex.android.policycontroller.api.WiFiInfo;

import org.json.JSONObject;

public class DeviceInformationCommand extends AbstractCommand {

    /**
     * These constants are the key names of the reply payload, and each string equals its
     * constant's name. Changing a value changes the keys the server receives.
     */
    public static final String IsDataRoamingEnabled = "IsDataRoamingEnabled";
    public static final String Supervised = "Supervised";
    public static final String DeviceCapacity = "DeviceCapacity";
    public static final String AvailableDeviceCapacity = "AvailableDeviceCapacity";
    public static final String ModelName = "ModelName";
    public static final String OSVersion = "OSVersion";
    public static final String BuildVersion = "BuildVersion";
    public static final String SerialNumber = "SerialNumber";
    public static final String DeviceName = "DeviceName";
    public static final String ProductName = "ProductName";
    public static final String IMEI = "IMEI";
    public static final String MEID = "MEID";
    public static final String ICCID = "ICCID";
    public static final String BluetoothMAC = "BluetoothMAC";
    public static final String WiFiMAC = "WiFiMAC";
    public static final String WiFiIP = "WiFiIP";
    public static final String SSID = "SSID";
    public static final String BatteryLevel = "BatteryLevel";
    public static final String CurrentCarrierNetwork = "CurrentCarrierNetwork";
    public static final String CellularTechnology = "CellularTechnology";
    public static final String Manufacturer = "Manufacturer";
    public static final String SystemBootloaderVersion = "SystemBootloaderVersion";
    public static final String RadioFirmwareVersion = "RadioFirmwareVersion";
    public static final String BuildTag = "BuildTag";
    public static final String Compliant = "Compliant";
    public static final String TotalRAM = "TotalRAM";
    public static final String AvailableRAM = "AvailableRAM";
    public static final String SubscriberId = "SubscriberId";
    public static final String Account = "Account";
    public static final String PhoneNumber = "PhoneNumber";


    @Override
    protected ExecutionResult doInBackground(Param... params) {
        Param param = params[0];
        ExecutionResult executionResult = new ExecutionResult(param);
        try {
            Context context = param.context;
            // The payload is built as a new object rather than read from the request, so this
            // command does not need a request payload.
            JSONObject payload = new JSONObject();
            // putOpt skips null values, so a reading that is unavailable just leaves out its key
            // and does not fail the command.
            payload.putOpt(DeviceName, BaseDeviceInfo.getDeviceName());
            payload.putOpt(OSVersion, BaseDeviceInfo.getOsVersion());
            payload.putOpt(ModelName, BaseDeviceInfo.getDeviceModel());
            payload.putOpt(ProductName, BaseDeviceInfo.getProductName());
            payload.putOpt(SerialNumber, BaseDeviceInfo.getSerialNumber(context));
            // The total and available internal storage sizes are reported side by side, as taken
            // from BaseDeviceInfo.
            payload.putOpt(DeviceCapacity, BaseDeviceInfo.getTotalInternalMemorySize());
            payload.putOpt(AvailableDeviceCapacity, BaseDeviceInfo.getAvailableInternalMemorySize());
            payload.putOpt(IsDataRoamingEnabled, BaseDeviceInfo.isDataRoamingEnabled(context));
            payload.putOpt(Manufacturer, BaseDeviceInfo.getDeviceManufacturer());
            payload.putOpt(BuildVersion, BaseDeviceInfo.getBuildVersion());
            payload.putOpt(SystemBootloaderVersion, BaseDeviceInfo.getSystemBootloaderVersion());
            payload.putOpt(RadioFirmwareVersion, BaseDeviceInfo.getRadioFirmwareVersion());
            payload.putOpt(BuildTag, BaseDeviceInfo.getBuildTag());
            payload.putOpt(Supervised, BaseDeviceInfo.isSupervised(context));

            // A BatteryInfo is created with the context just for this single reading.
            BatteryInfo batteryInfo = new BatteryInfo(context);
            payload.putOpt(BatteryLevel, batteryInfo.getBatteryLevel());

            TelephonyInfo telephonyInfo = new TelephonyInfo(context);
            payload.putOpt(CellularTechnology, telephonyInfo.getPhoneType());
            // IMEI and MEID are both filled from the same getDeviceId call, so the two keys carry
            // the same value.
            payload.putOpt(IMEI, telephonyInfo.getDeviceId());
            payload.putOpt(MEID, telephonyInfo.getDeviceId());
            payload.putOpt(ICCID, telephonyInfo.getSimSerialNumber());
            // The carrier network is reported from the SIM operator name.
            payload.putOpt(CurrentCarrierNetwork, telephonyInfo.getSimOperatorName());
            payload.putOpt(PhoneNumber, telephonyInfo.getPhoneNumber());
            payload.putOpt(SubscriberId, telephonyInfo.getSubscriberId());

            payload.putOpt(BluetoothMAC, BluetoothInfo.getMacAddress());

            // One WiFiInfo instance supplies the MAC, IP and SSID, so all three come from the same
            // context.
            WiFiInfo wiFiInfo = new WiFiInfo(context);
            payload.putOpt(WiFiMAC, wiFiInfo.getMacAddress());
            payload.putOpt(WiFiIP, wiFiInfo.getIpAddress());
            payload.putOpt(SSID, wiFiInfo.getSSID());

            // The account is read from default shared preferences under "accountEmail". When
            // nothing is stored, the null default means the Account key is left out.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            payload.putOpt(Account, preferences.getString("accountEmail", null));

            // Total and available RAM come from one MemoryInfo built from the context.
            MemoryInfo memoryInfo = new MemoryInfo(context);
            payload.putOpt(TotalRAM, memoryInfo.getTotalRam());
            payload.putOpt(AvailableRAM, memoryInfo.getAvailableRam());

            DevicePolicyManager manager = this.getDevicePolicyManager(context);
            // Compliant tells whether the current password meets the password policy in force. If
            // this call throws, the catch discards every value collected above.
            payload.putOpt(Compliant, manager.isActivePasswordSufficient());

            // The payload is assigned only at the end, so a failure anywhere leaves it null and no
            // partial data is sent.
            executionResult.payload = payload;
        } catch (Exception e) {
            executionResult.statusCode = com.ralvebex.android.policycontroller.common.Status.Error;
            executionResult.error = e;
        }
        return executionResult;
    }
}
