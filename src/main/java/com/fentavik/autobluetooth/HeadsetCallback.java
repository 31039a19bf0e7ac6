/*
 * Receives the headset profile proxy once the Bluetooth stack delivers it.
 */
package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothHeadset;

public interface HeadsetCallback
{
	void onHeadsetConnected(BluetoothHeadset headset);
}
