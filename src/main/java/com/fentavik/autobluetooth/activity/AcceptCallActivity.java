/*
 * Activity that answers an incoming call each time it resumes. It registers a phone-state
 * receiver, sets window flags so it can show over the lock screen, then simulates a headset-hook
 * key press. The receiver finishes the activity on the next phone-state broadcast, and onPause
 * unregisters it, so the receiver exists only between onResume and onPause.
 */
package com.fentavik.autobluetooth.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.fentavik.autobluetooth.BluetoothHelper;

import java.io.IOException;

public class AcceptCallActivity extends Activity {
    private KeyguardManager keyguardManager;
    private AudioManager audioManager;
    private CallStateReceiver callStateReceiver;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.onResume");

        // The receiver is registered before acceptCall, so the phone-state change caused by
        // answering is caught and closes the activity.
        registerCallStateReceiver();
        updateWindowFlags();
        acceptCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.callStateReceiver != null) {
            // The field is cleared after unregistering so a later pause does not unregister the
            // same receiver twice, which would throw.
            unregisterReceiver(this.callStateReceiver);
            this.callStateReceiver = null;
        }
    }

    private void registerCallStateReceiver() {
        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.registerCallStateReceiver");

        this.callStateReceiver = new CallStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(this.callStateReceiver, filter);
    }

    private void updateWindowFlags() {
        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.updateWindowFlags");

        // On a locked device the window is shown above the keyguard, turns the screen on and
        // dismisses the keyguard; otherwise those flags and keep-screen-on are cleared.
        if (this.keyguardManager.inKeyguardRestrictedInputMode()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    private void acceptCall() {
        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.acceptCall");

        // Only on HTC devices with no wired headset is a headset-plug broadcast sent before and
        // after the key press; both broadcasts carry state 0.
        boolean headsetBroadcasted = "HTC".equalsIgnoreCase(Build.MANUFACTURER) && !this.audioManager.isWiredHeadsetOn();

        if (headsetBroadcasted) {
            broadcastHeadsetConnected(false);
        }
        try {
            // The fallback below runs only on IOException, meaning the shell process could not be
            // started; a command that starts but fails does not trigger it.
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (IOException ioexception) {
            Intent downEvent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            Intent upEvent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            // Down then up events are sent as ordered media-button broadcasts, received only by
            // receivers holding CALL_PRIVILEGED.
            sendOrderedBroadcast(downEvent, "android.permission.CALL_PRIVILEGED");
            sendOrderedBroadcast(upEvent, "android.permission.CALL_PRIVILEGED");
        } finally {
            // Runs on both the shell and broadcast paths.
            if (headsetBroadcasted) {
                broadcastHeadsetConnected(false);
            }
        }
    }

    private void broadcastHeadsetConnected(boolean isPlugged) {
        BluetoothHelper.writeDebugLog(getApplicationContext(), "AcceptCallActivity.broadcastHeadsetConnected");

        Intent headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
        // Only dynamically registered receivers get this broadcast; isPlugged becomes the "state"
        // extra as 1 or 0, and any send failure is ignored.
        headsetIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headsetIntent.putExtra("state", (isPlugged ? 1 : 0));
        headsetIntent.putExtra("name", "autobluetooth");
        try {
            sendOrderedBroadcast(headsetIntent, null);
        } catch (Exception localException) {
        }
    }
}
