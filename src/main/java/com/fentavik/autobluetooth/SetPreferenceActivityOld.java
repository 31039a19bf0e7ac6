/*
 * Preference screen built from R.xml.preferences, with click handlers for emailing and clearing
 * the log and for choosing the connection order. The timer choice is enabled only for the "LOST"
 * disable type. A change listener is registered only between onResume and onPause. On stop it
 * refreshes the sticky notification, then starts or stops services, reschedules the disable timer,
 * refreshes the widget or turns Bluetooth off for the settings that changed, and deletes logs when
 * the user log is off.
 */
package com.fentavik.autobluetooth;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.fentavik.autobluetooth.actions.NotificationHelper;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.DisableReason;

/**
 * Settings screen. It takes a snapshot of the settings that need side effects in onCreate, and
 * onStop acts only on those that differ from it, then takes the snapshot again.
 */
public class SetPreferenceActivityOld extends PreferenceActivity {
	/**
	 * Kept in a field because SharedPreferences does not hold a strong reference to registered
	 * listeners, so a listener with nothing else referencing it could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * The snapshot uses the same defaults as onStop, so a key that was never set does not count as
	 * a change.
	 */
	int timerValue = 0, disableDelaySeconds = 0;
	boolean disableDelayEnabled=false, applicationEnabled = false, chargingEnabled=false;
	boolean miracastEnabled=false, wearScreenOffEnabled=false, inCarEnabled=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);		
		
		preferenceListener = new PreferenceChangeListener(this);
		// Sets the timer's enabled state once at creation; after that it reflects only what the
		// change listener does.
		updateTimerState(getPreferenceManager().getSharedPreferences());

	    PreferenceStore prefs = new PreferenceStore();
		timerValue = prefs.getInt(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_timer), 0);
		disableDelaySeconds = prefs.getInt(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_disable_delay_seconds), 0);
		applicationEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_application_enabled), true);
		disableDelayEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_disable_delay_enabled), true);
		chargingEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_charging), false);
		miracastEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_miracast), false);	    
	    wearScreenOffEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_android_wear_screen_off), false);
	    inCarEnabled = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_in_car), false);

	    findPreference(getString(R.string.pref_email_log)).setOnPreferenceClickListener(new EmailLogClickListener(this));
		
		findPreference(getString(R.string.pref_clear_log)).setOnPreferenceClickListener(new DeleteLogClickListener(this));

		findPreference(getString(R.string.pref_choose_connection_order)).setOnPreferenceClickListener(new ConnectionOrderClickListener(this));

		// Below API 14 both connection order entries are removed, including the one whose click
		// listener was just attached.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_choose_connection_order)));
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_auto_connection_order)));
		}
	}
	
	final void updateTimerState(SharedPreferences sharedPreferences) {
		ListPreference timer = (ListPreference) findPreference(getResources().getString(R.string.pref_timer));
		// A missing disable type reads as "CALL", so the timer starts disabled. "lost" in any case
		// enables it.
		String disableType = sharedPreferences.getString(getResources().getString(R.string.pref_disable_type), "CALL");
		
		if (disableType.equalsIgnoreCase("LOST")) {
			timer.setEnabled(true);
		} else {
			timer.setEnabled(false);
		}		
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		// Registering here and unregistering in onPause keeps change callbacks from reaching a
		// paused screen.
		sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	@Override
	public void onPause()
	{
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);		
		
		super.onPause();
	}

	
	@Override
	public void onStop()
	{ 
		super.onStop();
		
		PreferenceStore prefs = new PreferenceStore();
		boolean isEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_application_enabled), true);
		boolean isSticky = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_sticky_notifications), false);
		boolean isChargingEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_charging), false);
		boolean isMiracastEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_miracast), false);		
		boolean isAndroidWearScreenEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_android_wear_screen_off), false);
		boolean isUserLogEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_user_log), true);
		boolean isInCarEnabled = prefs.getBoolean(this.getApplicationContext(), this.getResources().getString(R.string.pref_in_car), false);		
		
		// Runs on every stop, not only on change: the notification needs both flags, and any other
		// combination cancels all notifications.
		if (isEnabled && isSticky) {
			NotificationHelper.showNotification(this.getApplicationContext(), "Auto-Bluetooth", "Auto-Bluetooth is running", isSticky);
		} else {
			NotificationHelper.cancelNotifications(this.getApplicationContext());
		}
		
		int storedTimerValue = prefs.getInt(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_timer), 0);
		boolean storedDisableDelayValue = prefs.getBoolean(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_disable_delay_enabled), true);
		int storedDisableDelaySeconds = prefs.getInt(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.pref_disable_delay_seconds), 0);
		
		// A change to any one of the three values reschedules the timer, for example timer 0 to 5
		// with both delay values unchanged.
		if (storedTimerValue != timerValue || storedDisableDelaySeconds != disableDelaySeconds || storedDisableDelayValue != disableDelayEnabled) {
			BluetoothHelper.scheduleDisableTimer(this.getApplicationContext());
		}
		
		// The widget is refreshed only when the enabled flag flips.
		if (isEnabled != applicationEnabled) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());
			BluetoothHelper.updateWidget(this.getApplicationContext(), manager, null);
		}

		if (isChargingEnabled != chargingEnabled) {
			// The service starts only if charging was just turned on and the device is charging
			// now. Turning the setting off, or on while unplugged, turns Bluetooth off instead,
			// unless a call is active.
			if (BluetoothHelper.isCharging(this.getApplicationContext()) && isChargingEnabled) {
				Intent startServiceIntent = new Intent(this.getApplicationContext(), BluetoothEnableService.class);
				startServiceIntent.putExtra("INTENT_BT_FLAG_CHARGING", true);
				this.getApplicationContext().startService(startServiceIntent);
			} else if (!BluetoothHelper.isInCall(getApplicationContext())) {
				// turn off bluetooth
				TimeoutManager.disableBluetooth(getApplicationContext(), DisableReason.POWER_UNPLUGGED);
			}
		}
				
		// This and the next two blocks start the matching service when a setting turns on and stop
		// it when it turns off. A setting that has not changed leaves its service untouched.
		if (isMiracastEnabled != miracastEnabled) {
			if (isMiracastEnabled) {
				BluetoothHelper.startWifiDirectService(getApplicationContext());
			} else {
				BluetoothHelper.stopWifiDirectService(getApplicationContext());
			}
		}	
		
		if (isAndroidWearScreenEnabled != wearScreenOffEnabled) {
			if (isAndroidWearScreenEnabled) {
				BluetoothHelper.startScreenOffService(getApplicationContext());
			} else {
				BluetoothHelper.stopScreenOffService(getApplicationContext());
			}
		}
		
		if (isInCarEnabled != inCarEnabled) {
			if (isInCarEnabled) {
				BluetoothHelper.startActivityRecognitionService(getApplicationContext());
			} else {
				BluetoothHelper.stopActivityRecognitionService(getApplicationContext());
			}
		}
		
		// Checked on every stop, not only on change. A disabled user log always deletes the stored
		// entries.
		if (!isUserLogEnabled) {
			BluetoothHelper.deleteAllLogs(getApplicationContext());
		}

		// The applied values are the snapshot for the next stop, as the activity may come back
		// without onCreate.
		timerValue = storedTimerValue;
		disableDelaySeconds = storedDisableDelaySeconds;
		disableDelayEnabled = storedDisableDelayValue;
		applicationEnabled = isEnabled;
		chargingEnabled = isChargingEnabled;
		miracastEnabled = isMiracastEnabled;
		wearScreenOffEnabled = isAndroidWearScreenEnabled;
		inCarEnabled = isInCarEnabled;
	}	
}
