/*
 * On a screen-off broadcast, starts BluetoothEnableService with the notification flag, but only
 * once per armed request. Both the Android Wear screen-off preference and the SYNC_WHEN_SCREEN_OFF
 * flag must be set, and the flag is cleared before the service starts.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;

public class ScreenOffBroadcastReceiver extends BroadcastReceiver {

    private static final String SYNC_ON_SCREEN_OFF_KEY = "SYNC_WHEN_SCREEN_OFF";

    private Context context;
    private PreferenceStore settings = null;

    /**
     * It has no no-argument constructor, so it must be created and registered in code rather than
     * by the system from the manifest. Preferences are read through this stored context.
     */
    public ScreenOffBroadcastReceiver(Context context) {
        super();

        this.context = context;
        settings = new PreferenceStore();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(context, "ScreenOffBroadcastReceiver.onReceive");

        if (settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_android_wear_screen_off), false)
            && settings.getBoolean(this.context, SYNC_ON_SCREEN_OFF_KEY, false)
        ) {
            // Clearing the flag first means later screen-off events do not start the service again
            // until the flag is set elsewhere.
            settings.setBoolean(context, SYNC_ON_SCREEN_OFF_KEY, false);

            BluetoothHelper.writeDebugLog(context, "ScreenOffBroadcastReceiver.onReceive - Enabling Bluetooth");
            BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_screen_off));
            Intent bluetoothServiceIntent = new Intent(context, BluetoothEnableService.class);
            bluetoothServiceIntent.putExtra("INTENT_BT_FLAG_NOTIFICATION", true);
            context.startService(bluetoothServiceIntent);
        }
    }
}
