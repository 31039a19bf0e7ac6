/*
 * Reports whether any device is connected through the headset or A2DP profile, through one shared
 * instance that keeps no state of its own.
 */
package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * Asks the adapter whether the headset or A2DP profile has a device connected.
 */
public class ConnectionState {
    private static final ConnectionState instance = new ConnectionState();

    public static ConnectionState getInstance() {
        return instance;
    }

    public boolean isConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the answer is false. Either profile being STATE_CONNECTED is enough, so
        // a device that is only connecting or disconnecting counts as not connected.
        return adapter != null
                && (adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }
}
