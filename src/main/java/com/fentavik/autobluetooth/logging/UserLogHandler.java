/*
 * Hands each posted log text to LogDatasource on the main thread, using whichever context was set
 * last.
 */
package com.fentavik.autobluetooth.logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fentavik.autobluetooth.database.LogDatasource;

/**
 * Stores each message's "TEXT" in the user log table. Runs on the main looper, since it is
 * created from worker threads too.
 */
public class UserLogHandler extends Handler {
    private Context context;

    public UserLogHandler(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Lets a long-lived handler switch to a newer context; LogDatasource.getInstance receives it
     * with the next message.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        LogDatasource.getInstance(context).insertLog(msg.getData().getString("TEXT"));
    }
}
