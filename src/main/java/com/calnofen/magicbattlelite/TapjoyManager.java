/*
 * Wraps the Tapjoy SDK for two jobs: connecting once and showing the offer wall. connect records
 * the activity and, when the SDK reports no connection, starts one whose listener forwards to
 * onConnectSuccess or onConnectFail. callShowOffers records the activity, builds an Offerwall
 * placement with a listener and requests its content. The wall is shown only from onContentReady,
 * once content has loaded. DEBUG turns on SDK logging in the connect flags and SDK debug mode
 * after a successful connect.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;

/**
 * TapjoyManager class wraps access to the Tapjoy call sequences
 */
public class TapjoyManager {
	/**
	 * Read both when building the connect flags and after connecting, so it must be set before
	 * connect is called.
	 */
	private static boolean DEBUG = false;
	private static String TAG = "TapjoyManager";
	
	public static void connect(Activity activity)
	{
		//Connection flags
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
	
		if (DEBUG)
			connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true"); 
		
		// Updated on every call, even when the SDK is already connected.
		com.tapjoy.Tapjoy.setActivity(activity);
		
		// A repeated call while connected only updates the activity and starts no second connect.
		if (!isConnected())
			com.tapjoy.Tapjoy.connect(activity, "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
               	// Tapjoy connect call succeeded.
               	@Override
               	public void onConnectSuccess() {
               		TapjoyManager.onConnectSuccess();
               	}
               
               	// Tapjoy connect call failed.
               	@Override
               	public void onConnectFailure() {
               		TapjoyManager.onConnectFail();
               	}
			}
        );
	}
	
	/**
	 * Has Tapjoy connect been successfully called?
	 * @return whether Tapjoy is connected
	 */
    public static boolean isConnected()
    {
    	// Asks the SDK each time, so no connection state is cached here.
    	return Tapjoy.isConnected();
    }
    
    public static void onConnectSuccess() {
    	if (DEBUG) Log.d(TAG, "SDK connected");
    	
        //FOR DEBUGGING PURPOSES
    	if (DEBUG)
    		Tapjoy.setDebugEnabled(true);
    }
    
    public static void onConnectFail() {
    	if (DEBUG) Log.d(TAG, "failed to connect");
    }
    
    /**
     * Call Tapjoy's offer wall display method
     * @param activity
     */
    public static void callShowOffers(Activity activity)
    {
 		// Set before the placement is built so its content opens over the given activity.
 		Tapjoy.setActivity(activity);

 		//Make the request.
 		TJPlacement placement = Tapjoy.getPlacement("Offerwall", new TJPlacementListener() {
 			@Override
 			public void onRequestSuccess(TJPlacement placement) {
 				if (DEBUG) Log.d(TAG, "onRequestSuccess for placement " + placement.getName());
 				// if isContentAvailable is true, there is content available for the network.
 				if(!placement.isContentAvailable()) {
 		    		if (DEBUG) Log.d(TAG, "No Offerwall content available");
 		    	}
 				
 			}
 		
 			@Override
 			public void onRequestFailure(TJPlacement placement, TJError error) {
 				// Placement request failed...
 				if (DEBUG) Log.d(TAG, "Offerwall error: " + error.message);
 			}
 		
 			@Override
 			public void onContentReady(TJPlacement placement) {
 				// Logs through TapjoyLog whatever the value of DEBUG.
 				TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
 				if (DEBUG) Log.d(TAG, "Offerwall request success");
 		    	
 		    	// Call showContent.
 		    	placement.showContent();
 			}
 		
 			@Override
 			public void onContentShow(TJPlacement placement) {
 				if (DEBUG) Log.d(TAG, "onContentShow for placement " + placement.getName());
 			}
 		
 			@Override
 			public void onContentDismiss(TJPlacement placement) {
 				if (DEBUG) Log.d(TAG, "onContentDismiss for placement " + placement.getName());
 			}
 		
 			@Override
 			public void onClick(TJPlacement placement) {
 				if (DEBUG) Log.d(TAG, "onClick for placement " + placement.getName());
 			}

			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
					String productId) {
			}

			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request,
					String itemId, int quantity) {
			}
 		});
 		
 		//Begin the request.
 		placement.requestContent();
    }
}
