/*
 * Handles the broadcasts sent by alarms that NotificationAndroid schedules, and the boot-completed
 * broadcast. An alarm broadcast posts a big-text notification built from its TITLE and MSG extras,
 * with the slot as notification id, plus a group summary on Android 7 and later. On boot, every
 * record stored in the NotificationAndroid preferences is rescheduled instead. Tapping a
 * notification opens the package's launcher activity, whose class name onReceive looks up before
 * either path runs.
 */
package com.telvaza.app.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Static, but refilled on every onReceive before buildNotification reads them.
     */
    private static String launchClassName = "";
    private static String packageName = "";

    private Context context;
    private SharedPreferences.Editor editor;
    private AlarmManager alarmManager;

    private SharedPreferences preferences;

    /**
     * Builds a notification whose tap intent starts the launcher activity in a new task; the slot
     * is the request code, so each slot keeps one tap intent, which FLAG_CANCEL_CURRENT replaces.
     */
    private NotificationCompat.Builder buildNotification(int slot ,String title, String text, String channelId) {

        Intent intentStart = new Intent();
        intentStart.setAction(Intent.ACTION_MAIN);
        intentStart.addCategory(Intent.CATEGORY_LAUNCHER);
        intentStart.setClassName(packageName,launchClassName);
        intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Resources r = this.context.getResources();
        // Icons are looked up by name in a fixed package string rather than in packageName;
        // getIdentifier returns 0 when no such drawable exists.
        int largeIconId = r.getIdentifier("icon","drawable", "jp.bralerex.poketoru");
        int smallIconId = r.getIdentifier("notification", "drawable", "jp.bralerex.poketoru");

        Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), largeIconId);

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntentStart = PendingIntent.getActivity(this.context, slot, intentStart, flag);

        return new NotificationCompat.Builder(this.context, channelId)
                .setSmallIcon(smallIconId)
                .setLargeIcon(bmp)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntentStart)
                .setGroup("poketoru");
    }

    /**
     * Re-registers each stored alarm the same way NotificationAndroid scheduled it; a record that
     * fails to parse, such as an empty one, is skipped on its own.
     */
    private void reloadNotifications(){

        String ids = preferences.getString("ids","");

        try {

            JSONObject obj = new JSONObject(ids);

            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();

                String record = preferences.getString(key, "");

                try {
                    JSONObject dataObj = new JSONObject(record);
                    int slot = dataObj.getInt("slot");
                    int id = dataObj.getInt("id");
                    int type = dataObj.getInt("type");
                    long datetime = dataObj.getLong("datetime");
                    String title = dataObj.getString("title");
                    String msg = dataObj.getString("msg");

                    // A one-time alarm whose time has already passed is skipped.
                    if (type == 0 && datetime < System.currentTimeMillis()) continue;

                    PendingIntent p = NotificationAndroid.makePendingIntent(this.context, slot, id, title, msg);

                    if (type == 0) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, datetime, p);
                        continue;
                    }

                    long interval = 0;

                    if (type == 1) interval = AlarmManager.INTERVAL_DAY;
                    if (type == 2) interval = AlarmManager.INTERVAL_DAY * 7;
                    if (type == 3) interval = AlarmManager.INTERVAL_HOUR;

                    // A repeating alarm whose first time has passed resumes at its next repeat.
                    long now = System.currentTimeMillis();
                    // Example: with datetime T, an hourly interval and now at T+2.5h, integer
                    // division gives 2, plus 1 is 3, so the alarm restarts at T+3h. An interval of
                    // 0 leaves datetime unchanged.
                    if (interval > 0 && datetime < now) datetime += ((now - datetime) / interval + 1) * interval;

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, datetime, interval, p);

                } catch (Exception e) {

                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Channels exist only on Android 8 (O) and later, so older versions return at once; the id
     * "notice" must match the channel passed to buildNotification in onReceive.
     */
    public static void createChannel(Context context) {

        //Build.VERSION.SDK_INT  ～Android 7
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        //NotificationChannelを生成
        NotificationChannel channel = new NotificationChannel("notice",
                "Notification",
                NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription("Notification message");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //NotificationChannelの初期設定をチャンネルマネージャーに渡す
        manager.createNotificationChannel(channel);
    }

    /**
     * Stores the context, package name and launcher class for buildNotification, then branches on
     * the action: boot completed reloads the alarms, and any other action shows a notification.
     */
    @Override
    public void onReceive(Context context, Intent receiver) {

        this.context = context;
        this.packageName = context.getPackageName();

        PackageManager p = context.getPackageManager();

        ComponentName componentName = p.getLaunchIntentForPackage(packageName).getComponent();

        this.launchClassName = componentName.getClassName();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);

        if ("android.intent.action.BOOT_COMPLETED".equals(receiver.getAction())) {

            // Only the boot branch sets alarmManager and preferences, so reloadNotifications has
            // to run after these lines.
            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            preferences = context.getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE);
            editor = preferences.edit();

            reloadNotifications();

            return;
        }

        String strTitle = receiver.getStringExtra("TITLE");
        String strMsg = receiver.getStringExtra("MSG");
        // The slot defaults to 0 if it is missing.
        int slot = receiver.getIntExtra("SLOT",0);

        // The slot is the notification id, so alarms sharing a slot replace each other on screen;
        // every SetLocalNotification alarm uses slot 2.
        notificationManagerCompat.notify(slot, new NotificationCompat.BigTextStyle(buildNotification(slot,strTitle, strMsg, "notice"))
                .bigText(strMsg)
                .setBigContentTitle(strTitle)
                .build()
        );

        // Group summaries are used from Android 7 (N) on; the id 9999 is fixed, so one summary
        // covers every notification in the group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManagerCompat.notify(9999, buildNotification(9999,strTitle, strMsg, "notice")
              .setStyle(new NotificationCompat.BigTextStyle())
              .setGroup("poketoru")
              .setGroupSummary(true)
              .build()
            );
        }
    }
}
