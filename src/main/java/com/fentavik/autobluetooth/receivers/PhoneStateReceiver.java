/*
 * Turns phone call events into Bluetooth actions. An outgoing call that is not a USSD code, or
 * ringing when that option is on, starts BluetoothEnableService. A call going idle starts a
 * CALL_ENDED disable delay through TimeoutManager. Each event type is throttled by its own static
 * timestamp, so repeats within two seconds are dropped, and the enable or disable decision is
 * carried out once at the end.
 */
package com.fentavik.autobluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.services.BluetoothEnableService;
import com.fentavik.autobluetooth.services.DisableReason;

import java.util.concurrent.TimeUnit;

public class PhoneStateReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneStateReceiver.class.getSimpleName();
    // Provides suitable lag to prevent rapid firing of new call requests
    private static long lastOutgoingCallTime = 0;
    /**
     * The timestamps are static, so every instance of this receiver shares the throttle while the
     * process lives. All start at 0, so the first event of each kind always passes.
     */
    private static long lastIdleTime = 0;
    private static long lastEventTime = 0;
    private static String lastNumber = null;
    private static long lastRingingTime = 0;

    private PreferenceStore settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These flags collect the decision from whichever branch ran. A single broadcast sets at
        // most one of them.
        boolean enableBluetooth = false;
        boolean disableBluetooth = false;

        if (settings == null) {
            settings = new PreferenceStore();
        }
        // Ringing enablement is read from the key checkbox_preference and defaults to off. The
        // outgoing-call preference also defaults to off.
        boolean enableOnRinging = settings.getBoolean(context, "checkbox_preference", false);
        boolean outgoingCall = settings.getBoolean(context, context.getResources().getString(R.string.pref_outgoing_call), false);
        boolean isOutgoingRequest = false;

        // Debug info
        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver intent = " + intent);

        // New outgoing call
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Ignore repeated requests within two seconds
            if ((System.currentTimeMillis() - lastOutgoingCallTime) > (TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS))) {
                if (outgoingCall) {
                    // getResultData holds the number as earlier receivers of the ordered broadcast
                    // may have rewritten it. The raw extra is the fallback.
                    String originalNumber = getResultData();
                    if (originalNumber == null) {
                        // Tries to retrieve the number if the resultData is null
                        originalNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    }
                    // Make sure number and not USSD code
                    if (!TextUtils.isEmpty(originalNumber) && originalNumber.startsWith("*") && originalNumber.endsWith("#")) {
                        // Is USSD code
                        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver ACTION_NEW_OUTGOING_CALL - USSD code ignoring");
                        // For example, *100# starts with * and ends with #, so it is treated as a
                        // code. The method returns before the timestamp is updated, so a USSD
                        // request does not throttle the next call.
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_new_outgoing_call_ussd));
                        return;
                    } else {
                        // Is real number so switch on Bluetooth
                        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver ACTION_NEW_OUTGOING_CALL - Switching on bluetooth");
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_new_outgoing_call));
                        // An empty or missing number also lands here and enables Bluetooth.
                        enableBluetooth = true;
                        isOutgoingRequest = true;
                    }
                }
            } else {
                BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver ACTION_NEW_OUTGOING_CALL - ignore duplicate request");
            }
            // This is updated even for dropped requests or when the preference is off, so a steady
            // stream keeps being dropped. Events at 0 s, 1.5 s and 3 s give pass, drop, drop,
            // because each gap is measured from the previous event, not from the last accepted
            // one.
            lastOutgoingCallTime = System.currentTimeMillis();
        }
        else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String callState = bundle.getString(TelephonyManager.EXTRA_STATE);
                BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver extra_state = " + callState);

                // Ringing
                if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // Ringing uses its own timestamp, separate from the outgoing and idle
                    // throttles.
                    if ((System.currentTimeMillis() - lastRingingTime) > (TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS))) {
                        if (enableOnRinging) {
                            BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver EXTRA STATE RINGING - Switching on bluetooth");
                            BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_phone_ringing));
                            enableBluetooth = true;
                        }
                    } else {
                        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver STATE - ignore duplicate request");
                    }
                    lastRingingTime = System.currentTimeMillis();
                }

                // Call has been answered or dialed
                if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // OFFHOOK only logs; it neither enables nor disables.
                    BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver EXTRA STATE OFFHOOK - Ignoring state");
                }

                if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if ((System.currentTimeMillis() - lastIdleTime) > (TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS))) {
                        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver EXTRA_STATE_IDLE - Switching off bluetooth");
                        BluetoothHelper.writeUserLog(context, context.getResources().getString(R.string.log_call_ended));
                        // Idle is not gated by any preference, so every call end outside the
                        // throttle window starts the disable delay.
                        disableBluetooth = true;
                    } else {
                        BluetoothHelper.writeDebugLog(context, "PhoneStateReceiver EXTRA_STATE_IDLE - ignore duplicate request");
                    }
                    lastIdleTime = System.currentTimeMillis();
                }
            }
        }

        // ENABLE BLUETOOTH
        if (enableBluetooth) {
            BluetoothHelper.writeDebugLog(context, "Initiate call to enable bluetooth");
            Intent serviceIntent = new Intent(context, BluetoothEnableService.class);
            // The outgoing extra is added only for real outgoing numbers; ringing sends the intent
            // without it.
            if (isOutgoingRequest) {
                serviceIntent.putExtra("INTENT_BT_FLAG_OUTGOING", true);
            }
            context.startService(serviceIntent);
        }
        // DISABLE BLUETOOTH
        else if (disableBluetooth) {
            BluetoothHelper.writeDebugLog(context, "Initiate call to disable bluetooth");
            // Bluetooth is not switched off directly here; TimeoutManager gets a delay tagged
            // CALL_ENDED.
            TimeoutManager.startDisableDelay(context, DisableReason.CALL_ENDED);
        }
    }
}
