/*
 * Sticky service that listens for Wi-Fi Direct connection changes through a
 * WiFiDirectBroadcastReceiver while it runs. On Ice Cream Sandwich or later, the first start gets
 * the WifiP2pManager, creates the receiver, opens a channel with the receiver as its listener, and
 * registers it for WIFI_P2P_CONNECTION_CHANGED_ACTION. onDestroy unregisters it. On older releases
 * a start does nothing and the service is not sticky.
 */
package com.fentavik.autobluetooth.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.receivers.WiFiDirectBroadcastReceiver;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectService extends Service {
	WifiP2pManager p2pManager;
	WifiP2pManager.Channel p2pChannel;
	WiFiDirectBroadcastReceiver p2pReceiver;
	
	PreferenceStore settings = null;
	private final IntentFilter  receiverFilter = new IntentFilter();

	private final IBinder binder = new WifiDirectBinder(this);

	public void onCreate() {
		this.settings = new PreferenceStore();
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		BluetoothHelper.writeDebugLog(this, "WifiDirectService.onStartCommand");
		// TargetApi only silences lint, so this runtime check is what keeps the P2P calls off
		// older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// A repeated start keeps the receiver already registered.
			if (this.p2pReceiver == null) this.registerP2pReceiver();
			return START_STICKY;
		}
		return START_NOT_STICKY;
	}
	
	/**
	 *  Cleanup on destroy
	 */
	public void onDestroy() {
		super.onDestroy();
		if (this.p2pReceiver != null) unregisterReceiver(this.p2pReceiver);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void registerP2pReceiver() {
		this.receiverFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		this.p2pManager =  (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		this.p2pReceiver = new WiFiDirectBroadcastReceiver(this, this.p2pManager, this.p2pChannel);
		// initialize is given the main looper, so channel callbacks arrive on the main thread.
		this.p2pChannel = this.p2pManager.initialize(this, getMainLooper(), this.p2pReceiver);
		// Registered once per service lifetime; the null check in onStartCommand also stops the
		// filter action from being added again.
		registerReceiver(this.p2pReceiver, this.receiverFilter);
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}	

}
