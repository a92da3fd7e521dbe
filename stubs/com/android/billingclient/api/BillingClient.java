/*
 * Answers come on a new background thread from static state shared by all clients, whereas the
 * library delivers listener callbacks on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library's client. The real client works only through the Play
 * Store's billing service, and a store is not rebuilt here: this one is a store that answers
 * unpaid. Its catalogue holds only what addToCatalogue listed; a purchase flow ends cancelled
 * unless completeNextPurchase was called, and then the purchase is owned until it is consumed.
 * Every answer comes on a thread of its own after a round trip, never inside the call. Purchases
 * are signed with the store's key (PlayStoreBillingService.sign).
 */
public final class BillingClient {
    static final long ROUND_TRIP_MS = 100;

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean completeNext = false;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final String packageName;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    /** Lists a product in the store, as its console does. */
    public static synchronized void addToCatalogue(String productId, String title, long priceAmountMicros,
            String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, priceAmountMicros, priceCurrencyCode));
    }

    /** The next purchase flow goes through instead of being cancelled. */
    public static synchronized void completeNextPurchase() {
        completeNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases, unlike the library,
         * whose build() throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }

    /** Runs the store's answer after a round trip on a thread of its own. */
    private static void later(Runnable answer) {
        new Thread(() -> {
            try {
                Thread.sleep(ROUND_TRIP_MS);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }, "billing-store").start();
    }

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, unlike the library,
     * which can report setup failures and dropped connections.
     */
    public void startConnection(BillingClientStateListener listener) {
        later(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The queries and consumeAsync answer without checking isReady, unlike the library, which
     * reports SERVICE_DISCONNECTED before setup has finished.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (catalogue.containsKey(product.productId)) {
                    found.add(catalogue.get(product.productId));
                }
            }
        }
        later(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * The activity is ignored and no purchase screen appears, unlike the library, which opens the
     * Play Store's purchase dialog on that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        boolean pay;
        synchronized (BillingClient.class) {
            pay = completeNext;
            completeNext = false;
        }
        if (!pay) {
            later(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        Purchase purchase = newPurchase(product.getProductId(), params.obfuscatedAccountId);
        synchronized (BillingClient.class) {
            owned.add(purchase);
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        later(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        return result(BillingResponseCode.OK);
    }

    private Purchase newPurchase(String productId, String obfuscatedAccountId) {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String data = json.toString();
        return new Purchase(productId, token, data, PlayStoreBillingService.sign(data),
                obfuscatedAccountId != null ? new AccountIdentifiers(obfuscatedAccountId) : null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        later(() -> {
            List<Purchase> list;
            synchronized (BillingClient.class) {
                list = new ArrayList<>(owned);
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        later(() -> {
            boolean removed;
            synchronized (BillingClient.class) {
                removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            }
            listener.onConsumeResponse(result(removed ? BillingResponseCode.OK
                    : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
        });
    }
}
