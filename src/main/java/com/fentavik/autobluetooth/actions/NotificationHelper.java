/*
 * Shows status-bar notifications and toasts according to the user's preferences, plays a chosen
 * sound on disconnection, and clears all of the app's notifications. showNotification checks two
 * independent switches: one for the status-bar notification and one for a toast posted to the main
 * thread. The static lastNotification is shared between calls so the same text is not toasted
 * twice in a row.
 */
package com.fentavik.autobluetooth.actions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.MainActivity;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;

public class NotificationHelper {
    /**
     * Holds title plus message from the latest showNotification call that got past reading its
     * preferences; it is updated even when toasts are off.
     */
    public static String lastNotification = "";

    public static void showNotification(Context context, String title, String message, boolean foregroundActivity) {
        try {
            PreferenceStore preferences = new PreferenceStore();
            boolean notificationsEnabled = preferences.getBoolean(context, context.getResources().getString(R.string.pref_show_notifications), false);
            boolean toastNotifications = preferences.getBoolean(context, context.getResources().getString(R.string.pref_toast_notifications), false);

            if (notificationsEnabled) {
                NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // A fixed id means each new notification replaces the previous one instead of
                // stacking.
                int uniqueId = 101;

                // Foreground notifications open MainActivity and reuse any existing pending intent
                // with updated extras; others target this class and cancel any earlier pending
                // intent first.
                PendingIntent resultPendIntent = PendingIntent.getActivity(context, 0, (foregroundActivity ? new Intent(context, MainActivity.class) : new Intent(context, NotificationHelper.class)), (foregroundActivity ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT));
                NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context)
                        .setContentIntent(resultPendIntent)
                        .setSmallIcon(R.drawable.statusbar)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel((!foregroundActivity))
                        .setContentTitle(title)
                        .setContentText(message);
                Notification notification = notBuilder.build();

                if (foregroundActivity) {
                    // keep the notification from being cleared
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                }

                nmgr.notify(uniqueId, notification);
            }

            if (toastNotifications) {
                // Title and message are joined with no separator, so "ab" plus "c" and "a" plus
                // "bc" both give "abc" and the second call shows no toast.
                if (lastNotification == null || !lastNotification.equals(title + message)) {
                    // Toasts must be shown on the UI thread; posting through a main-looper Handler
                    // lets this method be called from a background thread.
                    Handler mainMessage = new Handler(context.getMainLooper());
                    mainMessage.post(new ToastMessage(context, title + " - " + message));
                }
            }
            lastNotification = (title + message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fires a Notification with the disconnection sound chosen in the preferences
     * @param context - application context
     */
    public static void playDisconnectSound(Context context) {
        try {
            PreferenceStore preferences = new PreferenceStore();
            // The sound is gated on the auto-enabled preference, not on a sound-specific switch.
            boolean enabled = preferences.getBoolean(context, context.getResources().getString(R.string.pref_auto_enabled), false);

            // play notification sound
            if (enabled) {
                String settingValue = preferences.getString(context, context.getResources().getString(R.string.pref_disconnect_sound), "");

                // An empty setting means no sound was chosen, so nothing is posted.
                if (settingValue != null && !settingValue.equals("")) {
                    BluetoothHelper.writeDebugLog(context, "Playing Bluetooth disconnection sound");

                    NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
                    notBuilder.setSmallIcon(R.drawable.statusbar);
                    notBuilder.setSound(Uri.parse(settingValue));
                    // Id 150 differs from the 101 used by showNotification, so the sound
                    // notification does not replace the status notification.
                    nmgr.notify(150, notBuilder.build());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels all visible system bar notifications
     * @param context - application context
     */
    public static void cancelNotifications(Context context) {
        final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This also removes the ongoing foreground notification that the user cannot clear by
        // hand.
        mgr.cancelAll();
    }

}
