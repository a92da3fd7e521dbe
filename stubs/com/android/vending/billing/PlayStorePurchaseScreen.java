package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * The purchase screen of the Play Store stand-in (see PlayStoreBillingService): it answers at
 * once, cancelled unless the store was told to complete the next purchase.
 */
public final class PlayStorePurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, PlayStoreBillingService.purchase(getIntent().getStringExtra("packageName"),
                getIntent().getStringExtra("sku"), getIntent().getStringExtra("developerPayload")));
        finish();
    }
}
