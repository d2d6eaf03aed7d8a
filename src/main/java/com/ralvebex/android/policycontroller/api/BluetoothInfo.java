package com.ralvebex.android.policycontroller.api;

import android.bluetooth.BluetoothAdapter;

/**
 * Static reads from the default Bluetooth adapter; not instantiable.
 */
public class BluetoothInfo {

    private BluetoothInfo() {
    }

    /**
     * Both give null on a device without Bluetooth, which has no default adapter.
     */
    public static String getMacAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getAddress();
    }

    public static String getName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getName();
    }
}
