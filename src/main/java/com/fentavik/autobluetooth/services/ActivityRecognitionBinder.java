/*
 * Hands a bound client the ActivityRecognitionService instance that created it, through a
 * package-visible final field.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

/**
 * Binder returned by ActivityRecognitionService.onBind
 */
public class ActivityRecognitionBinder extends Binder {
	final ActivityRecognitionService service;

	public ActivityRecognitionBinder(ActivityRecognitionService service) {
		super();
		this.service = service;
	}
}
