package com.telvaza.app.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.android.vending.billing.PlayStorePurchaseScreen;
import com.android.vending.billing.PurchaseService;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part in the purchase flows, played under Robolectric: it binds the Play Store's
 * billing service (the stand-in) and PurchaseService as the system would, runs the engine's calls
 * on a thread of their own while the main looper turns, and carries the purchase screen's result
 * back to PurchaseActivity.
 */
public final class PlayStoreHost {
    public static void bindServices(Application app) {
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
                new PlayStoreBillingService(app));
        Intent service = new Intent().setClassName(app.getPackageName(), PurchaseService.class.getName());
        PurchaseService purchaseService = Robolectric.buildService(PurchaseService.class, service).create()
                .startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                purchaseService.onBind(service));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an engine call on its own thread, turning the main looper until it returns. */
    public static <T> T onEngineThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Starts the PurchaseActivity that BuyProductItem asked for and answers it with the store's screen. */
    public static void runPurchaseScreen(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        ActivityController<PlayStorePurchaseScreen> screen =
                Robolectric.buildActivity(PlayStorePurchaseScreen.class, shadowOf(app).getNextStartedActivity()).setup();
        activity.onActivityResult(request.requestCode, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
