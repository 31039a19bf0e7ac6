/*
 * Restores the app's background work after the device boots. It shows the sticky notification when
 * enabled and schedules the disable timer. It starts Bluetooth if the phone is already charging,
 * and finally calls the three BluetoothHelper start routines.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.actions.NotificationHelper;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private Context context;
    private Intent intent;
    private PreferenceStore settings;

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Log.d(">>>> onReceive", "");
        this.context = context;
        this.intent = receivedIntent;

        if (settings == null) {
            settings = new PreferenceStore();
        }

        // Only the notification below checks this flag. The timer, charging and service steps run
        // whether the app is enabled or not.
        boolean enabled = settings.getBoolean(this.context, this.context.getString(R.string.pref_application_enabled), true);
        // Off unless set, as in BatteryChangeReceiver.
        boolean onCharging = settings.getBoolean(this.context, this.context.getString(R.string.pref_charging), false);
        // isSticky is always true when passed below, since the notification is shown only when it
        // is set.
        boolean isSticky = settings.getBoolean(this.context, this.context.getResources().getString(R.string.pref_sticky_notifications), false);

        // Notification
        if (enabled && isSticky) {
            NotificationHelper.showNotification(this.context, this.context.getResources().getString(R.string.app_name), this.context.getResources().getString(R.string.notification_app_running), isSticky);
        }

        // Disable timer
        BluetoothHelper.scheduleDisableTimer(context);

        // For charging
        if (onCharging && BluetoothHelper.isCharging(context)) {
            // Covers a charger that is already attached at boot, using the same charging extra as
            // BatteryChangeReceiver.
            BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_phone_power_connected_on_boot));
            Intent intent = new Intent(context, BluetoothEnableService.class);
            intent.putExtra("INTENT_BT_FLAG_CHARGING", true);
            context.startService(intent);
        }

        BluetoothHelper.startWifiDirectService(context);
        BluetoothHelper.logNotificationListenerStart(context);
        BluetoothHelper.startScreenOffService(context);
    }
}
