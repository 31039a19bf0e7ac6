package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.TimeoutManager;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.actions.BluetoothController;
import com.fentavik.autobluetooth.actions.NotificationHelper;

/**
 * Started service that decides whether to turn Bluetooth off for a given DisableReason. Each start
 * request is handed to a DisableServiceTask on its own thread, so onStartCommand returns at once
 * and the decision logic never runs on the main thread.
 */
public class BluetoothDisableService extends Service
{
    Bundle extras;
    PreferenceStore prefs = null;
    boolean stickyNotifications = false;
    boolean disabling = false;
    boolean stopped = false;

    //A client can not directly access the Service object.  The onBind method that the system calls to retrieve the
    // IBinder always returns this binder.
    private final IBinder binder = new BluetoothDisableBinder(this);


    @Override
    public void onCreate()
    {
        //Initialize our variables
        prefs = new PreferenceStore();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService - Service Started");

        //If our preference store is missing, create it
        if(prefs == null)
        {
            // onCreate always sets prefs. This check covers a start command arriving when prefs is
            // not yet set.
            prefs = new PreferenceStore();
        }

        // If we get killed, after returning from here, restart
        //START_STICKY is used for services that are explicitly started and stopped as needed
        //START_NOT_STICKY is the opposite. Use it when you need your service to run only when there are pending intents to deliver
        int returnType = Service.START_REDELIVER_INTENT;

        // A new thread is created for every start, so two requests that arrive close together can
        // run disableBluetooth at the same time, in no fixed order. The task receives startId so
        // that this particular start can be tied back to the intent that caused it.
        DisableServiceTask disableTask = new DisableServiceTask(this, intent, startId);
        Thread disableThread = new Thread(disableTask);
        disableThread.start();

        //Return type to use if our service gets killed, re-deliver the intent if possible
        return returnType;
    }

