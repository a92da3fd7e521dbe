package com.android.billingclient.api;

/** Play Billing Library stand-in (see BillingClient). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
