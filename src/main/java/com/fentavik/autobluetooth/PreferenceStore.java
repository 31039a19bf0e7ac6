/*
 * Wraps the default SharedPreferences behind one method per type and takes the Context on every
 * call. An instance therefore holds no state, and callers such as TimeoutManager create one per
 * use.
 */
package com.fentavik.autobluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default SharedPreferences, the file the settings screen writes. The
 * screen's list and text preferences store strings, so getInt parses the stored string.
 */
public class PreferenceStore {

    private SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously, so a read made right after sees the new value.
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public void setString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * An unset key gives the default.
     */
    public int getInt(Context context, String key, int defaultValue) {
        // The key must hold a string; for example, a stored "30" gives 30.
        String value = preferences(context).getString(key, null);
        // parseInt throws NumberFormatException for text that is not a whole number, such as
        // "3.5".
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
