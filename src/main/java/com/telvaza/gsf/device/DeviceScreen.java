package com.telvaza.gsf.device;

import android.app.Activity;

/**
 * Holds the activity only; keepScreenOn changes nothing, so screen state stays as the system sets
 * it.
 */
public class DeviceScreen {
	// Constructor
	public DeviceScreen(Activity activity_) {
		// Main activity
		activity = activity_;
	}

	// Keep screen on; this call has no effect
	public void keepScreenOn(boolean keep) {
	}

	Activity activity;
}
