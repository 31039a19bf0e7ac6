/*
 * Reacts to the phone being plugged in or unplugged, but only while both the application-enabled
 * and charging preferences are on. Plugging in starts BluetoothEnableService with a charging flag.
 * Unplugging starts a disable delay tagged POWER_UNPLUGGED through TimeoutManager.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.DisableReason;

public class BatteryChangeReceiver extends BroadcastReceiver {

    private PreferenceStore settings;
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(context, "BatteryChangeReceiver.OnReceive");
        this.context = context;
        this.intent = intent;

        if (settings == null) {
            settings = new PreferenceStore();
        }

        // Load application pref states
        boolean enabled = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_application_enabled), true);
        // Charging defaults to off, so power events do nothing until the user turns it on.
        boolean chargingEnabled = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_charging), false);

        if (enabled && chargingEnabled) {

            String action = intent.getAction();

            // The literal action strings are compared ignoring case. An intent with any other
            // action falls through both checks and does nothing.
            if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED")) {
                BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_phone_power_connected));
                Intent serviceIntent = new Intent(context, BluetoothEnableService.class);
                // BootBroadcastReceiver sends the same extra, so the service sees a charger
                // present at boot the same way as a fresh plug-in.
                serviceIntent.putExtra("INTENT_BT_FLAG_CHARGING", true);
                context.startService(serviceIntent);
            }

            if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_phone_power_disconnected));
                TimeoutManager.startDisableDelay(context, DisableReason.POWER_UNPLUGGED);
            }
        }
    }
}
