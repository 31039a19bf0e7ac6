/*
 * Writes debug lines to a file on external storage, one append per posted message, each with a
 * millisecond timestamp. Senders put the text under the "TEXT" key of the message data. Handling
 * happens one message at a time on the main thread, and the writing step holds the BluetoothHelper
 * class lock.
 */
package com.fentavik.autobluetooth.logging;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fentavik.autobluetooth.BluetoothHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each message's "TEXT" with a timestamp to AutoBluetooth/log.txt under external storage,
 * the file that BluetoothHelper.deleteLogFile removes. Runs on the main looper, since it is
 * created from worker threads too.
 */
public class DebugLogHandler extends Handler {

    public DebugLogHandler() {
        super(Looper.getMainLooper());
    }

    public static File getLogFile() {
        // The path is rebuilt on every call, so it follows the current external storage directory.
        return new File(new File(Environment.getExternalStorageDirectory(), "AutoBluetooth"), "log.txt");
    }

    @Override
    public void handleMessage(Message msg) {
        // A new formatter is made per message. A message without TEXT appends the word null.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + msg.getData().getString("TEXT") + "\n";
        // Shares the class lock with deleteLogFile.
        synchronized (BluetoothHelper.class) {
            File file = getLogFile();
            // mkdirs creates the AutoBluetooth folder on the first write and does nothing once it
            // exists.
            file.getParentFile().mkdirs();
            // Opens the file in append mode, and try-with-resources closes the writer even when
            // the write fails. On failure only the stack trace is printed, and that line is lost.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
