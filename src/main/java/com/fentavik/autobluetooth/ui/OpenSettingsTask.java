package com.fentavik.autobluetooth.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.fentavik.autobluetooth.BluetoothHelper;
import com.fentavik.autobluetooth.SetPreferenceActivityOld;
import com.fentavik.autobluetooth.donate.R;

/**
 * Shows a wait dialog, syncs Bluetooth devices off the UI thread, then opens the preference
 * screen.
 */
class OpenSettingsTask extends AsyncTask<Void, Void, Void> {
	private ProgressDialog progressDialog;
	private Context context;
	
	final AboutFragment fragment;
	
	public OpenSettingsTask(AboutFragment aboutFragment, Context context)
	{
		super();
		this.fragment = aboutFragment;
		this.context = context;
	}
	
	
	@Override
	protected void onPreExecute()
	{
		this.progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.dialog_please_wait),
		 context.getResources().getString(R.string.dialog_retrieving_blueooth_list));
		 this.progressDialog.show();
	}
	
	@Override
	protected Void doInBackground(Void... tasks) {
		// try to sync the bluetooth devices, through the context kept in case the fragment detaches
		BluetoothHelper.enableBluetoothAndSyncDevices(this.context);	
		return null;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	
	 @Override
	 protected void onCancelled(Void result)
	 {
		 super.onCancelled(result);
	 }
	
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // dismiss the dialog after sync
		try
		{
			if (this.progressDialog!=null && this.progressDialog.isShowing())
				this.progressDialog.dismiss();
		}
		catch(IllegalArgumentException ex)
		{
			// this can happen if dialog no longer exists
			// make progress dialog null will ensure that open settings activity is still launched
			// even though the progress dialog can't be dismissed
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			this.progressDialog = null;
		}
		
		// The screen was left or rotated while the devices synced: no fragment to open from.
		if (this.fragment.getActivity() == null)
			return;
	
		Intent intent = new Intent();
		// Below API 11 the older preference activity is launched instead.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
		{
            intent.setClass(this.fragment.getActivity(), SetPreferenceActivityOld.class);
            // Started from the fragment with request code 0, so the result is delivered back to
            // it.
            this.fragment.startActivityForResult(intent,0);
		}
		else
		{
            intent.setClass(this.fragment.getActivity(), SetPreferenceActivityOld.class);
            this.fragment.startActivityForResult(intent,0);

		}
	
    }

}
