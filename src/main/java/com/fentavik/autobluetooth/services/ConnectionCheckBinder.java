/*
 * Binder that gives bound clients the ConnectionCheckService instance it was created with.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

public class ConnectionCheckBinder extends Binder {
    final ConnectionCheckService connectionCheckService;

    public ConnectionCheckBinder(ConnectionCheckService service) {
        connectionCheckService = service;
    }
}
