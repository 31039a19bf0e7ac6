/*
 * Each start flips the application-enabled preference (default true) and refreshes the app widget.
 * Disabling cancels the timer and any notifications. Enabling schedules the disable timer and,
 * when sticky notifications are set, shows the app-running notification. The work runs directly in
 * onStartCommand, and START_NOT_STICKY keeps the system from restarting the service after it is
 * killed.
 */
package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.actions.NotificationHelper;

public class WidgetService extends Service {
	PreferenceStore settings = null;
	private final IBinder binder = new WidgetBinder(this);
	
	public void onCreate() {
		this.settings = new PreferenceStore();
	}

	/**
	 * Toggle whether the application is enabled and update the widget.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WidgetService", "service started");
    	// Example: a stored true, or no stored value, becomes false and triggers the
    	// cancellations; a stored false becomes true and triggers the scheduling.
    	if (this.settings.getBoolean(getApplicationContext(),
    			this.getResources().getString(R.string.pref_application_enabled), true)) {
    		this.settings.setBoolean(getApplicationContext(),
    				this.getResources().getString(R.string.pref_application_enabled), 
    				false);
    		BluetoothHelper.cancelTimer(this);
    		NotificationHelper.cancelNotifications(this.getApplicationContext());
    	} else {
    		this.settings.setBoolean(getApplicationContext(),
    				this.getResources().getString(R.string.pref_application_enabled), 
    				true);
    		BluetoothHelper.scheduleDisableTimer(this);
    		// Show the sticky notification if it is enabled
    		boolean stickyNotifications = this.settings.getBoolean(getApplicationContext(),
    				this.getApplicationContext().getResources().getString(R.string.pref_sticky_notifications), false);
    		if (stickyNotifications) {
		   		NotificationHelper.showNotification(getApplicationContext(), 
		   				this.getResources().getString(R.string.app_name),
		   				this.getResources().getString(R.string.notification_app_running), stickyNotifications);
    		}
    	}
    	// Runs after either branch, so the widget reflects the value just written.
    	BluetoothHelper.updateWidget(this.getApplicationContext(), AppWidgetManager.getInstance(this.getApplicationContext()), null);
		return START_NOT_STICKY;
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

}
