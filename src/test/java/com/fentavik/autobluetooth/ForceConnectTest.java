/*
 * Runs the force-connect passes against Robolectric's shadow adapter, with a shadow headset handed
 * out as the HEADSET profile proxy. Each test reads the outcome from three places: the headset's
 * connection states, the stored "bluetooth_mac" list and the user log. A test stores a device list
 * and then starts a pass, either through the service, through BluetoothController.forceConnect or
 * through the BluetoothForceConnect constructor. It then calls awaitEnd, which polls until the
 * worker threads are idle and the proxy is closed. setUp must run first so that static flags and
 * singletons from an earlier test do not leak in.
 */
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
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.ForceConnectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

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
 * Force connect through the headset proxy of the shadow adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceConnectTest {
    /**
     * Separator the stored address lists use between entries; macs joins addresses with it so the
     * tests can build the same strings and compare against them.
     */
    private static final String SEP = "OV=I=XseparatorX=I=VO";
    private static final int CONNECTED = BluetoothProfile.STATE_CONNECTED;
    private Context ctx;
    private BluetoothAdapter adapter;
    /**
     * Shadow headset whose connection states the tests assert; a test that replaces it must
     * register the new one with setProfileProxy again.
     */
    private BluetoothHeadset headset;
    private final PreferenceStore prefs = new PreferenceStore();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Both flags are static and would carry over from an earlier test; awaitEnd asserts that
        // both are false once the passes end.
        BluetoothForceConnect.running = false;
        BluetoothForceConnect.wearableRunning = false;
        ctx = RuntimeEnvironment.getApplication();
        adapter = BluetoothHelper.getBluetoothAdapter(ctx);
        // Enabled by default; tests that need the adapter off switch it off themselves.
        shadowOf(adapter).setEnabled(true);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Without this registration a HEADSET profile proxy request would have no headset to hand
        // out.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /**
     * Returns the shadow device for the address with the given name; a deviceClass of 0 leaves it
     * without any BluetoothClass, which the first test relies on.
     */
    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (deviceClass != 0)
            shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    /**
     * Joins the addresses in argument order with SEP and no leading or trailing separator, so
     * macs(car, watch) gives car's address, SEP, then watch's address.
     */
    private static String macs(BluetoothDevice... devices) {
        StringBuilder joined = new StringBuilder();
        for (BluetoothDevice device : devices)
            joined.append(joined.length() == 0 ? "" : SEP).append(device.getAddress());
        return joined.toString();
    }

    /** Pool threads of the passes still at work (SystemClock.sleep is instant, so one may start late). */
    private static boolean passRunning() {
        // Idle pool workers park in WAITING or TIMED_WAITING, so any other state means a pass is
        // still doing work.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("pool-") && thread.getState() != Thread.State.WAITING
                    && thread.getState() != Thread.State.TIMED_WAITING)
                return true;
        return false;
    }

    /** Waits until the proxy is closed and the passes are idle; returns the user log. */
    private String awaitEnd() throws Exception {
        // Polls at most 100 times at 50 ms, about five seconds, idling the main looper each round
        // so that work posted to it can run and let the passes finish.
        for (int i = 0; i < 100 && (passRunning() || shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET)); i++) {
            Thread.sleep(50);
            TestSupport.idleMain();
        }
        // If the loop timed out, these assertions fail instead of letting the test read a
        // half-finished log.
        assertFalse("proxy closed", shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertFalse(BluetoothForceConnect.running || BluetoothForceConnect.wearableRunning);
        // One more idle runs anything posted to the main thread after the last poll, before the
        // log is read.
        TestSupport.idleMain();
        StringBuilder log = new StringBuilder();
        for (Object entry : LogDatasource.getInstance(ctx).getAllLogs(false))
            log.append(((LogEntry) entry).getText()).append('\n');
        return log.toString();
    }

    @Test
    public void serviceWaitsForAdapterThenConnectsFirstHeadsetAndMovesItToFront() throws Exception {
        BluetoothDevice watch = device("00:11:22:33:44:01", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        // headsets without a class: one with a class is taken as "already connected" after connect
        BluetoothDevice car = device("00:11:22:33:44:02", "Car", 0);
        BluetoothDevice kit = device("00:11:22:33:44:03", "Kit", 0);
        // The stored order is watch, car, kit; after car connects it must move to the front, ahead
        // of the watch.
        prefs.setString(ctx, "bluetooth_mac", macs(watch, car, kit));
        // a wearable is already connected: the wearable pass stops at once
        prefs.setBoolean(ctx, ctx.getString(R.string.pref_bt_wearable_connected), true);
        // The adapter starts off so the service has to wait; the 300 ms sleep below checks that
        // nothing connects in the meantime.
        shadowOf(adapter).setEnabled(false);
        // getServiceInfo throws NameNotFoundException unless the service is declared in the
        // manifest, so the test stops early if it is not.
        ctx.getPackageManager().getServiceInfo(new ComponentName(ctx, ForceConnectionService.class), 0);

        // Snapshot of the live threads, so that only pool threads started by this test are joined
        // at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ForceConnectionService service = Robolectric.buildService(ForceConnectionService.class,
                new Intent(ctx, ForceConnectionService.class)).create().startCommand(0, 1).get();
        Thread.sleep(300);
        assertEquals(0, headset.getConnectedDevices().size());
        // Turning the adapter on is what ends the service's wait.
        shadowOf(adapter).setEnabled(true);

        String log = awaitEnd();
        assertEquals(CONNECTED, headset.getConnectionState(car));
        assertEquals(1, headset.getConnectedDevices().size());
        // Car moves first, while watch and kit keep their relative order behind it.
        assertEquals(macs(car, watch, kit), prefs.getString(ctx, "bluetooth_mac", ""));
        assertTrue(log.contains("Attempting to connect to Car") && log.contains("Connected to Car"));
        // After Car connects the headset pass tries no further device, and the wearable pass ended
        // before trying any.
        assertFalse(log.contains("Kit") || log.contains("Watch"));
        // Waits up to about one second, 50 × 20 ms, for the service to stop itself after the
        // passes end.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the passes' pool ends with them
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
    }

    @Test
    public void wearablePassStopsWhenHeadsetAlreadyConnected() throws Exception {
        BluetoothDevice carKit = device("00:0D:18:B1:44:01", "Car kit", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        BluetoothDevice watch = device("00:11:22:33:44:01", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        // The ACL_CONNECTED broadcast reports the car kit as connected before the pass starts.
        ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, carKit));
        TestSupport.idleMain();
        prefs.setString(ctx, "bluetooth_mac", macs(carKit, watch));

        // With true only the wearable pass runs, as the last part of the next test also shows; it
        // finds the car kit already connected and stops without trying the watch.
        BluetoothController.forceConnect(ctx, true);
        assertTrue(awaitEnd().contains(ctx.getString(R.string.log_attempt_connection_already_connected, "Car kit")));
        assertEquals(0, headset.getConnectedDevices().size());
    }

    @Test
    public void skipsWhenOffOrNoValidAddressSplitsWearablesAndKeepsOrderWhenAutoOrderOff() throws Exception {
        BluetoothDevice watch = device("00:11:22:33:44:01", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        BluetoothDevice car = device("00:11:22:33:44:02", "Car", 0);
        // Neither entry is a valid address, one being text and the others blank, so this call must
        // start no pass.
        prefs.setString(ctx, "bluetooth_mac", "not-an-address" + SEP + SEP);
        BluetoothController.forceConnect(ctx, false);
        prefs.setString(ctx, "bluetooth_mac", macs(watch, car));
        shadowOf(adapter).setEnabled(false);
        // The list is valid but the adapter is off, so this call must also start nothing.
        BluetoothController.forceConnect(ctx, false);
        Thread.sleep(100);
        assertTrue("no proxy asked for", shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // the adapter goes off after the check: the waits stop, nothing is tried
        new BluetoothForceConnect(ctx, adapter, new ArrayList<>(Arrays.asList(watch, car)), null, false);
        // awaitEnd also asserts that the proxy this pass opened was closed again; an empty log
        // shows that no connection was attempted.
        assertTrue(awaitEnd().isEmpty());
        assertEquals(0, headset.getConnectedDevices().size());

        shadowOf(adapter).setEnabled(true);
        // awaitEnd left the proxy closed, so it is registered again before the next pass.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // With automatic ordering off, the stored list keeps watch before car even after both
        // connect.
        prefs.setBoolean(ctx, ctx.getString(R.string.pref_auto_connection_order), false);
        BluetoothController.forceConnect(ctx, false);
        String log = awaitEnd();
        // Both listed devices end connected on the headset, the watch included.
        assertEquals(CONNECTED, headset.getConnectionState(watch));
        assertEquals(CONNECTED, headset.getConnectionState(car));
        assertTrue(log.contains("Attempting to connect to Watch") && log.contains("Attempting to connect to Car"));
        assertEquals(macs(watch, car), prefs.getString(ctx, "bluetooth_mac", ""));

        // wearable only: the headset is not tried
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothController.forceConnect(ctx, true);
        awaitEnd();
        // Only the watch is connected; the car, though listed, is not tried.
        assertEquals(Arrays.asList(watch), headset.getConnectedDevices());
    }
}
