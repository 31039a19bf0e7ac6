/*
 * Drives the settings flow under Robolectric: the main screen's settings button syncing paired
 * devices, SetPreferenceActivityOld's preferences and dialogs, what leaving that screen applies,
 * and reordering by drag in ConnectionOrderActivity. Device lists are stored as SEP-joined strings
 * in the default preferences, with names under BLUETOOTH_DEVICE_NAMES and addresses under
 * BLUETOOTH_DEVICE_ADDRESSES at matching positions, while the chosen lists hold addresses. The
 * static helpers click, drag and prefs tap a preference and its dialog, drag a row and read
 * preferences. Each tap is followed by a main-looper idle so that dialog and activity results are
 * in place before the asserts.
 */
package com.fentavik.autobluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentavik.autobluetooth.activity.ConnectionOrderActivity;

import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.logging.DebugLogHandler;
import com.fentavik.autobluetooth.receivers.TimerBroadcastReceiver;
import com.fentavik.autobluetooth.services.ActivityRecognitionService;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.ScreenOffService;
import com.fentavik.autobluetooth.services.WifiDirectService;

import com.fentavik.autobluetooth.donate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Same separator the stored lists use between entries.
     */
    static final String SEP = "OV=I=XseparatorX=I=VO";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void settingsButtonSyncsPairedDevicesAndOpensSettings() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // A LinkedHashSet keeps the insertion order Car then Head, which fixes the expected order
        // of the saved lists.
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (String[] d : new String[][]{{"Car", "00:11:22:33:44:55"}, {"Head", "66:77:88:99:AA:BB"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(d[1]);
            shadowOf(device).setName(d[0]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();

        // The click shows a progress dialog while devices sync, then opens the settings screen.
        activity.findViewById(R.id.buttonSettings).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent started = null;
        // The started activity appears only once the sync completes, so the test polls for up to
        // five seconds, idling the main looper each round.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            TestSupport.idleMain();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SetPreferenceActivityOld.class.getName(), started.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Names and addresses are saved at matching positions, in the bonded set's order.
        assertEquals("Car" + SEP + "Head", prefs().getString("BLUETOOTH_DEVICE_NAMES", null));
        assertEquals("00:11:22:33:44:55" + SEP + "66:77:88:99:AA:BB", prefs().getString("BLUETOOTH_DEVICE_ADDRESSES", null));

        // the screen is left while the devices sync: the sync ends and nothing is opened
        activity.findViewById(R.id.buttonSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Same five-second poll as above, this time waiting for the dialog to close.
        for (long end = System.currentTimeMillis() + 5000; dialog.isShowing() && System.currentTimeMillis() < end; Thread.sleep(10))
            TestSupport.idleMain();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsScreenTimerFollowsTypeWearAsksAccessAndLogFileIsMailedAndCleared() throws Exception {
        // Debug logging is switched on and one line is written, so the log file exists for the
        // mail and clear actions below.
        prefs().edit().putBoolean("pref_debug_log", true).commit();
        BluetoothHelper.writeDebugLog(RuntimeEnvironment.getApplication(), "line");
        TestSupport.idleMain();
        File log = DebugLogHandler.getLogFile();
        assertTrue(log.exists());
        SetPreferenceActivityOld a = Robolectric.buildActivity(SetPreferenceActivityOld.class).setup().get();
        // The timer preference starts disabled and is enabled only after disable type LOST is
        // chosen.
        assertFalse(a.findPreference("pref_timer").isEnabled());
        // Row 2 of the disable type list is LOST.
        click(a, "pref_disable_type", 2);
        assertEquals("LOST", prefs().getString("pref_disable_type", null));
        assertTrue(a.findPreference("pref_timer").isEnabled());

        // Enabling wear support asks for notification access; the dialog's positive button opens
        // the notification listener settings.
        click(a, "pref_enable_android_wear");
        assertTrue(prefs().getBoolean("pref_enable_android_wear", false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Mailing the log starts an intent that wraps, under EXTRA_INTENT, an ACTION_SEND that
        // carries the file's URI as its stream.
        click(a, "pref_email_log");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Clearing deletes the file.
        click(a, "pref_clear_log");
        assertFalse(log.exists());
    }

    @Test
    public void leavingSettingsAppliesWhatChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sticky battery broadcast reporting AC power, so anything reading the battery state sees
        // the device charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        prefs().edit().putBoolean("pref_show_notifications", true).putBoolean("pref_application_enabled", false).commit();
        BluetoothHelper.writeUserLog(app, "entry");
        TestSupport.idleMain();
        // One user log entry exists before the loop; the on pass, which turns pref_user_log off,
        // must leave none.
        assertEquals(1, LogDatasource.getInstance(app).getAllLogs(false).size());
        String[] switches = {"pref_charging", "pref_miracast", "pref_android_wear_screen_off", "pref_in_car"};
        // The four switches are flipped together; the services are the ones the on pass must start
        // and the off pass must stop, in this order.
        Class<?>[] services = {WifiDirectService.class, ScreenOffService.class, ActivityRecognitionService.class};
        // Accumulates the components seen started or stopped; after each pass it is reported as
        // the running services.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        // The on pass enables everything and the off pass reverses it, each against a freshly
        // built screen.
        for (boolean on : new boolean[]{true, false}) {
            ActivityController<SetPreferenceActivityOld> c = Robolectric.buildActivity(SetPreferenceActivityOld.class).setup();
            // Preferences change after setup so that leaving the screen finds them edited: timer 5
            // against 0, and the user log off when on.
            SharedPreferences.Editor edit = prefs().edit().putBoolean("pref_application_enabled", on).putBoolean("pref_sticky_notifications", on)
                    .putString("pref_disable_type", "LOST").putString("pref_timer", on ? "5" : "0").putBoolean("pref_user_log", !on);
            for (String key : switches)
                edit.putBoolean(key, on);
            edit.commit();
            // Clearing the recorded broadcasts makes the last one below the one sent on leaving.
            shadowOf(app).clearBroadcastIntents();
            // Leaving the screen is what applies the changes.
            c.pause().stop();

            // One status notification when enabled, none when disabled.
            assertEquals(on ? 1 : 0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
            // FLAG_NO_CREATE returns null unless a matching PendingIntent exists, so this checks
            // whether the timer intent with request code 203 is registered.
            assertEquals(on, PendingIntent.getBroadcast(app, 203, new Intent(app, TimerBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
            assertEquals(on ? 1 : 0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The last broadcast is a widget update.
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(sent.size() - 1).getAction());
            Intent first = shadowOf(app).getNextStartedService();
            if (on) {
                assertEquals(BluetoothEnableService.class.getName(), first.getComponent().getClassName());
                // The enable service is started with the charging flag set.
                assertTrue(first.getBooleanExtra("INTENT_BT_FLAG_CHARGING", false));
                // The on pass turned the user log off, which must have deleted the stored entry.
                assertTrue(LogDatasource.getInstance(app).getAllLogs(false).isEmpty());
            } else {
                assertEquals(BluetoothDisableService.class.getName(), first.getComponent().getClassName());
                // The off pass starts the disable service with the reason POWER_UNPLUGGED.
                assertEquals("POWER_UNPLUGGED", first.getStringExtra("DISABLE_REASON_CODE"));
            }
            for (Class<?> service : services) {
                // Services follow the order of the services array: started on the on pass, stopped
                // on the off pass.
                Intent intent = on ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
                assertEquals(service.getName(), intent.getComponent().getClassName());
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = intent.getComponent();
                running.add(info);
            }
            // The components are reported as running, so the restart below and the next pass see
            // them that way.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            // back without a new onCreate and left unchanged: nothing is applied again
            c.restart().resume().pause().stop();
            // No further service start may be recorded.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void deviceListsSaveChosenPairedDevicesAndDragReordersConnectList() throws Exception {
        // Three paired devices: names Car, Head and Watch at addresses A, B and C.
        prefs().edit().putString("BLUETOOTH_DEVICE_NAMES", "Car" + SEP + "Head" + SEP + "Watch")
                .putString("BLUETOOTH_DEVICE_ADDRESSES", "A" + SEP + "B" + SEP + "C").commit();
        SetPreferenceActivityOld a = Robolectric.buildActivity(SetPreferenceActivityOld.class).setup().get();
        // Rows 2 then 0 pick Watch and Car.
        click(a, "bluetooth_mac", 2, 0);
        ListAdapter offered = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // The dialog lists the names in stored order.
        assertEquals("Car Head Watch", offered.getItem(0) + " " + offered.getItem(1) + " " + offered.getItem(2));
        click(a, "bluetooth_mac_answer", 1);
        click(a, "bluetooth_mac_ignore", 0, 1);
        // Saved as A then C, in list order, not in the order the rows were tapped.
        assertEquals("A" + SEP + "C", prefs().getString("bluetooth_mac", null));
        assertEquals("B", prefs().getString("bluetooth_mac_answer", null));
        // Rows 0 and 1 give A and B.
        assertEquals("A" + SEP + "B", prefs().getString("bluetooth_mac_ignore", null));

        click(a, "pref_choose_connection_order");
        // The settings screen started ConnectionOrderActivity, and the recorded intent builds it.
        ActivityController<ConnectionOrderActivity> c = Robolectric.buildActivity(ConnectionOrderActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        ListView list = (ListView) c.get().findViewById(R.id.listview);
        // Rows read as the name with the address in parentheses; only the two chosen devices
        // appear, in stored order.
        assertEquals("Car (A)", list.getAdapter().getItem(0));
        assertEquals("Watch (C)", list.getAdapter().getItem(1));
        // Drags Car below Watch.
        drag(list, 0, 1);
        c.pause();
        // Pausing saves the new order, C then A.
        assertEquals("C" + SEP + "A", prefs().getString("bluetooth_mac", null));
    }

    @Test
    public void noPairedDevicesGiveAnEmptyOrderAndReopenedConnectListKeepsItsOrder() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is off and has no bonded devices.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // The sync still returns true while the shadow adapter stays off, and it stores an empty
        // address list.
        assertTrue(BluetoothHelper.enableBluetoothAndSyncDevices(RuntimeEnvironment.getApplication()));
        assertFalse(adapter.isEnabled());
        assertEquals("", prefs().getString("BLUETOOTH_DEVICE_ADDRESSES", null));
        ActivityController<ConnectionOrderActivity> c = Robolectric.buildActivity(ConnectionOrderActivity.class).setup();
        // With no devices the order screen is empty, and pausing saves an empty connect list.
        assertEquals(0, ((ListView) c.get().findViewById(R.id.listview)).getAdapter().getCount());
        c.pause();
        assertEquals("", prefs().getString("bluetooth_mac", null));

        prefs().edit().putString("BLUETOOTH_DEVICE_NAMES", "Car" + SEP + "Head").putString("BLUETOOTH_DEVICE_ADDRESSES", "A" + SEP + "B")
                .putString("bluetooth_mac", "B" + SEP + "A").commit();
        // Row 0 is tapped twice before OK; the stored order B then A must survive rather than be
        // rebuilt in list order A, B.
        click(Robolectric.buildActivity(SetPreferenceActivityOld.class).setup().get(), "bluetooth_mac", 0, 0);
        assertEquals("B" + SEP + "A", prefs().getString("bluetooth_mac", null));
    }

    /** Long-presses a row, moves the finger over another, lifts it. */
    static void drag(ListView list, int from, int to) {
        // A fixed 480 × 800 measure and layout give the rows real positions, so getChildAt returns
        // laid-out views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Targets 5 pixels below the top of each row, inside it.
        int[] y = {list.getChildAt(from).getTop() + 5, list.getChildAt(to).getTop() + 5};
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y[0], 0));
        // Advancing the main looper by one second lets the long press fire before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The move and up timestamps follow the one-second wait, both at x = 10 over the target
        // row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, 10, y[1], 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, y[1], 0));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the preference's row, then the given rows of the dialog it opens, then its OK. */
    static void click(PreferenceActivity a, String key, int... rows) {
        ListView list = a.getListView();
        Preference preference = a.findPreference(key);
        // Finds the preference's row by identity and taps it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, 0);
        TestSupport.idleMain();
        // With no rows given, the tap alone is the action.
        if (rows.length == 0)
            return;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Taps the dialog's rows in the given order.
        for (int row : rows)
            dialog.getListView().performItemClick(null, row, 0);
        // The OK press is skipped when a row tap has already closed the dialog.
        if (dialog.isShowing())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result reach the preferences before the caller asserts.
        TestSupport.idleMain();
    }
}
