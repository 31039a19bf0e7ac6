/*
 * Tracks Bluetooth device connections and disconnections and turns them into timers and stored
 * state. Each ACL event first passes two filters, the MAC ignore list and the optional
 * uncategorized-device filter. It is then sorted by major device class into a wearable or a
 * headset bucket, each with its own connected flag and address in PreferenceStore. A connection
 * cancels pending timers, calls BluetoothHelper.autoAnswerCall for headsets and schedules
 * connection checks. A disconnection clears its bucket and, with disable type "LOST", starts a
 * disable delay. Nothing runs unless the application-enabled preference is on.
 */
package com.fentavik.autobluetooth.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.actions.NotificationHelper;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.DisableReason;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Preference key of the ignore list, stored as one string of addresses joined by
     * MAC_SEPARATOR.
     */
    private static final String MAC_IGNORE_LIST_KEY = "bluetooth_mac_ignore";
    private static final String MAC_SEPARATOR = "OV=I=XseparatorX=I=VO";

    /**
     * settings is created on the first broadcast this instance sees and reused after that. context
     * and intent are overwritten on every broadcast.
     */
    private PreferenceStore settings;
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver.onReceive");
        this.context = context;
        this.intent = intent;

        if (settings == null) {
            settings = new PreferenceStore();
        }

        // Load application pref states
        boolean enabled = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_application_enabled), true);

        // With the app disabled, neither a connection nor a disconnection updates the stored
        // flags.
        if (enabled) {
            String action = intent.getAction();
            // The default adapter is passed to TimeoutManager for every device-class lookup below.
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

            // ***** DEVICE CONNECTED ******
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - ACTION_ACL_CONNECTED");
                // getParcelableExtra returns null when the extra is absent, and then the
                // connection is skipped entirely.
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Uncategorized devices are filtered out unless the user turns this preference
                // off.
                boolean ignoreUncategorized = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_ignore_uncategorized), true);

                if (bluetoothDevice != null) {
                    BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - " + bluetoothDevice.getName() + " " + TimeoutManager.describeDeviceClass(defaultAdapter, bluetoothDevice));

                    // See if device is in the ignore list
                    String macs = settings.getString(this.context, MAC_IGNORE_LIST_KEY, "");
                    // The address is looked up in the whole stored string with contains, not
                    // element by element in the split list.
                    String[] macList = macs.split(MAC_SEPARATOR);
                    if (macList.length > 0) {
                        BluetoothHelper.writeDebugLog(this.context, macs + " contains " + bluetoothDevice.getAddress());
                        if (macs.contains(bluetoothDevice.getAddress())) {
                            BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - device on ignore list");
                            BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_ignore_blueooth_connection, bluetoothDevice.getName()));
                            // An ignored device leaves every flag, timer and address as it was.
                            return;
                        }
                    }

                    // Check uncategorized and ignore
                    if (!ignoreUncategorized || (ignoreUncategorized && TimeoutManager.getMajorDeviceClass(defaultAdapter, bluetoothDevice) != BluetoothClass.Device.Major.UNCATEGORIZED)) {
                        BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - Bluetooth device connected " + bluetoothDevice.getName() + " " + TimeoutManager.describeDeviceClass(defaultAdapter, bluetoothDevice));
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_connection_to_device, bluetoothDevice.getName()));

                        // A connection cancels any pending disable delay, so an earlier unplug or
                        // call-end delay does not switch Bluetooth off while a device is attached.
                        // Earlier timeouts go first, so the one this connection starts is kept.
                        TimeoutManager.cancelDisableDelay(context);
                        TimeoutManager.cancelTimeouts(context);

                        // Wearables get their own flag and address, so a watch and a headset can
                        // be recorded as connected at the same time. Every other accepted class
                        // counts as a headset.
                        if (TimeoutManager.getMajorDeviceClass(defaultAdapter, bluetoothDevice) == BluetoothClass.Device.Major.WEARABLE) {
                            // These values are cleared again by the disconnect path, or by
                            // BluetoothAdapterReceiver when the adapter turns off.
                            settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected), true);
                            settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected_device_address), bluetoothDevice.getAddress());

                            // Start the wearable connection time
                            if (settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_enable_android_wear), false)) {
                                // Falls back to 30 when the preference is unset.
                                int timeOutSeconds = settings.getInt(this.context, this.context.getResources().getString(R.string.pref_werable_connection_seconds), 30);
                                // The wearable timer starts only when Android Wear support is on.
                                // The flag and address are stored either way.
                                TimeoutManager.startWearableConnectionTime(this.context, timeOutSeconds);
                            }
                        } else {
                            settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected), true);
                            settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected_device_address), bluetoothDevice.getAddress());

                            // Runs only for headset-bucket devices, never for wearables.
                            BluetoothHelper.autoAnswerCall(context);

                            // Start headset timeout
                            String disableType = settings.getString(context, context.getResources().getString(R.string.pref_disable_type), "CALL");
                            // With disable type LOST, a value of 10 goes to
                            // TimeoutManager.startTimeout right after a headset connects. With the
                            // default CALL, no timeout starts here.
                            if (disableType.equalsIgnoreCase("LOST")) {
                                TimeoutManager.startTimeout(this.context, 10);
                            }
                        }

                        // Scheduled connection check activities
                        TimeoutManager.scheduleConnectionCheck(context);
                    } else {
                        // Rejected devices are only logged, and they get no connection check
                        // either.
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_uncategorized_device, bluetoothDevice.getName()));
                        BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - UNCATEGORIZED device");
                    }
                }
            }

            // ***** DEVICE DISCONNECTED OR DISCONNECT REQUESTED ******
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {

                BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - ACTION_ACL_DISCONNECTED or ACTION_ACL_DISCONNECT_REQUESTED");
                // The disconnect path repeats the connect path's filters. A device ignored on
                // connect is therefore also ignored on disconnect, and never clears a bucket.
                boolean ignoreUncategorized = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_ignore_uncategorized), true);
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Without a device extra, nothing is cleared and no delay starts.
                if (bluetoothDevice == null) {
                    BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - device is null");

                } else {

                    // See if device is in the ignore list
                    String macs = settings.getString(this.context, MAC_IGNORE_LIST_KEY, "");
                    String[] macList = macs.split(MAC_SEPARATOR);
                    if (macList.length > 0) {
                        BluetoothHelper.writeDebugLog(this.context, macs + " contains " + bluetoothDevice.getAddress());
                        if (macs.contains(bluetoothDevice.getAddress())) {
                            BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - device on ignore list");
                            BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_ignore_blueooth_disconnection, bluetoothDevice.getName()));
                            return;
                        }
                    }

                    // Check uncategorized and ignore
                    if (!ignoreUncategorized || (ignoreUncategorized && (TimeoutManager.getMajorDeviceClass(defaultAdapter, bluetoothDevice) != BluetoothClass.Device.Major.UNCATEGORIZED))) {
                        BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - Bluetooth headset disconnected or disconnect requested");
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_disconnection_of_device, bluetoothDevice.getName()));

                        // The bucket is chosen by the device's class at disconnect time, so only
                        // the matching flag and address are reset. The other bucket's device stays
                        // recorded.
                        if (TimeoutManager.getMajorDeviceClass(defaultAdapter, bluetoothDevice) == BluetoothClass.Device.Major.WEARABLE) {
                            settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected), false);
                            settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected_device_address), "");
                        } else {
                            settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected), false);
                            settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected_device_address), "");
                        }

                        // Disconnect sound is only played on ACTION_ACL_DISCONNECTED
                        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                            NotificationHelper.playDisconnectSound(this.context);
                        }

                        // Disable delay starts
                        String disableType = settings.getString(context, context.getResources().getString(R.string.pref_disable_type), "CALL");
                        // Only LOST starts a delay here. With CALL, the disable delay comes from
                        // PhoneStateReceiver when the call goes idle. Both ACL_DISCONNECTED and
                        // ACL_DISCONNECT_REQUESTED reach this point, so one disconnect may call
                        // startDisableDelay twice.
                        if (disableType.equalsIgnoreCase("LOST")) {
                            TimeoutManager.startDisableDelay(context, DisableReason.BLUETOOTH_CONNECTION_LOST);
                        }
                    } else {
                        // Uncategorized devices filtered out here leave the stored flags
                        // untouched.
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_disconnection_uncategorized_device, bluetoothDevice.getName()));
                        BluetoothHelper.writeDebugLog(context, "BluetoothBroadcastReceiver - UNCATEGORIZED device");
                    }
                }
            }
        }
    }
}
