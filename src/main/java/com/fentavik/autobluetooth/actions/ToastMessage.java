package com.fentavik.autobluetooth.actions;

import android.content.Context;
import android.widget.Toast;

/**
 * Runnable for posting a toast to the main thread.
 */
public class ToastMessage implements Runnable {
    Context context;
    String message;

    public ToastMessage(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // Failures are swallowed so the posted runnable never throws.
            Toast.makeText(context, this.message, Toast.LENGTH_SHORT).show();
        } catch(Exception ex) {
            // do nothing
        }
    }
}
