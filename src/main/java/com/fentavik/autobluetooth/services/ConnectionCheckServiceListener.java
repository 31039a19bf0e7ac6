/*
 * Receives Bluetooth profile proxies for ConnectionCheckService and records how many devices are
 * connected on the A2DP and headset profiles. onServiceConnected runs under the service's lock,
 * writes the count for its profile into the service and closes that proxy. When both counts are
 * zero and no timeout is running, it clears the stored connected-headset preferences and asks
 * TimeoutManager to disable Bluetooth. The service is stopped once both counts are non-negative,
 * or when a profile service disconnects.
 */
package com.fentavik.autobluetooth.services;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;

import java.util.List;

class ConnectionCheckServiceListener implements BluetoothProfile.ServiceListener {
    final ConnectionCheckService connectionCheckService;

    ConnectionCheckServiceListener(ConnectionCheckService service) {
        connectionCheckService = service;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {

        // The lock serializes the A2DP and headset callbacks, which both read and write the two
        // shared state fields.
        synchronized (connectionCheckService.lock) {

            if (profile == BluetoothProfile.A2DP) {
                BluetoothHelper.writeDebugLog(connectionCheckService.context, "ConnectionCheckBroadcastReceiver.StartConnectionCheck - BluetoothProfile.A2DP");
                BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                List<BluetoothDevice> devices = a2dp.getConnectedDevices();
                // With devices connected, the state becomes their count and a timeout is started
                // with argument 10. For example, two connected A2DP devices set a2dpProfileState
                // to 2.
                if (devices.size() != 0) {
                    connectionCheckService.a2dpProfileState = devices.size();
                    if (connectionCheckService.a2dpProfileState >= 0)
                        TimeoutManager.startTimeout(connectionCheckService.context, 10);
                } else {
                    connectionCheckService.a2dpProfileState = 0;
                }
                // The proxy is closed right after the read, so it is not held beyond this one
                // snapshot of connected devices.
                connectionCheckService.adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
            if (profile == BluetoothProfile.HEADSET) {
                BluetoothHelper.writeDebugLog(connectionCheckService.context, "ConnectionCheckBroadcastReceiver.StartConnectionCheck - BluetoothProfile.HEADSET");
                BluetoothHeadset headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = headset.getConnectedDevices();
                if (devices.size() != 0) {
                    connectionCheckService.headsetProfileState = devices.size();
                    if (connectionCheckService.headsetProfileState >= 0)
                        TimeoutManager.startTimeout(connectionCheckService.context, 10);
                } else {
                    connectionCheckService.headsetProfileState = 0;
                }
                connectionCheckService.adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            }
            // Zero in both fields means both profiles reported no devices. A running timeout, such
            // as one started by an earlier callback that found a device, postpones the disable.
            if (connectionCheckService.a2dpProfileState == 0 && connectionCheckService.headsetProfileState == 0) {
                //no headset or a2dp device connected
                if (!TimeoutManager.isTimeoutRunning(connectionCheckService.context)){
                    BluetoothHelper.writeDebugLog(connectionCheckService.context, "ConnectionCheckBroadcastReceiver.StartConnectionCheck - Attempt Disabling bluetooth");

                    //clear out connected devices preference
                    connectionCheckService.settings.setString(connectionCheckService.context, connectionCheckService.context.getResources().getString(R.string.pref_bt_headset_connected_device_address), "");
                    // Both the stored device address and the connected flag are reset before
                    // disabling, so they no longer describe a device that is gone.
                    connectionCheckService.settings.setBoolean(connectionCheckService.context, connectionCheckService.context.getResources().getString(R.string.pref_bt_headset_connected), false);
                    TimeoutManager.disableBluetooth(connectionCheckService.context, DisableReason.BLUETOOTH_CONNECTION_LOST);
                }
            }
            // The service stops only when neither field is negative, so a callback for one profile
            // stops it only if the other field already holds a count.
            if (connectionCheckService.a2dpProfileState >= 0 && connectionCheckService.headsetProfileState >= 0) {
                BluetoothHelper.writeDebugLog(connectionCheckService.context, "ConnectionCheckBroadcastReceiver headset and ad2p processed");
                connectionCheckService.stopSelf();
            }
        }
    }

    @Override
    public void onServiceDisconnected(int i) {
        BluetoothHelper.writeDebugLog(connectionCheckService.context, "ConnectionCheckBroadcastReceiver.onServiceDisconnected");
        // Losing the profile service ends the check without evaluating any counts.
        connectionCheckService.stopSelf();
    }

}
