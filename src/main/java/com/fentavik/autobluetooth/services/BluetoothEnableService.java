/*
 * Started service that turns Bluetooth on or, if it is already on, forces a device connection and
 * restarts the disable timeouts. onStartCommand hands each intent and its startId to a
 * BluetoothEnableTask on a new thread, so the adapter polling in enableAdapter never blocks the
 * main thread. enableBluetooth reads preferences plus the trigger flags and extras held in this
 * instance's fields, cancels every pending timeout, then takes one of three paths: adapter already
 * on, airplane mode on, or adapter off. Because the flags are plain fields, they have to hold the
 * current request's values before enableBluetooth is called.
 */
package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.actions.BluetoothController;
import com.fentavik.autobluetooth.actions.NotificationHelper;

public class BluetoothEnableService extends Service {
	PreferenceStore settings = null;
	boolean airplaneModeOn = false;
	/**
	 * Extras of the request being handled; enableBluetooth reads them only when no trigger flag is
	 * set, to tell an outgoing call from an incoming one.
	 */
	Bundle extras;
	/**
	 * Trigger flags for the current request; enableBluetooth reads several of them to choose the
	 * notification text and which timeout to schedule.
	 */
	boolean pendingFlag = false;
	boolean timerFlag = false;
	boolean chargingFlag = false;
	boolean miracastFlag = false;
	boolean notificationFlag = false;
	boolean wearableFlag = false;
	boolean inCarFlag = false;
	
	/**
	 * Built once at construction, so every bind returns the same binder.
	 */
	private final IBinder binder = new BluetoothEnableBinder(this);

