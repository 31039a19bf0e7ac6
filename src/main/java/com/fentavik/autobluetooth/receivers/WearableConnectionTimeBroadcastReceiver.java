/*
 * Handles the wearable connection-time alarm by cancelling that alarm and starting
 * BluetoothDisableService with WEARABLE_CONNECTION_TIME as the reason. Unlike the timeout
 * receivers, it does not check for connected devices or other running timeouts before disabling.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.services.BluetoothDisableService;
import com.fentavik.autobluetooth.services.DisableReason;

public class WearableConnectionTimeBroadcastReceiver extends BroadcastReceiver {
	private Context context = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Cancelled before the disable request, so the cancel happens whatever the service later
		// does.
		TimeoutManager.cancelWearableConnectionTime(this.context);

		BluetoothHelper.writeDebugLog(context, "WearableConnectionTimeBroadcastReceiver.onReceive" + " - Wearable connection time received, disabling bluetooth");
		Intent disableIntent = new Intent(this.context, BluetoothDisableService.class);
		disableIntent.putExtra("DISABLE_REASON_CODE", DisableReason.WEARABLE_CONNECTION_TIME.toString());
		this.context.startService(disableIntent);
	}
}
