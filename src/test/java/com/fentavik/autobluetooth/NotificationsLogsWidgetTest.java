/*
 * Exercises NotificationHelper, the user and debug logs kept by BluetoothHelper, the Log page and
 * the home-screen widget against Robolectric's shadow notification manager, toasts, alarms and
 * widget manager. Preferences are written directly before each call. Results are read from
 * notification ids, toast counts, rows of the log table, the debug log file and the visibility of
 * widget views. Calls that post work to the main looper are followed by TestSupport.idleMain
 * before anything is checked.
 */
package com.fentavik.autobluetooth;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.fentavik.autobluetooth.actions.NotificationHelper;
import com.fentavik.autobluetooth.database.DatabaseHelper;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.logging.DebugLogHandler;
import com.fentavik.autobluetooth.providers.WidgetProvider;
import com.fentavik.autobluetooth.services.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Status notification, toasts, disconnect sound, user and debug logs, the widget.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsLogsWidgetTest {
    private Application ctx;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The field is static; it is cleared so that an earlier test's notification cannot
        // suppress this test's first toast.
        NotificationHelper.lastNotification = "";
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Shadow of the system notification manager, used to look notifications up by id.
        notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void statusNotificationAndToastOnceThenCancelled() {
        prefs.edit().putBoolean("pref_show_notifications", true).putBoolean("pref_toast_notifications", true).commit();
        // The same title and text twice must give a single notification under id 101 and a single
        // toast.
        NotificationHelper.showNotification(ctx, "Title", "text", true);
        NotificationHelper.showNotification(ctx, "Title", "text", true);
        TestSupport.idleMain();
        Notification n = notifications.getNotification(101);
        assertEquals(1, notifications.size());
        // Passing true makes the notification ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast text is the title and the text joined by " - ".
        assertEquals("Title - text", ShadowToast.getTextOfLatestToast());

        // With a different title and false, notification 101 is replaced without the ongoing flag,
        // and a second toast appears because it differs from the last one.
        NotificationHelper.showNotification(ctx, "Other", "text", false);
        TestSupport.idleMain();
        assertEquals(0, notifications.getNotification(101).flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(2, ShadowToast.shownToastCount());
        NotificationHelper.cancelNotifications(ctx);
        assertEquals(0, notifications.size());
    }

    @Test
    public void disconnectSoundOnlyWhenAutoEnabledAndChosen() {
        prefs.edit().putString("pref_disconnect_sound", "content://sound/1").commit();
        // Without pref_auto_enabled set, no sound notification is posted, even with a sound
        // chosen.
        NotificationHelper.playDisconnectSound(ctx);
        assertEquals(0, notifications.size());
        // an empty setting as read back from the preferences file: silent
        prefs.edit().putBoolean("pref_auto_enabled", true).putString("pref_disconnect_sound", new String("")).commit();
        // new String gives an instance distinct from the interned literal, so the silence cannot
        // come from a reference comparison alone.
        NotificationHelper.playDisconnectSound(ctx);
        assertEquals(0, notifications.size());
        prefs.edit().putString("pref_disconnect_sound", "content://sound/1").commit();
        NotificationHelper.playDisconnectSound(ctx);
        // Playing the sound posts notification 150, which carries the chosen URI and the statusbar
        // small icon.
        assertEquals("content://sound/1", notifications.getNotification(150).sound.toString());
        assertEquals(R.drawable.statusbar, notifications.getNotification(150).getSmallIcon().getResId());
    }

    @Test
    public void userLogStoredWhileOnPrunedAndCleared() {
        // The user log is on by default here, so this entry is stored.
        BluetoothHelper.writeUserLog(ctx, "kept");
        prefs.edit().putBoolean("pref_user_log", false).commit();
        BluetoothHelper.writeUserLog(ctx, "not kept");
        TestSupport.idleMain();
        // A row 8 × 24 × 3600 × 1000 = 691,200,000 ms older than now, inserted straight into the
        // table so that deleteOldLogs has something old to prune; 8L keeps the product in long
        // arithmetic.
        DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL(
                "INSERT INTO autobluetooth_log (log_timestamp, log_text) VALUES (?, ?)",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "old"});
        // Two rows, "kept" and "old"; the entry written while logging was off is absent.
        assertEquals(2, LogDatasource.getInstance(ctx).getAllLogs(false).size());
        // Only the old row goes; the one written now survives.
        BluetoothHelper.deleteOldLogs(ctx);
        List<LogEntry> logs = LogDatasource.getInstance(ctx).getAllLogs(false);
        assertEquals(1, logs.size());
        assertEquals("kept", logs.get(0).getText());
        BluetoothHelper.deleteAllLogs(ctx);
        assertEquals(0, LogDatasource.getInstance(ctx).getAllLogs(false).size());
    }

    @Test
    public void logPageShowsNewest100OrDisabledNotice() {
        // 105 rows with timestamps 1000 to 1104, so entry i is newer for a larger i.
        for (int i = 0; i < 105; i++)
            DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL(
                    "INSERT INTO autobluetooth_log (log_timestamp, log_text) VALUES (?, ?)",
                    new Object[]{1000L + i, "entry " + i});
        ListView list = logList();
        // The page shows 100 rows, newest first: row 0 is entry 104 and row 99 is entry 104 − 99 =
        // 5, so entries 0 to 4 are left out.
        assertEquals(100, list.getAdapter().getCount());
        assertEquals("entry 104", ((LogEntry) list.getAdapter().getItem(0)).getText());
        assertEquals("entry 5", ((LogEntry) list.getAdapter().getItem(99)).getText());

        // With the user log off, the list is hidden and the disabled notice beside it is shown.
        prefs.edit().putBoolean("pref_user_log", false).commit();
        list = logList();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.userLogDisabledText).getVisibility());
    }

    private ListView logList() {
        // Builds a new activity on each call, so the page is created from the current preferences
        // and table.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (ListView) activity.findViewById(R.id.pager).findViewById(R.id.logList);
    }

    @Test
    public void debugLogWrittenOnlyWhenOnAndCleared() throws Exception {
        // Debug logging is off by default, so nothing is written and no file is created.
        BluetoothHelper.writeDebugLog(ctx, "hidden");
        TestSupport.idleMain();
        assertFalse(DebugLogHandler.getLogFile().exists());
        prefs.edit().putBoolean("pref_debug_log", true).commit();
        BluetoothHelper.writeDebugLog(ctx, "first");
        BluetoothHelper.writeDebugLog(ctx, "second");
        TestSupport.idleMain();
        List<String> lines = Files.readAllLines(DebugLogHandler.getLogFile().toPath());
        assertEquals(2, lines.size());
        // Each line starts with a date, a time to the millisecond and a space, then the message,
        // in the order the lines were written.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first"));
        assertTrue(lines.get(1).endsWith(" second"));
        BluetoothHelper.deleteLogFile(ctx);
        assertFalse(DebugLogHandler.getLogFile().exists());
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetTapTogglesAppTimerNotificationAndLook() {
        // App disabled, with a sticky status notification, disable type LOST and a timer value of
        // 5.
        prefs.edit().putBoolean("pref_application_enabled", false).putBoolean("pref_show_notifications", true)
                .putBoolean("pref_sticky_notifications", true)
                .putString("pref_disable_type", "LOST").putString("pref_timer", "5").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // The widget is built from its layout and must start in the disabled look.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_main);
        assertWidget(widgets.getViewFor(id), false);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Each start of WidgetService toggles pref_application_enabled; enabling with type LOST
        // and a timer set schedules one alarm and posts the ongoing notification 101.
        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        TestSupport.idleMain();
        assertTrue(prefs.getBoolean("pref_application_enabled", false));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue((notifications.getNotification(101).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertWidget(widgets.getViewFor(id), true);

        // The second start toggles back, so the alarm and all notifications are removed and the
        // widget returns to its disabled look.
        Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        TestSupport.idleMain();
        assertFalse(prefs.getBoolean("pref_application_enabled", true));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, notifications.size());
        assertWidget(widgets.getViewFor(id), false);
    }

    /** The host's side of updateAppWidget(ComponentName, ..), which Robolectric's shadow lacks. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the views to every widget id bound to the provider, so getViewFor returns what
            // the code pushed by component name.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Enabled shows the enabled button and the green marker and hides the disabled button and the
     * red marker; disabled is the reverse.
     */
    private void assertWidget(View widget, boolean enabled) {
        int on = enabled ? View.VISIBLE : View.GONE, off = enabled ? View.GONE : View.VISIBLE;
        assertEquals(on, widget.findViewById(R.id.widgetEnabledButton).getVisibility());
        assertEquals(on, widget.findViewById(R.id.widgetGreen).getVisibility());
        assertEquals(off, widget.findViewById(R.id.widgetDisabledButton).getVisibility());
        assertEquals(off, widget.findViewById(R.id.widgetRed).getVisibility());
    }
}
