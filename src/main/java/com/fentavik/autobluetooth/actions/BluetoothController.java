/*
 * Static helpers that report, connect and switch off the phone's Bluetooth adapter, each fetching
 * the adapter through BluetoothHelper on every call. forceConnect reads the saved address list
 * from PreferenceStore under "bluetooth_mac", splits it on the fixed separator, keeps the entries
 * that are valid addresses, and hands the resulting devices to a new BluetoothForceConnect. That
 * saved order is the one ConnectionOrderActivity writes, so devices reach the connector in the
 * user's chosen order. disableBluetooth retries disable up to three times with one-second sleeps,
 * blocking its calling thread meanwhile.
 */
package com.fentavik.autobluetooth.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.fentavik.autobluetooth.BluetoothForceConnect;
import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BluetoothController {
    /**
     * Set at the end of forceConnect when it runs through or fails with an exception, but not when
     * it returns early because the adapter is off.
     */
    private static Date lastForceConnect = null;
    /**
     * Reset to zero on every forceConnect call that passes the adapter check.
     */
    private static int attemptCount = 0;
    private static BluetoothForceConnect connectTask = null;

    /**
     * Checks and returns TRUE if the current device has Bluetooth ON
     * @param context - android context
     * @return boolean
     */
    public static boolean isEnabled(Context context) {
        Log.d(">>>> IsEnabled", "");
        boolean enabled = false;

        // With no adapter this returns false rather than throwing.
        BluetoothAdapter bluetoothAdapter = BluetoothHelper.getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            enabled = bluetoothAdapter.isEnabled();
        }

        return enabled;
    }

    /**
     * Attempts to connect to devices set up through 'MAC' address
     * @param context - android context
     * @param wearableOnly - connect only wearables
     */
    public static void forceConnect(Context context, boolean wearableOnly) {
        BluetoothHelper.writeDebugLog(context, ">>> BluetoothController.ForceConnect");
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothHelper.getBluetoothAdapter(context);
            // An adapter that is turning on or off counts as not on, so nothing is attempted until
            // it reaches STATE_ON.
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                // bluetooth adapter is not on - nothing to connect
                BluetoothHelper.writeDebugLog(context, ">>> BluetoothController.ForceConnect Adapter is not ON - stopping force connection");
                return;
            }

            List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
            if (bluetoothAdapter != null) {
                attemptCount = 0;

                PreferenceStore preferences = new PreferenceStore();

                String macStored = preferences.getString(context, "bluetooth_mac", "");
                // The separator is the same one ConnectionOrderActivity uses to join the list, so
                // each element is one saved address in priority order.
                String[] bluetoothMACs = macStored.split("OV=I=XseparatorX=I=VO");
                BluetoothHelper.writeDebugLog(context, "MAC " + preferences.getString(context, "bluetooth_mac", ""));

                if (bluetoothMACs.length > 0) {
                    bluetoothAdapter.cancelDiscovery();
                }

                // create a full array of all BT devices in an array list
                for (int i = 0; i < bluetoothMACs.length; i++) {
                    if (bluetoothMACs[i] != null && bluetoothMACs[i] != "") {
                        // Entries that fail checkBluetoothAddress are skipped, so only well-formed
                        // addresses become devices and malformed saved text never reaches
                        // getRemoteDevice.
                        boolean valid = BluetoothAdapter.checkBluetoothAddress(bluetoothMACs[i]);
                        if (valid) {
                            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothMACs[i]);

                            // add to the list
                            deviceList.add(device);
                        }
                    }
                }

                if (deviceList.size() > 0) {
                    // Discovery is cancelled again just before connecting.
                    bluetoothAdapter.cancelDiscovery();

                    // The devices go to the connector in saved order; with no valid address
                    // nothing is started.
                    new BluetoothForceConnect(context, bluetoothAdapter, deviceList, null, wearableOnly);
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the adapter, is only logged, so callers never
            // see an exception.
            BluetoothHelper.writeDebugLog(context, "Bluetooth controller exception " + e.getMessage());
        }
        lastForceConnect = new Date(System.currentTimeMillis());
    }

    /**
     * Disables the BT Adapter
     * @param context - android context
     */
    public static void disableBluetooth(Context context) {
        Log.d(">>>> DisableBluetooth", "disable bluetooth");

        BluetoothHelper.writeDebugLog(context, "Attempting to disable bluetooth");

        BluetoothAdapter bluetoothAdapter = BluetoothHelper.getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            // disable returns false when the request cannot start; each retry waits one second, so
            // the three attempts can block the caller for about two seconds. An interrupted sleep
            // is ignored and the next attempt still runs. The outcome is only logged; the method
            // returns nothing.
            if (!bluetoothAdapter.disable()) {
                // first attempt failed - so wait 1 second, and try again
                BluetoothHelper.writeDebugLog(context, "Bluetooth failed to be disabled (state=" + bluetoothAdapter.getState() + ")");

                try { Thread.sleep(1000); } catch(InterruptedException ex) {}

                BluetoothHelper.writeDebugLog(context, "Attempt 2 to disable bluetooth");
                if (!bluetoothAdapter.disable()) {
                    // second attempt failed - so wait 1 second, and try again
                    BluetoothHelper.writeDebugLog(context, "2nd Attempt Bluetooth failed to be disabled (state=" + bluetoothAdapter.getState() + ")");

                    try { Thread.sleep(1000); } catch(InterruptedException ex) {}

                    BluetoothHelper.writeDebugLog(context, "Attempt 3 to disable bluetooth");
                    if (!bluetoothAdapter.disable()) {
                        BluetoothHelper.writeDebugLog(context, "3rd Attempt Bluetooth failed to be disabled (state=" + bluetoothAdapter.getState() + ")");
                    } else {
                        BluetoothHelper.writeDebugLog(context, "Bluetooth disabled on 3rd attempt");
                    }
                } else {
                    BluetoothHelper.writeDebugLog(context, "Bluetooth disabled on 2nd attempt");
                }
            } else {
                BluetoothHelper.writeDebugLog(context, "Bluetooth disabled");
            }
        }
    }

}
