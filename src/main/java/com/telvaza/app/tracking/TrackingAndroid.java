/*
 * Gates analytics calls behind a static switch: tracking, start and stop forward to the Analytics
 * library only after SetEnableProcess(true), and Initialize turns the switch off again. Metaps
 * setup runs at most once per process, and only when a network is connected at call time.
 */
package com.telvaza.app.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.metaps.analytics.Analytics;
import com.metaps.common.Metaps;

public class TrackingAndroid {
	private static boolean processEnabled			= false;
	private static boolean metapsInitialized		= false;
	
	/**
	 * Not gated by the switch, so logging can be toggled while tracking is off.
	 */
	public static void EnableLog(boolean self) { Analytics.setLogEnabled(self); } 
	public static boolean IsEnableProcess() { return processEnabled; }
	
	public static void Start(Activity activity) { if (IsEnableProcess() == true) Analytics.start(activity); }
	public static void Stop(Activity activity) { if (IsEnableProcess() == true) Analytics.stop(activity); }
	
	public static void Initialize() { processEnabled = false; }
	
	public static void SetEnableProcess(boolean self) { processEnabled = self; }
	
	/**
	 * When offline it returns without marking setup done, so a later call can retry.
	 */
	public static void MetapsInitialize(Activity activity) {
		if (metapsInitialized == false ) {
			ConnectivityManager mConnMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.isConnected()) {
					Metaps.initialize(activity, "YOUR_METAPS_APP_ID");
					metapsInitialized = true;
				}
			}
		}
	}
	
	public static void TrackEventWithCategory(String category, String label, int value) {
		if (IsEnableProcess() == false) {
			return;
		}
		// -1 marks "no value" and sends the two-argument event; any other number, including 0, is
		// sent as the value.
		if (value == -1) {
			Analytics.trackEvent(category, label);
		} else {
			Analytics.trackEvent(category, label, value);
		}
	}
	
	public static void TrackPurchase (String productId, double price, String currencyCode) {
		if (IsEnableProcess() == true) { Analytics.trackPurchase(productId, price, currencyCode); }
	}
	
	public static void TrackSpendWithCategory(String category, String name, int count) {
		if (IsEnableProcess() == false) {
			return;
		}
		Analytics.trackSpend(category, name, count);
	}
}
