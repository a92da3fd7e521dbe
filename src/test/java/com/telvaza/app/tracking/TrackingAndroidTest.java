/*
 * Checks that TrackingAndroid forwards events to analytics only while enabled. What reached
 * analytics is read back from the messages logged under the analytics tag. The first test sends
 * the same events before and after SetEnableProcess(true), then calls Initialize again. The second
 * test checks that the other initialise call logs nothing while offline and logs once when called
 * twice online.
 */
package com.telvaza.app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndroidTest {
    private static List<String> tracked() {
        // Each message under this tag stands for one call that reached analytics, kept in log
        // order.
        return ShadowLog.getLogsForTag("MetapsAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void eventsReachAnalyticsOnlyWhileEnabled() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TrackingAndroid.Initialize();
        TrackingAndroid.Start(activity);
        TrackingAndroid.TrackEventWithCategory("stage", "clear", 3);
        TrackingAndroid.TrackPurchase("gem", 1.2, "JPY");
        TrackingAndroid.TrackSpendWithCategory("shop", "coin", 5);
        // Before SetEnableProcess(true) nothing is logged, not even Start.
        assertTrue(tracked().isEmpty());

        TrackingAndroid.SetEnableProcess(true);
        TrackingAndroid.Start(activity);
        TrackingAndroid.TrackEventWithCategory("stage", "clear", 3);
        // A value of -1 leaves the value off the message, as in "trackEvent stage open".
        TrackingAndroid.TrackEventWithCategory("stage", "open", -1);
        TrackingAndroid.TrackPurchase("gem", 1.2, "JPY");
        TrackingAndroid.TrackSpendWithCategory("shop", "coin", 5);
        TrackingAndroid.Stop(activity);
        // Start and Stop log the activity's class name.
        assertEquals(List.of("start android.app.Activity", "trackEvent stage clear 3", "trackEvent stage open",
                "trackPurchase gem 1.2 JPY", "trackSpend shop coin 5", "stop android.app.Activity"), tracked());

        // Calling Initialize again turns forwarding off: the event after it is not logged, so the
        // count stays at six.
        TrackingAndroid.Initialize();
        TrackingAndroid.TrackEventWithCategory("stage", "clear", 4);
        assertEquals(6, tracked().size());
    }

    @Test
    public void metapsIsInitialisedOnceAndOnlyOnline() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // With no active network, the call logs nothing under its tag.
        shadowOf(cm).setActiveNetworkInfo(null);
        TrackingAndroid.MetapsInitialize(activity);
        assertTrue(ShadowLog.getLogsForTag("Metaps").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TrackingAndroid.MetapsInitialize(activity);
        // The second call while online adds no log entry, so initialisation happens once.
        TrackingAndroid.MetapsInitialize(activity);
        assertEquals(1, ShadowLog.getLogsForTag("Metaps").size());
    }
}
