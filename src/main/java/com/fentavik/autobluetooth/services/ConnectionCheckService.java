/*
 * Sticky service that, on each start, requests A2DP and headset profile proxies from the default
 * Bluetooth adapter and passes both to a single ConnectionCheckServiceListener built around this
 * service. Both profile states are reset to -1 on every start, marking them as not yet known.
 */
package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;

public class ConnectionCheckService extends Service {
	BluetoothAdapter adapter;
	Context context;
	Object lock = new Object();
	int headsetProfileState = -1;
	int a2dpProfileState = -1;
	PreferenceStore settings = null;
	private BluetoothProfile.ServiceListener profileListener;
	private final IBinder binder = new ConnectionCheckBinder(this);

	public void onCreate() {
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		BluetoothHelper.writeDebugLog(this, "ConnectionCheckService.onStartCommand");
		// context has to be set before requestProfileProxies runs, because it is passed to
		// getProfileProxy.
		this.context = this;
		this.requestProfileProxies();
		// START_STICKY makes the system recreate the service after its process is killed, which
		// calls onStartCommand again and repeats the proxy requests.
		return START_STICKY;
	}

	private void requestProfileProxies() {
		this.settings = new PreferenceStore();
		this.headsetProfileState = -1;
		this.a2dpProfileState = -1;

		adapter = BluetoothAdapter.getDefaultAdapter();
		// Listen to both a2dp (music/media) and headset (call answering) profile connections
		profileListener = new ConnectionCheckServiceListener(this);
		adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
		adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

}
