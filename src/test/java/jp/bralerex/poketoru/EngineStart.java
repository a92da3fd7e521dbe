/*
 * Boots the app under Robolectric from its launcher intent, then calls several helpers the way the
 * native engine would and prints what each returns. The single activity built at the start is
 * handed to every helper: the permission dialog, device info, local notifications, the manage
 * record store and billing. The manage calls run in the order open, set, load, getElement, close.
 * Before PurchaseAndroid is created, the billing part lists gem_100 with PlayStoreBillingService
 * and binds the services through PlayStoreHost.
 */
package jp.bralerex.poketoru;

import static com.telvaza.app.purchase.PlayStoreHost.onEngineThread;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.havok.Vision.NativeLibLoader;
import com.telvaza.app.manage.manage;
import com.telvaza.app.notification.NotificationAndroid;
import com.telvaza.app.notification.PermissionDialog;
import com.telvaza.app.purchase.PlayStoreHost;
import com.telvaza.app.purchase.PurchaseAndroid;
import com.telvaza.gsf.device.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not part of the test run): Robolectric hosts the app as Android would and launches
 * its launcher activity; this example then plays the native engine's part with a few of the
 * helpers and prints what they return. Run: mvn -B -q test -Dtest=EngineStart
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // buildActivity creates the class given here, not the one the intent names. setup() drives
        // it through create, start, postCreate, resume and visible, so every helper below receives
        // a resumed activity.
        NativeLibLoader activity = Robolectric.buildActivity(NativeLibLoader.class, launch).setup().get();
        System.out.println("launched " + launch.getComponent().getClassName());

        PermissionDialog.registerTargetActivity(activity);
        PermissionDialog.requestPostNotifications();
        // The Robolectric activity shadow records permission requests instead of showing a dialog;
        // index 0 is the first permission of the last request.
        System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        DeviceActivity device = new DeviceActivity(activity);
        System.out.println("device: " + device.getManufacture() + " " + device.getModel() + " Android "
                + device.getVersion() + ", visible " + device.getVisibleDisplayWidth() + "x" + device.getVisibleDisplayHeight());

        NotificationAndroid notification = new NotificationAndroid(activity);
        notification.InitializeNotification();
        notification.SetLocalNotification("{\"type\":1,\"title\":\"Stamina\",\"message\":\"Stamina is full\",\"id\":0,"
                + "\"YY\":2030,\"MM\":1,\"DD\":2,\"hh\":9,\"mm\":30,\"ss\":0}");
        // getNotificationChannel gives null when no channel with id notice exists, so this print
        // depends on the calls above having created it. The alarm count is read from the
        // AlarmManager shadow.
        System.out.println("channel: " + app.getSystemService(NotificationManager.class).getNotificationChannel("notice").getName()
                + ", alarms set: " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        manage.open(activity);
        // Stores values under key 1, then reloads key 1 and prints elements 0 to 3, so the output
        // shows whether the four values round-trip through the store.
        manage.set(1, 10, 20, 30, 40);
        manage.load(1);
        System.out.println("record 1: " + manage.getElement(0) + "," + manage.getElement(1) + ","
                + manage.getElement(2) + "," + manage.getElement(3));
        manage.close();

        PlayStoreBillingService.addToCatalogue("gem_100", "100 gems", "JPY 120");
        PlayStoreHost.bindServices(app);
        PurchaseAndroid purchase = new PurchaseAndroid(activity);
        System.out.println("billing: initialized " + onEngineThread(purchase::Initialize)
                + ", supported " + onEngineThread(purchase::IsBillingSupported)
                + ", products " + onEngineThread(() -> purchase.ProductsRequest("gem_100"))
                + ", first " + onEngineThread(() -> purchase.GetProductData(0)));
    }
}
