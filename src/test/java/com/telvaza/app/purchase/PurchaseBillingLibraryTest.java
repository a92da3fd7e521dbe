/*
 * Tests PurchaseBillingLibrary against BillingClient with no engine thread. Each request returns
 * at once, and its reply shows up later when IsReceive is polled. The second test never calls
 * Initialize and relies on the billing state the first left behind, even though each test gets a
 * new PurchaseBillingLibrary. The first test covers catalogue lookup, cancelled and completed
 * purchases, consuming and clearing. The second shows that only one request may be outstanding and
 * that a timeout is counted in polls.
 */
package com.telvaza.app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library's state is static and Initialize succeeds once a process, so these run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseBillingLibraryTest {
    /**
     * One round trip in milliseconds; the waits below use three of them, which is 300 ms.
     */
    static final long ROUND_TRIP_MS = 100;

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final PurchaseBillingLibrary billing = new PurchaseBillingLibrary();

    /** Polls IsReceive as the engine does, a few times a round trip. */
    private void received() throws InterruptedException {
        // Polls up to 50 times, 20 ms apart, for about one second in all, and stops as soon as
        // IsReceive is true. It does not fail on its own when no reply comes; the asserts after it
        // do that.
        for (int i = 0; i < 50 && !billing.IsReceive(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aPurchaseEndsUnpaidUnlessTheStoreCompletesIt() throws Exception {
        BillingClient.addToCatalogue("gem_100", "100 gems", 120_000_000L, "JPY");
        BillingClient.addToCatalogue("gem_500", "500 gems 20%OFF", 4_990_000L, "USD");
        assertTrue(billing.Initialize(activity));
        // A second Initialize in the same process returns false.
        assertFalse(billing.Initialize(activity));
        received();
        assertTrue(billing.IsBillingSupported());
        assertTrue(billing.IsNetworkStatus());

        // gem_999 is not in the catalogue, so two products come back in the order requested:
        // gem_100 at index 0 and gem_500 at index 1.
        assertTrue(billing.ProductsRequest("gem_100,gem_999,gem_500"));
        received();
        assertEquals(2, billing.GetProductCount());
        assertEquals("gem_500", billing.GetProductDataProductId(1));
        assertEquals("500 gems 20%OFF", billing.GetProductDataTitle(1));
        // 4,990,000 micros in USD is 4.99, which is formatted as "$4.99".
        assertEquals("$4.99", billing.GetProductDataFormattedPrice(1));
        assertEquals(120_000_000L, billing.GetProductDataPriceAmountMicros(0));
        assertEquals("JPY", billing.GetProductDataPriceCurrencyCode(0));
        // Index 2 is past the two products and gives an empty title rather than an error.
        assertEquals("", billing.GetProductDataTitle(2));

        // An id that is not among the fetched products is refused at once.
        assertFalse(billing.BuyProductItem("gem_999"));
        assertTrue(billing.SetDeveloperPayload("player-7%"));
        assertTrue(billing.BuyProductItem("gem_100"));
        received();
        // With no completeNextPurchase the purchase ends as a cancel, not an error, with empty
        // purchase data.
        assertTrue(billing.IsCancel());
        assertFalse(billing.IsError());
        assertEquals("", billing.GetPurchaseData());

        BillingClient.completeNextPurchase();
        assertTrue(billing.BuyProductItem("gem_500"));
        received();
        assertFalse(billing.IsCancel());
        assertFalse(billing.IsError());
        assertEquals(0, billing.GetResponseCode());
        JSONObject data = new JSONObject(billing.GetPurchaseData());
        // The payload set above comes back unchanged, % included, in the purchase data's account
        // id field.
        assertEquals("player-7%", data.getString("obfuscatedAccountId"));
        assertFalse(billing.GetDataSignature().isEmpty());
        assertTrue(billing.ConfirmPurchase());
        assertFalse(billing.IsOldReceipt());

        assertTrue(billing.ConsumePurchase(data.getString("purchaseToken")));
        received();
        assertFalse(billing.IsError());
        // A second consume of the same token is still accepted as a request. Its failure shows
        // only in the reply, as an error with ITEM_NOT_OWNED.
        assertTrue(billing.ConsumePurchase(data.getString("purchaseToken")));
        received();
        assertTrue(billing.IsError());
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, billing.GetResponseCode());
        assertFalse(billing.ConfirmPurchase());

        // Clears the payload before the third purchase; after that purchase, ConfirmPurchase is
        // true and IsOldReceipt reports the receipt as old.
        billing.SetDeveloperPayload("");
        BillingClient.completeNextPurchase();
        assertTrue(billing.BuyProductItem("gem_100"));
        received();
        assertTrue(billing.ConfirmPurchase());
        assertTrue(billing.IsOldReceipt());
        assertTrue(billing.DeleteAllTransactions());
        // DeleteAllTransactions is not followed by received(), so the test waits 300 ms before
        // checking that nothing is left to confirm.
        Thread.sleep(3 * ROUND_TRIP_MS);
        assertFalse(billing.ConfirmPurchase());

        billing.EndConnection();
        // After EndConnection, billing is no longer reported as supported.
        assertFalse(billing.IsBillingSupported());
    }

    @Test
    public void bRequestsAreRefusedWhileOneIsOutstandingAndTimeOut() throws Exception {
        // While this request is outstanding, every other request returns false, including a second
        // product request.
        assertTrue(billing.ProductsRequest("gem_100"));
        assertFalse(billing.ProductsRequest("gem_500"));
        assertFalse(billing.BuyProductItem("gem_100"));
        assertFalse(billing.ConsumePurchase("token"));
        assertFalse(billing.DeleteAllTransactions());
        // The timeout counts IsReceive polls, not time. The 99 back-to-back polls report nothing,
        // and the 100th reports a reply with an error and response code 2.
        for (int i = 1; i < 100; i++) {
            assertFalse(billing.IsReceive());
        }
        assertTrue(billing.IsReceive());
        assertTrue(billing.IsError());
        assertEquals(2, billing.GetResponseCode());
        // Waits 300 ms after the timeout before the test ends.
        Thread.sleep(3 * ROUND_TRIP_MS);
    }
}
