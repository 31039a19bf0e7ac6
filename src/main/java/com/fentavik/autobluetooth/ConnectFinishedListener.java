/*
 * Single no-argument callback type that BluetoothForceConnect keeps as its finish listener.
 */
package com.fentavik.autobluetooth;

public interface ConnectFinishedListener {
	public void onConnectFinished();
}
