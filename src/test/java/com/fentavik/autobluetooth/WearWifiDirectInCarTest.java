/*
 * Drives the app's services and receivers under Robolectric through three triggers. A wearable
 * notification starts the enable service at once or at the next screen off. A Wi-Fi Direct
 * connection disables Bluetooth through the delay alarm, and a disconnect re-enables it. Activity
 * recognition results enable Bluetooth in a vehicle or schedule the delay on foot. Each test
 * writes default preferences, sends broadcasts or results, then reads the started-service queue
 * and the scheduled alarms from the shadows. The helpers started, alarmTo and runToEnd consume
 * that queue in order, so assertions must follow the order in which services were started.
 */
package com.fentavik.autobluetooth;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.fentavik.autobluetooth.receivers.DelayBroadcastReceiver;
import com.fentavik.autobluetooth.receivers.WearableTimeoutBroadcastReceiver;
import com.fentavik.autobluetooth.services.ActivityRecognitionIntentService;
import com.fentavik.autobluetooth.services.ActivityRecognitionService;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.NLService;
import com.fentavik.autobluetooth.services.ScreenOffService;
import com.fentavik.autobluetooth.services.WifiDirectService;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Wear notifications (now or at screen off), Wi-Fi Direct, in-car detection.
 */
@RunWith(RobolectricTestRunner.class)
public class WearWifiDirectInCarTest {
    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Reset first, so the database and log handlers used below belong to this test's
        // application and not a previous one.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        adapter = BluetoothHelper.getBluetoothAdapter(app);
    }

    @Test
    public void wearNotificationEnablesBluetoothNowOrAtNextScreenOff() throws Exception {
        prefs.edit().putBoolean("pref_enable_android_wear", true).commit();
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        // Neither call starts anything. The first is a wearable notification, but from
        // com.lookout.security. The second is from another package but has no wearable extension
        // bundle.
        listener.onNotificationPosted(notification("com.lookout.security", true));
        listener.onNotificationPosted(notification("com.example.chat", false));
        assertNull(shadowOf(app).getNextStartedService());

        // Only a wearable notification from another package starts the enable service, carrying
        // the notification flag extra.
        listener.onNotificationPosted(notification("com.example.chat", true));
        Intent enable = started(BluetoothEnableService.class);
        assertTrue(enable.hasExtra("INTENT_BT_FLAG_NOTIFICATION"));
        // Once the service has stopped itself, a wearable timeout alarm is scheduled and the
        // adapter is on.
        runToEnd(BluetoothEnableService.class, enable);
        assertNotNull(alarmTo(WearableTimeoutBroadcastReceiver.class));
        assertTrue(adapter.isEnabled());

        // With the screen-off option on and the screen non-interactive, a posted notification
        // still starts the enable service right away. Removing one while interactive starts
        // nothing and leaves SYNC_WHEN_SCREEN_OFF set for the next screen off.
        prefs.edit().putBoolean("pref_android_wear_screen_off", true).commit();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        listener.onNotificationPosted(notification("com.example.chat", true));
        started(BluetoothEnableService.class);
        shadowOf(power).setIsInteractive(true);
        listener.onNotificationRemoved(notification("com.example.chat", true));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(prefs.getBoolean("SYNC_WHEN_SCREEN_OFF", false));

        // Two start commands must still leave exactly one screen-off receiver registered, so a
        // second start doesn't double the reaction.
        Robolectric.buildService(ScreenOffService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleMain();
        // The first screen off after the pending sync starts the enable service with the
        // notification flag. The second starts nothing, so the pending sync is consumed once.
        assertTrue(started(BluetoothEnableService.class).hasExtra("INTENT_BT_FLAG_NOTIFICATION"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idleMain();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiDirectConnectDisablesThroughDelayAndDisconnectEnablesOnce() throws Exception {
        prefs.edit().putBoolean("pref_miracast", true).putBoolean("pref_auto_enabled", true).commit();
        adapter.enable();
        // Started twice to check that the P2P connection receiver is registered only once.
        Robolectric.buildService(WifiDirectService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)).size());
        // A connection marks pref_miracast_connected and schedules the disable delay instead of
        // disabling directly.
        p2pConnection(true);
        assertTrue(prefs.getBoolean("pref_miracast_connected", false));
        ScheduledAlarm delay = alarmTo(DelayBroadcastReceiver.class);
        // The expected 20000 ms is measured from a later clock read than the one used to schedule
        // the alarm, hence the 2000 ms tolerance.
        assertEquals(20000, delay.triggerAtTime - System.currentTimeMillis(), 2000);
        // Sending the alarm's PendingIntent fires the delay receiver now. Idling the main looper
        // lets it start the disable service with reason MIRACAST_CONNECTED.
        delay.operation.send();
        TestSupport.idleMain();
        Intent disable = started(BluetoothDisableService.class);
        assertEquals("MIRACAST_CONNECTED", disable.getStringExtra("DISABLE_REASON_CODE"));
        runToEnd(BluetoothDisableService.class, disable);
        assertFalse(adapter.isEnabled());

        // A disconnect clears the flag and starts the enable service with the Wi-Fi Direct flag.
        // The second disconnect starts nothing, so re-enabling happens once per connection.
        p2pConnection(false);
        assertFalse(prefs.getBoolean("pref_miracast_connected", true));
        assertTrue(started(BluetoothEnableService.class).hasExtra("INTENT_BT_FLAG_WIFI_DIRECT"));
        p2pConnection(false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void inCarEnablesOnFootStartsDelayLowConfidenceOnlyLogs() throws Exception {
        ServiceController<ActivityRecognitionService> recognition =
                Robolectric.buildService(ActivityRecognitionService.class).create().startCommand(0, 1);
        // Idling lets the service finish its main-looper work, after which results can be
        // delivered.
        TestSupport.idleMain();
        // Confidence 74 is ignored and 75 is accepted, so the in-vehicle threshold sits exactly at
        // 75. The same 74 is ignored below for on foot, while 90 is accepted.
        recognize(DetectedActivity.IN_VEHICLE, 74);
        assertNull(shadowOf(app).getNextStartedService());
        recognize(DetectedActivity.IN_VEHICLE, 75);
        assertTrue(started(BluetoothEnableService.class).hasExtra("INTENT_BT_FLAG_IN_CAR"));

        adapter.enable();
        recognize(DetectedActivity.ON_FOOT, 74);
        assertNull(alarmTo(DelayBroadcastReceiver.class));
        recognize(DetectedActivity.ON_FOOT, 90);
        // An accepted on-foot result doesn't disable at once. It schedules the delay alarm, whose
        // saved intent carries USER_ACTIVITY_ON_FOOT.
        assertEquals("USER_ACTIVITY_ON_FOOT", shadowOf(alarmTo(DelayBroadcastReceiver.class).operation)
                .getSavedIntent().getStringExtra("DISABLE_REASON_CODE"));
        // once the service is stopped, no more results arrive
        recognition.destroy();
        // deliver returns false here because destroying the service leaves no registered receiver
        // for results.
        assertFalse(ActivityRecognition.ActivityRecognitionApi.deliver(new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90)))));
    }

    /**
     * The Notification gets the android.wearable.EXTENSIONS bundle only when wearable is true. It
     * is posted with id 1, no tag, this process's uid and user, and post time 0.
     */
    private StatusBarNotification notification(String pkg, boolean wearable) {
        Notification notification = new Notification();
        if (wearable) notification.extras.putBundle("android.wearable.EXTENSIONS", new Bundle());
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, 0L);
    }

    /**
     * The detailed state and the isConnected argument are set together, so a receiver checking
     * either gets the same answer.
     */
    private void p2pConnection(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, 13, 0, true, connected);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
        TestSupport.idleMain();
    }

    /** Play services sends the result to the registered PendingIntent; the started service handles it. */
    private void recognize(int type, int confidence) throws Exception {
        // The assertion fails if no PendingIntent is registered, i.e. if
        // ActivityRecognitionService did not request updates.
        assertTrue(ActivityRecognition.ActivityRecognitionApi.deliver(new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, confidence)))));
        // The delivered result arrives as a started ActivityRecognitionIntentService. It is
        // rebuilt from that intent and started once.
        ActivityRecognitionIntentService service = Robolectric.buildService(ActivityRecognitionIntentService.class,
                started(ActivityRecognitionIntentService.class)).create().startCommand(0, 1).get();
        // An IntentService handles intents on its own worker looper. Idling mServiceLooper runs
        // the handling before this method returns, so the next assertion sees its effects.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /**
     * Pops the next started service and fails if it is another class. An empty queue gives null
     * and then a NullPointerException, not an assertion message.
     */
    private Intent started(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the first alarm whose PendingIntent targets the receiver class, or null if none is
     * scheduled.
     */
    private ScheduledAlarm alarmTo(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Starts the service and waits (at most 5 s) until its worker thread stops it. */
    private static void runToEnd(Class<? extends Service> type, Intent intent) throws InterruptedException {
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so anything the
        // worker thread posted there can run, including its own stop.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            TestSupport.idleMain();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A final idle runs whatever was posted while the service stopped itself.
        TestSupport.idleMain();
    }
}
