/*
 * Stand-in for Google Play services on the device (not served by any registry): only the members
 * this app calls. See README.md.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
