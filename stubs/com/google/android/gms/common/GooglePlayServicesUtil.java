/*
 * Stand-in for Google Play services on the device (not served by any registry): only the members
 * this app calls. Play services is present here. See README.md.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike the real device check.
        return ConnectionResult.SUCCESS;
    }
}
