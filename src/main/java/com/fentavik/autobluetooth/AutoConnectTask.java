package com.fentavik.autobluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import com.fentavik.autobluetooth.donate.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs one connection pass, either for wearables or for all other devices. One of each kind may
 * run at the same time, and they share one headset proxy.
 */
class AutoConnectTask implements Runnable
{
	private BluetoothHeadset headset=null;
	private boolean wearable=false;
	final BluetoothForceConnect service;
	
	public AutoConnectTask(BluetoothForceConnect service, BluetoothHeadset headset, boolean wearable)
	{
		this.service=service;
		this.headset=headset;
		this.wearable=wearable;
	}

	@Override
	public void run() 
	{
		boolean autoConnected	=	false;
     	List<BluetoothDevice> androidDevices=null;		
		
		// Check and set under the lock so that only one thread of each kind runs. Wearables use
		// the wearableRunning flag and other devices use running, so each kind blocks only its own
		// repeats.
		synchronized(service.lock)
		{
			if (wearable)
			{
				if (service.wearableRunning)
				{
					BluetoothHelper.writeDebugLog(service.context, "Wearable Connection thread already running");
					return;
				}
				else
					service.wearableRunning=true;
			}
			else
			{					
				if (service.running)
				{
					BluetoothHelper.writeDebugLog(service.context, "Connection thread already running");
					return;
				}
				else
					service.running=true;
			}
												
		}
		
		BluetoothDevice device = null;
	
		try 
		{		
    		Method connectMethod=service.getConnectMethod();
    		Method priorityMethod=service.getPriorityMethod();
    		service.getDisconnectMethod();
    		
			if ((connectMethod!=null)&&(service.devices!=null)&&(!service.devices.isEmpty()))
			{
				//Remember who android is trying to connect to at the moment
				androidDevices = service.filterDevices(headset.getDevicesMatchingConnectionStates(new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTING}),wearable);
		
				//Nothing reported yet, sleep for a tiny bit and ask again
				if (androidDevices==null||androidDevices.size()==0)
				{		
					// The connecting state may not be reported yet, so wait 250 ms and ask once
					// more.
					SystemClock.sleep(250);
					androidDevices = service.filterDevices(headset.getDevicesMatchingConnectionStates(new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTING}),wearable);
					
				}
				
				if (androidDevices!=null)
				{
					if (androidDevices.size()>0)
						BluetoothHelper.writeDebugLog(service.context, "Android is trying to auto connect to " + androidDevices.size() + ((wearable)?" (Wearable)":"") + " devices");
		
					//Move each device Android is trying to connect to, to the end of our connection list
					synchronized(service.devices)
					{
						// Devices Android is already trying are moved to the end, so the manual
						// loop tries them last. Only the first address match is moved for each
						// device.
						int androidIndex=0;
						while (androidIndex<androidDevices.size())
						{
							boolean found=false;
							int objIndex=0;
							while (objIndex<service.devices.size()&&!found)
							{
								if (androidDevices.get(androidIndex).getAddress().equalsIgnoreCase(service.devices.get(objIndex).getAddress()))
								{
									found=true;									
									device = service.devices.get(objIndex);
									service.devices.remove(objIndex);
									service.devices.add(service.devices.size(), device);
									
									BluetoothHelper.writeDebugLog(service.context, "Moving bluetooth to end of list " + androidDevices.get(androidIndex).getName());																			
								}
								else
									++objIndex;
							}
							
							++androidIndex;
						}
					}
				}
								
    			//Wait for Android's own connection attempt to finish
				if (androidDevices.size()>0)
				{
					// A true result means a connection was reached. On false, it checks whether
					// Android connected a device by itself.
					if (!service.waitForConnection(headset, new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTING},wearable,null))
					{	
						//Check whether Android has connected a device on its own
						List<BluetoothDevice> connectedDevices = service.filterDevices(headset.getDevicesMatchingConnectionStates(new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTED}),wearable);
						if (connectedDevices!=null && (!connectedDevices.isEmpty()))
						{
							BluetoothHelper.writeDebugLog(service.context, "Android has automatically connected " + ((wearable)?" (Wearable) ":"") + connectedDevices.get(0).getName());
							BluetoothHelper.writeUserLog(service.context, service.context.getResources().getString(R.string.log_android_auto_connected,connectedDevices.get(0).getName()));
							autoConnected=true;					
							
							//Cancel the timeout timer
							TimeoutManager.cancelTimeout(service.context);			
						}
					}
					else
						autoConnected=true;
				}
				
				//Manually cycle through all the devices we want to connect to
				if (!autoConnected)
				{
					// Wearables are skipped in the non-wearable pass and other devices in the
					// wearable pass.
					for (int index=0; index<service.devices.size(); ++index)
					{
						if (service.devices.get(index)!=null)
						{
							//Only try wearables in the wearable thread, and only non-wearables otherwise
							if (wearable &&	(TimeoutManager.getMajorDeviceClass(service.adapter, service.devices.get(index))!=BluetoothClass.Device.Major.WEARABLE))
								continue;
							else
							if (!wearable&&	(TimeoutManager.getMajorDeviceClass(service.adapter, service.devices.get(index))==BluetoothClass.Device.Major.WEARABLE))
								continue;
												
	    					// If the wait before our own attempt returns true, stop instead of
	    					// starting a new connect.
	    					if (service.waitForConnection(headset, new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTING},wearable,service.devices.get(index)))
	    					{
	    						break;
	    					}
	    					
	    					// A priority of 100 is set only for non-wearable devices.
	    					if ((priorityMethod!=null))
	    					{
	    						if (!wearable)
	    						{
	    							//Ensure we can be connected to
	    							priorityMethod.setAccessible(true);
	    							priorityMethod.invoke(headset, service.devices.get(index), 100);					
	    						}
	    					}	    						    	
	    					BluetoothHelper.writeDebugLog(service.context, "Auto bluetooth attempting connection to bluetooth device " + ((wearable)?" (Wearable) ":"") + service.devices.get(index).getName());
							BluetoothHelper.writeUserLog(service.context, service.context.getResources().getString(R.string.log_attempt_connection,service.devices.get(index).getName()));
								
						    //Try to force connection
				    		connectMethod.setAccessible(true);
		    				connectMethod.invoke( headset,service.devices.get(index));
		    				
							// Give the connect call a second to show up as connecting before
							// waiting on it.
							SystemClock.sleep(1000);				
		    				
							if (service.waitForConnection(headset, new int[]  {android.bluetooth.BluetoothProfile.STATE_CONNECTING},wearable,service.devices.get(index)))
							{
			    				break;					        			
							}
			    			else
			    			{   	
				    			// A false wait can still end in a connection, so read the state of
				    			// this device directly.
				    			if (headset.getConnectionState(service.devices.get(index))==android.bluetooth.BluetoothProfile.STATE_CONNECTED)
				    			{
									BluetoothHelper.writeDebugLog(service.context, "Successfully connected to bluetooth device " + ((wearable)?" (Wearable) ":"") + service.devices.get(index).getName());
									BluetoothHelper.writeUserLog(service.context, service.context.getResources().getString(R.string.log_success_force_connection,service.devices.get(index).getName()));
				    				
				    				//Now we know the device we connected to, reorder the list
				    				// Under the list's lock, as the other pass may be moving devices too.
				    				synchronized(service.devices) { service.moveToFront(index); }
				    				break;
				    			}
			    			}
						}
					}
				}
			}
		} 
		catch (InvocationTargetException e)
		{
			// A reflection failure ends the whole pass. The finally block still clears the flag.
			e.printStackTrace();
			BluetoothHelper.writeDebugLog(service.context, "InvocationTargetException " + e.getMessage());
		} 
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			BluetoothHelper.writeDebugLog(service.context, "IllegalAccessException " + e.getMessage());
		}
		finally
		{
			BluetoothHelper.writeDebugLog(service.context, ((wearable)?"(Wearable) ":"") + "Connection thread finished");
			// Only the last of the two threads to finish closes the proxy and calls
			// onConnectFinished. Errors from closing are ignored.
			synchronized(service.lock)
			{
				if (wearable)
					service.wearableRunning=false;
				else
					service.running=false;
				
				//We can only discard this once both threads are finished, else one will have an invalid reference
				if (!service.wearableRunning&&!service.running)
				{								
					if (headset!=null)
					{
						try 
						{
							service.adapter.closeProfileProxy(android.bluetooth.BluetoothProfile.HEADSET,headset);
						}
						catch (Exception e)
						{}
					}
					if(service.callback!=null)
						service.callback.onConnectFinished();
				}
			}
		}
	}
}
