package com.privador.android.sdk;

import android.bluetooth.BluetoothManager;
import android.content.Context;

final class BluetoothHelper {
    private BluetoothHelper() {
    }

    /**
     * Returns the Bluetooth service, or null where the device has none.
     */
    static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
