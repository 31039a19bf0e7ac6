/*
 * Checks how the app tracks Bluetooth connections. ACL broadcasts set the connected flags and
 * addresses in default preferences, cancel or start TimeoutManager alarms and schedule the
 * repeating connection check; the adapter turning off clears all of it. Other tests fire the
 * connection-check and timeout alarms by sending their PendingIntents, then read which disable
 * reason, if any, reaches BluetoothDisableService. Preferences are the shared state: put writes
 * them before a broadcast, and bool and str read the outcome. Started services and alarms come
 * from the Robolectric shadows, and disabled and runCheck consume the started-service queue in
 * order.
 */
package com.fentavik.autobluetooth.receivers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.fentavik.autobluetooth.TestSupport;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.services.ConnectionCheckService;
import com.fentavik.autobluetooth.services.DisableReason;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connection tracking, the connection check and the timeout alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackingTest {
    private Application app;
    private AlarmManager alarms;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
    }

    @Test
    public void headsetConnectThenDisconnect() throws Exception {
        // The three timers are started beforehand, so the connect below can be seen cancelling
        // every one of them.
        put("pref_auto_enabled", true);
        put("pref_disconnect_sound", "content://sounds/1");
        TimeoutManager.startDisableDelay(app, DisableReason.CALL_ENDED);
        TimeoutManager.startTimeout(app, 10);
        TimeoutManager.startWearableTimeout(app, 30);
        BluetoothDevice headset = device("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);

        // A hands-free device connect sets the headset flag and address and cancels all three
        // timers. This leaves the repeating connection check, every 15 minutes, as the only alarm.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        assertTrue(bool("pref_bt_headset_connected"));
        assertEquals("00:11:22:33:44:55", str("pref_bt_headset_connected_device_address"));
        assertFalse(TimeoutManager.isDisableDelayRunning(app));
        assertFalse(TimeoutManager.isTimeoutRunning(app));
        assertFalse(TimeoutManager.isWearableTimeoutRunning(app));
        ScheduledAlarm check = alarm(ConnectionCheckBroadcastReceiver.class);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, check.interval);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        put("pref_disable_type", "LOST");
        // With pref_disable_type LOST, a disconnect clears the flag and sets the address to an
        // empty string rather than removing it, since str would give null for a missing key. It
        // also posts notification 150 and starts the disable delay.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset);
        assertFalse(bool("pref_bt_headset_connected"));
        assertEquals("", str("pref_bt_headset_connected_device_address"));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(150));
        assertTrue(TimeoutManager.isDisableDelayRunning(app));
        assertEquals("BLUETOOTH_CONNECTION_LOST",
                shadowOf(alarm(DelayBroadcastReceiver.class).operation).getSavedIntent().getStringExtra("DISABLE_REASON_CODE"));
        // with the LOST type, a connection starts its own headset timeout
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset);
        assertTrue(TimeoutManager.isTimeoutRunning(app));
    }

    @Test
    public void wearableIgnoredUncategorizedAndAppOff() throws Exception {
        put("pref_enable_android_wear", true);
        put("pref_bt_headset_connected", true);
        BluetoothDevice watch = device("00:11:22:33:44:66", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        // A wrist watch counts as a wearable when the Android Wear option is on. It sets the
        // wearable flag and address and schedules the wearable connection-time alarm.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, watch);
        assertTrue(bool("pref_bt_wearable_connected"));
        assertEquals("00:11:22:33:44:66", str("pref_bt_wearable_connected_device_address"));
        assertNotNull(alarm(WearableConnectionTimeBroadcastReceiver.class));
        // The watch disconnect clears only the wearable flag; the headset flag set above stays
        // true.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, watch);
        assertFalse(bool("pref_bt_wearable_connected"));
        assertTrue(bool("pref_bt_headset_connected"));
        put("pref_bt_headset_connected", false);

        // Two addresses joined by the separator this preference uses. The second matches the
        // device connected next, so that connection is ignored and only logged.
        put("bluetooth_mac_ignore", "AA:AA:AA:AA:AA:AAOV=I=XseparatorX=I=VO00:11:22:33:44:77");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:77", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        // An uncategorized major class is logged but not tracked. After pref_application_enabled
        // is false, even a hands-free device is not tracked.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:88", BluetoothClass.Device.Major.UNCATEGORIZED));
        put("pref_application_enabled", false);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:99", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        assertFalse(bool("pref_bt_headset_connected"));
        assertFalse(bool("pref_bt_wearable_connected"));
        // All log texts are joined into one string and passed as the assertion message, so a
        // failure shows what was logged.
        String log = "";
        for (Object entry : LogDatasource.getInstance(app).getAllLogs(false))
            log += ((LogEntry) entry).getText() + "\n";
        assertTrue(log, log.contains("Ignored the connection of"));
        assertTrue(log, log.contains("Connected to uncategorized device"));
    }

    @Test
    public void adapterOffClearsState() {
        put("pref_bt_headset_connected", true);
        put("pref_bt_wearable_connected", true);
        put("pref_auto_enabled", true);
        put("pref_bt_headset_connected_device_address", "00:11:22:33:44:55");
        put("pref_bt_wearable_connected_device_address", "00:11:22:33:44:66");
        // STATE_OFF clears both connected flags, pref_auto_enabled and both addresses.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.idleMain();
        assertFalse(bool("pref_bt_headset_connected") || bool("pref_bt_wearable_connected") || bool("pref_auto_enabled"));
        assertEquals("", str("pref_bt_headset_connected_device_address") + str("pref_bt_wearable_connected_device_address"));
    }

    @Test
    public void connectionCheck() throws Exception {
        put("pref_bt_headset_connected", true);
        TimeoutManager.scheduleConnectionCheck(app);
        // With the adapter not yet enabled, the check alarm starts nothing.
        fire(ConnectionCheckBroadcastReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(adapter).setEnabled(true);
        // While the disable delay runs, the check also starts nothing. Cancelling it lets the next
        // firing start ConnectionCheckService, which runCheck pops.
        TimeoutManager.startDisableDelay(app, DisableReason.CALL_ENDED);
        fire(ConnectionCheckBroadcastReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());
        TimeoutManager.cancelDisableDelay(app);
        fire(ConnectionCheckBroadcastReceiver.class);

        // A headset proxy with no connected devices makes the check clear the headset flag,
        // disable with reason BLUETOOTH_CONNECTION_LOST and stop itself.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ConnectionCheckService service = runCheck(headset);
        assertEquals("BLUETOOTH_CONNECTION_LOST", disabled());
        assertFalse(bool("pref_bt_headset_connected"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Once the proxy reports a connected device, the check starts no service and starts the
        // headset timeout instead.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        fire(ConnectionCheckBroadcastReceiver.class);
        service = runCheck(headset);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(TimeoutManager.isTimeoutRunning(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void timeoutAlarms() throws Exception {
        TimeoutManager.startTimeout(app, 10);
        TimeoutManager.startWearableTimeout(app, 30);
        assertTrue(TimeoutManager.isTimeoutRunning(app) && TimeoutManager.isWearableTimeoutRunning(app));
        // The headset timeout firing while the wearable timeout is still pending disables nothing;
        // only the wearable timeout then disables.
        fire(TimeoutBroadcastReceiver.class);
        assertFalse(TimeoutManager.isTimeoutRunning(app));
        assertNull(shadowOf(app).getNextStartedService());
        fire(WearableTimeoutBroadcastReceiver.class);
        assertFalse(TimeoutManager.isWearableTimeoutRunning(app));
        assertEquals("WEARABLE_CONNECTION_TIMEOUT", disabled());
        TimeoutManager.startTimeout(app, 10);
        fire(TimeoutBroadcastReceiver.class);
        // Alone, the headset timeout disables with CONNECTION_TIMEOUT, and the wearable
        // connection-time alarm disables with WEARABLE_CONNECTION_TIME.
        assertEquals("CONNECTION_TIMEOUT", disabled());
        TimeoutManager.startWearableConnectionTime(app, 30);
        fire(WearableConnectionTimeBroadcastReceiver.class);
        assertEquals("WEARABLE_CONNECTION_TIME", disabled());

        // A connected wearable keeps the headset timeout from disabling.
        put("pref_bt_wearable_connected", true);
        TimeoutManager.startTimeout(app, 10);
        fire(TimeoutBroadcastReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());

        TimeoutManager.startTimeout(app, 10);
        TimeoutManager.startWearableTimeout(app, 30);
        TimeoutManager.startWearableConnectionTime(app, 30);
        // Each cancel must remove its alarm, so none is left scheduled.
        TimeoutManager.cancelTimeout(app);
        TimeoutManager.cancelWearableTimeout(app);
        TimeoutManager.cancelWearableConnectionTime(app);
        assertFalse(TimeoutManager.isTimeoutRunning(app) || TimeoutManager.isWearableTimeoutRunning(app));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** Runs the started check; the proxies are handed out again, as closeProfileProxy drops them. */
    private ConnectionCheckService runCheck(BluetoothHeadset headset) {
        // Set before the service starts so it finds both profiles when it asks the adapter.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionCheckService.class.getName(), started.getComponent().getClassName());
        ServiceController<ConnectionCheckService> controller = Robolectric.buildService(ConnectionCheckService.class, started);
        controller.create().startCommand(0, 1);
        // Idling runs what the service posted to the main looper before it is returned for the
        // isStoppedBySelf checks.
        TestSupport.idleMain();
        return controller.get();
    }

    /**
     * Pops the next started service, fails unless it is BluetoothDisableService, and returns its
     * reason code.
     */
    private String disabled() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.fentavik.autobluetooth.services.BluetoothDisableService", started.getComponent().getClassName());
        return started.getStringExtra("DISABLE_REASON_CODE");
    }

    /**
     * Returns the first scheduled alarm aimed at the receiver class, or null.
     */
    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        return null;
    }

    private void fire(Class<?> receiver) throws Exception {
        // A missing alarm makes alarm return null, so this throws a NullPointerException rather
        // than failing an assertion.
        alarm(receiver).operation.send();
        TestSupport.idleMain();
    }

    private void acl(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idleMain();
    }

    private BluetoothDevice device(String address, int deviceClass) {
        // The class constant is written into a Parcel and the position reset to 0, so
        // createFromParcel reads it back as that device's BluetoothClass.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    private void put(String key, Object value) {
        // Any value that isn't a Boolean is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    private boolean bool(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
    }

    private String str(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }
}
