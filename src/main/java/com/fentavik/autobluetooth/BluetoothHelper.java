/*
 * Static helpers shared by the app's receivers, services and settings screens. They read device
 * state (screen, headset, airplane mode, ringer, charging, call), pass log text to user and debug
 * log handlers that preferences switch on or off, set or cancel a wake-up alarm for
 * TimerBroadcastReceiver, auto-answer a ringing call from a chosen headset, switch Bluetooth on
 * long enough to save the paired device list, and start or stop background services by preference.
 * Settings are read through a new PreferenceStore on each call, keyed by resource strings. State
 * shared across calls is the two log handlers built on first use, the alarm request code and the
 * bluetoothBusy flag. Several methods sleep, blocking their calling thread for up to ten seconds
 * per wait.
 */
package com.fentavik.autobluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.fentavik.autobluetooth.activity.AcceptCallActivity;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.logging.DebugLogHandler;
import com.fentavik.autobluetooth.logging.UserLogHandler;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.providers.WidgetProvider;
import com.fentavik.autobluetooth.receivers.TimerBroadcastReceiver;
import com.fentavik.autobluetooth.services.ActivityRecognitionService;
import com.fentavik.autobluetooth.services.ScreenOffService;
import com.fentavik.autobluetooth.services.WifiDirectService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class BluetoothHelper {
    /**
     * Created on first use by writeDebugLog and reused after that; each debug line is posted to it
     * as a Message whose Bundle holds the text under TEXT.
     */
    public static DebugLogHandler debugLogHandler;
    /**
     * Created on first use by writeUserLog with the caller's context; later calls hand it the
     * newest context through updateContext before posting.
     */
    public static UserLogHandler userLogHandler;
    /**
     * Request code that makes scheduleTimer and cancelTimer build the same PendingIntent; it must
     * stay the same between setting and cancelling the alarm, or the cancel would address a
     * different alarm.
     */
    public static int timerRequestCode = 203;
    /**
     * Raised for the whole of enableBluetoothAndSyncDevices and cleared in its finally block, so
     * it drops back to false even on an early return or an exception.
     */
    public static boolean bluetoothBusy = false;

    /**
     * Returns null on a device with no Bluetooth hardware, so callers must check before use. On
     * API 18 and up the adapter comes from BluetoothManager; below that it comes from the static
     * default.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothAdapter mBluetoothAdapter;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager mBluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }


    /**
     * Negates isScreenOn below Lollipop and isInteractive from Lollipop on, where isInteractive
     * replaces the deprecated call.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOff(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOff;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            //noinspection deprecation
            isScreenOff = !powerManager.isScreenOn();
        else
            isScreenOff = !powerManager.isInteractive();
        return isScreenOff;
    }

    /**
     * A stored headset flag of true wins outright. Only when it is false is AudioManager asked
     * whether A2DP or SCO audio is routed to Bluetooth, and a hit from that check is written to
     * the debug log. Any exception gives false.
     */
    public static boolean isHeadsetConnected(Context context) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore();
            boolean isHeadsetConnected = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_bt_headset_connected), false);
            if (!isHeadsetConnected) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                isHeadsetConnected = (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn());
                if (isHeadsetConnected)
                    BluetoothHelper.writeDebugLog(context, "IsHeadsetConnected AD2P=" + audioManager.isBluetoothA2dpOn() + ",SCO=" + audioManager.isBluetoothScoOn());
            }
            return isHeadsetConnected;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reads only the stored wearable flag; it gives false when the flag is unset or when reading
     * throws.
     */
    public static boolean isWearableConnected(Context context) {
        try {
            PreferenceStore preferenceStore = new PreferenceStore();
            return preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_bt_wearable_connected), false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Any non-zero setting value counts as on; the default 0 and any exception both give false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

            } else {
                return Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only RINGER_MODE_SILENT counts, so the vibrate and normal ringer modes, and any failure
     * reading the mode, return false.
     */
    public static boolean isSilentMode(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Targets AutoBluetooth/log.txt under external storage. File.delete returns false instead of
     * throwing when the file is absent, so a missing log is a no-op.
     */
    public synchronized static void deleteLogFile(Context context) {
        String filepath = "AutoBluetooth";
        String filename = "log.txt";
        File path = new File(Environment.getExternalStorageDirectory(), filepath);
        File file = new File(path, filename);
        file.delete();
    }

    /**
     * Logging is on unless the user log preference is explicitly false. The text travels in a
     * Message Bundle under TEXT, so the handler does the actual writing. Any failure here,
     * including building the handler, goes to writeDebugLog, which takes the same class lock
     * again; Java locks are reentrant, so this does not deadlock.
     */
    public synchronized static void writeUserLog(Context context, String text) {

        try {

            PreferenceStore preferenceStore = new PreferenceStore();
            if (preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_user_log), true)) {
                if (userLogHandler == null)
                    userLogHandler = new UserLogHandler(context);
                else
                    userLogHandler.updateContext(context);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("TEXT", text);
                msg.setData(b);
                userLogHandler.sendMessage(msg);
            }
        } catch (Exception ex) {
            writeDebugLog(context, ex.getMessage());
        }
    }

    /**
     * Only prunes old log entries; deleteAllLogs removes all of them. Failures go to the debug
     * log.
     */
    public synchronized static void deleteOldLogs(Context context) {
        try {
            LogDatasource datasource = LogDatasource.getInstance(context);
            datasource.deleteOldLogs();
        } catch (Exception ex) {
            writeDebugLog(context, ex.getMessage());
        }
    }

    /**
     * Holds the same class lock as the log writers, so it never runs while another thread is
     * posting through writeUserLog or writeDebugLog, although the handlers process posted messages
     * later.
     */
    public synchronized static void deleteAllLogs(Context context) {
        try {
            LogDatasource datasource = LogDatasource.getInstance(context);
            datasource.deleteAllLogs();
        } catch (Exception ex) {
            writeDebugLog(context, ex.getMessage());
        }
    }

    /**
     * Off by default: nothing is posted unless the debug log preference is true. Unlike
     * writeUserLog it has no try/catch, so a failing preference read or send reaches the caller.
     */
    public synchronized static void writeDebugLog(Context context, String text) {
        PreferenceStore preferenceStore = new PreferenceStore();
        if (preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_debug_log), false)) {
            if (debugLogHandler == null)
                debugLogHandler = new DebugLogHandler();
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putString("TEXT", text);
            msg.setData(b);
            debugLogHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the alarm only when the disable type is LOST and the timer is positive. Any other type,
     * or a timer of 0, cancels any pending alarm instead.
     */
    public static void scheduleDisableTimer(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore();
        String disableType = preferenceStore.getString(context, context.getResources().getString(R.string.pref_disable_type), "CALL");
        int timerSeconds = preferenceStore.getInt(context, context.getResources().getString(R.string.pref_timer), 0);
        int bluetoothTimeout = preferenceStore.getInt(context, context.getResources().getString(R.string.pref_blueooth_timeout), 0);
        // The delay seconds are added only while the delay is on
        boolean disableDelayEnabled = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_disable_delay_enabled), true);
        int disableDelaySeconds = preferenceStore.getInt(context, context.getResources().getString(R.string.pref_disable_delay_seconds), 20);
        // The timer preference is multiplied by 60, while the Bluetooth timeout and the delay are
        // added as seconds. For example, timer 5, timeout 10 and the delay enabled at its default
        // of 20 give 300 + 10 + 20 = 330 seconds.
        if (disableType.equalsIgnoreCase("LOST") && timerSeconds > 0)
            scheduleTimer(context, (timerSeconds * 60) + bluetoothTimeout + (disableDelayEnabled ? disableDelaySeconds : 0));
        else
            cancelTimer(context);
    }

    /**
     * FLAG_CANCEL_CURRENT drops any existing PendingIntent for this request code, so a new
     * schedule replaces the earlier alarm rather than adding a second one. The trigger time is the
     * wall clock now plus seconds, and RTC_WAKEUP makes it fire even while the device sleeps.
     */
    @SuppressLint("NewApi")
    private static void scheduleTimer(Context context, int seconds) {
        Log.d("bluetoothTimer", "Seconds " + seconds);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent bluetoothIntent = new Intent(context, TimerBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context, timerRequestCode, bluetoothIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);
        // From KitKat on, set may be deferred and batched by the system, so setExact is used there
        // to keep the firing time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Rebuilds a PendingIntent with the same request code and receiver intent. Flags play no part
     * in matching, so it refers to the one scheduleTimer set. FLAG_UPDATE_CURRENT creates one when
     * none exists, so cancelling with nothing scheduled does not fail.
     */
    public static void cancelTimer(Context context) {
        Log.d("bluetoothTimerCancel", "Cancelling timer");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent bluetoothIntent = new Intent(context, TimerBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context, timerRequestCode, bluetoothIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the PendingIntent itself as well as the alarm means no holder of that
        // PendingIntent can send it afterwards.
        pendingIntent.cancel();
        manager.cancel(pendingIntent);
    }

    /**
     * Looks up every widget id currently bound to WidgetProvider and broadcasts
     * ACTION_APPWIDGET_UPDATE with them, so all instances refresh together.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int[] appWidgetIds) {
        Log.d("FriendsWidgetProvider", "UpdateWidget");
        Intent updateIntent = new Intent(context, WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
        context.sendBroadcast(updateIntent);
    }

    /**
     * Only MODE_IN_CALL counts; a ringing phone or VoIP communication mode gives false.
     * autoAnswerCall uses this to skip a call that is already active.
     */
    public static boolean isInCall(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Answers only when all of these hold: the stored headset flag is true; the stored connected
     * address is non-empty and appears in the answer list (case is ignored); Do Not Disturb reads
     * as off; and after the optional delay the phone is still ringing and not already in a call.
     * Each failed check returns silently. The delay sleeps on the caller's thread.
     */
    @SuppressLint("NewApi")
    public static void autoAnswerCall(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore();
        boolean isHeadsetConnected = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_bt_headset_connected), false);

        int answerDelay = preferenceStore.getInt(context, context.getResources().getString(R.string.pref_auto_answer_delay), 0);


        if (isHeadsetConnected) {
            // The answer list is stored as one string joined by the separator. An empty stored
            // value splits into one empty entry, not zero entries, so the length check passes and
            // the match loop then finds no non-empty address.
            String[] listOfAddressesSelected = preferenceStore.getString(context, "bluetooth_mac_answer", "").split("OV=I=XseparatorX=I=VO");
            if (listOfAddressesSelected == null || listOfAddressesSelected.length == 0)
                return;

            String connectedDeviceAddress = preferenceStore.getString(context, context.getResources().getString(R.string.pref_bt_headset_connected_device_address), "");

            if (TextUtils.isEmpty(connectedDeviceAddress))
                return;
            boolean found = false;

            // Do not answer while Do Not Disturb is active
            try {
                // A zen_mode of 0 means off; any other value returns. Reading it without a default
                // throws when the setting is absent, and the empty catch then carries on as if it
                // were off.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int zenMode = Settings.Global.getInt(
                            context.getContentResolver(), "zen_mode");
                    if (zenMode != 0) {
                        return;
                    }
                }
            } catch (Exception ex) {
            }

            for (int i = 0; i < listOfAddressesSelected.length; i++) {
                if (listOfAddressesSelected[i].equalsIgnoreCase(connectedDeviceAddress)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return;

            // The delay preference is in seconds, so a value of 3 sleeps 3000 ms.
            if (answerDelay > 0) {
                try {
                    Thread.sleep(answerDelay * 1000);
                } catch (Exception ex) {
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Checked again after the delay, because the call may have been answered or ended
            // during the wait.
            if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING || isInCall(context))
                return;
            // From Lollipop on, answering is handed to AcceptCallActivity in a fresh task kept out
            // of recents, and the reflection path below is never tried.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_attempt_auto_answer_call_lollipop));
                Intent intent = new Intent(context, AcceptCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                return;
            }

            try {
                BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_attempt_auto_answer_call));
                writeDebugLog(context, "Attempting to auto answer call using telephony service");

                // Answer through the hidden ITelephony interface via reflection
                Method getITelephonyClassMethod = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
                // setAccessible is needed because getITelephony is not public. Any failure in this
                // chain, including a missing method, drops to the headset-button fallback in the
                // catch.
                getITelephonyClassMethod.setAccessible(true);
                Object telephonyObject = getITelephonyClassMethod.invoke(tm);
                Class telephonyClassObject = Class.forName(telephonyObject.getClass().getName());

                // The ringer is silenced first, then answerRingingCall is invoked on the same
                // telephony object.
                Method silenceRingingMethod = telephonyClassObject.getDeclaredMethod("silenceRinger");
                silenceRingingMethod.setAccessible(true);
                silenceRingingMethod.invoke(telephonyObject);

                Method receiveCallMethod = telephonyClassObject.getDeclaredMethod("answerRingingCall");
                receiveCallMethod.setAccessible(true);
                receiveCallMethod.invoke(telephonyObject);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("AutoAnswer", "Error trying to answer using telephony service.  Falling back to headset.");
                BluetoothHelper.writeDebugLog(context, "Error trying to answer using telephony service.  Falling back to headset.");
                //Simulate a press of the headset button to accept an incoming call
                try {
                    // Down first, then up, so receivers see one full press. Only receivers holding
                    // CALL_PRIVILEGED get these broadcasts.
                    Intent headSetButtonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                    headSetButtonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
                    context.sendOrderedBroadcast(headSetButtonDownIntent, "android.permission.CALL_PRIVILEGED");

                    Intent headSetButtonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    headSetButtonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
                    context.sendOrderedBroadcast(headSetButtonUpIntent, "android.permission.CALL_PRIVILEGED");
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent; with a null receiver nothing is registered
     * and only the last value is returned. Either a CHARGING status or an AC or USB plug counts,
     * so a full battery on AC still returns true. A missing extra defaults to -1 and matches none
     * of them.
     */
    public static boolean isCharging(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Are we charging / charged?
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // How are we charging?
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        return acCharge || usbCharge || isCharging;
    }


    /**
     * Returns true when Bluetooth reached the needed states and the paired list was saved, and
     * false when any 10-second wait (50 polls of 200 ms) runs out. With no adapter it sleeps 2 s
     * and returns true without saving anything. If Bluetooth was off, it is switched on only long
     * enough to read the bonded devices and then switched off again, so the user's on/off state is
     * kept.
     */
    public static boolean enableBluetoothAndSyncDevices(Context context) {
        try {
            bluetoothBusy = true;
            PreferenceStore preferenceStore = new PreferenceStore();
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }
                return true;
            }
            // True when Bluetooth is switched on here and has to be switched off again afterwards
            boolean switchBluetoothState;
            int timeout = 0;
            //Switch Bluetooth on if it is off or turning off
            switch (bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_OFF:
                    bluetoothAdapter.enable();
                    switchBluetoothState = true;
                    break;
                // Waits for the adapter to finish turning off before enabling it, and returns
                // false if it is still not OFF after 10 seconds.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    for (timeout = 0; bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF && timeout < 50; timeout++) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    if (timeout < 50) {
                        bluetoothAdapter.enable();
                        switchBluetoothState = true;
                    } else
                        return false;
                    break;
                // ON or TURNING_ON is left as found; the loop below waits for ON.
                default:
                    switchBluetoothState = false;
            }
            //Max 10 seconds
            for (timeout = 0; bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && timeout < 50; timeout++) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
            // A timeout here returns false before anything is saved, and if this method enabled
            // Bluetooth it is not switched back off.
            if (timeout >= 50)
                return false;
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            int i = 0;
            String deviceList = "";
            String addressList = "";
            // Names and addresses are appended in the same iteration, so entry n of each joined
            // list describes the same device. No separator precedes the first entry, and with no
            // bonded devices both lists are empty strings.
            for (BluetoothDevice device : pairedDevices) {
                deviceList = deviceList + (i == 0 ? "" : "OV=I=XseparatorX=I=VO") + device.getName();
                addressList = addressList + (i == 0 ? "" : "OV=I=XseparatorX=I=VO") + device.getAddress();
                i++;
            }
            preferenceStore.setString(context, "BLUETOOTH_DEVICE_NAMES", deviceList);
            preferenceStore.setString(context, "BLUETOOTH_DEVICE_ADDRESSES", addressList);
            // The off state is restored only when this method switched Bluetooth on. In the
            // TURNING_ON case it waits for ON before disabling; other states are not disabled
            // here, and the final loop waits up to 10 s for OFF.
            if (switchBluetoothState) {
                switch (bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        for (timeout = 0; bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON && timeout < 50; timeout++) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                        }
                        if (timeout >= 50)
                            return false;
                        else
                            bluetoothAdapter.disable();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothAdapter.disable();
                        break;
                }

                for (timeout = 0; bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF && timeout < 50; timeout++) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }
                }
                if (timeout >= 50)
                    return false;
            }

            return true;
        } finally {
            bluetoothBusy = false;
        }
    }

    /**
     * Starts WifiDirectService only when the Miracast preference is on and no running service has
     * its class name. When the preference is off, nothing is started or stopped here.
     */
    public static void startWifiDirectService(Context context) {
        writeDebugLog(context, "StartWiFiDirectService");
        PreferenceStore preferenceStore = new PreferenceStore();
        boolean isMiracastEnabled = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_miracast), false);
        if (isMiracastEnabled) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean found = false;
            // getRunningServices with Integer.MAX_VALUE lists every running service visible to the
            // app, and the match is on the full class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WifiDirectService.class.getName().equals(service.service.getClassName())) {
                    writeDebugLog(context, "WifiDirectService is running");
                    found = true;
                    break;
                }
            }
            if (!found)
                context.startService(new Intent(context, WifiDirectService.class));
        }
    }

    /**
     * Same check-then-start pattern for ScreenOffService, controlled by the wearable screen-off
     * preference.
     */
    public static void startScreenOffService(Context context) {
        writeDebugLog(context, "StartScreenOffService");
        PreferenceStore preferenceStore = new PreferenceStore();
        boolean isWearableScreenOffEnabled = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_android_wear_screen_off), false);
        if (isWearableScreenOffEnabled) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean found = false;
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ScreenOffService.class.getName().equals(service.service.getClassName())) {
                    writeDebugLog(context, "StartScreenOffService is running");
                    found = true;
                    break;
                }
            }
            if (!found)
                context.startService(new Intent(context, ScreenOffService.class));
        }
    }

    /**
     * Same check-then-start pattern for ActivityRecognitionService, controlled by the in-car
     * preference.
     */
    public static void startActivityRecognitionService(Context context) {
        writeDebugLog(context, "StartActivityRecognitionService");
        PreferenceStore preferenceStore = new PreferenceStore();
        boolean isActivityRecognitionEnabled = preferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_in_car), false);
        if (isActivityRecognitionEnabled) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean found = false;
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ActivityRecognitionService.class.getName().equals(service.service.getClassName())) {
                    writeDebugLog(context, "ActivityRecognitionService is running");
                    found = true;
                    break;
                }
            }
            if (!found)
                context.startService(new Intent(context, ActivityRecognitionService.class));
        }
    }

    /**
     * Only writes a debug line; it starts nothing.
     */
    public static void logNotificationListenerStart(Context context) {
        writeDebugLog(context, "StartNotifcationListenerService");
    }

    /**
     * Stops WifiDirectService only if a running instance is listed, whatever the preference says,
     * so it can be called whether or not the service was started.
     */
    public static void stopWifiDirectService(Context context) {
        writeDebugLog(context, "StopWiFiDirectService");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WifiDirectService.class.getName().equals(service.service.getClassName())) {
                writeDebugLog(context, "WifiDirectService is running");
                found = true;
                break;
            }
        }
        if (found)
            context.stopService(new Intent(context, WifiDirectService.class));
    }


    /**
     * Same check-then-stop pattern for ScreenOffService.
     */
    public static void stopScreenOffService(Context context) {
        writeDebugLog(context, "StopScreenOffService");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ScreenOffService.class.getName().equals(service.service.getClassName())) {
                writeDebugLog(context, "ScreenOffService is running");
                found = true;
                break;
            }
        }
        if (found)
            context.stopService(new Intent(context, ScreenOffService.class));
    }

    /**
     * Same check-then-stop pattern for ActivityRecognitionService.
     */
    public static void stopActivityRecognitionService(Context context) {
        writeDebugLog(context, "StopActivityRecognitionService");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ActivityRecognitionService.class.getName().equals(service.service.getClassName())) {
                writeDebugLog(context, "ActivityRecognitionService is running");
                found = true;
                break;
            }
        }
        if (found)
            context.stopService(new Intent(context, ActivityRecognitionService.class));
    }

    /**
     * The secure setting holds the enabled listener components flattened into one string. A
     * substring test for this package name decides the result, and a null setting gives false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        final String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        String pkgName = context.getPackageName();
        return (flat != null && flat.contains(pkgName));
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot dismiss it. The Close
     * button's listener dismisses it and then opens the notification listener settings screen.
     */
    public static void showNotificationAccessDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setTitle("Notification Access");
        dialog.setMessage("Auto Bluetooth requires access to your notifications for the Android Wear setting.\r\nThe following screen will allow you to grant access. If this is not done then this option will not work.");
        dialog.setInverseBackgroundForced(true);
        dialog.setPositiveButton("Close", new NotificationAccessDialogListener(context));
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Any exception from starting the settings activity, such as no activity handling the action,
     * is swallowed, and nothing opens.
     */
    public static void openNotificationListenerSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }
}
