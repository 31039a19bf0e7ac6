/*
 * Shares the debug log file from the settings screen: a click builds a plain-text send intent that
 * carries the file as a stream and opens a chooser titled with the clicked preference's title.
 */
package com.fentavik.autobluetooth;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.logging.DebugLogHandler;

class EmailLogClickListener implements Preference.OnPreferenceClickListener {
    final SetPreferenceActivityOld activity;

    EmailLogClickListener(SetPreferenceActivityOld activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Sends the debug log file through any app that takes ACTION_SEND.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log");
        // Uri.fromFile gives a file URI to the same path that DebugLogHandler appends to.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DebugLogHandler.getLogFile()));
        activity.startActivity(Intent.createChooser(intent, preference.getTitle()));
        // Returning true marks the click as handled.
        return true;
    }
}
