/*
 * Binder giving bound clients the WidgetService it wraps.
 */
package com.fentavik.autobluetooth.services;

import android.os.Binder;

public class WidgetBinder extends Binder {
    final WidgetService widgetService;

    public WidgetBinder(WidgetService service) {
        widgetService = service;
    }
}
