/*
 * Shows the most recent log rows in a list, or a notice instead when the user-log preference is
 * off. refreshLogs reloads from LogDatasource whenever the activity is created, the fragment
 * resumes or its visibility hint changes. Each load builds a fresh LogAdapter.
 */
package com.fentavik.autobluetooth.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fentavik.autobluetooth.PreferenceStore;
import com.fentavik.autobluetooth.database.LogDatasource;
import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.donate.R;

import java.util.List;

public class LogFragment  extends Fragment {

	PreferenceStore prefs;
	
	public static final LogFragment newInstance(String text) {
		LogFragment f = new LogFragment();
		Bundle bdl = new Bundle(1);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.log_fragment_layout, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		refreshLogs();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshLogs();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint may be called while no activity is attached; refreshLogs then returns
        // without doing anything.
        if (!isVisible())
        	refreshLogs();
    }
	
	private void refreshLogs()
	{
		if(this.getActivity()!=null)
		{
			if(prefs==null)
				prefs = new PreferenceStore();  
			
			
	         // Logging counts as on when the preference has never been set.
	         boolean isUserLogsOn = prefs.getBoolean(this.getActivity(), this.getResources().getString(R.string.pref_user_log), true); 
	         
	         
	         
	         if(isUserLogsOn )
	         {
	        	 // Passing true limits the list to the 100 newest entries, newest first.
	        	 List<LogEntry> logs = LogDatasource.getInstance(this.getActivity()).getAllLogs(true);
	        	 
	        	 LogAdapter adapter = new LogAdapter(this, this.getActivity(), R.layout.log_row, logs);
	        	 ListView listview = (ListView) this.getView().findViewById(R.id.logList);
	        	 listview.setAdapter(adapter);
	        	 // After each refresh, exactly one of the list and the disabled notice is visible.
	        	 this.getView().findViewById(R.id.userLogDisabledText).setVisibility(View.GONE);
	        	 this.getView().findViewById(R.id.logList).setVisibility(View.VISIBLE);
	        	 
	        	 
	         }
	         else
	         {	 
	        	this.getView().findViewById(R.id.logList).setVisibility(View.GONE);
	 		 	this.getView().findViewById(R.id.userLogDisabledText).setVisibility(View.VISIBLE);
	         }
		}
	}
}
