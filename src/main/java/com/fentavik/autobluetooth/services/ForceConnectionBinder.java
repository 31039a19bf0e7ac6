/*
 * Binder that gives bound clients the ForceConnectionService instance it was created with.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

public class ForceConnectionBinder extends Binder {
    final ForceConnectionService forceConnectionService;

    public ForceConnectionBinder(ForceConnectionService service) {
        forceConnectionService = service;
    }
}
