/*
 * Notification listener that turns Bluetooth on when notifications carrying wearable extensions
 * are posted or removed. Both callbacks check the app and wear preferences, then drop
 * notifications that have no wear extensions or come from a listed package. A remaining
 * notification either starts BluetoothEnableService with INTENT_BT_FLAG_NOTIFICATION, or, when
 * screen-off sync is chosen and the screen is on, only records SYNC_WHEN_SCREEN_OFF for later.
 */
package com.fentavik.autobluetooth.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {
	/**
	 * Entries are matched as case-insensitive substrings of the posting package name, so an entry
	 * a.b also hides a package named a.b.c.
	 */
	private static String[] ignoredPackages = {"com.google.android.dialer", "com.fentavik.autobluetooth", "xxxcom.android.server.telecom", "com.lookout"};
	private static String lastPostedKey = "";
	private static String lastRemovedKey = "";
	private String logTag = this.getClass().getSimpleName();
	private PreferenceStore settings = null;

	public void onCreate() {
		super.onCreate();
		this.settings = new PreferenceStore();
	}

	/**
	 * The app switch (default on) and the wear switch (default off) must both be set.
	 */
	private boolean isWearEnabled() {
		boolean appEnabled = this.settings.getBoolean(this.getApplicationContext(), 
				this.getResources().getString(R.string.pref_application_enabled), true);
		boolean wearEnabled = this.settings.getBoolean(this.getApplicationContext(), 
				this.getApplicationContext().getResources().getString(R.string.pref_enable_android_wear), false);
		return  appEnabled && wearEnabled;
	}

	@SuppressLint("NewApi")
	private boolean isIgnoredNotification(StatusBarNotification sbn) {
		int i = 0;
		// Starts as true, so both early returns ignore the notification.
		boolean ignoreNotification = true;
		// No extras bundle, ignore the notification
		Bundle extras = sbn.getNotification().extras;
		if (extras == null) return ignoreNotification;
		// Not enabled for wear
		if (!extras.containsKey("android.wearable.EXTENSIONS")) return ignoreNotification;
		// Allow the notification unless its package is in the ignore list
		ignoreNotification = false;
		for (i = 0; i < ignoredPackages.length; i++) {
			if (sbn.getPackageName().toUpperCase().contains(ignoredPackages[i].toUpperCase())) {
				ignoreNotification = true;
				break;
			}
		}
		return ignoreNotification;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// The preference check runs before any logging or filtering, so a disabled feature costs
		// only two preference reads.
		if (!this.isWearEnabled()) return;
		System.err.println("NLService.onNotificationPosted " + sbn.getPackageName());
		if (this.isIgnoredNotification(sbn)) return;
		if (this.settings.getBoolean(getApplicationContext(),
				getApplicationContext().getResources().getString(R.string.pref_android_wear_screen_off), false) &&
				!BluetoothHelper.isScreenOff(this.getApplicationContext())) {
			// Screen-off sync is set and the screen is on, remember to sync when the screen goes off
			this.settings.setBoolean(getApplicationContext(), "SYNC_WHEN_SCREEN_OFF", true);
			// SYNC_WHEN_SCREEN_OFF is written under a literal key rather than a resource string,
			// so any reader has to use the same text.
			BluetoothHelper.writeDebugLog(getApplicationContext(), "NLService.onNotificationPosted - Screen ON, ignoring notification " + sbn.getPackageName());
			BluetoothHelper.writeUserLog(getApplicationContext(), 
					this.getResources().getString(R.string.log_notification_posted_screen_on, sbn.getPackageName()));
		} else {
			// Screen-off sync unset OR screen is off, enable bluetooth
			BluetoothHelper.writeDebugLog(getApplicationContext(), "NLService.onNotificationPosted - Enabling Bluetooth " + sbn.getPackageName());
			BluetoothHelper.writeUserLog(getApplicationContext(), 
					this.getResources().getString(R.string.log_notification_posted, sbn.getPackageName()));
			// The extra marks this start as notification-triggered for BluetoothEnableService.
			Intent intent = new Intent(getApplicationContext(), BluetoothEnableService.class);
			intent.putExtra("INTENT_BT_FLAG_NOTIFICATION", true);
			// Each qualifying notification calls startService again, and each call queues another
			// enable request.
			this.getApplicationContext().startService(intent);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		// Removal is handled exactly like posting, so a dismissed wear notification also turns
		// Bluetooth on.
		if (!this.isWearEnabled()) return;
		System.err.println("NLService.onNotificationRemoved " + sbn.getPackageName());
		if (this.isIgnoredNotification(sbn)) return;
		if (this.settings.getBoolean(getApplicationContext(),
				getApplicationContext().getResources().getString(R.string.pref_android_wear_screen_off), false) &&
				!BluetoothHelper.isScreenOff(this.getApplicationContext())) {
			// Screen-off sync is set and the screen is on, remember to sync when the screen goes off
			this.settings.setBoolean(getApplicationContext(), "SYNC_WHEN_SCREEN_OFF", true);
			BluetoothHelper.writeDebugLog(getApplicationContext(), "NLService.onNotificationPosted - Screen ON, ignoring notification " + sbn.getPackageName());
			BluetoothHelper.writeUserLog(getApplicationContext(), 
					this.getResources().getString(R.string.log_notification_removed_screen_on, sbn.getPackageName()));
		} else {
			// Screen-off sync unset OR screen is off, enable bluetooth
			BluetoothHelper.writeDebugLog(getApplicationContext(), "NLService.onNotificationRemoved - Enabling Bluetooth " + sbn.getPackageName());
			BluetoothHelper.writeUserLog(getApplicationContext(), 
					this.getResources().getString(R.string.log_notification_removed, sbn.getPackageName()));
			Intent intent = new Intent(getApplicationContext(), BluetoothEnableService.class);
			intent.putExtra("INTENT_BT_FLAG_NOTIFICATION", true);
			this.getApplicationContext().startService(intent);
		}
	}
}
