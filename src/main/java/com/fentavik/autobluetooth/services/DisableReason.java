/*
 * Reasons for turning Bluetooth off, passed by constant name in the DISABLE_REASON_CODE extra.
 */
package com.fentavik.autobluetooth.services;

public enum DisableReason {
	UNKNOWN,
	CONNECTION_TIMEOUT,
	CALL_ENDED,
	BLUETOOTH_CONNECTION_LOST,
	POWER_UNPLUGGED,
	MIRACAST_CONNECTED,
	WEARABLE_CONNECTION_TIME,
	WEARABLE_CONNECTION_TIMEOUT,
	USER_ACTIVITY_ON_FOOT,
}
