/*
 * Asks a Bluetooth adapter for the headset profile proxy and hands it, cast to BluetoothHeadset,
 * to the callback given at construction. requestProxy must be called first, and the proxy arrives
 * later through onServiceConnected.
 */
package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class HeadsetServiceListener implements android.bluetooth.BluetoothProfile.ServiceListener 
{
	private HeadsetCallback callback=null;
	
	public HeadsetServiceListener(HeadsetCallback callback)
	{
		this.callback=callback;
	}
	
	public void requestProxy(Context context, BluetoothAdapter adapter)
	{
		adapter.getProfileProxy(context, this, android.bluetooth.BluetoothProfile.HEADSET);
	}

	@Override
	public void onServiceDisconnected(int profile)
	{
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy)
	{
		// With a null callback, the proxy is dropped.
		if (callback!=null)
			callback.onHeadsetConnected((BluetoothHeadset)proxy);				
	}
}
