/*
 * Drives PurchaseAndroid against the billing service. The test sets the service's catalogue and
 * purchase outcomes. Each call runs on the engine thread through onEngineThread, which hands the
 * call's result back to the test. The first test fetches products and then makes three purchases.
 * The first purchase is left to the purchase screen alone. The other two are let through by
 * completeNextPurchase and check payload, signature, confirm, consume and clearing. The second
 * test changes the network that ConnectivityManager reports as active and checks that
 * IsNetworkStatus follows it.
 */
package com.telvaza.app.purchase;

import static com.telvaza.app.purchase.PlayStoreHost.onEngineThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndroidTest {
    @Test
    public void purchaseIsUnpaidUnlessTheStoreCompletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only gem_100 is in the catalogue, so of the two ids requested below one product comes
        // back.
        PlayStoreBillingService.addToCatalogue("gem_100", "100 gems", "JPY 120");
        PlayStoreHost.bindServices(app);
        PurchaseAndroid purchase = new PurchaseAndroid(Robolectric.setupActivity(Activity.class));

        assertTrue(onEngineThread(purchase::Initialize));
        assertTrue(onEngineThread(purchase::IsBillingSupported));
        assertTrue(onEngineThread(() -> purchase.ProductsRequest("gem_100,gem_999")));
        assertTrue(onEngineThread(purchase::GetProductList));
        assertEquals(1, (int) onEngineThread(purchase::GetProductCount));
        // GetProductData returns a JSON string, and index 0 is the one known product.
        assertEquals("gem_100", new JSONObject(onEngineThread(() -> purchase.GetProductData(0))).getString("productId"));
        assertTrue(onEngineThread(() -> purchase.SetDeveloperPayload("player-7")));

        assertTrue(onEngineThread(() -> purchase.BuyProductItem("gem_100")));
        // Each BuyProductItem is followed by runPurchaseScreen, which plays the purchase screen;
        // results are read only after it.
        PlayStoreHost.runPurchaseScreen(app);
        assertTrue(onEngineThread(purchase::IsReceive));
        // Without completeNextPurchase the screen ends as a cancel with response code 1, empty
        // purchase data and nothing to confirm.
        assertTrue(onEngineThread(purchase::IsCancel));
        assertEquals(1, (int) onEngineThread(purchase::GetResponseCode));
        assertEquals("", onEngineThread(purchase::GetPurchaseData));
        assertFalse(onEngineThread(purchase::ConfirmPurchase));

        // completeNextPurchase lets the next purchase through, so the third purchase calls it
        // again.
        PlayStoreBillingService.completeNextPurchase();
        assertTrue(onEngineThread(() -> purchase.BuyProductItem("gem_100")));
        PlayStoreHost.runPurchaseScreen(app);
        assertTrue(onEngineThread(purchase::IsReceive));
        assertFalse(onEngineThread(purchase::IsCancel));
        assertFalse(onEngineThread(purchase::IsError));
        assertEquals(0, (int) onEngineThread(purchase::GetResponseCode));
        JSONObject data = new JSONObject(onEngineThread(purchase::GetPurchaseData));
        // The payload set before buying comes back in the purchase data's developerPayload field.
        assertEquals("player-7", data.getString("developerPayload"));
        assertFalse(onEngineThread(purchase::GetDataSignature).isEmpty());

        assertTrue(onEngineThread(purchase::ConfirmPurchase));
        // A token can be consumed once; a second consume with the same token returns false.
        assertTrue(onEngineThread(() -> purchase.ConsumePurchase(data.getString("purchaseToken"))));
        assertFalse(onEngineThread(() -> purchase.ConsumePurchase(data.getString("purchaseToken"))));
        assertTrue(onEngineThread(purchase::DeleteAllTransactions));
        assertFalse(onEngineThread(purchase::ConfirmPurchase));

        PlayStoreBillingService.completeNextPurchase();
        assertTrue(onEngineThread(() -> purchase.BuyProductItem("gem_100")));
        PlayStoreHost.runPurchaseScreen(app);
        assertTrue(onEngineThread(purchase::ConfirmPurchase));
        // The result of this DeleteAllTransactions is not checked; the ConfirmPurchase after it
        // shows the purchase was cleared.
        onEngineThread(purchase::DeleteAllTransactions);
        assertFalse(onEngineThread(purchase::ConfirmPurchase));
    }

    @Test
    public void networkStatusFollowsTheActiveNetwork() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PurchaseAndroid purchase = new PurchaseAndroid(activity);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the private field is set by
        // reflection to name this a "WIFI" network.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        assertTrue(purchase.IsNetworkStatus());
        // Both the active network and the default-network flag are cleared before false is
        // expected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertFalse(purchase.IsNetworkStatus());
    }
}
