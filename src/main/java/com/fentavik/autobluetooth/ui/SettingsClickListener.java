/*
 * Each click starts a new OpenSettingsTask for the fragment, using the fragment's current activity
 * as the task's context.
 */
package com.fentavik.autobluetooth.ui;

import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	final AboutFragment fragment;
	
	SettingsClickListener(AboutFragment aboutFragment) {
		this.fragment = aboutFragment;
	}

	@Override
	public void onClick(View v) {
		new OpenSettingsTask(this.fragment, this.fragment.getActivity()).execute((Void[]) null);
		
	}
	
	
}
