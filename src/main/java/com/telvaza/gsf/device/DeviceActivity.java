package com.telvaza.gsf.device;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

// This class will provide activity related functions
public class DeviceActivity {
	// Android Activity
	private Activity activity;

	// Device info
	private String manufacture;
	private String model;
	private String version;

	// Screen metrics
	private Rect visibleFrame = new Rect();

	// Load device info
	private void loadDeviceInfo() {
		// Load device information
		manufacture = android.os.Build.MANUFACTURER;
		// Build values are fixed for the process, so reading them once at construction is enough.
		model = android.os.Build.MODEL;
		version = android.os.Build.VERSION.RELEASE;
	}

	// Constructor
	public DeviceActivity(Activity activity_) {
		// Save visible frame
		Window window = activity_.getWindow();
		View view = window.getDecorView();
		// The frame is a snapshot in window coordinates and changes again only when
		// updateDeviceInfo runs.
		view.getWindowVisibleDisplayFrame(visibleFrame);

		// loading device info
		loadDeviceInfo();

		// Main activity
		activity = activity_;
	}

	// Disable capture screen
	public void disableScreenCapture() {
		// FLAG_SECURE blocks screenshots and recording of this window until enableScreenCapture
		// clears it.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	// Enable capture screen
	public void enableScreenCapture() {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	/** Get manufacture name */
	public String getManufacture() {
		return manufacture;
	}

	// Get model name
	public String getModel() {
		return model;
	}

	// Get version
	public String getVersion() {
		return version;
	}

	/** Get bottom of visible area of activity */
	public float getVisibleDisplayBottom() {
		return visibleFrame.bottom;
	}

	/** Get height in pixel of visible area of activity */
	public float getVisibleDisplayHeight() {
		// Int pixel differences widened to float; for example top 63 and bottom 2400 give a height
		// of 2337.
		return visibleFrame.bottom - visibleFrame.top;
	}

	/** Get top of visible area of activity */
	public float getVisibleDisplayTop() {
		return visibleFrame.top;
	}

	/** Get width in pixel of visible area of activity */
	public float getVisibleDisplayWidth() {
		return visibleFrame.right - visibleFrame.left;
	}

	/** Hide status bar (notification bar) */
	public void hideStatusBar() {
		// Android 11 (API 30) and later use the insets controller; older releases fall back to the
		// fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			activity.getWindow().getDecorView().getWindowInsetsController()
					.hide(WindowInsets.Type.statusBars());
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** Update the visible display frame of the activity */
	public void updateDeviceInfo() {
		// Save visible frame
		Window window = activity.getWindow();
		View view = window.getDecorView();
		view.getWindowVisibleDisplayFrame(visibleFrame);
	}
}
