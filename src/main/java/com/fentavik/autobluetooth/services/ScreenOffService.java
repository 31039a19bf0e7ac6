/*
 * Sticky service that keeps a ScreenOffBroadcastReceiver registered for ACTION_SCREEN_OFF while it
 * runs. The receiver is registered on the first start only and unregistered in onDestroy, so its
 * lifetime matches the service's.
 */
package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.receivers.ScreenOffBroadcastReceiver;

public class ScreenOffService extends Service {

	PreferenceStore settings = null;
	ScreenOffBroadcastReceiver screenOffReceiver;
	/**
	 * Filled only in registerScreenOffReceiver; the null check in onStartCommand keeps the action
	 * from being added twice.
	 */
	private final IntentFilter  receiverFilter = new IntentFilter();

	private final IBinder binder = new ScreenOffBinder(this);
	
	public void onCreate() {
		this.settings = new PreferenceStore();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		BluetoothHelper.writeDebugLog(this, "ScreenOffService.onStartCommand");
		// A repeated start keeps the receiver already registered.
		if (this.screenOffReceiver == null) this.registerScreenOffReceiver();
		// Sticky, so the system restarts the service, and with it the receiver, after the process
		// is killed.
		return START_STICKY;
	}
	
	/**
	 *  Cleanup on destroy
	 */
	public void onDestroy() {
		super.onDestroy();
		if (this.screenOffReceiver != null) unregisterReceiver(this.screenOffReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}		
	
	/**
	 * Register the receiver for screen-off broadcasts
	 */
	private void registerScreenOffReceiver() {
		this.receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.screenOffReceiver = new ScreenOffBroadcastReceiver(this); 
		// ACTION_SCREEN_OFF is delivered only to receivers registered in code, which is why a
		// running service holds this receiver.
		registerReceiver(this.screenOffReceiver, this.receiverFilter);
	}

}
