package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// This class provide function on device permissions
public class DevicePermission {
	// Android Activity
	private Activity activity;

	// Get permission content
	private String getPermissionName(int permission) {
		// Only code 1 is mapped; any other code yields null, which callers treat as no permission.
		switch (permission) {
		case 1:
			return "android.permission.POST_NOTIFICATIONS";
		default:
			return null;
		}
	}

	// Constructor
	public DevicePermission(Activity activity_) {
		activity = activity_;
	}

	// Check permission
	public boolean checkPermission(int permission) {
		// Convert to permission name
		String android_permission = getPermissionName(permission);

		// No permission
		if (android_permission == null)
			return false;

		// Permission granted
		if (ContextCompat.checkSelfPermission(activity, android_permission)
				== PackageManager.PERMISSION_GRANTED)
			return true;

		// Permission not granted
		return false;
	}

	// Request permission
	public int requestPermission(int num, int per0, int per1, int per2, int per3) {
		// A negative num throws NegativeArraySizeException here, since the array is built before
		// the zero check.
		String[] permissions = new String[num];

		// No permission
		if (num == 0)
			return (0);

		// update permission
		if (num > 0)
			permissions[0] = getPermissionName(per0);
		if (num > 1)
			permissions[1] = getPermissionName(per1);
		if (num > 2)
			permissions[2] = getPermissionName(per2);
		if (num > 3)
			permissions[3] = getPermissionName(per3);

		// ask for permission
		ActivityCompat.requestPermissions(activity, permissions, 1);
		// Returns 1 once the request is sent; the grant result arrives later through the activity
		// callback for request code 1.
		return (1);
	}

	// Check if it should have pop-up message to ask for permission to users
	public boolean shouldShowPermissionDesc(int permission) {
		// Convert to permission name
		String android_permission = getPermissionName(permission);

		// No permission
		if (android_permission == null)
			return false;

		// Check if a rationale should be shown
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, android_permission);
	}
}
