/*
 * Stand-in for Google Play services on the device (not served by any registry). It keeps the
 * PendingIntent that the app registers until it is removed; deliver() sends a detected result to
 * it the way the device's activity recognition does. See README.md.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private Context context;
    private PendingIntent callbackIntent;

    /**
     * Returns nothing here, while Play services returns a PendingResult; the interval is ignored
     * and results come only through deliver().
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!client.isConnected() || !client.hasApi(ActivityRecognition.API))
            throw new IllegalStateException("GoogleApiClient is not connected to ActivityRecognition.API");
        this.context = client.getContext();
        this.callbackIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected");
        if (callbackIntent.equals(this.callbackIntent))
            this.callbackIntent = null;
    }

    /**
     * Sends a result to the registered PendingIntent; false when none is registered.
     */
    public boolean deliver(ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        if (callbackIntent == null)
            return false;
        Intent fillIn = new Intent();
        fillIn.putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);
        callbackIntent.send(context, 0, fillIn);
        return true;
    }
}
