/*
 * Started service that runs each request in a ForceConnectionTask on a new thread and asks for the
 * intent to be redelivered if its process dies before the start is stopped.
 */
package com.fentavik.autobluetooth.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fentavik.autobluetooth.PreferenceStore;

public class ForceConnectionService extends Service {
	PreferenceStore settings = null;
	private final IBinder binder = new ForceConnectionBinder(this);

	public void onCreate() {
		this.settings = new PreferenceStore();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ForceConnectionService", "service started");
		ForceConnectionTask task = new ForceConnectionTask(this, intent, startId, this);
		new Thread(task).start();
		return START_REDELIVER_INTENT;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}


}
