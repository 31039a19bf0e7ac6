/*
 * Stand-in for Google Play services on the device (not served by any registry): only the members
 * this app calls. See README.md.
 */
package com.google.android.gms.location;

public class ActivityRecognition {
    /**
     * A plain String here, not an Api.
     */
    public static final Object API = "ActivityRecognition.API";
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
