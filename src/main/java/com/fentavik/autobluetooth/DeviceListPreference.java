/*
 * Offers the paired devices saved by the last sync as checkboxes and persists the ticked addresses
 * as one joined string. onPrepareDialogBuilder rebuilds the entries, the entry values and the
 * checked array on every opening, and the click listener updates that array. onDialogClosed then
 * reads the array back against getEntryValues, so the array and the values must come from the same
 * opening. Names and addresses are stored as two separate joined lists, and the i-th name labels
 * the i-th address.
 */
package com.fentavik.autobluetooth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice list of the paired devices stored by BluetoothHelper.enableBluetoothAndSyncDevices.
 * The value is the chosen addresses joined by the separator token. The connect list
 * ("bluetooth_mac") keeps its stored priority order and appends newly chosen devices.
 */
public class DeviceListPreference extends ListPreference {
    /**
     * Every stored list here is joined with this token and split on it.
     */
    static final String SEPARATOR = "OV=I=XseparatorX=I=VO";
    static final String PRIORITY_KEY = "bluetooth_mac";

    /**
     * Holds one flag per offered address, in the same index order as getEntryValues. It stays
     * empty until the dialog is first prepared.
     */
    private boolean[] checked = new boolean[0];

    public DeviceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Read on every opening, so the devices of the latest sync are offered.
        String[] names = split(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("BLUETOOTH_DEVICE_NAMES", ""));
        String[] addresses = split(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("BLUETOOTH_DEVICE_ADDRESSES", ""));
        CharSequence[] entries = new CharSequence[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            // A missing name falls back to the address; for example, three addresses and two names
            // show the third address as its own label.
            entries[i] = i < names.length ? names[i] : addresses[i];
        }
        setEntries(entries);
        setEntryValues(addresses);

        // Stored addresses that are not among the synced ones get no tick, and indexOf ignores
        // case when matching.
        checked = new boolean[addresses.length];
        for (String stored : split(getPersistedString(""))) {
            int index = indexOf(addresses, stored);
            if (index >= 0) {
                checked[index] = true;
            }
        }
        builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the row index, and it lines up with the addresses array.
                checked[which] = isChecked;
            }
        });
        // ListPreference's own builder drops the OK button; a multi-choice list needs it.
        builder.setPositiveButton(android.R.string.ok, this);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] addresses = getEntryValues();
        // A cancelled dialog, or entry values whose count no longer fits the array, leaves the
        // stored value untouched.
        if (!positiveResult || addresses == null || addresses.length != checked.length) {
            return;
        }
        List<String> chosen = new ArrayList<String>();
        // The connect list keeps the order ConnectionOrderActivity stored; new devices go last.
        if (PRIORITY_KEY.equals(getKey())) {
            for (String stored : split(getPersistedString(""))) {
                int index = indexOf(addresses, stored);
                // Stored addresses that are now unticked or no longer offered drop out here, and
                // an address stored twice is kept once.
                if (index >= 0 && checked[index] && !chosen.contains(addresses[index].toString())) {
                    chosen.add(addresses[index].toString());
                }
            }
        }
        // Adds the remaining ticked addresses in list order; the contains check skips those
        // already placed. Example: stored B then A, with A, B and C ticked in list order, gives B,
        // A, C.
        for (int i = 0; i < addresses.length; i++) {
            if (checked[i] && !chosen.contains(addresses[i].toString())) {
                chosen.add(addresses[i].toString());
            }
        }
        // Nothing ticked gives an empty string, which split reads back as no addresses.
        String value = TextUtils.join(SEPARATOR, chosen);
        if (callChangeListener(value)) {
            // setValue stores the value through persistString.
            setValue(value);
        }
    }

    private static String[] split(String joined) {
        // An empty or unset value yields no elements rather than one empty element.
        return TextUtils.isEmpty(joined) ? new String[0] : joined.split(SEPARATOR);
    }

    private static int indexOf(CharSequence[] addresses, String address) {
        for (int i = 0; i < addresses.length; i++) {
            // Matching ignores case, so an address stored in lower case still matches the synced
            // form.
            if (addresses[i].toString().equalsIgnoreCase(address)) {
                return i;
            }
        }
        return -1;
    }
}
