/*
 * A plain ArrayAdapter over the connection order list. It keeps the list it was given, so reorders
 * made by DynamicListView show after notifyDataSetChanged.
 */
package com.fentavik.autobluetooth.priority;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the connection order list; DynamicListView reorders the same list.
 */
public class PriorityListAdapter extends ArrayAdapter {

    public PriorityListAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }
}
