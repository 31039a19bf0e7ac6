/*
 * Opens ConnectionOrderActivity from the settings screen when its preference is clicked. The
 * activity is started for a result with request code 0, and the click is reported as handled.
 */
package com.fentavik.autobluetooth;

import android.content.Intent;
import android.preference.Preference;

import com.fentavik.autobluetooth.activity.ConnectionOrderActivity;

class ConnectionOrderClickListener implements Preference.OnPreferenceClickListener {
    final SetPreferenceActivityOld activity;

    ConnectionOrderClickListener(SetPreferenceActivityOld activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), ConnectionOrderActivity.class);
        activity.startActivityForResult(intent, 0);
        return true;
    }
}
