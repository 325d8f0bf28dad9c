/*
 * Lets the player find another device over Bluetooth and connect to it as the client. onCreate
 * registers msgHandler and the broadcast receiver. If the adapter is already on, it starts
 * discovery through onActivityResult; otherwise it asks for Bluetooth to be turned on and
 * discovery starts when that result comes back. Each named device that discovery reports is added
 * to deviceList and gets a button in a RelativeLayout, with the button's view id tied to its
 * position in the list. Clicking a button cancels discovery and starts the client with msgHandler,
 * which closes the screen once the state reaches CONNECTED. The list and the buttons are cleared
 * together on resume and on rescan so that positions stay aligned.
 */
package com.calnofen.magicbattlelite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WizardListActivity extends Activity implements View.OnClickListener {
	
	private static String TAG = "WizardListActivity";
	private static boolean DEBUG = false;	
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1; 

	/**
	 * Device buttons get the id idBase plus their 1-based list position, so onClick can turn an id
	 * back into an index. For example, the third device gets 100000003 and maps back to index 2.
	 */
	private static final int idBase = 100000000;
	/**
	 * Its order must match the order the buttons were created in, because onClick looks a device
	 * up by the position decoded from the clicked button's id.
	 */
	private Vector<BluetoothDevice> deviceList = new Vector<BluetoothDevice>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.wizard_list);
		
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		MBApplication.dimWindowBeneath(this, 0.25); 
		registerNetworkMsgHandler();
		Network.registerBluetoothDeviceDetection(this, mReceiver);
		MBApplication.networkHost = false;
		// Scan Again stays disabled until the receiver sees ACTION_DISCOVERY_FINISHED, so a second
		// scan cannot start while one is running.
		ViewUtils.enableButton(this, R.id.buttonScanAgain, false); 
		
		if (Network.getBlueToothAdapterInstance().isEnabled()) { // don't prompt the user (unlike startBluetooth()
			// Calls the result handler directly. Any result code other than RESULT_CANCELED takes
			// the discovery branch, so 1 starts scanning without a prompt.
			onActivityResult(MBApplication.ActivityResult.START_BT_FOR_CLIENT.ordinal(), 1, null);
		} else {
			Network.startBluetooth(this, MBApplication.ActivityResult.START_BT_FOR_CLIENT.ordinal()); // make sure BT is ON first...
		} // ...then start discovery in activityResult
		// Asked once, here: the prompt pauses and resumes this screen, so asking in onResume would
		// ask again at once after a denial.
		checkAndRequestPermissions();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, getComponentName().getShortClassName() + " onResume");
		findViewById(R.id.buttonScanAgain).setOnClickListener(this);
		findViewById(R.id.buttonWizardListExit).setOnClickListener(this);
		// Clears both the devices and their buttons together, since a device left without its
		// button, or the reverse, would break the id-to-index mapping.
		deviceList.clear();
		clearFoundDeviceList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG) Log.d(TAG, getComponentName().getShortClassName() + " onDestroy");
        Network.unregisterBluetoothDeviceDetection(this, mReceiver);
	}
	
	@Override
	public void onClick(View v) {
		// Both fixed buttons return or finish before the position decoding below, which only
		// matters for device buttons.
		if (MBApplication.playKeyTones()) Audio.playKeyTone();  
		if (v.getId()==R.id.buttonScanAgain) {		
			clearFoundDeviceList();
			
			deviceList.clear();
		    ViewUtils.enableButton(this, R.id.buttonScanAgain, false);
			if (Network.getBlueToothAdapterInstance().isEnabled()) { // don't prompt the user (unlike startBluetooth()
				onActivityResult(MBApplication.ActivityResult.START_BT_FOR_CLIENT.ordinal(), 1, null);
			} else {
				Network.startBluetooth(this, MBApplication.ActivityResult.START_BT_FOR_CLIENT.ordinal()); // make sure BT is ON first...
			} // ...then start discovery in activityResult
			
			if (MBApplication.playSoundEffects()) Audio.playSound(Audio.Sound.scan,0);
			MBApplication.playAnimationOnView(this, R.id.imageAntennaProgress, R.anim.antenna_animation_broadcast);
			return;
			
		} else if (v.getId()==R.id.buttonWizardListExit) {
			Network.cancelDiscovery();
			finish();		
		}
		
		// Reverses the id scheme from addDeviceToList. For example, id 100000001 gives position 0,
		// the first device found.
		final int thisDevicePosition = v.getId() - idBase - 1;
		if (DEBUG) Log.d(TAG, "click: id=" + v.getId() + " thisDevicePosition: " + thisDevicePosition); 
		BluetoothDevice device = null;
		// Positions at or past the end of the list leave device null, so no client is started.
		if (deviceList.size() > thisDevicePosition) { 
			device = deviceList.get(thisDevicePosition);
		} 
		
		if (device != null) {
			// Discovery is cancelled before connecting, as the client start follows this call.
			Network.cancelDiscovery();
			if (DEBUG) Log.d(TAG, "starting client for device " + device.getName());
			Network.startClient(device, msgHandler);
		} else if (DEBUG) {
			Log.d(TAG, "device could not be set from deviceList");
		}						
	}
		
    /**
     * Removes only the buttons. Callers clear deviceList as well, to keep ids and indices
     * matching.
     */
    private void clearFoundDeviceList() { 
		((RelativeLayout) findViewById(R.id.bluetoothNameList)).removeAllViews();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int intResultCode, Intent intent) {
		if (DEBUG) Log.d(TAG, "onActivityResult code: " + requestCode + " result was: " + intResultCode);
		// Request codes are passed in as ActivityResult ordinals, so indexing values() turns the
		// code back into the constant.
		switch (MBApplication.ActivityResult.values()[requestCode]) {
		case START_BT_FOR_CLIENT:			
			// Without Bluetooth there is nothing to scan, so the screen closes instead of waiting.
			if (intResultCode==Activity.RESULT_CANCELED) { // cancelled or could not open BT				
				if (DEBUG) Log.d(TAG,"start bluetooth failed or user cancelled");
				finish();
			} else {
				if (MBApplication.playSoundEffects()) Audio.playSound(Audio.Sound.scan,0);
				MBApplication.playAnimationOnView(this, R.id.imageAntennaProgress, R.anim.antenna_animation_broadcast);
				// Results arrive later as ACTION_FOUND broadcasts handled by mReceiver.
				Network.findBluetoothDevices();
			}
			break;
		}		
	}
	
	private void registerNetworkMsgHandler() {
		if (Network.deviceSupportsBluetooth()) Network.setMsgHandler(msgHandler);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (DEBUG) Log.d(TAG, "BroadcastReceiver called action: " + action);
						
	        // When the adapter falls back to connectable-only and no connection has formed, any
	        // running server thread is cancelled.
	        if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) { // phone is being searched for by other devices
	        	String mode = "";
	        	int discoveryMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
	        	switch (discoveryMode) {
	        	case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
	        		mode = "mode changed: SCAN_MODE_CONNECTABLE";        	
	        		if (Network.getState() != Network.state.CONNECTED) {
	        			if (DEBUG) Log.d(TAG,"not connected after period of discovery, closing connection");
	        			if (Network.bluetoothServerThread != null) Network.bluetoothServerThread.cancel();  // terminate the server
	        		}
	        		break;
	        	case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
	        		mode = "mode changed: SCAN_MODE_CONNECTABLE_DISCOVERABLE";
		        	break;
		        case BluetoothAdapter.SCAN_MODE_NONE:
		        	mode = "mode changed: SCAN_MODE_NONE";	        	
		        	break;
	        	}
	        	if (DEBUG) Log.d(TAG, "mode change was " + mode);	        		 
	        }  
	        
	        if (DEBUG) Log.d(TAG, "onReceive called action was " + action);	      
	        
	        // The end of discovery re-enables Scan Again and stops the antenna animation started
	        // when the scan began.
	        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	        	if (DEBUG) Log.d(TAG,"action discovery finished");
	        	ViewUtils.enableButton(WizardListActivity.this, R.id.buttonScanAgain, true);		        	
	        	MBApplication.stopAnimationOnView(WizardListActivity.this, R.id.imageAntennaProgress);
	        }
	        
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// When discovery finds a device
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);			
				if (DEBUG) {
					String deviceText = 
							"Network: found a device" +
							"\nname: " + device.getName() +
							"\ncontent: " + device.describeContents() +
							"\naddress: " + device.getAddress() +
							"\nbond state: " + device.getBondState() +
							"\nhash code: " + device.hashCode() + "\n";
					Log.d(TAG, deviceText);
				}				
				// Devices reporting a null name get no list entry and no button, so they cannot be
				// chosen.
				if (device.getName()!=null) {
					if (MBApplication.playSoundEffects()) Audio.playSound(Audio.Sound.stamp,0);
					addDeviceToList(device);					
				}							
			}	
		}
	};
	
	protected void setNetworkStatusText(String text) {
		MBApplication.flashMessage(this, text, Toast.LENGTH_SHORT, Color.YELLOW);
	}
	
	protected void addDeviceToList(BluetoothDevice device) {
		deviceList.add(device);	
		// The value is taken after the add, so it is 1-based: the first device gives 1.
		final int listPos = deviceList.size(); // this is the value to add to idBase to generate a unique ID
		
		Button nameButton = new Button(this);
		nameButton.setText(device.getName());
		nameButton.setTextAppearance(this, R.style.StampButton);  
		nameButton.setId(idBase + listPos);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The first button is pinned to the top. Each later button is placed below the button
		// whose id is one lower, which is always the one added just before it in this layout.
		if (listPos == 1) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // first button goes at the top
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);	
		} else {
			layoutParams.addRule(RelativeLayout.BELOW, nameButton.getId()-1); // position underneath previous obj created by ID
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);	
		}
		
		// Devices whose name is found by the bonded check get the green stamp. Others alternate by
		// position: even positions get blue and odd positions get red, so the second device is
		// blue and the third is red.
		nameButton.setBackgroundDrawable(Network.checkIfBonded(device.getName())?getResources().getDrawable(R.drawable.stamp_green) :
				(listPos % 2 == 0?getResources().getDrawable(R.drawable.stamp_blue):getResources().getDrawable(R.drawable.stamp_red)));
		
		nameButton.setLayoutParams(layoutParams);
		nameButton.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.bluetoothNameList)).addView(nameButton); // add this button to the device list view		
		
	}
	
	// This msg handler may be invoked by the threads in Network.
	private Handler msgHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries a Network.state ordinal, and values() maps it back to the state.
			if (DEBUG) Log.d(TAG, "got a message " + Network.state.values()[msg.what]);
			if (DEBUG) Log.d(TAG, msg.getData().getString("message"));
			switch (Network.state.values()[msg.what]) {
			case CONNECTED:
				setNetworkStatusText("connected");
				// Once connected as client this selection screen is no longer needed, so it
				// closes.
				finish();  // as we're now the client and connected to the host at this stage
				break;
			case CLIENT_RF_FAILED:
			case SERVER_RF_FAILED:
			case SOCKET_ERROR:
			case STREAM_IO_ERROR:
			case CONNECT_EXCEPTION:
				setNetworkStatusText("could not connect");
				break;			
			case CLOSED:
				setNetworkStatusText("remote closed connection");
				// A remote close also tears down the local connection. The failure states above
				// only show a message and leave the list open for another try.
				Network.closeConnection();
				break;
			case DISCONNECTED:
				setNetworkStatusText("disconnected");
				break;
			case MESSAGE_READ:  // not expected in the client here
				MBApplication.flashMessage(WizardListActivity.this, "got a message here?", Toast.LENGTH_LONG, Color.RED);
				if (DEBUG) Log.d(TAG, "not expecting a message here?");									
				break;			
			}
		}	
	};

	/**
	 * Asks only for fine location, and only if it is not yet granted. It returns false when a
	 * request was sent and true when the permission was already held.
	 */
	public boolean checkAndRequestPermissions() {
	    int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

	    List<String> listPermissionsNeeded = new ArrayList<>();

	    if (locationPermission != PackageManager.PERMISSION_GRANTED) {
	    	if (DEBUG) Log.d(TAG, "need to requestion ACCESS_FINE_LOCATION permission");
	        listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
	    }

	    if (!listPermissionsNeeded.isEmpty()) {
	        requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
	        return false;
	    }

	    return true;
	}


}
