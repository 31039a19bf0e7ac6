/*
 * Drives the app end to end under Robolectric. Tests send the system broadcasts the receivers
 * listen for, run the services those receivers start, and check Bluetooth state, scheduled alarms,
 * notifications and the user log. Each test takes started services from getNextStartedService and
 * passes them to run, which waits for the services' worker threads and drains the main looper
 * where the log handlers write. Preferences are written with set as key/value pairs, and alarms
 * are checked and fired through alarm and fire.
 */
package com.fentavik.autobluetooth;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fentavik.autobluetooth.activity.AcceptCallActivity;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.receivers.PhoneStateReceiver;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.BluetoothEnableService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls, charger, boot, the periodic timer and auto answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsPowerTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // PhoneStateReceiver keeps these times in statics that outlive a test. Zeroing them stops
        // the debounce from an earlier test from swallowing this test's broadcasts.
        for (String f : new String[]{"lastOutgoingCallTime", "lastIdleTime", "lastRingingTime"})
            TestSupport.setStatic(PhoneStateReceiver.class, f, 0L);
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothHelper.getBluetoothAdapter(app);
        // Every test starts with Bluetooth off and the charger unplugged, the sticky plugged value
        // being 0.
        adapter.disable();
        battery(0);
    }

    @Test
    public void outgoingCallEnablesAndIdleDisablesAfterDelay() throws Exception {
        set("pref_outgoing_call", true, "pref_show_notifications", true);
        // Sent as an ordered broadcast, and idleMain lets the receiver run before the started
        // service is read.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"), null);
        TestSupport.idleMain();
        Intent enable = shadowOf(app).getNextStartedService();
        assertTrue(enable.getBooleanExtra("INTENT_BT_FLAG_OUTGOING", false));
        // run executes the started enable service synchronously.
        run(enable);
        assertTrue(adapter.isEnabled());
        logged("Outgoing call", "Bluetooth enabled");
        // Notification 101 carries the reason text while pref_show_notifications is on.
        assertEquals("Outgoing call", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101)).getContentText());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // A call that ends with no delay setting gives the default 20 s disable delay.
        ScheduledAlarm delay = alarm("DelayBroadcastReceiver", 20);
        // Firing delivers DelayBroadcastReceiver, which starts the disable service with the reason
        // carried on the alarm.
        fire(delay);
        Intent disable = shadowOf(app).getNextStartedService();
        assertEquals("CALL_ENDED", disable.getStringExtra("DISABLE_REASON_CODE"));
        run(disable);
        assertFalse(adapter.isEnabled());
        logged("Bluetooth disabled: the call ended");
    }

    @Test
    public void phoneStateRules() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing starts nothing while checkbox_preference is off.
        assertNull("ring setting off", shadowOf(app).getNextStartedService());
        // Cleared again so the next ringing is not taken as a repeat.
        TestSupport.setStatic(PhoneStateReceiver.class, "lastRingingTime", 0L);
        set("checkbox_preference", true, "pref_outgoing_call", true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent ring = shadowOf(app).getNextStartedService();
        // A start caused by ringing carries no outgoing flag, unlike the start for an outgoing
        // call.
        assertFalse(ring.hasExtra("INTENT_BT_FLAG_OUTGOING"));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // A second ringing right after the first starts nothing.
        assertNull("repeat within 2 s", shadowOf(app).getNextStartedService());

        // This number is handled as a USSD code and starts no service.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*#06#"), null);
        TestSupport.idleMain();
        assertNull("USSD code", shadowOf(app).getNextStartedService());
        logged("Outgoing USSD code ignored");
    }

    @Test
    public void enableSkipsAndAlreadyOn() throws Exception {
        set("pref_enable_wifi", true);
        // The shadow Wi-Fi reports connected, so with pref_enable_wifi on the first start is
        // skipped.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run(enableIntent());
        set("pref_enable_wifi", false, "pref_enable_silent_mode", true);
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        run(enableIntent());
        set("pref_enable_silent_mode", false);
        // A start flagged as charging, with pref_charging unset and the charger unplugged; the
        // assertFalse below covers it together with the other skips.
        run(enableIntent().putExtra("INTENT_BT_FLAG_CHARGING", true));
        // Airplane mode being on blocks the last start.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        run(enableIntent());
        assertFalse(adapter.isEnabled());
        logged("Bluetooth not enabled: Wi-Fi is connected", "Bluetooth not enabled: the phone is in silent mode",
                "Bluetooth not enabled: airplane mode is on");

        adapter.enable();
        set("pref_auto_enabled", true, "pref_blueooth_timeout", "30");
        // With Bluetooth already on and auto enable set, a start schedules the connection timeout,
        // 30 s taken from the string setting.
        run(enableIntent());
        alarm("TimeoutBroadcastReceiver", 30);
    }

    @Test
    public void disableRules() throws Exception {
        adapter.enable();
        set("pref_auto_enabled", true, "pref_disable_type", "NO");
        // Every disable call below must leave Bluetooth on, each for a reason that is logged at
        // the end.
        disable("CALL_ENDED");
        set("pref_disable_type", "CALL", "pref_charging", true);
        // Charging with pref_charging on keeps Bluetooth for a call end.
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        disable("CALL_ENDED");
        set("pref_charging", false);
        // MODE_IN_CALL means another call is still active.
        audio().setMode(AudioManager.MODE_IN_CALL);
        disable("CALL_ENDED");
        audio().setMode(AudioManager.MODE_NORMAL);
        set("pref_bt_wearable_connected", true);
        disable("CALL_ENDED");
        set("pref_disable_type", "LOST", "pref_bt_wearable_connected", false, "pref_bt_headset_connected", true);
        disable("BLUETOOTH_CONNECTION_LOST");
        set("pref_bt_headset_connected", false, "pref_blueooth_timeout", "30");
        // Under disable type LOST, a power-unplug disable keeps Bluetooth on and starts the 30 s
        // timeout instead.
        disable("POWER_UNPLUGGED");
        assertTrue(adapter.isEnabled());
        alarm("TimeoutBroadcastReceiver", 30);
        logged("Bluetooth not disabled: the disable type is set to never", "Bluetooth not disabled: the phone is charging",
                "Bluetooth not disabled: another call is still active", "Bluetooth not disabled: a wearable is connected",
                "Bluetooth not disabled: a headset is still connected");
    }

    @Test
    public void chargerEnablesAndUnplugStartsDelay() throws Exception {
        set("pref_charging", true);
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        // The sticky battery broadcast already reports USB power when the connect broadcast is
        // sent.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        TestSupport.idleMain();
        Intent enable = shadowOf(app).getNextStartedService();
        assertTrue(enable.hasExtra("INTENT_BT_FLAG_CHARGING"));
        run(enable);
        assertTrue(adapter.isEnabled());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        TestSupport.idleMain();
        // Unplugging schedules the disable delay instead of disabling, and POWER_UNPLUGGED is read
        // from the alarm's saved intent.
        assertEquals("POWER_UNPLUGGED", shadowOf(alarm("DelayBroadcastReceiver", 20).operation).getSavedIntent()
                .getStringExtra("DISABLE_REASON_CODE"));
        logged("Charger plugged in", "Bluetooth enabled", "Charger unplugged");
    }

    @Test
    public void bootRestoresAndTimerEnables() throws Exception {
        set("pref_sticky_notifications", true, "pref_show_notifications", true, "pref_disable_type", "LOST",
                "pref_timer", "5", "pref_miracast", true, "pref_android_wear_screen_off", true);
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idleMain();
        // pref_sticky_notifications puts the running notification up at boot.
        assertEquals("Auto Bluetooth is running", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101)).getContentText());
        // the charging start needs the option (unset at first) and a plugged phone (unplugged at last)
        for (int boot = 0; boot < 3; boot++) {
            if (boot > 0) {
                set("pref_charging", true);
                battery(boot == 1 ? BatteryManager.BATTERY_PLUGGED_AC : 0);
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                TestSupport.idleMain();
            }
            // Only boot 1 starts the charging enable, and it starts before the other two services.
            if (boot == 1)
                assertTrue(shadowOf(app).getNextStartedService().hasExtra("INTENT_BT_FLAG_CHARGING"));
            // replaceAll strips the package, so only the simple class name is compared. Every boot
            // starts WifiDirectService and then ScreenOffService.
            assertEquals("WifiDirectService", shadowOf(app).getNextStartedService().getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertEquals("ScreenOffService", shadowOf(app).getNextStartedService().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }

        // With pref_timer set to 5, the timer alarm is expected about 320 s out; fire takes it off
        // the schedule and sends it.
        fire(alarm("TimerBroadcastReceiver", 320));
        Intent timer = shadowOf(app).getNextStartedService();
        assertTrue(timer.hasExtra("INTENT_TIMER"));
        // The timer sets itself again on firing, once more about 320 s out.
        alarm("TimerBroadcastReceiver", 320);
        run(timer);
        assertTrue(adapter.isEnabled());
        // The enable run by the timer ends with the 30 s connection timeout pending.
        alarm("TimeoutBroadcastReceiver", 30);
    }

    @Test
    public void ringingWithListedHeadsetIsAnswered() throws Exception {
        adapter.enable();
        set("checkbox_preference", true, "pref_bt_headset_connected", true,
                "pref_bt_headset_connected_device_address", "AA:BB:CC:DD:EE:01",
                "bluetooth_mac_answer", "11:22:33:44:55:66OV=I=XseparatorX=I=VOaa:bb:cc:dd:ee:01");
        // The telephony call state is set to ringing as well as the broadcast being sent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        run(shadowOf(app).getNextStartedService());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptCallActivity.class.getName(), answer.getComponent().getClassName());
        // setup takes the activity through resume, and it stays open while the phone rings.
        Activity activity = Robolectric.buildActivity(AcceptCallActivity.class, answer).setup().get();
        assertFalse(activity.isFinishing());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Going off-hook finishes the answer activity.
        assertTrue(activity.isFinishing());

        set("pref_bt_headset_connected_device_address", "AA:BB:CC:DD:EE:02");
        // A connected headset that is not in the answer list gets no answer activity.
        run(enableIntent());
        assertNull(shadowOf(app).getNextStartedActivity());
        set("pref_bt_headset_connected_device_address", "11:22:33:44:55:66");
        // zen_mode 1 is Do Not Disturb, which suppresses answering even for a listed headset.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        run(enableIntent());
        assertNull("Do Not Disturb", shadowOf(app).getNextStartedActivity());
    }

    private Intent enableIntent() {
        return new Intent(app, BluetoothEnableService.class);
    }

    private void disable(String reason) throws Exception {
        run(new Intent(app, BluetoothDisableService.class).putExtra("DISABLE_REASON_CODE", reason));
    }

    /** Runs a started service as Android would and waits for the worker threads it spawns. */
    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // The snapshot of live threads means only threads spawned by the service are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        // Drains the main looper, where the log handlers write, so logged sees the entries.
        TestSupport.idleMain();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        TestSupport.idleMain();
    }

    /** The alarm to the receiver, due in about the given seconds. */
    private ScheduledAlarm alarm(String receiver, int seconds) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith(receiver)) {
                assertEquals(seconds, (a.triggerAtTime - System.currentTimeMillis()) / 1000.0, 2);
                return a;
            }
        throw new AssertionError("no alarm to " + receiver);
    }

    /** Fires the alarm as Android does: off the schedule, then its broadcast. */
    private void fire(ScheduledAlarm a) throws Exception {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        // Taking the alarm off the schedule before sending means an alarm the receiver sets again,
        // as the timer does, shows up as a new entry for alarm.
        a.operation.send();
        TestSupport.idleMain();
    }

    private void battery(int plugged) {
        // Sent as sticky, so later readers of ACTION_BATTERY_CHANGED get this plugged value; 0
        // means running on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private void set(Object... kv) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Keys and values alternate. Boolean values are stored as booleans and everything else as
        // strings, so numbers such as "30" stay strings for PreferenceStore.getInt. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        e.commit();
    }

    private void logged(String... texts) {
        StringBuilder log = new StringBuilder();
        // Gathers every entry's text, each followed by a newline.
        for (Object entry : LogDatasource.getInstance(app).getAllLogs(false))
            log.append(((LogEntry) entry).getText()).append('\n');
        for (String text : texts)
            assertTrue(log + " lacks " + text, log.toString().contains(text + "\n"));
    }
}
