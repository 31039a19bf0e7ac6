package com.fentavik.autobluetooth.services;

import android.os.Binder;

/**
 * Binder holding a reference to the service.
 */
public class WifiDirectBinder extends Binder {
    /**
     * Being final, each binder stays tied to the one service passed in.
     */
    final WifiDirectService wifiDirectService;

    public WifiDirectBinder(WifiDirectService service) {
        wifiDirectService = service;
    }
}
