package com.ralvebex.android.policycontroller.api;

import android.bluetooth.BluetoothAdapter;

/**
 * Static reads from the default Bluetooth adapter; not instantiable.
 */
public class BluetoothInfo {

    private BluetoothInfo() {
    }

    public static String getMacAddress() {
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    public static String getName() {
        return BluetoothAdapter.getDefaultAdapter().getName();
    }
}
