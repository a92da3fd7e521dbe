package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (version 3), which PurchaseService binds
 * with the action com.android.vending.billing.InAppBillingService.BIND. The store is not rebuilt:
 * this one answers unpaid. Its catalogue holds only what addToCatalogue listed; its purchase
 * screen (PlayStorePurchaseScreen) answers cancelled unless completeNextPurchase was called, and a
 * completed purchase stays owned until it is consumed. The host binds it as Android binds the
 * Play Store.
 */
public final class PlayStoreBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static boolean completeNext = false;
    private static KeyPair storeKey;

    private final Context context;

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    /** Lists a product in the store, as its console does. */
    public static synchronized void addToCatalogue(String sku, String title, String price) {
        JSONObject details = new JSONObject();
        try {
            details.put("productId", sku).put("type", "inapp").put("title", title).put("price", price);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        catalogue.put(sku, details.toString());
    }

    /** The next purchase on the purchase screen goes through instead of being cancelled. */
    public static synchronized void completeNextPurchase() {
        completeNext = true;
    }

    /**
     * Answers OK for every API version and type, whereas the store's service reports
     * BILLING_UNAVAILABLE for versions or types it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // Each entry carries only productId, type, title and price; the store's entries also
        // include price_amount_micros, price_currency_code and description.
        ArrayList<String> details = new ArrayList<>();
        synchronized (PlayStoreBillingService.class) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (catalogue.containsKey(sku)) {
                    details.add(catalogue.get(sku));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // A product that is owned and not yet consumed still gets a buy intent, whereas the store
        // answers ITEM_ALREADY_OWNED (7).
        Bundle result = new Bundle();
        synchronized (PlayStoreBillingService.class) {
            if (!catalogue.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
        }
        Intent screen = new Intent(context, PlayStorePurchaseScreen.class);
        screen.putExtra("packageName", packageName);
        screen.putExtra("sku", sku);
        screen.putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The purchase screen's answer: cancelled, or a purchase that is then owned. */
    static synchronized Intent purchase(String packageName, String sku, String developerPayload) {
        Intent answer = new Intent();
        if (!completeNext) {
            answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        completeNext = false;
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String[] purchase = { sku, data.toString(), sign(data.toString()) };
        owned.put(token, purchase);
        answer.putExtra("RESPONSE_CODE", RESULT_OK);
        answer.putExtra("INAPP_PURCHASE_DATA", purchase[1]);
        answer.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
        return answer;
    }

    /** Signs purchase data with the store's own key, as the store does. */
    public static synchronized String sign(String data) {
        try {
            if (storeKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                storeKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(storeKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (PlayStoreBillingService.class) {
            for (String[] purchase : owned.values()) {
                items.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (PlayStoreBillingService.class) {
            return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    }
}
