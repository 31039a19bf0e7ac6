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
            // 0 is the short duration. Failures are swallowed so the posted runnable never throws.
            Toast.makeText(context, this.message, 0).show();
        } catch(Exception ex) {
            // do nothing
        }
    }
}