    /**
     * Required override.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bound client receives the same binder instance, created once per service object.
        return binder;
    }

    /**
     * Reads every preference on each call, so a settings change applies to the next request
     * without restarting the service. The checks run in a fixed order. A disable type of "NO" wins
     * first. Then the charging guard applies. Only after both does the auto/force check against an
     * enabled adapter run. If that final check fails, nothing below happens, including the
     * pruning of old log entries.
     */
    public void disableBluetooth(DisableReason reason)
    {
        // An unset disable type counts as "CALL". The comparisons below ignore case, so "lost" and
        // "LOST" behave the same. A value other than NO, CALL or LOST gets past the "NO" check but
        // matches none of the type-specific branches.
        String disableType = prefs.getString(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pref_disable_type), "CALL");
        boolean isAutoEnabled = prefs.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_auto_enabled), false);
        boolean forceDisable = prefs.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_force_disable), false);
        boolean stickyNotifications = prefs.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_sticky_notifications), false);
        // A timeout of 0, which is also the value when unset, means "no timeout". POWER_UNPLUGGED
        // only starts a timer when this is greater than 0. Elsewhere it is used only as an
        // argument to the log string.
        int timeout = prefs.getInt(getApplicationContext(), getResources().getString(R.string.pref_blueooth_timeout), 0);
        int wearableConnectionTimeout = prefs.getInt(getApplicationContext(), getResources().getString(R.string.pref_blueooth_wearable_timeout), 0);
        boolean disableWhileCharging = prefs.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_charging), false);

        //Check bluetooth disable type
        if(disableType.equalsIgnoreCase("NO"))
        {
            //If disabling the bluetooth is disabled, write to log and return
            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_type_no));
        }
        else if(disableWhileCharging && BluetoothHelper.isCharging(getApplicationContext()))
        {
            //If disable while charging is enabled and the phone is plugged in, write to log and return
            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Charging enabled and phone is plugged in, aborting disabling bluetooth");
            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_phone_charging));
        }
        else
        {
            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Auto enabled=" + isAutoEnabled
                    + ", forceDisable=" + forceDisable
                    + ", bluetoot adapter enabled=" + BluetoothHelper.getBluetoothAdapter(getApplicationContext()).isEnabled());
            //If auto enabled, turn off bluetooth connection (unless headset is connected)
            //If auto enabled is not on, still go through with the disable if force disable is enabled
            if((isAutoEnabled || forceDisable) && BluetoothHelper.getBluetoothAdapter(getApplicationContext()).isEnabled())
            {
                // Switching on a null reason throws NullPointerException. Every handled reason
                // falls through to the log pruning after the switch, whether or not
                // Bluetooth was actually turned off.
                switch(reason)
                {
                    //Device is unable to detect the reason, disable as normal. We can't do much else without
                    // additional hacks.
                    case UNKNOWN:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - UNKNOWN");

                        // Without a known reason, any active call or any connected headset or
                        // wearable is enough to leave Bluetooth on.
                        boolean inCallUnknown = BluetoothHelper.isInCall(getApplicationContext());
                        boolean headsetConnectedUnknown = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext());

                        if(inCallUnknown || headsetConnectedUnknown)
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call active or Headset/Wearable connected, not disabling bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_unknown));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - No active calls or headset connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), getResources().getString(R.string.notification_bluetooth_disabled), getResources().getString(R.string.notification_unknown), stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_unknown));
                        }
                        break;

                    //Handles disconnected headsets
                    case CONNECTION_TIMEOUT:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - CONNECTION_TIMEOUT");

                        //Check that the headset is not currently connected
                        boolean headsetConnectedTimeOut = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext());

                        //If the headset got reconnected while this was timing out, assume that it was intentional and do not disable
                        if(headsetConnectedTimeOut)
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset or Wearable is connected, ignoring request to disable bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_connection_timeout));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset not connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), "Bluetooth Disabled", "Connection timeout", stickyNotifications);
                            // The timeout in seconds or minutes, as stored, is passed as the
                            // format argument of the log message.
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_connection_timeout, timeout));
                        }

                        break;

                    //Handles instances when a call is ended
                    case CALL_ENDED:
                        // Acts only when the disable type is CALL. For LOST or any other value,
                        // this case turns nothing off, but old log entries are still pruned
                        // below.
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - CALL_ENDED");

                        //Disabling on call end (or not configured correctly)
                        if(disableType.equalsIgnoreCase("CALL"))
                        {
                            //If a call is still active, ignore this request.
                            boolean inCall = BluetoothHelper.isInCall(getApplicationContext());
                            if(inCall)
                            {
                                BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call has not ended, not disabling bluetooth");
                                BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_call_ended_still_active));
                            }
                            else
                            {
                                //If a wearable device is connected, do not disable
                                boolean wearableConnected = TimeoutManager.isOtherDeviceConnected(getApplicationContext());
                                // The connected-device and other-call checks come from
                                // TimeoutManager rather than BluetoothHelper. Both must be false
                                // before disabling.
                                boolean otherCallActive = TimeoutManager.isOtherCallActive(getApplicationContext());

                                if(!wearableConnected && !otherCallActive)
                                {
                                    BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call ended disabling Bluetooth (No other active calls)");
                                    BluetoothController.disableBluetooth(getApplicationContext());
                                    NotificationHelper.showNotification(getApplicationContext(), "Bluetooth Disabled", "Call ended", stickyNotifications);
                                    BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_call_ended));
                                }
                                else
                                {
                                    BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Wearable device connected, not disabling bluetooth");
                                    BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_call_ended_wearable_connected));
                                }
                            }
                        }

                        break;

                    //Handles disconnected devices
                    case BLUETOOTH_CONNECTION_LOST:
                        // Acts only when the disable type is LOST. Here a connected headset,
                        // another connected device or another active call each keeps Bluetooth on.
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - BLUETOOTH_CONNECTION_LOST");

                        //Disable when headset disconnect
                        if(disableType.equalsIgnoreCase("LOST"))
                        {
                            boolean headsetConnectedLost = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || TimeoutManager.isOtherDeviceConnected(getApplicationContext()) || TimeoutManager.isOtherCallActive(getApplicationContext());

                            //Already disconnected. Disable now.
                            if(!headsetConnectedLost)
                            {
                                BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset or Wearable not connected, disabling bluetooth");
                                BluetoothController.disableBluetooth(getApplicationContext());
                                NotificationHelper.showNotification(getApplicationContext(), "Bluetooth Disabled", "Bluetooth connection lost", stickyNotifications);
                                BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_connection_lost));
                            }
                            else
                            {
                                BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - device still connected");
                                BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_connection_lost));
                            }
                        }

                        break;

                    //Handles when the power has been unplugged from the device
                    case POWER_UNPLUGGED:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - POWER_UNPLUGGED");

                        //Disable on call end or disconnect
                        //Check if anything it currently connected
                        //If in call, don't disable
                        if (disableType.equalsIgnoreCase("CALL") && BluetoothHelper.isInCall(getApplicationContext()))
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call active, not disabling bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_power_unplugged_call));

                            //If timeout is enabled, start a timeout
                            if (!BluetoothHelper.isHeadsetConnected(getApplicationContext()) && !BluetoothHelper.isWearableConnected(getApplicationContext()))
                            {
                                if (timeout > 0)
                                {
                                    // Cancel before starting so that an earlier pending timeout
                                    // cannot also fire. At most one timer runs, and its countdown
                                    // restarts from the full value.
                                    TimeoutManager.cancelTimeout(getApplicationContext());
                                    TimeoutManager.startTimeout(getApplicationContext(), timeout);
                                }
                            }
                        }
                        else if (disableType.equalsIgnoreCase("LOST") && (BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext())))
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset or Wearable connected, not disabling bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_power_unplugged_lost));
                        }
                        else if (disableType.equalsIgnoreCase("LOST") && !BluetoothHelper.isHeadsetConnected(getApplicationContext()) && !BluetoothHelper.isWearableConnected(getApplicationContext()) && timeout > 0)
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Disable type is LOST and no headset connected");

                            //If nothing is currently connected, start timeout if enabled
                            if (!BluetoothHelper.isHeadsetConnected(getApplicationContext()) && !BluetoothHelper.isWearableConnected(getApplicationContext()))
                            {
                                //If timeout is enabled, start a timeout
                                TimeoutManager.cancelTimeout(getApplicationContext());
                                // The enclosing else-if already guarantees that nothing is
                                // connected and that timeout is greater than 0, so this timer
                                // always starts when the branch is taken.
                                TimeoutManager.startTimeout(getApplicationContext(), timeout);
                            }
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - No active calls or headset connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), getResources().getString(R.string.notification_bluetooth_disabled), getResources().getString(R.string.notification_power_unplugged), stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_power_unplugged));
                        }

                        break;

                    //Handles when Miracast/screen mirroring is connected
                    case MIRACAST_CONNECTED:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - MIRACAST_CONNECTED");

                        // Any active call or connected headset or wearable blocks disabling when
                        // Miracast connects, whatever the disable type.
                        boolean inCallMiracast = BluetoothHelper.isInCall(getApplicationContext());
                        boolean headsetConnected = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext());

                        if(inCallMiracast || headsetConnected)
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call active or Headset connected, not disabling bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_miracast));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - No active calls or headset connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), "Bluetooth Disabled", "Miracast Connected", stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_miracast));
                        }

                        break;

                    case WEARABLE_CONNECTION_TIME:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - WEARABLE_CONNECTION_TIME");

                        boolean inCallWTime = BluetoothHelper.isInCall(getApplicationContext());
                        boolean headsetConnectedWTime = BluetoothHelper.isHeadsetConnected(getApplicationContext());

                        // Bluetooth stays on here only when a call is active and a headset is
                        // connected at the same time. A call with no headset still leads to a
                        // disable, and wearable state is not checked in this case.
                        if(inCallWTime && headsetConnectedWTime)
                        {
                            //Do not disable, if in a call with a headset connected
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Call Active and Headset connected, not disabling bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_wearable_connection_time_call_active));
                        }
                        else if(headsetConnectedWTime && disableType.equalsIgnoreCase("LOST"))
                        {
                            //If headset is connected and type is LOST, do not disable
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset connected and disable type is LOST");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_wearable_connection_time_call_not_active));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - No headset connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), "Bluetooth Disabled", "Wearable connection time reached", stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_wearable_connection_time));
                        }

                        break;

                    //Handles disconnected headsets
                    case WEARABLE_CONNECTION_TIMEOUT:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - WEARABLE_CONNECTION_TIMEOUT");

                        //Check that the headset is not currently connected
                        boolean headsetConnectedWearableTimeout = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext());

                        //If the headset got reconnected while this was timing out, assume that it was intentional and do not disable
                        if(headsetConnectedWearableTimeout)
                        {
                            //If the headset/device is connected when the alarm is received, assume that it was intentionally reconnected
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset or Wearable is connected, ignoring request to disable bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_wearable_connection_timeout));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Device not connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), getResources().getString(R.string.notification_bluetooth_disabled), getResources().getString(R.string.notification_wearable_connection_timeout), stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_wearable_connection_timeout, wearableConnectionTimeout));
                        }

                        break;

                    // Disables only when neither a headset nor a wearable is connected. The
                    // disable type is not consulted in this case.
                    case USER_ACTIVITY_ON_FOOT:
                        BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - USER_ACTIVITY_ON_FOOT");

                        //Check that the headset is not currently connected
                        boolean headsetConnectedActivityOnFoot = BluetoothHelper.isHeadsetConnected(getApplicationContext()) || BluetoothHelper.isWearableConnected(getApplicationContext());

                        //If a headset or wearable is connected, do not disable
                        if(headsetConnectedActivityOnFoot)
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Headset or Wearable is connected, ignoring request to disable bluetooth");
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_not_disabled_user_activity_on_foot));
                        }
                        else
                        {
                            BluetoothHelper.writeDebugLog(getApplicationContext(), "BluetoothDisableService.disableBluetooth - Device not connected, disabling bluetooth");
                            BluetoothController.disableBluetooth(getApplicationContext());
                            NotificationHelper.showNotification(getApplicationContext(), getResources().getString(R.string.notification_bluetooth_disabled), getResources().getString(R.string.notification_user_activity_on_foot), stickyNotifications);
                            BluetoothHelper.writeUserLog(getApplicationContext(), getResources().getString(R.string.log_bluetooth_disabled_user_activity_on_foot, wearableConnectionTimeout));
                        }

                        break;

                    // Reasons without a case do nothing here, but they still reach the log
                    // pruning.
                    default:
                        break;
                }

                //Prune the old log entries
                BluetoothHelper.deleteOldLogs(getApplicationContext());
            }
        }
    }
}
