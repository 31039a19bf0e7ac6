/*
 * Finishes its AcceptCallActivity on every broadcast it receives; the intent's action is not
 * checked, so any delivered phone-state change closes the activity.
 */
package com.fentavik.autobluetooth.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentavik.autobluetooth.BluetoothHelper;

class CallStateReceiver extends BroadcastReceiver {
    final AcceptCallActivity activity;

    CallStateReceiver(AcceptCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothHelper.writeDebugLog(activity.getApplicationContext(),  "AcceptCallActivity.CallStateReceiver.onReceive");

        activity.finish();
    }
}