	/**
	 * The preference wrapper is created here; onStartCommand also creates one if it is still null.
	 */
	public void onCreate() {
		this.settings = new PreferenceStore();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		BluetoothHelper.writeDebugLog(this.getApplicationContext(), ">>>>> BluetoothEnableService.onStartCommand");
		if (this.settings == null) this.settings = new PreferenceStore();
		// look up the Bluetooth adapter
		BluetoothHelper.getBluetoothAdapter(getApplicationContext());

		// The work runs off the main thread because enableAdapter can sleep for about 10 seconds;
		// the task receives the intent and the startId.
		final BluetoothEnableTask task = new BluetoothEnableTask(this, intent, startId);
		new Thread(task).start();
		// START_REDELIVER_INTENT makes the system restart the service with the same intent if its
		// process is killed before this start is stopped.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * Enable the Bluetooth adapter, or if it is already on, make sure the
	 * connection is forced and the timeouts are set.
	 */
	public void enableBluetooth() {
		BluetoothHelper.writeDebugLog(this.getApplicationContext(), ">>>>> BluetoothEnableService.enableBluetooth");
		// Preferences are read once up front; a timeout of 0 counts as unset further down.
		boolean chargingPref = this.settings.getBoolean(this.getApplicationContext(),
				this.getResources().getString(R.string.pref_charging), false);
		boolean stickyNotifications = this.settings.getBoolean(this.getApplicationContext(),
				this.getResources().getString(R.string.pref_sticky_notifications), false);
		int btTimeout = this.settings.getInt(this.getApplicationContext(),
				this.getResources().getString(R.string.pref_blueooth_timeout), 0);
		int wearableTimeout = this.settings.getInt(this.getApplicationContext(),
				this.getResources().getString(R.string.pref_blueooth_wearable_timeout), 0);

		/*
		 * Make sure any timeout/countdown is cancelled before continuing
		 */
		TimeoutManager.cancelTimeout(this.getApplicationContext());
		TimeoutManager.cancelWearableTimeout(this.getApplicationContext());
		TimeoutManager.cancelWearableConnectionTime(getApplicationContext());

		// Already-on path: no enable call, only connection forcing, auto answer or timeouts.
		if (BluetoothController.isEnabled(this.getApplicationContext())) {
			BluetoothHelper.writeDebugLog(this.getApplicationContext(), "BluetoothEnableService.enableBluetooth - Bluetooth already enabled");
			boolean btHeadsetConnected = this.settings.getBoolean(getApplicationContext(),
					getApplicationContext().getResources().getString(R.string.pref_bt_headset_connected), false);
			boolean btWearableConnected = this.settings.getBoolean(getApplicationContext(),
					getApplicationContext().getResources().getString(R.string.pref_bt_wearable_connected), false);
			// The notification path does nothing while the charging preference applies and the
			// device is charging, or while chargingFlag is set.
			if (this.notificationFlag) {
				if (!(chargingPref && BluetoothHelper.isCharging(this.getApplicationContext())) && !chargingFlag) {
					// A wearable is connected without a headset, so only the wearable connection
					// time starts and no connection is forced.
					if (btWearableConnected && !btHeadsetConnected) {
						if (this.settings.getBoolean(this.getApplicationContext(),
								this.getResources().getString(R.string.pref_enable_android_wear), false)) {
							int wearableConnectionSeconds = this.settings.getInt(this.getApplicationContext(),
									this.getResources().getString(R.string.pref_werable_connection_seconds), 30);
							TimeoutManager.startWearableConnectionTime(this.getApplicationContext(),
									wearableConnectionSeconds);
						}
					} else if (!btWearableConnected && !btHeadsetConnected) {
						// bluetooth already on, neither headset nor wearable connected
						if (this.settings.getBoolean(this.getApplicationContext(),
								this.getResources().getString(R.string.pref_enable_android_wear), false)) {
							// Example: a stored wearable timeout of 0 falls back to 10, while a
							// stored 25 is used as is.
							int timeout = (wearableTimeout != 0) ? wearableTimeout : 10;
							TimeoutManager.startWearableTimeout(this.getApplicationContext(), timeout);
						} 
						// Reached only when neither a headset nor a wearable is connected, whether
						// or not the wear timeout was started. A connected headset on a
						// non-notification request takes the auto answer branch below instead.
						BluetoothController.forceConnect(this.getApplicationContext(),
								this.notificationFlag);
					}
				}
			} else if (btHeadsetConnected) {
				// Already on and headset connected, so check if we should auto answer
				BluetoothHelper.autoAnswerCall(this.getApplicationContext());
			} else if (!(chargingPref && BluetoothHelper.isCharging(this.getApplicationContext())) && !chargingFlag) {
				// Already on and not skipped because of charging
				if (btTimeout > 0 &&
						this.settings.getBoolean(this.getApplicationContext(),
								this.getResources().getString(R.string.pref_auto_enabled), false)) {
					// The timeout restarts only when pref_auto_enabled is set, which the
					// adapter-off branch writes before enabling, so no timeout starts for an
					// adapter the app did not mark as auto-enabled.
					TimeoutManager.startTimeout(this.getApplicationContext(), btTimeout);
				}
				// The connection is forced even when no timeout was started.
				BluetoothController.forceConnect(this.getApplicationContext(), this.notificationFlag);
			}

		} else if (BluetoothHelper.isAirplaneModeOn(this.getApplicationContext())) {
			// Airplane mode blocks the enable; only logs are written and no timeout is scheduled.
			BluetoothHelper.writeDebugLog(this.getApplicationContext(), "BluetoothEnableService.enableBluetooth - Airplane mode on, ignoring request");
			BluetoothHelper.writeUserLog(this.getApplicationContext(), 
					this.getResources().getString(R.string.log_airplane_mode_on));
		} else {
			// If we got here then Bluetooth isn't enabled and airplane mode isn't on.
			this.settings.setBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_auto_enabled), true);
			// The auto-enabled mark is written before enabling, so later requests on the
			// already-on path know the app turned the adapter on. enableAdapter blocks this worker
			// thread until STATE_ON or about 10 seconds pass, with notificationFlag passed as its
			// wearable argument.
			this.enableAdapter(this.notificationFlag);
			// Show notifications
			if (this.timerFlag) {
				// Notification text follows a fixed order: timer, charging, Miracast,
				// notification, in car, then outgoing or incoming call.
				NotificationHelper.showNotification(this.getApplicationContext(),
						this.getResources().getString(R.string.notification_bluetooth_enabled), 
						this.getResources().getString(R.string.notification_timer),
						stickyNotifications);

			} else if (this.chargingFlag) {
				NotificationHelper.showNotification(this.getApplicationContext(),
						this.getResources().getString(R.string.notification_bluetooth_enabled), 
						this.getResources().getString(R.string.notification_charging),
						stickyNotifications);
			} else if (this.miracastFlag) {
				NotificationHelper.showNotification(this.getApplicationContext(),
						this.getResources().getString(R.string.notification_bluetooth_enabled), 
						this.getResources().getString(R.string.notification_miracast),
						stickyNotifications);
			} else if (this.notificationFlag) {
				NotificationHelper.showNotification(this.getApplicationContext(),
						this.getResources().getString(R.string.notification_bluetooth_enabled), 
						this.getResources().getString(R.string.notification_notification),
						stickyNotifications);
			} else if (this.inCarFlag) {
				NotificationHelper.showNotification(this.getApplicationContext(),
						this.getResources().getString(R.string.notification_bluetooth_enabled), 
						this.getResources().getString(R.string.notification_in_car),
						stickyNotifications);
			} else {
				// With no flag set the request is taken as a call, so extras has to be non-null
				// here because containsKey is called on it directly.
				if (this.extras.containsKey("INTENT_BT_FLAG_OUTGOING")) {
					NotificationHelper.showNotification(this.getApplicationContext(),
							this.getResources().getString(R.string.notification_bluetooth_enabled), 
							this.getResources().getString(R.string.notification_outgoing_call),
							stickyNotifications);
				} else {
					NotificationHelper.showNotification(this.getApplicationContext(),
							this.getResources().getString(R.string.notification_bluetooth_enabled), 
							this.getResources().getString(R.string.notification_incoming_call),
							stickyNotifications);
				}
			}
			// Schedule the disable timeouts
			if (this.notificationFlag) {
				// Notification requests only start the wearable timeout, defaulting to 10 when
				// stored as 0, and only when chargingFlag is not set.
				if (!chargingFlag) {
					if (this.settings.getBoolean(this.getApplicationContext(),
							this.getResources().getString(R.string.pref_enable_android_wear), false)) {
						int timeout = (wearableTimeout != 0) ? wearableTimeout : 10;
						TimeoutManager.startWearableTimeout(this.getApplicationContext(), timeout);
					}
				}
			} else if (btTimeout > 0 || timerFlag) {
				// Charging requests leave Bluetooth on with no timeout.
				if (!chargingFlag) {
					// Example: btTimeout 0 with timerFlag set leads to startTimeout(30); a stored
					// btTimeout of 45 is used unchanged.
					if (btTimeout == 0) btTimeout = 30;
					TimeoutManager.startTimeout(this.getApplicationContext(), btTimeout);
				} 
			}
		}
	}

	/**
	 * Turn on Bluetooth, wait for the adapter to come on and force the connection
	 * @param wearable 
	 */
	private void enableAdapter(boolean wearable) {
		Log.d("BluetoothEnableService.EnableBluetooth", "enable bluetooth");
		// i counts 100 ms sleeps; the limit of 100 caps the wait at about 10 seconds.
		int i = 0;
		try {
			BluetoothHelper.writeDebugLog(this.getApplicationContext(), "BluetoothEnableService.EnableBluetooth - Attempting to enable bluetooth");
			BluetoothAdapter btAdapter = BluetoothHelper.getBluetoothAdapter(getApplicationContext());
			if (btAdapter != null) {
				// enable() only starts switching the adapter on, so its state has to be polled
				// before forcing a connection.
				btAdapter.enable();
				BluetoothHelper.writeDebugLog(this.getApplicationContext(), "BluetoothEnableService.EnableBluetooth - Bluetooth enabled");
				while (btAdapter.getState() != BluetoothAdapter.STATE_ON && i < 100) {
					try {
						Thread.sleep(100);	
						// Counted only after a full sleep; an interrupted sleep skips the
						// increment, and the loop simply tries again.
						i++;
					} catch (Exception e) {}
				}
				// i below 100 means STATE_ON was seen; on timeout no user log is written and no
				// connection is forced.
				if (i < 100) {
					BluetoothHelper.writeUserLog(this.getApplicationContext(), this.getResources().getString(R.string.log_bluetooth_enabled));
					BluetoothHelper.writeDebugLog(this.getApplicationContext(), "BluetoothEnableService.EnableBluetooth - Adapter turned on");
					// The Bluetooth adapter is on, force the connection
					BluetoothController.forceConnect(this.getApplicationContext(), wearable);
				}
			}
		} catch (Exception ex) {
			// Failures only reach the debug log; enableBluetooth goes on to show notifications and
			// schedule timeouts regardless.
			BluetoothHelper.writeDebugLog(this.getApplicationContext(), "EnableBluetooth exception " + ex.getMessage());
		} 
	}
}
