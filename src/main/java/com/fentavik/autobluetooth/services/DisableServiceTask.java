/*
 * Worker for a single BluetoothDisableService start. If the application-enabled preference holds
 * (default true), it stores the intent's extras on the service, maps an optional
 * DISABLE_REASON_CODE string to a DisableReason, and calls disableBluetooth. The service is
 * stopped with this start's id whether or not the app is enabled.
 */
package com.fentavik.autobluetooth.services;

import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.donate.R;

/**
 * Runs a BluetoothDisableService request on its own thread
 * and stops the service afterwards
 */
class DisableServiceTask implements Runnable {
    final BluetoothDisableService service;
    Intent intent = null;
    int startId = 0;
    public DisableServiceTask(
            BluetoothDisableService service,
            Intent intent, 
            int startId) {
        this.service = service;
        this.intent = intent;
        this.startId = startId;
    }
    public void run() {
        BluetoothHelper.writeDebugLog(this.service.getApplicationContext(), 
                "BluetoothDisableService - ServiceDefaultThread running");
        DisableReason reason = DisableReason.UNKNOWN;
        if (this.service.prefs.getBoolean(this.service.getApplicationContext(),
                this.service.getResources().getString(R.string.pref_application_enabled), true)) {

            this.service.extras = this.intent.getExtras(); 
            if (this.service.extras != null && 
                    this.service.extras.containsKey("DISABLE_REASON_CODE")) {
                System.err.println("Bundle code " + this.service.extras.getString("DISABLE_REASON_CODE"));
                // The string has to match a constant name exactly, since valueOf is
                // case-sensitive; a missing key leaves UNKNOWN.
                reason = DisableReason.valueOf(this.service.extras.getString("DISABLE_REASON_CODE"));
            }

            this.service.disableBluetooth(reason);
        }
        BluetoothHelper.writeDebugLog(this.service.getApplicationContext(), 
                "BluetoothDisableService - stopping service");
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // requests keep it running.
        this.service.stopSelf(startId);

    }

}
