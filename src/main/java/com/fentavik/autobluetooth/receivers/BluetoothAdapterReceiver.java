/*
 * Clears the stored record of connected Bluetooth devices when the adapter is switched off. On
 * ACTION_STATE_CHANGED with STATE_OFF it checks that the adapter really is disabled. It then
 * resets the headset and wearable flags and addresses that BluetoothBroadcastReceiver sets on
 * connection, plus the auto-enabled flag.
 */
package com.fentavik.autobluetooth.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;

public class BluetoothAdapterReceiver extends BroadcastReceiver {

    private PreferenceStore settings;
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(context, "BluetoothAdapterReceiver.OnReceive");
        this.context = context;
        this.intent = intent;

        if (settings == null) {
            settings = new PreferenceStore();
        }

        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra yields -1, which matches no state, so the broadcast is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_OFF) {

                BluetoothAdapter ourAdapter = BluetoothHelper.getBluetoothAdapter(this.context);
                // The adapter is asked again rather than relying on the broadcast alone. If it
                // reports enabled by now, the stored state is left untouched.
                if (!ourAdapter.isEnabled()) {
                    BluetoothHelper.writeDebugLog(context, "BluetoothAdapterReceiver.OnReceive - Adapter OFF");
                    settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected), false);
                    settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected), false);
                    settings.setBoolean(this.context, this.context.getResources().getString(R.string.pref_auto_enabled), false);
                    // Addresses are reset to the empty string, the same value the disconnect path
                    // in BluetoothBroadcastReceiver writes.
                    settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_headset_connected_device_address), "");
                    settings.setString(this.context, this.context.getResources().getString(R.string.pref_bt_wearable_connected_device_address), "");
                }
            }
        }
    }
}
