/*
 * Deletes the external log file through BluetoothHelper.deleteLogFile when its preference is
 * clicked, and reports the click as handled.
 */
package com.fentavik.autobluetooth;

import android.preference.Preference;

class DeleteLogClickListener implements Preference.OnPreferenceClickListener {
    final SetPreferenceActivityOld activity;

    DeleteLogClickListener(SetPreferenceActivityOld activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BluetoothHelper.deleteLogFile(activity.getApplicationContext());
        return true;
    }
}
