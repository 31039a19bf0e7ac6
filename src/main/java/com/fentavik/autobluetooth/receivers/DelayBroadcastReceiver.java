/*
 * Turns a disable-delay broadcast into a start of BluetoothDisableService, passing on the reason
 * Bluetooth is being disabled.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.DisableReason;

public class DelayBroadcastReceiver extends BroadcastReceiver {

    /**
     * The same key is read from the incoming extras and written to the service intent, so senders
     * and the service must use this exact string.
     */
    private static final String DISABLE_REASON_CODE = "DISABLE_REASON_CODE";

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Falls back to UNKNOWN when the broadcast has no extras or lacks the key.
        String reasonCode = DisableReason.UNKNOWN.toString();

        // ***** Extract the reason code ******
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(DISABLE_REASON_CODE)) {
                reasonCode = extras.getString(DISABLE_REASON_CODE);
            }
        }

        // ***** Disable ******
        BluetoothHelper.writeDebugLog(context, "DelayBroadcastReceiver.onReceive - Bluetooth delay received, disabling bluetooth");
        Intent bluetoothServiceIntent = new Intent(this.context, BluetoothDisableService.class);
        bluetoothServiceIntent.putExtra(DISABLE_REASON_CODE, reasonCode);
        // The receiver disables nothing itself; it only forwards the reason.
        this.context.startService(bluetoothServiceIntent);
    }
}
