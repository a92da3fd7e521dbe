package com.metaps.common;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Metaps SDK's entry point, which is not served: it logs the call and sends
 * nothing.
 */
public final class Metaps {
    public static void initialize(Activity activity, String applicationId) {
        Log.i("Metaps", "initialize " + activity.getClass().getName() + " " + applicationId);
    }
}
