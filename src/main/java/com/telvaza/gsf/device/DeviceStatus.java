package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;

// This class provide system status information
public class DeviceStatus {
	// Android Activity
	Activity activity;

	/** Check root device */
	private boolean hasSuBinaryInPaths() {
		// su binary location
		String[] path = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/data/local/", "/system/sd/xbin/", "/system/bin/failsafe/" };

		// Find su in folder
		File fileSu = null;
		for (int i = 0; i < path.length; i++) {
			// The first path holding an su file ends the search.
			fileSu = new File(path[i] + "su");
			if (fileSu.exists()) {
				return true;
			}
		}

		// No su
		return false;
	}

	/** Check root device */
	private boolean hasSuApk() {
		// su Super user apk file
		boolean result = false;
		try {
			result = new File("/system/app/Superuser.apk").exists();
		} catch (Exception e) {
			// Error
		}

		return result;
	}

	/** Check root device */
	private boolean canRunSu() {
		// Super user exit status
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "exit" });
			// waitFor blocks the caller until su exits; a missing su or any failure counts as not
			// rooted.
			process.waitFor();
			return (process.exitValue() == 0);
		} catch (Exception e) {
			// Error
		}

		return false;
	}

	/** Check root device */
	private boolean hasSuManagerApp() {
		// su manager package
		try {
			PackageManager packageManager = activity.getPackageManager();
			// A missing package throws NameNotFoundException, which means false; the returned info
			// is unused.
			packageManager.getApplicationInfo("com.noshufou.android.su", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// Error
		}

		return false;
	}

	/** Make a garbage collection */
	public static void execGc() {
		System.gc();
	}

	/** Constructor */
	public DeviceStatus(Activity activity_) {
		// Save activity
		activity = activity_;
	}

	/** Get system device status */
	public boolean getStatus() {
		// Status result
		boolean status = false;

		// Make a few step
		// Step 1: Check su folder
		status = hasSuBinaryInPaths();

		// Step 2: Check Superuser.apk file
		if (status == false) {
			// Checks run cheapest first and stop at the first hit; spawning su is left late since
			// it starts a process.
			status = hasSuApk();
		}

		// Step 3: can run su
		if (status == false) {
			status = canRunSu();
		}

		// Step 4: check su app
		if (status == false) {
			status = hasSuManagerApp();
		}

		return status;
	}

	/** Send app to background */
	public void moveToBackground() {
		activity.moveTaskToBack(true);
	}

	/** Terminate app */
	public void terminate() {
		activity.finish();
	}
}
