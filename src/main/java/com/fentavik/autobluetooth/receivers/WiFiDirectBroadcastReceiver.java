/*
 * Watches Wi-Fi Direct broadcasts to track a Miracast connection, and acts only when the
 * pref_miracast preference is on. It has no no-argument constructor, so it must be created and
 * registered in code with its WifiP2pManager and channel. State, peer and this-device changes are
 * only logged; connection changes drive the work. A new connection stores pref_miracast_connected
 * and starts the disable delay, and a disconnection after a stored connection clears the flag and
 * starts BluetoothEnableService. The stored flag ties the two events together across separate
 * broadcasts.
 */
package com.fentavik.autobluetooth.receivers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.DisableReason;

@SuppressLint("NewApi")
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver implements WifiP2pManager.ChannelListener {
    /**
     * Used only as a presence check: when null, connection changes are ignored.
     */
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private Context context = null;
    /**
     * Created once in the constructor and reused for every broadcast this instance receives.
     */
    private PreferenceStore prefs = null;

    public WiFiDirectBroadcastReceiver(Context context, WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel) {
        super();
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.context = context;
        prefs = new PreferenceStore();
    }
    @Override
    public void onChannelDisconnected() {
        BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onChannelDisconnected");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive");

        // The preference is read through the context given to the constructor, while the rest of
        // the method uses the context passed with each broadcast.
        if (prefs.getBoolean(this.context, this.context.getResources().getString(R.string.pref_miracast), false)) {
	        String action = intent.getAction();
	        // -1 is the fallback when the extra is absent and never equals WIFI_P2P_STATE_ENABLED,
	        // so a missing state is logged as not enabled.
	        int state = -1;
	 
	        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	            // Check to see if Wi-Fi Direct is enabled
	            state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
	            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
	                // Wifi Direct is enabled
	            	BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive = WIFI_P2P_STATE_ENABLED");
	 
	            } else {
	                // Wi-Fi Direct is not enabled
	            	BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive != WIFI_P2P_STATE_ENABLED");
	            }
	        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
	        	BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive = WIFI_P2P_PEERS_CHANGED_ACTION");
	 
	        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
	            // Respond to new connection or disconnections
	        	BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive = WIFI_P2P_CONNECTION_CHANGED_ACTION");
	            if (wifiP2pManager == null) {
	                return;
	            } else {
	            	NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
	            	// On connect, the flag is stored and the disable delay starts with
	            	// MIRACAST_CONNECTED as its reason.
	            	if (networkInfo.isConnected()) {
	            		// A repeated connected broadcast sets the flag again and starts the
	            		// disable delay again.
	            		prefs.setBoolean(context, context.getResources().getString(R.string.pref_miracast_connected), true);
	            		
	            		TimeoutManager.startDisableDelay(context, DisableReason.MIRACAST_CONNECTED);

	            	// Disconnected
	            	} else if (prefs.getBoolean(context, context.getResources().getString(R.string.pref_miracast_connected), false)) {
	            		// Clearing the flag first means a second disconnect broadcast finds it
	            		// false and does not start the enable service again.
	            		prefs.setBoolean(context, context.getResources().getString(R.string.pref_miracast_connected), false);
	            		
		            	// Enable Bluetooth
	            		Intent intentService = new Intent(context, BluetoothEnableService.class);
	            		// The INTENT_BT_FLAG_WIFI_DIRECT extra marks the enable request as coming
	            		// from the end of a Wi-Fi Direct session.
	            		intentService.putExtra("INTENT_BT_FLAG_WIFI_DIRECT", true);
	            		context.startService(intentService);
	            	}
	            }
	        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	            // Respond to this device's wifi state changing
	        	BluetoothHelper.writeDebugLog(context, "WiFiDirectBroadcastReceiver.onReceive = WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
	        }
        }
    }
}
