/*
 * Thin wrapper over the telephony manager, which is fetched once in the constructor. Subscriber,
 * device, SIM serial and line numbers are returned as reported, while the phone type constant and
 * an empty operator name are turned into readable text.
 */
package com.ralvebex.android.policycontroller.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class TelephonyInfo {
    private final TelephonyManager telephonyManager;

    public TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSubscriberId() {
        return telephonyManager.getSubscriberId();
    }

    public String getDeviceId() {
        return telephonyManager.getDeviceId();
    }

    public String getSimOperatorName() {
        // A null or empty operator name, as when no SIM is present, is reported as No Sim.
        if (!TextUtils.isEmpty(telephonyManager.getSimOperatorName())) {
            return telephonyManager.getSimOperatorName();
        }
        return "No Sim";
    }

    public String getSimSerialNumber() {
        return telephonyManager.getSimSerialNumber();
    }

    public String getPhoneType() {
        String phoneType;
        // Each of the four known constants maps to a short name, and any other value becomes
        // Unknown.
        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "None";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneType = "SIP";
                break;
            default:
                phoneType = "Unknown";
                break;
        }
        return phoneType;
    }

    public String getPhoneNumber() {
        return telephonyManager.getLine1Number();
    }
}
