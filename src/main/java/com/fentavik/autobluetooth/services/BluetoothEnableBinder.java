/*
 * Wraps the BluetoothEnableService that creates it, giving package code direct access to the
 * service once bound.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

/**
 * Binder returned by BluetoothEnableService.onBind
 */
public class BluetoothEnableBinder extends Binder {
	final BluetoothEnableService service;

	public BluetoothEnableBinder(BluetoothEnableService service) {
		super();
		this.service = service;
	}
}
