/*
 * Stand-in for the Tapjoy ad-currency SDK (com.tapjoy), which cannot be had here.
 * It holds only the members that the game calls. connect reports success, the
 * currency balance is always 0 (unpaid), and the offer wall finds no content.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
	public static final String CURRENCY_NAME = "XP";

	private static boolean connected = false;

	public static void setActivity(Activity current) {
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
		connected = true;
		listener.onConnectSuccess();
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setDebugEnabled(boolean enabled) {
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(name, listener);
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, 0);
	}
}
