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

/**
 * BOOT_COMPLETED re-arms the stored alarms, because the system clears alarms on reboot. Any other
 * broadcast is an alarm firing and posts a notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static String launchClassName = "";
    private static String packageName = "";

    private Context context;
    private SharedPreferences.Editor editor;
    private AlarmManager alarmManager;

    private SharedPreferences preferences;

    /**
     * Reads packageName and launchClassName, so onReceive must set them first.
     */
    private NotificationCompat.Builder buildNotification(int sloat ,String title, String text, String channelId) {

        Intent intentStart = new Intent();
        intentStart = new Intent();
        intentStart.setAction(Intent.ACTION_MAIN);
        intentStart.addCategory(Intent.CATEGORY_LAUNCHER);
        intentStart.setClassName(packageName,launchClassName);
        intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Resources r = this.context.getResources();
        // Icons are looked up by name in a fixed package; getIdentifier returns 0 when none is
        // found.
        int resId = r.getIdentifier("icon","drawable", "jp.bralerex.poketoru");
        int rId = r.getIdentifier("notification", "drawable", "jp.bralerex.poketoru");

        Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), resId);

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code is the slot, so notifications in the same slot share one launch
        // PendingIntent, which FLAG_CANCEL_CURRENT replaces each time.
        PendingIntent pendingIntentStart = PendingIntent.getActivity(this.context, sloat, intentStart, flag);

        // The group key must match the summary posted in onReceive so the notifications are
        // bundled under it.
        return new NotificationCompat.Builder(this.context, channelId)
                .setSmallIcon(rId)
                .setLargeIcon(bmp)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntentStart)
                .setGroup("poketoru");
    }

    private void reloadNotifications(){

        String ids_testString = preferences.getString("ids","");
        StringBuilder sbb = new StringBuilder();
        sbb.append("reloadNotification:Load ids:");
        sbb.append(ids_testString);

        try {

            JSONObject obj = new JSONObject(ids_testString);
            StringBuilder sbbb = new StringBuilder();
            sbbb.append("reloadNotification:sv:");
            sbbb.append(obj.toString());

            for (Iterator it = obj.keys(); it.hasNext();) {
                String key = (String)it.next();

                StringBuilder sbbc = new StringBuilder();
                sbbc.append("reloadNotification:ids key:");
                sbbc.append(key);
                sbbc.append(":");
                sbbc.append(obj.get(key));

                if((obj.get(key) instanceof JSONObject)) {

                    StringBuilder sbbd = new StringBuilder();
                    sbbd.append("reloadNotification:ids key:");
                    sbbd.append(key);
                    sbbd.append(":");
                    sbbd.append(obj.get(key));
                }

                String devString = preferences.getString(key, "");

                StringBuilder sbbe = new StringBuilder();
                sbbe.append("reloadNotification:s:");
                sbbe.append(devString);

                try {
                    JSONObject dataObj = new JSONObject(devString);
                    StringBuilder sbbf = new StringBuilder();
                    sbbf.append("reloadNotification:dataObj:");
                    sbbf.append(dataObj.toString());
                    int s0 = dataObj.getInt("slot");
                    int n0 = dataObj.getInt("id");
                    int n1 = dataObj.getInt("type");
                    long l0 = dataObj.getLong("datetime");
                    String str0 = dataObj.getString("title");
                    String str1 = dataObj.getString("msg");

                    // A one-time alarm whose time has already passed is skipped.
                    if (n1 == 0 && l0 < System.currentTimeMillis()) continue;

                    StringBuilder sbbg = new StringBuilder();
                    sbbg.append("reloadNotification:pi:a:[");
                    sbbg.append(n0);
                    sbbg.append("][");
                    sbbg.append(str0);
                    sbbg.append("][");
                    sbbg.append(str1);
                    sbbg.append("]");

                    // Built through makePendingIntent so it matches what CancelAlart later
                    // cancels.
                    PendingIntent p = NotificationAndroid.makePendingIntent(this.context, s0, n0, str0, str1);

                    StringBuilder sbbh = new StringBuilder();
                    sbbh.append("reloadNotification:pi:b:");
                    sbbh.append(p.toString());

                    if (n1 == 0) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, l0, p);
                        continue;
                    }

                    long INTERVAL = 0;

                    // Same type table as SetLocalNotification: 1 daily, 2 weekly, 3 hourly.
                    if (n1 == 1) INTERVAL = 1000 * 60 * 60 * 24;
                    if (n1 == 2) INTERVAL = 1000 * 60 * 60 * 24 * 7;
                    if (n1 == 3) INTERVAL = 1000 * 60 * 60;

                    // A repeating alarm whose first time has passed resumes at its next repeat.
                    long now = System.currentTimeMillis();
                    if (INTERVAL > 0 && l0 < now) l0 += ((now - l0) / INTERVAL + 1) * INTERVAL;

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, l0, INTERVAL, p);

                } catch (Exception e) {

                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * The channel id "notice" must match the one onReceive passes to buildNotification.
     */
    public static void createChannel(Context context) {

        //Build.VERSION.SDK_INT  ～Android 7
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0; earlier versions ignore the channel id.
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

    @Override
    public void onReceive(Context context, Intent receiver) {

        this.context = context;
        // buildNotification reads these statics, so they are refreshed on every broadcast.
        this.packageName = context.getPackageName();

        PackageManager p = context.getPackageManager();

        ComponentName componentName = p.getLaunchIntentForPackage(packageName).getComponent();

        this.launchClassName = componentName.getClassName();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);

        if ("android.intent.action.BOOT_COMPLETED".equals(receiver.getAction())) {

            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Same preferences file that NotificationAndroid writes.
            preferences = context.getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE);
            editor = preferences.edit();

            // The boot path only re-arms alarms and posts nothing.
            reloadNotifications();

            return;
        }

        String strTitle = receiver.getStringExtra("TITLE");
        String strMsg = receiver.getStringExtra("MSG");
        // Both extras default to 0 if they are missing.
        int s00 = receiver.getIntExtra("SLOT",0);
        int n00 = receiver.getIntExtra("ID",0);

        StringBuilder sbb = new StringBuilder();
        sbb.append("getIntExtra:ID: [");
        sbb.append(n00);
        sbb.append("]");

        // The notification id is the slot, so a new alarm in the same slot replaces the
        // notification already shown; every SetLocalNotification alarm uses slot 2.
        notificationManagerCompat.notify(s00, new NotificationCompat.BigTextStyle(buildNotification(s00,strTitle, strMsg, "notice"))
                .bigText(strMsg)
                .setBigContentTitle(strTitle)
                .build()
        );

        StringBuilder sb = new StringBuilder();
        sb.append("Build.VERSION.SDK_INT:");
        sb.append(Build.VERSION.SDK_INT);

        // From Android 7.0, a group summary bundles the notifications. The fixed id 9999 means the
        // summary is updated in place rather than duplicated.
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
