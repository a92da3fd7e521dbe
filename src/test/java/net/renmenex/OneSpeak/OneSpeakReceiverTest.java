/*
 * Tests OneSpeakReceiver and OneSpeakBaseService under Robolectric. broadcast sends an ordered
 * broadcast with 7 as the starting result code and returns the final code, which shows whether the
 * receiver set a result. The started service intent is then read from the application shadow. The
 * scan test seeds the spot table, runs the service and feeds adverts built by advert to the LE
 * scan callback it registered. It expects a toast only for the stored major and minor.
 */
package net.renmenex.OneSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;


import net.renmenex.OneSpeak.Database.SpotDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OneSpeakReceiverTest {
    /**
     * The same UUID goes into the seeded spot row and into every advert, so only major and minor
     * decide whether an advert matches.
     */
    static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private final Application app = RuntimeEnvironment.getApplication();

    /** An iBeacon advert: a flags structure, then Apple's 26-byte manufacturer structure. */
    static byte[] advert(String uuid, int major, int minor) {
        // The UUID fills indexes 9 to 24, major fills 25 and 26, and minor fills 27 and 28, each
        // big-endian; bytes after index 29 stay zero.
        byte[] record = new byte[62];
        byte[] head = { 2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 2, 21 };
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each hex pair becomes one byte, e.g. the pair FE parses to 254 and is stored as the
            // byte -2.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Example: major 1000 is 0x03E8, so index 25 gets 3 and index 26 gets (byte) 0xE8, which
        // is -24.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    private int broadcast(String action) {
        // A one-element array, so the anonymous receiver can write the code back. The 7 passed
        // below is the starting code and remains if the receiver sets none.
        int[] code = { 7 };
        Intent intent = new Intent(action).setComponent(new ComponentName(app, OneSpeakReceiver.class));
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 7, null, null);
        // Ordered delivery and the final receiver run only when the main looper is idled; without
        // this, code[0] would still be 7.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void broadcastStartsTheScanThatShowsTheSpotMessage() {
        // The row must exist before the broadcast, because the toast asserted at the end carries
        // this row's message.
        SQLiteDatabase db = new SpotDatabaseHelper(app).getWritableDatabase();
        ContentValues spot = new ContentValues();
        spot.put("uuid", UUID);
        spot.put("major", 1000);
        spot.put("minor", 200);
        spot.put("message", "Welcome to the east gate");
        db.insert("spot", null, spot);
        db.close();

        assertEquals(Activity.RESULT_OK, broadcast("net.renmenex.OneSpeak.intent.SCAN"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OneSpeakBaseService.class.getName(), started.getComponent().getClassName());
        assertEquals("net.renmenex.OneSpeak.intent.SCAN", started.getAction());

        // Started twice, with start ids 1 and 2. The checks that follow expect the wake lock to be
        // released and still exactly one scan callback registered.
        Robolectric.buildService(OneSpeakBaseService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();

        // Minor 201 differs from the stored 200, so no toast may appear; the exact match right
        // after must show the spot's message.
        callback.onLeScan(null, -60, advert(UUID, 1000, 201));
        assertNull(ShadowToast.getTextOfLatestToast());
        callback.onLeScan(null, -60, advert(UUID, 1000, 200));
        assertEquals("Welcome to the east gate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemBroadcastsStartTheServiceWithoutAResult() {
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, "net.renmenex.OneSpeak.intent.WIFI_UPDATE" }) {
            // 7 coming back means the receiver set no result for these actions, yet each one must
            // still start the service with the same action.
            assertEquals(7, broadcast(action));
            assertEquals(action, shadowOf(app).getNextStartedService().getAction());
        }
    }
}
