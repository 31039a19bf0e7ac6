/*
 * Runs Play services activity recognition for the app. Each start checks that Play services is
 * available, then builds and connects a GoogleApiClient for the ActivityRecognition API. Once
 * onConnected fires, it requests activity updates about every 10 seconds, delivered to
 * ActivityRecognitionIntentService through a PendingIntent. onDestroy removes those updates with a
 * matching PendingIntent before disconnecting. Binding returns a binder built around this service.
 */
package com.fentavik.autobluetooth.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognition;
import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;

public class ActivityRecognitionService extends Service implements ConnectionCallbacks, OnConnectionFailedListener {
  public GoogleApiClient apiClient;
  PreferenceStore prefs = null;
  
  /**
   * Created once per service instance and handed to every binding client.
   */
  private final IBinder binder = new ActivityRecognitionBinder(this);
  
  @Override
  public void onCreate() {
	this.prefs = new PreferenceStore();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  BluetoothHelper.writeDebugLog(this, "ActivityRecognitionService.onStartCommand");
	  // START_STICKY asks the system to recreate the service after it is killed. It becomes
	  // START_NOT_STICKY when Play services is missing, so no restart is requested for a service
	  // that cannot work.
	  int returnCode = START_STICKY;
	  
	  // Connect to the API client
	  if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
		BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_google_play_services_connection_failed));
	    returnCode = START_NOT_STICKY;
	  } else {
	    // A repeated start replaces the client, so the previous one is let go.
	    if (apiClient != null)
	    	apiClient.disconnect();
	    apiClient = new GoogleApiClient.Builder( this )
	                  .addApi(ActivityRecognition.API)
	                  .addConnectionCallbacks( this )
	                  .addOnConnectionFailedListener( this )
	                  .build();          
	    apiClient.connect();
	  }  
	  
	  return returnCode;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // apiClient stays null when Play services was unavailable. The updates outlive the client
    // unless they are removed.
    if (apiClient != null && apiClient.isConnected())
    	ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient,
    			PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
    if (apiClient != null)
    	apiClient.disconnect();
  }
  
  // Returns the binder for clients binding to this service
  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  // When the connection is fully acquired we may request activity recognition
  @Override
  public void onConnected(Bundle connectionHint) {
    // Request code 0, the same target class and FLAG_UPDATE_CURRENT match the PendingIntent built
    // in onDestroy, which is how the removal finds these updates.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, 
                                                         new Intent(this, ActivityRecognitionIntentService.class), 
                                                         PendingIntent.FLAG_UPDATE_CURRENT);

    // The interval is in milliseconds, so 10000 asks for updates about every 10 seconds.
    ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 10000L, pendingIntent);
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
	  // Only a user log entry is written; no retry or resolution of the failure is attempted here.
	  BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_google_play_services_connection_failed));
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }    
}
