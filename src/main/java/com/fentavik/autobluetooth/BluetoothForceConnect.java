/*
 * Forces paired Bluetooth devices to reconnect through the headset profile proxy. The constructor
 * asks HeadsetServiceListener for the proxy, passing itself as the HeadsetCallback, and
 * onHeadsetConnected then runs an AutoConnectTask for ordinary devices and one for wrist watches,
 * or only the watch task when wearableOnly is set. The other methods are helpers for those tasks.
 * waitForConnection polls the proxy every 250 ms, and filterDevices splits watches from everything
 * else. Reflection lookups fetch hidden BluetoothHeadset methods, and moveToFront reorders the
 * device list and saves that order in preferences.
 */
package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fentavik.autobluetooth.donate.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothForceConnect implements HeadsetCallback {
	
	/**
	 * Static, so these flags and this monitor are shared by every instance and by both task
	 * threads.
	 */
	static boolean running=false, wearableRunning=false;
	static Object lock = new Object();
	BluetoothAdapter adapter;
	Context context;
	ConnectFinishedListener callback;
	/**
	 * The same list object the constructor received, not a copy, so moveToFront's reordering is
	 * visible to the caller.
	 */
	List<BluetoothDevice> devices;
	
	private HeadsetServiceListener stateReceiver = null;
	
	private PreferenceStore prefs = null;
	private boolean wearableOnly;

	public BluetoothForceConnect(Context context, BluetoothAdapter adapter, List<BluetoothDevice> devices, ConnectFinishedListener listener, boolean wearableOnly) {
		BluetoothHelper.writeDebugLog(context, ">>>> BluetoothForceConnect");
		
		this.callback = listener;
		this.context = context;
		this.adapter = adapter;
		this.prefs = new PreferenceStore();
		this.devices = devices;
		this.wearableOnly = wearableOnly;
		
		// The proxy request must come after every field is set, because onHeadsetConnected reads
		// them once the proxy arrives.
		stateReceiver = new HeadsetServiceListener(this);
		stateReceiver.requestProxy(this.context, adapter);		
	}
	
	// Wait for a connection to be successfully completed (or for the adapter to be turned off)
	// Check every 250ms
	final boolean waitForConnection(BluetoothHeadset proxy, int[] states, boolean wearable, BluetoothDevice currentDevice) {
		// 300 checks at 250 ms each cap the wait at about 75 s.
		int checkCount=0, countZeroConnectingStatus=0;
		// finished is the return value: true when a connection was seen, the check limit was hit
		// or Bluetooth went off, and false when the connecting list stayed empty.
		boolean finished = false, waitForZeroStatus = false;
		int maxCheckCount = 300;
		
		while (adapter.isEnabled()) {
			checkCount++;
			
			// wait 250ms
			SystemClock.sleep(250);		
			
			// Only devices on this thread's side of the watch split count, so the watch thread
			// ignores a headset that is connecting, and the other thread ignores a watch.
			List<BluetoothDevice> proxyList = filterDevices(proxy.getDevicesMatchingConnectionStates(states), wearable);

			// If we're already connected, stop trying to connect.
			if (currentDevice != null) {
				List<BluetoothDevice> connected = proxy.getConnectedDevices();
				boolean found=false;
				for (int i=0; i<connected.size(); i++) {
					BluetoothDevice connectDevice = connected.get(i);
					// Devices match by device class, not by address, so any connected device of
					// the same class ends the wait. A class of 0 never matches, so two devices
					// that both report 0 are not taken as the same.
					if (TimeoutManager.getDeviceClass(adapter, connectDevice) == TimeoutManager.getDeviceClass(adapter, currentDevice) && TimeoutManager.getDeviceClass(adapter, connectDevice) != 0) {
						found=true;
						
						BluetoothHelper.writeDebugLog(context, "Bluetooth adapter" + ((wearable)? " (Wearable)" : "") + " already connected to " + connectDevice.getName() + ". Stopping force connection.");
						BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_attempt_connection_already_connected, connectDevice.getName()));
						break;
					}
				}
				
				if (found) {
					finished = true;
					break;
				}			
			}
			
			// There should be a connecting device
			if (proxyList == null || proxyList.isEmpty()) {
				++countZeroConnectingStatus;
				
				BluetoothHelper.writeDebugLog(context, "Waiting for bluetooth adapter - " + ((wearable)? " (Wearable)" : "") + "no connecting status count " + countZeroConnectingStatus);				
			} else {
				// The reset means only consecutive empty polls count: empty, non-empty, empty
				// leaves the counter at 1.
				countZeroConnectingStatus = 0;
				BluetoothHelper.writeDebugLog(context, "Waiting for bluetooth adapter " + ((wearable)? " (Wearable)" : "")  + " : " + describeDevices(proxyList));
			}
			
			// if two checks in a row found no device in CONNECTING state, stop attempting.
			if (countZeroConnectingStatus >= 2) {
				waitForZeroStatus = true;
			}
						
			
			// For the wearable thread, stop if a wearable is already connected.
			if (wearable) {
				// These flags live in shared preferences, so the loop sees a connection that other
				// code records while it sleeps.
				if (prefs.getBoolean(context, context.getResources().getString(R.string.pref_bt_wearable_connected), false)) {
					finished = true;
					BluetoothHelper.writeDebugLog(context, "Wearable device connected, stopping force connection");
					break;
				}
				
				// Also stop if a headset is marked connected or the connection state reports a connection.
				if (prefs.getBoolean(context, context.getResources().getString(R.string.pref_bt_headset_connected), false) || ConnectionState.getInstance().isConnected()) {
					finished = true;
					String connectedName = "(Blank)";
					String connectedAddress = prefs.getString(context, context.getResources().getString(R.string.pref_bt_headset_connected_device_address), "");
					// With no stored address the log shows "(Blank)" instead of a device name.
					if (!TextUtils.isEmpty(connectedAddress) && adapter.getRemoteDevice(connectedAddress) != null) {
						connectedName = adapter.getRemoteDevice(connectedAddress).getName();
					}
					BluetoothHelper.writeDebugLog(context, "Device connected " + connectedName + ", stopping force connection");
					BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_attempt_connection_already_connected, connectedName));
					break;					
				}
			}
			
			// Stop when no device has been connecting or the check limit is reached.
			if (waitForZeroStatus || checkCount >= maxCheckCount) {
				// checkCount rises by one per pass, so it equals maxCheckCount only when the limit
				// ended the loop. Two empty polls before check 300 return false, and reaching
				// check 300 returns true.
				finished = checkCount == maxCheckCount;
				return finished;
			}
		}
		
		// Reached only when the adapter turned off, since every other exit returns or breaks with
		// finished already true.
		if (!adapter.isEnabled() && !finished) {
			finished = true;
			BluetoothHelper.writeDebugLog(context, "Bluetooth is off, stopping force connection");
		}
		
		return finished;
	}
	
	/**
	 * Never returns null. For [watch, headset], wearable=true gives [watch] and false gives
	 * [headset], so the two calls split any input with no overlap.
	 */
	final List<BluetoothDevice> filterDevices(List<BluetoothDevice> devices, boolean wearable) {
		List<BluetoothDevice> filteredDevices = new ArrayList<BluetoothDevice>();
		
		if (devices == null || devices.isEmpty()) {
			return filteredDevices;
		}
		
		for (int i=0; i<devices.size(); i++) {
			if (wearable) {
				if (TimeoutManager.getDeviceClass(adapter, devices.get(i)) == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
					filteredDevices.add(devices.get(i));
				}
			} else { // !wearable
				if (TimeoutManager.getDeviceClass(adapter, devices.get(i)) != BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
					filteredDevices.add(devices.get(i));
				}
			}
		}
		
		return filteredDevices;
	}
	
	@Override
	public void onHeadsetConnected(BluetoothHeadset proxy) {
		BluetoothHelper.writeDebugLog(context, "BluetoothForceConnect.onHeadsetProxyReceived");

		Runnable connectRunnable = new AutoConnectTask(this, proxy, false);
		Runnable wearableConnectRunnable = new AutoConnectTask(this, proxy, true);
		
		// Two threads let both tasks run at the same time, so the watch wait does not queue behind
		// the other one.
		ExecutorService executor = Executors.newFixedThreadPool(2);


		if (wearableOnly) {
			System.err.println("Force wearable thread only");
			executor.execute(wearableConnectRunnable);
		} else {
			executor.execute(connectRunnable);
			executor.execute(wearableConnectRunnable);
		}
		// The threads end once the tasks are done.
		executor.shutdown();
	}

	private String describeDevices(List<BluetoothDevice> proxyList) {
		String description = "";
		if (proxyList == null) {
			return description;
		}
		
		for (int i=0; i<proxyList.size(); i++) {
			// Joins names with ", ": [A, B] gives "A, B", and null or empty input gives "".
			description += (description == "" ? "" : ", ") + proxyList.get(i).getName();
		}
		return description;
	}	

    /**
     * getDeclaredMethod finds non-public methods declared on BluetoothHeadset itself. It tries
     * connect(BluetoothDevice) and then connectHeadset(BluetoothDevice), and returns null if
     * neither exists, so callers must handle null.
     */
    final Method getConnectMethod() {
        Method method=null;
        
        try {
            method = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException e) {
            try {
                method = BluetoothHeadset.class.getDeclaredMethod("connectHeadset", BluetoothDevice.class);
            } catch (NoSuchMethodException exc) {
                exc.printStackTrace();
            }
        }
        return method;
    }

    /**
     * Returns null with no log when disconnect(BluetoothDevice) is not declared.
     */
    final Method getDisconnectMethod() {
        Method method=null;
        
        try {
            method = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
        } catch (NoSuchMethodException e) {
        }
        return method;
    }
	
    /**
     * Looks up setPriority(BluetoothDevice, int), printing the trace and returning null when it is
     * absent.
     */
    final Method getPriorityMethod() {
        Method method=null;

        try {
            method = BluetoothHeadset.class.getDeclaredMethod("setPriority", BluetoothDevice.class, int.class);
        } catch (NoSuchMethodException e) {
           e.printStackTrace();
        }
        return method;
    }
	
	// Move this device to the list's front and store the new order
	final void moveToFront(int i) {
		// The preference defaults to true, so reordering happens unless the user turned it off. i
		// must be a valid index into devices.
		if (prefs.getBoolean(context, context.getResources().getString(R.string.pref_auto_connection_order), true)) {
			BluetoothDevice connectedDevice = devices.get(i);
			devices.remove(i);
			devices.add(0,connectedDevice);
			
			StringBuffer bluetoothMac = new StringBuffer();  
			
			for (int j=0; j<devices.size(); j++) {
				// For example, [A,B,C] with i=2 becomes [C,A,B] and is stored as C, separator, A,
				// separator, B. BluetoothDevice.toString masks the address on newer Android.
				bluetoothMac.append(devices.get(j).getAddress()).append("OV=I=XseparatorX=I=VO");
			}
			
			String macString = bluetoothMac.toString();
			// The guard avoids a negative end index when the list is empty; in that case an empty
			// string is stored.
			if (macString.length() > 0) {
				macString = macString.substring(0, macString.length() - "OV=I=XseparatorX=I=VO".length());
			}
			
		    prefs.setString(context, "bluetooth_mac", macString);
		    BluetoothHelper.writeDebugLog(context, "Reordered MAC " + macString);
		}
		
	}	
}
