/*
 * Receives activity recognition results from Play services and turns them into Bluetooth actions.
 * onHandleIntent pulls the probable activities out of the intent, and handleActivities walks them
 * in list order. An in-vehicle reading with confidence 75 or more starts BluetoothEnableService
 * when Bluetooth is off. An on-foot reading with confidence 75 or more starts the disable delay
 * when Bluetooth is on. Every other type is only logged.
 */
package com.fentavik.autobluetooth.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;

import java.util.List;

public class ActivityRecognitionIntentService extends IntentService {
	/**
	 * The platform creates services through the no-argument constructor, and the name given here
	 * labels the IntentService worker thread.
	 */
	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}
	
	public ActivityRecognitionIntentService(String name) {
		super(name);		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without a recognition result are ignored.
		if (ActivityRecognitionResult.hasResult(intent)) {			
			handleActivities(ActivityRecognitionResult.extractResult(intent).getProbableActivities());			
		}
	}
	
	/**
	 * Example: with Bluetooth off, a list of IN_VEHICLE at 80 then ON_FOOT at 20 logs the car
	 * detection and starts the enable service, and ON_FOOT does nothing because 20 is below 75.
	 */
	private void handleActivities(List<DetectedActivity> activities) {
		activityLoop:
		for (DetectedActivity activity : activities) {
			switch (activity.getType()) {
		        case DetectedActivity.IN_VEHICLE:
		        	Log.e( "ActivityRecogition", "In Vehicle: " + activity.getConfidence() );
		        	// The threshold is inclusive, so a confidence of exactly 75 counts; below it
		        	// the reading is only written to logcat.
		        	if( activity.getConfidence() >= 75 ) {
		        		if (!BluetoothHelper.getBluetoothAdapter(getApplicationContext()).isEnabled()) {	            		
		            		BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_in_car_detected, activity.getConfidence()));

		            		// Start Enable Bluetooth Intent
		            		Intent intent = new Intent(getApplicationContext(), BluetoothEnableService.class);
		        			intent.putExtra("INTENT_BT_FLAG_IN_CAR", true);
		        			startService(intent);
		        		} else {
		        			// Bluetooth already enabled: stop handling the remaining activities
		        			break activityLoop;
		        		}
		        	}
		        	break;
		        case DetectedActivity.ON_BICYCLE:
		        	Log.e( "ActivityRecogition", "On Bicycle: " + activity.getConfidence() );
		        	break;
		        case DetectedActivity.ON_FOOT:
		        	// Unlike IN_VEHICLE, ON_FOOT is not written to logcat, so readings below 75
		        	// leave no trace.
		        	if( activity.getConfidence() >= 75 ) {
		        		// ON_FOOT logs and starts the disable delay with USER_ACTIVITY_ON_FOOT
		        		// as its reason. When Bluetooth is already off, the rest of the list is
		        		// skipped.
		        		if (BluetoothHelper.getBluetoothAdapter(getApplicationContext()).isEnabled()) {
		        			BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_on_foot_detected, activity.getConfidence()));
		        			
		        			TimeoutManager.startDisableDelay(getApplicationContext(), DisableReason.USER_ACTIVITY_ON_FOOT);
		        		} else {
		        			// Bluetooth already disabled: stop handling the remaining activities
		        			break activityLoop;
		        		}
		        	}
		        	break;
				case DetectedActivity.STILL: 
					Log.e( "ActivityRecogition", "Still: " + activity.getConfidence() );				
			        break;
				case DetectedActivity.UNKNOWN: 
					Log.e( "ActivityRecogition", "Unknown: " + activity.getConfidence() );				
			        break;
			    case DetectedActivity.TILTING: 
			    	Log.e( "ActivityRecogition", "Tilting: " + activity.getConfidence() );				
			        break;
			    case DetectedActivity.WALKING:
			    	Log.e( "ActivityRecogition", "Walking: " + activity.getConfidence() );
			        break;
			    case DetectedActivity.RUNNING:
			    	Log.e( "ActivityRecogition", "Running: " + activity.getConfidence() );
	        		break;
			}
		}
	}
}
