package com.metaps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Metaps analytics SDK, which is not served: each call writes one log line with
 * what it was given and sends nothing.
 */
public final class Analytics {
    static final String TAG = "MetapsAnalytics";

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getClass().getName());
    }

    public static void stop(Context context) {
        Log.i(TAG, "stop " + context.getClass().getName());
    }

    public static void trackEvent(String category, String name) {
        Log.i(TAG, "trackEvent " + category + " " + name);
    }

    public static void trackEvent(String category, String name, int value) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + value);
    }

    public static void trackPurchase(String productId, double price, String currencyCode) {
        Log.i(TAG, "trackPurchase " + productId + " " + price + " " + currencyCode);
    }

    public static void trackSpend(String category, String name, int count) {
        Log.i(TAG, "trackSpend " + category + " " + name + " " + count);
    }
}
