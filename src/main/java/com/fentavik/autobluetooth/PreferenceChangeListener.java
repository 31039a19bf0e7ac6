/*
 * Reacts to setting changes for SetPreferenceActivityOld by comparing the changed key with the
 * activity's string resources, so the keys follow those resource values. Only two keys are acted
 * on, and every other change is ignored.
 */
package com.fentavik.autobluetooth;

import android.content.SharedPreferences;

import com.fentavik.autobluetooth.donate.R;

/**
 * Keeps the settings screen in step with changes made on it: the timer follows the disable type,
 * and switching Android Wear on asks for notification access when it is missing.
 */
class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final SetPreferenceActivityOld activity;

    PreferenceChangeListener(SetPreferenceActivityOld activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // updateTimerState receives the same SharedPreferences, so it sees the value that was just
        // written.
        if (activity.getString(R.string.pref_disable_type).equals(key)) {
            activity.updateTimerState(sharedPreferences);
        } else if (activity.getString(R.string.pref_enable_android_wear).equals(key)
                && sharedPreferences.getBoolean(key, false)
                && !BluetoothHelper.isNotificationListenerEnabled(activity)) {
            BluetoothHelper.showNotificationAccessDialog(activity);
        }
    }
}
