package com.android.billingclient.api;

/** Play Billing Library stand-in (see BillingClient). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
