package com.telvaza.gsf.device;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Holds the activity whose window keepScreenOn keeps awake.
 */
public class DeviceScreen {
	// Constructor
	public DeviceScreen(Activity activity_) {
		// Main activity
		activity = activity_;
	}

	// Keep screen on; the window flag is changed on the UI thread
	public void keepScreenOn(boolean keep) {
		activity.runOnUiThread(new Runnable() { public void run() {
			if (keep)
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}});
	}

	Activity activity;
}
