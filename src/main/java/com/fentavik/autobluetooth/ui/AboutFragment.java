/*
 * Shows the about screen: it inflates the layout, makes the email text a tappable link, fills in
 * the app's version name and wires the settings button to SettingsClickListener, which starts a
 * settings task for this fragment. View lookups happen in onActivityCreated, after onCreateView
 * has produced the view. When the device has no Bluetooth adapter, a long toast says Bluetooth is
 * unsupported.
 */
package com.fentavik.autobluetooth.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavik.autobluetooth.donate.R;

public class AboutFragment extends Fragment {
	
	ImageButton settingsButton;
	TextView emailLink;
	TextView versionText;
	
	private int number;
	private String title;
	
	/**
	 * Created along with the fragment, so every click on the settings button goes through a
	 * listener bound to this instance.
	 */
	View.OnClickListener clickListener = new SettingsClickListener(this);
	
	public static final AboutFragment newInstance(int n,String title) {
		AboutFragment f = new AboutFragment();
		Bundle bdl = new Bundle();
		bdl.putInt("someInt", n);
		bdl.putString("someTitle", title);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys match those written by newInstance; a missing int reads as 0.
		number = getArguments().getInt("someInt", 0);
		title = getArguments().getString("someTitle");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_fragment_layout, container, false);
		
	
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.emailLink = ((TextView)this.getView().findViewById(R.id.emailLink));
		Linkify.addLinks(this.emailLink, Linkify.EMAIL_ADDRESSES);  
		
		settingsButton = (ImageButton) this.getView().findViewById(R.id.buttonSettings);
		settingsButton.setOnClickListener(clickListener);
		
		versionText = (TextView) this.getView().findViewById(R.id.version);
		
		 try
         {
	         // Flag 0 asks for no extra package details, since only versionName is used. If the
	         // lookup throws NameNotFoundException, the version text keeps its layout value.
	         PackageInfo pInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
	         String version = pInfo.versionName;
	         versionText.setText("Version : "+version);
         } catch (PackageManager.NameNotFoundException e1) 
         {
        	
         }
		 
		 checkBluetooth();
	}
	
	
	private boolean checkBluetooth()
    {
    	// get Bluetooth adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
        // getDefaultAdapter returns null on hardware without Bluetooth, which is the only case
        // that shows the toast.
        if (mBluetoothAdapter == null) 
        {
            String msg = this.getResources().getString(R.string.toast_bluetooth_not_supported);
        	Toast toast = Toast.makeText(this.getActivity(), msg, Toast.LENGTH_LONG);
			toast.show();
			return false;
        }
        else
        	return true;

    }
	
}
