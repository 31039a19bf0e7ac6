/*
 * Reads the Wi-Fi connection from ConnectivityManager's per-type NetworkInfo and maps it to one of
 * two values.
 */
package com.fentavik.autobluetooth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a Wi-Fi network is connected.
 */
public enum WifiState {
    CONNECTED,
    DISCONNECTED;

    public static WifiState getState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Missing Wi-Fi network info counts as DISCONNECTED, and so does a network that is only
        // connecting.
        return (wifi != null && wifi.isConnected()) ? CONNECTED : DISCONNECTED;
    }
}
