package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Play Billing Library stand-in (see BillingClient): a purchase the store completed. */
public final class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, String purchaseToken, String originalJson, String signature,
            AccountIdentifiers accountIdentifiers) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
        this.accountIdentifiers = accountIdentifiers;
    }

    /** The stand-in completes purchases at once, so none is ever pending. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    /**
     * Omits the library's UNSPECIFIED_STATE, which is 0.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
