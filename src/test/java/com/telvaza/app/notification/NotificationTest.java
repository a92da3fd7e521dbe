/*
 * Checks NotificationAndroid's alarm-based local notifications under Robolectric.
 * SetLocalNotification reads a JSON config, schedules an alarm at its date with a repeat interval
 * that follows the type, and records it in the NotificationAndroid preferences. A fired alarm
 * posts a notification, a boot broadcast rearms the recorded alarms, and NotificationDialog either
 * opens NativeLibLoader or just closes. Alarms are found through the ID extra of their pending
 * intent, and the shadow managers show what was scheduled and posted.
 */
package com.telvaza.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.havok.Vision.NativeLibLoader;

import java.util.Calendar;
import jp.bralerex.poketoru.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Built per test instance, so each test starts from its own activity and managers.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    /**
     * The preferences file that NotificationAndroid records its alarms in.
     */
    private final SharedPreferences records = activity.getSharedPreferences("NotificationAndroid", 0);

    /**
     * Every config has the same date, 24 December at 18:30:15 of the given year, and its title and
     * message both end in the type.
     */
    private static String config(int type, int id, int year) {
        return "{\"type\":" + type + ",\"title\":\"Title " + type + "\",\"message\":\"Message " + type + "\",\"id\":" + id
                + ",\"YY\":" + year + ",\"MM\":12,\"DD\":24,\"hh\":18,\"mm\":30,\"ss\":15}";
    }

    /**
     * Calendar months start at 0, hence month - 1; milliseconds are zeroed so the value matches a
     * trigger cut down to the second.
     */
    private static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the first alarm whose saved intent carries this ID, or null; -1 is the default for
     * an intent without one.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int id) {
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("ID", -1) == id).findFirst().orElse(null);
    }

    @Test
    public void localNotificationsAreScheduledAndRecorded() throws Exception {
        NotificationAndroid android = new NotificationAndroid(activity);
        // The expected repeat per type: 0 fires once, 1 daily, 2 weekly and 3 hourly.
        long[] intervals = { 0, AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_HOUR };
        for (int type = 0; type < 4; type++) {
            android.SetLocalNotification(config(type, 40 + type, 2031));
            ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(40 + type);
            // The trigger is cut to whole seconds before it is compared with at(), whose
            // milliseconds are 0.
            assertEquals(at(2031, 12, 24, 18, 30, 15), alarm.triggerAtTime / 1000 * 1000);
            assertEquals(intervals[type], alarm.interval);
            JSONObject record = new JSONObject(records.getString(String.valueOf(40 + type), ""));
            assertEquals(type, record.getInt("type"));
            assertEquals("Message " + type, record.getString("msg"));
        }
        android.SetLocalNotification(config(0, 0, 2031));
        JSONObject ids = new JSONObject(records.getString("ids", ""));
        assertEquals(5, ids.length());
        ids.keys().forEachRemaining(id -> assertTrue(Integer.parseInt(id) >= 40));
        // A config without date fields schedules nothing, so the count stays at the five alarms
        // set above.
        android.SetLocalNotification("{\"type\":0,\"title\":\"no date\"}");
        assertEquals(5, alarms.getScheduledAlarms().size());

        long before = System.currentTimeMillis();
        // The trigger must fall 600 seconds after the call, so it lies between the time before the
        // call plus 600,000 ms and the time after it plus the same.
        android.LifeMaxAlart(0, 5, 600, "Stamina", "Stamina is full");
        long trigger = alarmFor(0).triggerAtTime;
        assertTrue(trigger >= before + 600_000 && trigger <= System.currentTimeMillis() + 600_000);
        // Midnight today has already passed, so the alarm with ID 1 lands on tomorrow's midnight
        // and repeats daily.
        android.DailyRepeat(0, 0, 0, "Login", "Daily bonus");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(1);
        assertEquals(at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH),
                0, 0, 0), daily.triggerAtTime / 1000 * 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        // Two hours ahead is still to come, so the alarm with ID 1 is replaced by one at that
        // instant, compared to the second; when this wraps past midnight, the instant falls on the
        // next day.
        android.DailyRepeat(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), later.get(Calendar.SECOND), "Login", "");
        assertEquals(later.getTimeInMillis() / 1000, alarmFor(1).triggerAtTime / 1000);

        // A notification posted under id 2 shows that CancelAlart clears posted notifications as
        // well as alarms.
        notifications.notify(2, new Notification());
        android.CancelAlart();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        // The default "x" tells a missing key apart from the empty string that cancel leaves.
        assertEquals("", records.getString("ids", "x"));
    }

    @Test
    public void firedAlarmPostsTheNotificationOnTheChannel() {
        NotificationAndroid android = new NotificationAndroid(activity);
        // Creates the "notice" channel that the posted notification must use.
        android.InitializeNotification();
        assertEquals("Notification", notifications.getNotificationChannel("notice").getName());
        android.SetLocalNotification(config(0, 50, 2032));
        alarms.fireAlarm(alarmFor(50));
        // Lets the broadcast from the fired alarm be delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is posted under id 2 whatever the alarm's id was, with a group summary
        // under id 9999.
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals("Title 0", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message 0", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("notice", shown.getChannelId());
        assertEquals(R.drawable.notification, shown.getSmallIcon().getResId());
        assertTrue(shown.getLargeIcon() != null);
        assertEquals("poketoru", shown.getGroup());
        assertTrue((shadowOf(notifications).getNotification(9999).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, NativeLibLoader.class), tap.getComponent());
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootRearmsFutureAlarmsAndRepeatingOnesAtTheirNextTime() {
        NotificationAndroid android = new NotificationAndroid(activity);
        // The three records are weekly in 2033, one-time in 2034, and daily in 2001, which is
        // already past.
        android.SetLocalNotification(config(2, 60, 2033));
        android.SetLocalNotification(config(0, 61, 2034));
        android.SetLocalNotification(config(1, 62, 2001));
        AlarmManager manager = activity.getSystemService(AlarmManager.class);
        // Only the alarms are cancelled, so the boot receiver can rearm them from the records
        // still stored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }

        long before = System.currentTimeMillis();
        // setClass makes the broadcast reach the receiver directly.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarmFor(60).interval);
        assertEquals(0, alarmFor(61).interval);
        long next = alarmFor(62).triggerAtTime;
        // The past daily alarm moves forward by whole days, so the gap from its 2001 date is a
        // multiple of a day, and it lands within the next day.
        assertEquals(0, (next / 1000 * 1000 - at(2001, 12, 24, 18, 30, 15)) % AlarmManager.INTERVAL_DAY);
        assertTrue(next > before && next <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(62).interval);
        // Rearming a past alarm posts nothing.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dialogOpensTheGameOrJustCloses() {
        // YES and NO carry the labels of the dialog's positive and negative buttons.
        Intent intent = new Intent(activity, NotificationDialog.class).putExtra("TITLE", "Event").putExtra("MSG", "Starts now")
                .putExtra("YES", "Open").putExtra("NO", "Later");
        NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Event", shadowOf(alert).getTitle().toString());
        assertEquals("Starts now", shadowOf(alert).getMessage().toString());
        // The positive button starts NativeLibLoader in a new task and finishes the dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertEquals(new ComponentName(activity, NativeLibLoader.class), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(dialog.isFinishing());

        dialog = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        // The negative button finishes the dialog without starting anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertTrue(dialog.isFinishing());
    }
}
