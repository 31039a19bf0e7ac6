/*
 * Guards the periodic connection check: starts ConnectionCheckService only when the adapter is on
 * and no disable delay is pending.
 */
package com.fentavik.autobluetooth.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.services.ConnectionCheckService;

public class ConnectionCheckBroadcastReceiver extends BroadcastReceiver {

    private Object lock = new Object();
    private int connectionState = -1;
    private int previousState = -1;

    private Context context;
    private PreferenceStore settings = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        BluetoothHelper.writeDebugLog(context, "ConnectionCheckBroadcastReceiver.onReceive");

        BluetoothAdapter ourAdapter = BluetoothHelper.getBluetoothAdapter(this.context);
        // With Bluetooth off there is nothing to check, so the service is not started.
        if (!ourAdapter.isEnabled()) {
            BluetoothHelper.writeDebugLog(context, "ConnectionCheckBroadcastReceiver.onReceive - Bluetooth is not enabled");
            return;
        }

        // While a disable delay is pending the check is skipped. A new connection cancels that
        // delay in BluetoothBroadcastReceiver, and checks then run again.
        if (TimeoutManager.isDisableDelayRunning(this.context)) {
            BluetoothHelper.writeDebugLog(context, "ConnectionCheckBroadcastReceiver.onReceive - Disable delay timeout is running");
            return;
        }

        Intent checkServiceIntent = new Intent(context, ConnectionCheckService.class);
        // Each broadcast that passes both guards starts the service once.
        context.startService(checkServiceIntent);
    }
}
