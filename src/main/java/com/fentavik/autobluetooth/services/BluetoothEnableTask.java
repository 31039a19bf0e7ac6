/*
 * Handles one start request for BluetoothEnableService. If the app is enabled, it copies the
 * intent's extras onto the service and turns the presence of each extra into a flag. A wearable
 * request then enables Bluetooth directly, while any other request must first pass the Wi-Fi,
 * silent-mode and charging checks. Every path ends in stopSelf(startId), so the service stops only
 * if no newer start request has arrived.
 */
package com.fentavik.autobluetooth.services;

import android.content.Intent;
import android.os.Bundle;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.WifiState;
import com.fentavik.autobluetooth.donate.R;

class BluetoothEnableTask implements Runnable {
    final BluetoothEnableService bluetoothEnableService;
    Intent intent;
    /**
     * Start id from onStartCommand, passed to stopSelf(int) so this run ends the service only when
     * it handled the latest start request.
     */
    int startId;

    public BluetoothEnableTask(BluetoothEnableService service, Intent newIntent, int newStartId) {
        bluetoothEnableService = service;
        intent = newIntent;
        startId = newStartId;
    }

    @Override
    public void run() {
        BluetoothHelper.writeDebugLog(bluetoothEnableService.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand - Running thread");

        // A missing preference counts as enabled, so requests are acted on until the user turns
        // the app off.
        boolean appEnabled = bluetoothEnableService.settings.getBoolean(bluetoothEnableService.getApplicationContext(), bluetoothEnableService.getResources().getString(R.string.pref_application_enabled), true);

        if (appEnabled) {
            // The bundle is stored on the service. A null bundle is replaced by an empty one, so
            // this task never leaves the service's extras field null, but the flags then keep
            // whatever values the service already held.
            bluetoothEnableService.extras = intent.getExtras();
            if (bluetoothEnableService.extras != null) {
                // Each flag is true only when its key is present, and the key's value is never
                // read. Of these flags, this task itself consults only wearableFlag and
                // chargingFlag.
                bluetoothEnableService.timerFlag = bluetoothEnableService.extras.containsKey("INTENT_TIMER");
                bluetoothEnableService.chargingFlag = bluetoothEnableService.extras.containsKey("INTENT_BT_FLAG_CHARGING");
                bluetoothEnableService.miracastFlag = bluetoothEnableService.extras.containsKey("INTENT_BT_FLAG_WIFI_DIRECT");
                bluetoothEnableService.wearableFlag = bluetoothEnableService.extras.containsKey("INTENT_BT_FLAG_WEARABLE");
                bluetoothEnableService.notificationFlag = bluetoothEnableService.extras.containsKey("INTENT_BT_FLAG_NOTIFICATION");
                bluetoothEnableService.inCarFlag = bluetoothEnableService.extras.containsKey("INTENT_BT_FLAG_IN_CAR");
            } else {
                bluetoothEnableService.extras = new Bundle();
            }

            //A wearable device is trying to turn on bluetooth
            if (bluetoothEnableService.wearableFlag) {
                // Wearable requests skip the Wi-Fi, silent-mode and charging checks entirely.
                bluetoothEnableService.enableBluetooth();
            } else {
                // Both ignore settings default to off when unset, so by default neither Wi-Fi nor
                // silent mode blocks a request.
                boolean ignoreIfWifi = bluetoothEnableService.settings.getBoolean(bluetoothEnableService.getApplicationContext(),
                        bluetoothEnableService.getResources().getString(R.string.pref_enable_wifi), false);

                boolean ignoreIfSilentMode = bluetoothEnableService.settings.getBoolean(bluetoothEnableService.getApplicationContext(),
                        bluetoothEnableService.getResources().getString(R.string.pref_enable_silent_mode), false);

                // The checks run in order and the first match wins. With Wi-Fi ignoring on and
                // Wi-Fi connected, the request is dropped even if silent mode would also apply,
                // and only the Wi-Fi reason reaches the user log.
                if (ignoreIfWifi &&
                        WifiState.getState(bluetoothEnableService.getApplicationContext()) ==
                                WifiState.CONNECTED) {
                    //we're connected to WIFI, so leave the bluetooth off
                    BluetoothHelper.writeDebugLog(bluetoothEnableService.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand - WIFI connected, ignoring request to turn on bluetooth");
                    BluetoothHelper.writeUserLog(bluetoothEnableService.getApplicationContext(), bluetoothEnableService.getResources().getString(R.string.log_bluetooth_enabled_ignore_wifi));
                    bluetoothEnableService.stopSelf(startId);
                    return;
                } else if (ignoreIfSilentMode &&
                        BluetoothHelper.isSilentMode(bluetoothEnableService.getApplicationContext())) {
                    BluetoothHelper.writeDebugLog(bluetoothEnableService.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand - Silent Mode, ignoring request to turn on bluetooth");
                    BluetoothHelper.writeUserLog(bluetoothEnableService.getApplicationContext(), bluetoothEnableService.getResources().getString(R.string.log_bluetooth_enabled_ignore_silent_mode));
                    bluetoothEnableService.stopSelf(startId);
                    return;
                } else if (bluetoothEnableService.chargingFlag && !BluetoothHelper.isCharging(bluetoothEnableService.getApplicationContext())) {
                    BluetoothHelper.writeDebugLog(bluetoothEnableService.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand - Charging enabled but phone is not plugged in");
                    bluetoothEnableService.stopSelf(startId);
                    return;
                } else {
                    bluetoothEnableService.enableBluetooth();
                }
            }
        } else {
            BluetoothHelper.writeDebugLog(bluetoothEnableService.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand - App is not enabled");
        }
        // Reached after enabling or when the app is disabled. The early returns above call
        // stopSelf themselves, so each path calls it exactly once.
        bluetoothEnableService.stopSelf(startId);
    }
}
