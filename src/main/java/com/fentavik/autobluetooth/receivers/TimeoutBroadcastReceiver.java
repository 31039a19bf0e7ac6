/*
 * Handles the connection-timeout alarm. It cancels the pending timeout, then asks
 * BluetoothDisableService to turn Bluetooth off unless a headset or wearable is connected or the
 * separate wearable timeout is still running. The checks run in order, so a live connection wins
 * over a running wearable timeout. Only when both are absent is the service started, with
 * CONNECTION_TIMEOUT as its reason.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.DisableReason;

public class TimeoutBroadcastReceiver extends BroadcastReceiver {
	private Context context = null;
	private Intent intent = null;
	private PreferenceStore prefs = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;	
		this.prefs = new PreferenceStore();
		
		// The timeout is cancelled first, on every path, so it is cleared even when the disable is
		// skipped below.
		TimeoutManager.cancelTimeout(this.context);
		
		// Check connection state before disabling Bluetooth
		BluetoothHelper.writeDebugLog(context, "TimeoutBroadcastReceiver.onReceive" + " - Bluetooth Timeout received, disabling bluetooth");
		if (BluetoothHelper.isHeadsetConnected(context) || BluetoothHelper.isWearableConnected(context)) {
			// Device is connected to something, so timeout is not relevant. 
			BluetoothHelper.writeDebugLog(context, "TimeoutBroadcastReceiver.onReceive" + " - Device is connected therefore connection timeout is to be ignored");
		} else if (TimeoutManager.isWearableTimeoutRunning(context)) {
			BluetoothHelper.writeDebugLog(context, "TimeoutBroadcastReceiver.onReceive" + " - Bluetooth wearable connection timeout running, ignoring connection timeout");
		} else {
			// Disable Bluetooth
			Intent disableIntent = new Intent(this.context, BluetoothDisableService.class);
			disableIntent.putExtra("DISABLE_REASON_CODE", DisableReason.CONNECTION_TIMEOUT.toString());
			this.context.startService(disableIntent);
		}
	}
}
