/*
 * Schedules and cancels the app's AlarmManager alarms: one-shot RTC_WAKEUP alarms for the timeout,
 * wearable and delay receivers, and a repeating connection check. It also offers small helpers
 * that start the disable service and read device class and call state. Each alarm is told apart
 * only by its receiver class, because all of them use request code 0. schedule, cancel and
 * isRunning all build their PendingIntent through the same helper, so a later lookup finds the one
 * that was scheduled. Starting an alarm that is already pending replaces it, so each receiver has
 * at most one pending alarm.
 */
package com.fentavik.autobluetooth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.receivers.ConnectionCheckBroadcastReceiver;
import com.fentavik.autobluetooth.receivers.DelayBroadcastReceiver;
import com.fentavik.autobluetooth.receivers.TimeoutBroadcastReceiver;
import com.fentavik.autobluetooth.receivers.WearableConnectionTimeBroadcastReceiver;
import com.fentavik.autobluetooth.receivers.WearableTimeoutBroadcastReceiver;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.DisableReason;

/**
 * The alarms that end in the timeout, delay and connection check receivers. An alarm counts as
 * running while its PendingIntent exists; cancelling removes both the alarm and the PendingIntent.
 * The one-shot alarms use FLAG_ONE_SHOT, so a fired alarm no longer counts as running.
 */
public class TimeoutManager {
    /**
     * Extra key shared by the delay alarm's intent and the disable service's intent. Its value is
     * the DisableReason constant's name, for example CALL_ENDED.
     */
    private static final String DISABLE_REASON_CODE = "DISABLE_REASON_CODE";

    // ***** Connection timeout ******
    public static void startTimeout(Context context, int seconds) {
        // Starting again while a timeout is running moves its deadline to now plus the given
        // seconds.
        schedule(context, new Intent(context, TimeoutBroadcastReceiver.class), seconds);
    }

    public static void cancelTimeout(Context context) {
        cancel(context, TimeoutBroadcastReceiver.class);
    }

    public static boolean isTimeoutRunning(Context context) {
        return isRunning(context, TimeoutBroadcastReceiver.class);
    }

    // ***** Wearable timeout ******
    public static void startWearableTimeout(Context context, int seconds) {
        schedule(context, new Intent(context, WearableTimeoutBroadcastReceiver.class), seconds);
    }

    public static void cancelWearableTimeout(Context context) {
        cancel(context, WearableTimeoutBroadcastReceiver.class);
    }

    public static boolean isWearableTimeoutRunning(Context context) {
        return isRunning(context, WearableTimeoutBroadcastReceiver.class);
    }

    /**
     * Cancels the connection timeout and the wearable timeout.
     */
    public static void cancelTimeouts(Context context) {
        cancelTimeout(context);
        cancelWearableTimeout(context);
    }

    // ***** Wearable connection time ******
    public static void startWearableConnectionTime(Context context, int seconds) {
        schedule(context, new Intent(context, WearableConnectionTimeBroadcastReceiver.class), seconds);
    }

    public static void cancelWearableConnectionTime(Context context) {
        cancel(context, WearableConnectionTimeBroadcastReceiver.class);
    }

    // ***** Disable delay ******
    /**
     * Disables after the delay seconds (default 20) while the delay is enabled (default true),
     * else at once.
     */
    public static void startDisableDelay(Context context, DisableReason reason) {
        PreferenceStore prefs = new PreferenceStore();
        // Unset settings give the delay on and 20 seconds. The seconds are stored as a string and
        // parsed by getInt.
        if (prefs.getBoolean(context, context.getResources().getString(R.string.pref_disable_delay_enabled), true)) {
            Intent intent = new Intent(context, DelayBroadcastReceiver.class);
            // The reason travels on the alarm's intent. cancel and isRunning still find this
            // alarm, because PendingIntent matching ignores extras.
            intent.putExtra(DISABLE_REASON_CODE, reason.name());
            schedule(context, intent, prefs.getInt(context, context.getResources().getString(R.string.pref_disable_delay_seconds), 20));
        } else {
            // With the delay turned off, the disable service starts at once with the same reason.
            disableBluetooth(context, reason);
        }
    }

    public static void cancelDisableDelay(Context context) {
        cancel(context, DelayBroadcastReceiver.class);
    }

    public static boolean isDisableDelayRunning(Context context) {
        return isRunning(context, DelayBroadcastReceiver.class);
    }

    // ***** Connection check ******
    public static void scheduleConnectionCheck(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses FLAG_UPDATE_CURRENT without FLAG_ONE_SHOT, so the PendingIntent survives each
        // firing and the repeat keeps going. Calling this again replaces the existing schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ConnectionCheckBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The first check comes 15 minutes from now and then roughly every 15 minutes; the system
        // may shift inexact alarms to batch them.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    public static void disableBluetooth(Context context, DisableReason reason) {
        Intent intent = new Intent(context, BluetoothDisableService.class);
        intent.putExtra(DISABLE_REASON_CODE, reason.name());
        // The reason is passed by name, for example CALL_ENDED, and CallsPowerTest reads it back
        // under DISABLE_REASON_CODE.
        context.startService(intent);
    }

    // ***** Devices and calls ******
    /**
     * 0 when the device reports no class.
     */
    public static int getDeviceClass(BluetoothAdapter adapter, BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // A device with no reported class gives 0 for both values, so describeDeviceClass then
        // shows (class=0, major=0).
        return bluetoothClass == null ? 0 : bluetoothClass.getDeviceClass();
    }

    public static int getMajorDeviceClass(BluetoothAdapter adapter, BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        return bluetoothClass == null ? 0 : bluetoothClass.getMajorDeviceClass();
    }

    public static String describeDeviceClass(BluetoothAdapter adapter, BluetoothDevice device) {
        return "(class=" + getDeviceClass(adapter, device) + ", major=" + getMajorDeviceClass(adapter, device) + ")";
    }

    /**
     * The wearable-connected flag.
     */
    public static boolean isOtherDeviceConnected(Context context) {
        return BluetoothHelper.isWearableConnected(context);
    }

    /**
     * A VoIP or chat call, which isInCall does not see.
     */
    public static boolean isOtherCallActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_COMMUNICATION counts; MODE_IN_CALL gives false here.
        return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    // ***** Alarm helpers ******
    private static PendingIntent pendingIntent(Context context, Intent intent, int flags) {
        // Every alarm shares request code 0 and FLAG_ONE_SHOT, and the receiver class in the
        // intent keeps them apart. The extra flags choose between create-or-update and lookup
        // only.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | flags);
    }

    private static void schedule(Context context, Intent intent, int seconds) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = pendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The long literal keeps the multiplication from overflowing int; for example, 20 seconds
        // gives now plus 20000 ms of wall-clock time.
        long triggerAt = System.currentTimeMillis() + seconds * 1000L;
        // From API 19, set() may be deferred, so setExact keeps the deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        else
            manager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
    }

    private static void cancel(Context context, Class<?> receiver) {
        // FLAG_NO_CREATE returns null when nothing is pending, so cancelling an idle alarm does
        // nothing.
        PendingIntent pendingIntent = pendingIntent(context, new Intent(context, receiver), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Both steps are needed. The AlarmManager cancel drops the schedule, and
            // PendingIntent.cancel removes the token so that isRunning turns false.
            manager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static boolean isRunning(Context context, Class<?> receiver) {
        // A non-null lookup means the alarm was scheduled and has not yet fired or been cancelled.
        return pendingIntent(context, new Intent(context, receiver), PendingIntent.FLAG_NO_CREATE) != null;
    }
}
