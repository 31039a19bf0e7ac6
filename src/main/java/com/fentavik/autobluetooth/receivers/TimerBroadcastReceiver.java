/*
 * Handles the periodic timer alarm. It starts BluetoothEnableService with the INTENT_TIMER flag
 * set, then calls BluetoothHelper.scheduleDisableTimer so the next timed event is arranged.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.services.BluetoothEnableService;

public class TimerBroadcastReceiver extends BroadcastReceiver {

	private Context context = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// Start Bluetooth Enable Service
		BluetoothHelper.writeDebugLog(context, "TimerBroadcastReceiver.onReceive" + " - Bluetooth Timer Event Received, Enabling Bluetooth");
		Intent enableIntent = new Intent(this.context, BluetoothEnableService.class);
		// The INTENT_TIMER extra marks this start as timer-driven for the enable service.
		enableIntent.putExtra("INTENT_TIMER", true);
		this.context.startService(enableIntent);
			
		// Reset Timer
		BluetoothHelper.scheduleDisableTimer(this.context);
	}
}
