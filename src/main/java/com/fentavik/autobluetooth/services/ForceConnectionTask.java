/*
 * Waits for the Bluetooth adapter to reach STATE_ON, polling every 100 ms up to 100 counted times.
 * It then calls BluetoothController.forceConnect with the stored context and stops the service for
 * its start id. If the adapter is not on within the limit, no connection is attempted.
 */
package com.fentavik.autobluetooth.services;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.actions.BluetoothController;

class ForceConnectionTask implements Runnable {
    final ForceConnectionService forceConnectionService;
    Intent intent;
    int startId;
    Context context;

    public ForceConnectionTask(ForceConnectionService service, Intent newIntent, int newStartId, Context newContext) {
        forceConnectionService = service;
        intent = newIntent;
        startId = newStartId;
        context = newContext;
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothHelper.getBluetoothAdapter(forceConnectionService.getApplicationContext());
        int counter = 0;
        // wait up to 10 seconds for bluetooth to turn on
        while(adapter.getState() != BluetoothAdapter.STATE_ON && counter < 100) {
            try {
                Thread.sleep(100);
                // A sleep that throws skips the increment, so that poll does not count toward the
                // limit.
                counter++;
            } catch (Exception ex) {
            }
        }
        // A counter below 100 means the loop ended because the adapter was on. For example, an
        // adapter that turns on after 2.5 s leaves counter at 25, while running out the limit
        // leaves exactly 100.
        if (counter < 100) {
            BluetoothController.forceConnect(context, false);
        }
        // Called on both outcomes, so each run ends its own start request.
        forceConnectionService.stopSelf(startId);
    }
}
