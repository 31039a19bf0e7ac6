/*
 * Resets the app's static state before each test, runs work queued on the main looper, and writes
 * private static fields by reflection for that reset.
 */
package com.fentavik.autobluetooth;

import android.os.Looper;

import com.fentavik.autobluetooth.database.DatabaseHelper;
import com.fentavik.autobluetooth.database.LogDatasource;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the app keeps singletons in static fields, which outlive Robolectric's
 * per-test application and database.
 */
public class TestSupport {

    /**
     * Nulling these fields drops objects tied to an earlier test's application and database, and
     * clears the log handlers that BluetoothHelper holds statically.
     */
    public static void resetSingletons() throws Exception {
        setStatic(LogDatasource.class, "instance", null);
        setStatic(DatabaseHelper.class, "instance", null);
        BluetoothHelper.userLogHandler = null;
        BluetoothHelper.debugLogHandler = null;
    }

    /** Runs what the handlers have posted to the main looper. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setAccessible lets this write private fields. A wrong name throws NoSuchFieldException, and
     * passing null as the target only works for static fields.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
