package com.fentavik.autobluetooth.services;

import android.os.Binder;

/**
 * Binder holding a reference to the service.
 */
public class ScreenOffBinder extends Binder {
    /**
     * Being final, each binder stays tied to the one service passed in.
     */
    final ScreenOffService screenOffService;

    public ScreenOffBinder(ScreenOffService service) {
        screenOffService = service;
    }
}
