package com.fentavik.autobluetooth.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.donate.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows LogEntry rows in the log_row layout. The entries field is the same list handed to the
 * superclass.
 */
class LogAdapter extends ArrayAdapter {
	
	final LogFragment fragment;
	private List<LogEntry> entries;

	public LogAdapter(LogFragment fragment, Context context, int textViewResourceId, List<LogEntry> objects) {
		super(context, textViewResourceId, objects);
		this.fragment = fragment;
		this.entries = objects;
	}
	
    /**
     * Counts the held list directly.
     */
    public int getCount() {
        return entries.size();
    }

    //returns the number of different types of views which will be there in the list 
    public int getViewTypeCount() {
        return 1;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;
        // Reuses a recycled row when one is offered. Otherwise it inflates a new one without
        // attaching it, since the list attaches rows itself.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
               
            v = vi.inflate(R.layout.log_row, parent, false);
        }
        
        // grab the object that we will be displaying 
        LogEntry entry = entries.get(position);
        
     

        
        // find the views
        if (entry!=null) { // check whether the object actually exists
        	TextView timestamp = (TextView) v.findViewById(R.id.rowTimestamp);
        	
        	TextView rowText = (TextView) v.findViewById(R.id.rowTextView);
        	// Any error while formatting or setting text is swallowed, and the row is returned as
        	// it stands.
        	if (rowText!=null) { // prevent NullPointerException
        		
	            	try
	            	{
	            		
	            		// Convert the timestamp (long) into a formatted date
		            	SimpleDateFormat datetime = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", fragment.getResources().getConfiguration().locale);
		    			
		    			// The month abbreviation follows the configuration locale, and hours use
		    			// the 24-hour clock.
		    			timestamp.setText(datetime.format(entry.getTimestamp()));
		    			
		            	// set the log text	            	
		                rowText.setText(entry.getText());
	            	}
	            	catch(Exception ex)
	            	{
	            	}
            	}
        	}
        

        return v;
}

}
