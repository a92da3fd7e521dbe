/*
 * Creates TestActivity and checks that it finishes itself during create, with RESULT_OK and a
 * fixed purchase result in its intent.
 */
package com.telvaza.app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void returnsItsFixedPurchaseResult() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Each extra is read with a default that differs from the expected value, so a missing
        // extra fails the assert instead of passing.
        assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
        assertEquals(123456789, result.getIntExtra("key.intData", 0));
        assertEquals("exampleSku", new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
        assertTrue(result.getStringExtra("INAPP_DATA_SIGNATURE").endsWith("=="));
    }
}
