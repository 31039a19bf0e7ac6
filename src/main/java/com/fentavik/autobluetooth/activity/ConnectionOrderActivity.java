/*
 * Lets the user reorder the saved auto-connect devices. onCreate joins the saved address list with
 * the known device name and address lists into "name (address)" entries and hands the same
 * ArrayList to both the DynamicListView and its adapter. onPause reads the addresses back out of
 * that list in its current order and saves them to "bluetooth_mac", the value forceConnect reads.
 */
package com.fentavik.autobluetooth.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.priority.DynamicListView;
import com.fentavik.autobluetooth.priority.PriorityListAdapter;

import java.util.ArrayList;

public class ConnectionOrderActivity extends Activity {
    PreferenceStore preferences = new PreferenceStore();
    String[] bluetoothDevices = null;
    String[] bluetoothAddresses = null;
    ArrayList<String> deviceEntries = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_priority_list_view);

        deviceEntries = new ArrayList<String>();

        String bluetoothDevicesStr = preferences.getString(getApplicationContext(), "BLUETOOTH_DEVICE_NAMES", "");
        if (bluetoothDevicesStr == null) {
            bluetoothDevicesStr = "";
        }

        String bluetoothAddressesStr = preferences.getString(getApplicationContext(), "BLUETOOTH_DEVICE_ADDRESSES", "");
        if (bluetoothAddressesStr == null) {
            bluetoothAddressesStr = "";
        }

        String macStored = preferences.getString(getApplicationContext(), "bluetooth_mac", "");
        if (macStored == null) {
            macStored = "";
        }

        bluetoothDevices = bluetoothDevicesStr.split("OV=I=XseparatorX=I=VO");
        bluetoothAddresses = bluetoothAddressesStr.split("OV=I=XseparatorX=I=VO");

        String[] bluetoothMACs = macStored.split("OV=I=XseparatorX=I=VO");

        // The outer loop runs over saved addresses, so entries keep the saved order. Matching
        // ignores case; saved addresses missing from the known list are dropped, and one listed
        // twice yields two entries.
        for (int i = 0; i < bluetoothMACs.length; i++) {
            for (int x = 0; x < bluetoothAddresses.length; x++) {
                if (bluetoothMACs[i].length() > 0 && bluetoothAddresses[x].equalsIgnoreCase(bluetoothMACs[i])) {
                    // The name is taken at the same index as the matching address, so the name and
                    // address lists must line up.
                    deviceEntries.add(bluetoothDevices[x] + " (" + bluetoothMACs[i] + ")");
                }
            }
        }

        PriorityListAdapter adapter = new PriorityListAdapter(this, R.layout.priority_text_view, deviceEntries);
        DynamicListView listView = (DynamicListView) findViewById(R.id.listview);
        listView.setDeviceList(deviceEntries);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        String macs = "";
        for (int i = 0; i < deviceEntries.size(); i++) {
            if (macs != "") {
                macs = macs + "OV=I=XseparatorX=I=VO";
            }

            // The address is the text between the last "(" and last ")", so "Car
            // (AA:BB:CC:DD:EE:FF)" yields "AA:BB:CC:DD:EE:FF" even when the name has its own
            // parentheses.
            macs = macs + deviceEntries.get(i).substring(deviceEntries.get(i).lastIndexOf("(") + 1, deviceEntries.get(i).lastIndexOf(")"));
        }

        // An empty list saves an empty string, clearing the stored address list.
        preferences.setString(getApplicationContext(), "bluetooth_mac", macs);
    }
}
