/*
 * Runs the device helpers against one set-up activity per test. The tests cover device facts and
 * the visible display size, the window flags for screen capture and keeping the screen on, and
 * hiding the status bar. They also cover the notification permission's check and request paths, a
 * status that depends on installed packages, and moving the task back or finishing it. The
 * controller is kept so a test can apply a configuration change, and hasFlag reads one bit of the
 * window's current layout flags.
 */
package com.telvaza.gsf.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.telvaza.app.notification.PermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Kept as a field so deviceAndWindowFacts can apply a new configuration to this same activity.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    private boolean hasFlag(int flag) {
        // True when the given bit is set in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void deviceAndWindowFacts() {
        DeviceActivity device = new DeviceActivity(activity);
        assertEquals(Build.MANUFACTURER, device.getManufacture());
        assertEquals(Build.MODEL, device.getModel());
        assertEquals(Build.VERSION.RELEASE, device.getVersion());
        float width = device.getVisibleDisplayWidth();
        assertTrue(width > 0 && device.getVisibleDisplayHeight() > 0);
        // Height must equal bottom minus top exactly, with a delta of 0.
        assertEquals(device.getVisibleDisplayBottom() - device.getVisibleDisplayTop(), device.getVisibleDisplayHeight(), 0);

        // Switches to a 640dp by 900dp screen. updateDeviceInfo re-reads the facts, and afterwards
        // the width differs from the one read first.
        RuntimeEnvironment.setQualifiers("w640dp-h900dp");
        controller.configurationChange();
        device.updateDeviceInfo();
        assertTrue(device.getVisibleDisplayWidth() != width);

        // disableScreenCapture sets FLAG_SECURE, and enableScreenCapture clears it.
        device.disableScreenCapture();
        assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));
        device.enableScreenCapture();
        assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));

        WindowInsetsController insets = activity.getWindow().getDecorView().getWindowInsetsController();
        // Status bars start out requested visible; hideStatusBar removes them from the requested
        // types.
        assertTrue((insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
        device.hideStatusBar();
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }

    @Test
    public void notificationPermissionIsCheckedAndRequested() {
        DevicePermission permission = new DevicePermission(activity);
        assertFalse(permission.checkPermission(1));
        assertFalse(permission.shouldShowPermissionDesc(1));
        // A first argument of 0 returns 0 and requests nothing. With 1 it returns 1 and asks for
        // POST_NOTIFICATIONS with request code 1.
        assertEquals(0, permission.requestPermission(0, 1, 0, 0, 0));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        assertEquals(1, permission.requestPermission(1, 1, 0, 0, 0));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        PermissionDialog.registerTargetActivity(activity);
        PermissionDialog.requestPostNotifications();
        // PermissionDialog asks for the same permission on the activity registered with it, using
        // request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(permission.checkPermission(1));
        // Granting the notification permission makes kind 1 true but not kind 2, and gives no
        // reason to show a description for kind 2.
        assertFalse(permission.checkPermission(2));
        assertFalse(permission.shouldShowPermissionDesc(2));
        Activity next = Robolectric.setupActivity(Activity.class);
        PermissionDialog.registerTargetActivity(next);
        PermissionDialog.requestPostNotifications();
        // Once the permission is granted, requestPostNotifications on a new target activity asks
        // for nothing.
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void statusAndScreen() {
        PackageInfo suManager = new PackageInfo();
        suManager.packageName = "com.noshufou.android.su";
        // With a package of this name installed, getStatus returns true.
        shadowOf(activity.getPackageManager()).installPackage(suManager);
        DeviceStatus status = new DeviceStatus(activity);
        assertTrue(status.getStatus());

        // moveToBackground moves the task to the back, and terminate finishes the activity.
        status.moveToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        status.terminate();
        assertTrue(activity.isFinishing());

        DeviceScreen screen = new DeviceScreen(activity);
        screen.keepScreenOn(true);
        // keepScreenOn reaches the window only after the main looper runs, so the looper is idled
        // before each flag check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        screen.keepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
