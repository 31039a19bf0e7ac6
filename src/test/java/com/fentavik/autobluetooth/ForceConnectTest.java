package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.actions.BluetoothController;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.services.ForceConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: force connect through the headset proxy of the shadow adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceConnectTest {
    private static final String SEP = "OV=I=XseparatorX=I=VO";
    private static final int CONNECTED = BluetoothProfile.STATE_CONNECTED;
    private Context ctx;
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private final PreferenceStore prefs = new PreferenceStore();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        BluetoothForceConnect.running = false;
        BluetoothForceConnect.finished = false;
        ctx = RuntimeEnvironment.getApplication();
        adapter = BluetoothHelper.getBluetoothAdapter(ctx);
        shadowOf(adapter).setEnabled(true);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (deviceClass != 0)
            shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private static String macs(BluetoothDevice... devices) {
        StringBuilder joined = new StringBuilder();
        for (BluetoothDevice device : devices)
            joined.append(joined.length() == 0 ? "" : SEP).append(device.getAddress());
        return joined.toString();
    }

    /** Waits until the last pass closed the proxy; returns the user log. */
    private String awaitEnd() throws Exception {
        for (int i = 0; i < 100 && shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET); i++) {
            Thread.sleep(50);
            TestSupport.idleMain();
        }
        assertFalse("proxy closed", shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertFalse(BluetoothForceConnect.running || BluetoothForceConnect.finished);
        TestSupport.idleMain();
        StringBuilder log = new StringBuilder();
        for (Object entry : LogDatasource.getInstance(ctx).getAllLogs(false))
            log.append(((LogEntry) entry).getText()).append('\n');
        return log.toString();
    }

    @Test
    public void serviceWaitsForAdapterThenConnectsFirstHeadsetAndMovesItToFront() throws Exception {
        BluetoothDevice watch = device("00:11:22:33:44:01", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        BluetoothDevice car = device("00:11:22:33:44:02", "Car", 0);
        BluetoothDevice kit = device("00:11:22:33:44:03", "Kit", 0);
        prefs.setString(ctx, "bluetooth_mac", macs(watch, car, kit));
        // a wearable is already connected: the wearable pass stops at once
        prefs.setBoolean(ctx, ctx.getString(com.fentavik.autobluetooth.donate.R.string.pref_bt_wearable_connected), true);
        shadowOf(adapter).setEnabled(false);
        ctx.getPackageManager().getServiceInfo(new ComponentName(ctx, ForceConnectionService.class), 0);

        ForceConnectionService service = Robolectric.buildService(ForceConnectionService.class,
                new Intent(ctx, ForceConnectionService.class)).create().startCommand(0, 1).get();
        Thread.sleep(300);
        assertEquals(0, headset.getConnectedDevices().size());
        shadowOf(adapter).setEnabled(true);

        String log = awaitEnd();
        System.out.println(log);
        assertEquals(CONNECTED, headset.getConnectionState(car));
        assertEquals(1, headset.getConnectedDevices().size());
        assertEquals(macs(car, watch, kit), prefs.getString(ctx, "bluetooth_mac", ""));
        assertTrue(log.contains("Attempting to connect to Car") && log.contains("Connected to Car"));
        assertFalse(log.contains("Kit") || log.contains("Watch"));
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
