/*
 * Reorders rows by dragging. A long press records the pressed position, and while one is recorded
 * onTouchEvent takes every touch event. Each time the finger crosses onto another row, the item
 * moves in deviceList and the adapter is refreshed. The list must be the adapter's own backing
 * list, and it must be set before the first long press.
 */
package com.fentavik.autobluetooth.priority;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list whose items the user reorders: a long press picks an item up, dragging moves it in the
 * list handed to setDeviceList, and lifting the finger drops it.
 */
public class DynamicListView extends ListView implements AdapterView.OnItemLongClickListener {
    private List deviceList;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        super(context);
        setOnItemLongClickListener(this);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(this);
    }

    public void setDeviceList(List deviceList) {
        this.deviceList = deviceList;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        draggedPosition = position;
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, scrolling and clicks work as in a plain ListView.
        if (draggedPosition == INVALID_POSITION)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition gives the row under the finger, or INVALID_POSITION over a gap
                // or outside the rows.
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != draggedPosition) {
                    // Removing and then adding shifts the rows in between; for example, dragging
                    // from 1 to 3 in A, B, C, D gives A, C, D, B.
                    deviceList.add(position, deviceList.remove(draggedPosition));
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    // The item now sits at position, so the next move starts from there.
                    draggedPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                break;
        }
        // Returning true during a drag keeps the list from scrolling under the finger.
        return true;
    }
}
