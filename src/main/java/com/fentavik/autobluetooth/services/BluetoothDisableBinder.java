/*
 * Carries the BluetoothDisableService that creates it, so code in this package can reach the
 * service after binding.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

/**
 * Binder returned by BluetoothDisableService.onBind
 */
public class BluetoothDisableBinder extends Binder {
	final BluetoothDisableService service;

	public BluetoothDisableBinder(BluetoothDisableService service) {
		super();
		this.service = service;
	}

}
