/*
 * Handles the wearable timeout alarm and mirrors the connection-timeout receiver. It cancels the
 * wearable timeout, then disables Bluetooth through BluetoothDisableService with
 * WEARABLE_CONNECTION_TIMEOUT as the reason. Disabling is skipped when a headset or wearable is
 * connected. It is also skipped when the ordinary connection timeout is still running, and that
 * other timeout is left running.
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

public class WearableTimeoutBroadcastReceiver extends BroadcastReceiver {
	private Context context = null;
	private Intent intent = null;
	private PreferenceStore prefs = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;	
		this.prefs = new PreferenceStore();
		
		// Cancelling comes before the connection checks, so the wearable timeout is cleared on
		// every path, including the ones that skip disabling.
		TimeoutManager.cancelWearableTimeout(this.context);
		
		// Check connection state before disabling Bluetooth
		BluetoothHelper.writeDebugLog(context, "WearableTimeoutBroadcastReceiver.onReceive" + " - Bluetooth Timeout received, disabling bluetooth");
		if (BluetoothHelper.isHeadsetConnected(context) || BluetoothHelper.isWearableConnected(context)) {
			// Device is connected to something, so timeout is not relevant. 
			BluetoothHelper.writeDebugLog(context, "WearableTimeoutBroadcastReceiver.onReceive" + " - Device is connected therefore connection timeout is to be ignored");
		} else if (TimeoutManager.isTimeoutRunning(context)) {
			BluetoothHelper.writeDebugLog(context, "WearableTimeoutBroadcastReceiver.onReceive" + " - Bluetooth connection timeout running, ignoring wearable timeout");
		} else {
			// Disable Bluetooth
			Intent disableIntent = new Intent(this.context, BluetoothDisableService.class);
			disableIntent.putExtra("DISABLE_REASON_CODE", DisableReason.WEARABLE_CONNECTION_TIMEOUT.toString());			
			this.context.startService(disableIntent);
		}
	}
}
