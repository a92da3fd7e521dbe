/*
 * Keeps one registered activity and, when asked, requests the post-notifications permission on it
 * unless that permission is already granted.
 */
package com.telvaza.app.notification;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionDialog {

    private static Activity targetActivity;

    public static void registerTargetActivity(Activity target) {
        targetActivity = target;
    }

    public static void requestPostNotifications() {
        // Until registerTargetActivity has been called, this call does nothing, so registration
        // must come first.
        if (targetActivity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(targetActivity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    targetActivity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    100
            );
        }
    }
}
