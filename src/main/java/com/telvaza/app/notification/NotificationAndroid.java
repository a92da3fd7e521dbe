/*
 * Schedules local notifications with AlarmManager, each as a broadcast PendingIntent aimed at
 * NotificationReceiver, and records every scheduled alarm in the NotificationAndroid
 * SharedPreferences. The key "ids" holds a JSON object of id strings, and each id has its own key
 * holding a JSON record of slot, id, type, datetime, title and msg; NotificationReceiver reads
 * these back on boot. Type 0 is one-shot, while types 1, 2 and 3 repeat daily, weekly and hourly.
 * The constructor must run first, because it sets the static context and the services the other
 * methods use.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAndroid {

    /**
     * Shared by all instances and overwritten by each constructor call.
     */
    private static Context context;
    private static String packageName = "";

    private static Activity activity;
    /**
     * Highest id handed out so far; GetNewId pre-increments, so the first generated id is 3, above
     * the fixed ids 0 and 1 used by LifeMaxAlart and DailyRepeat.
     */
    private static int lastId = 2;

    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private Calendar calendar = Calendar.getInstance();

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static Intent createReceiverIntent(Context context) {
        Intent intent = new Intent();
        // An explicit intent by class name; CancelAlart rebuilds the same intent so that it
        // matches the scheduled alarms.
        intent.setClassName(context.getPackageName(), NotificationReceiver.class.getName());
        return intent;
    }

    public static int GetNewId(){
        lastId++;
        return lastId;
    }

    public static PendingIntent makePendingIntent(Context context, int slot, int id, String title, String msg) {
        Intent receiver = createReceiverIntent(context);
        receiver.putExtra("TITLE", title);
        receiver.putExtra("MSG", msg);
        receiver.putExtra("ID", id);
        receiver.putExtra("SLOT", slot);
        // Android ignores extras when comparing intents, so the id is also written as the MIME
        // type. Together with the id as request code, this gives each id its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        receiver.setType(String.valueOf(id));

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 (S) and later require an explicit mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, id, receiver, flag);
    }

    public NotificationAndroid(Activity activity) {
        this.activity = activity;
        context = activity;
        packageName = activity.getPackageName();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = context.getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Cancels every alarm listed under "ids" by rebuilding its PendingIntent with the same class,
     * type and request code, then blanks each record and the id list. If "ids" is empty or not
     * valid JSON, the loop is skipped, but cancelAll still clears the notifications on screen.
     */
    public void CancelAlart(){

        String ids = preferences.getString("ids","");

        try {

            JSONObject obj = new JSONObject(ids);
            for(Iterator<String> it = obj.keys();it.hasNext();) {
                String key = it.next();

                int key_id = parseIdOrZero(key);

                Intent receiver = createReceiverIntent(context);
                receiver.setType(String.valueOf(key_id));
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flag |= PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent p = PendingIntent.getBroadcast(context,key_id,receiver,flag);

                alarmManager.cancel(p);
                p.cancel();

                // Records are overwritten with an empty string rather than removed, so a later
                // parse of them fails and they are skipped.
                editor.putString(String.valueOf(key_id), "");
            }

            editor.putString("ids","");
            editor.apply();

        }catch (Exception e) {
        }
        notificationManager.cancelAll();
    }

    public void CheckLocalNotification (){
    }

    public void CheckRegisteredNotification() {

        String ids = preferences.getString("ids","");
        StringBuilder sb1 = new StringBuilder();
        sb1.append("CheckRegisteredNotification:Load ids:");
        sb1.append(ids);

        try {

            JSONObject obj = new JSONObject(ids);

            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();

                StringBuilder sb2 = new StringBuilder();
                sb2.append("ids key:");
                sb2.append(key);
                sb2.append(":");
                sb2.append(obj.get(key));

                if((obj.get(key) instanceof JSONObject)) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("ids key:");
                    sb3.append(key);
                    sb3.append(":");
                    sb3.append(obj.get(key));
                }

                String record = preferences.getString(key, "");

                try {
                    // A record missing any of the six fields throws here and is skipped without
                    // stopping the loop.
                    JSONObject dataObj = new JSONObject(record);

                    int slot = dataObj.getInt("slot");
                    int id = dataObj.getInt("id");
                    int type = dataObj.getInt("type");
                    long datetime = dataObj.getLong("datetime");
                    String title = dataObj.getString("title");
                    String msg = dataObj.getString("msg");

                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("RegisteredNotification:");
                    sb4.append(dataObj.toString());
                    sb4.append(" datetime:[");
                    sb4.append(sdf.format(new Date(datetime)));
                    sb4.append("]");

                }catch (Exception e) {
                }
            }

        }catch (Exception e) {

        }
    }

    /**
     * Schedules one daily alarm at the given local time with slot 1 and id 1, so a new call
     * replaces the earlier daily alarm. Example: called at 20:00 with hour 9, today's 09:00 has
     * already passed, so the first alarm is at 09:00 tomorrow.
     */
    public void DailyRepeat(int hour,int minutes,int seconds,String title,String message){

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minutes);
        calendar.set(Calendar.SECOND,seconds);

        long atTimeInMillis = calendar.getTimeInMillis();

        if(atTimeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH,1);
            atTimeInMillis = calendar.getTimeInMillis();
        }

        PendingIntent p = makePendingIntent(context,1,1,title,message);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atTimeInMillis, AlarmManager.INTERVAL_DAY , p);

        SaveNotification(1,1,1,atTimeInMillis,title,message);
    }

    public void InitializeNotification() {
        NotificationReceiver.createChannel(context);
    }

    private int parseIdOrZero(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Schedules a one-shot alarm nTime seconds from now with slot 0 and id 0, so each call
     * replaces the previous one; id 0 is also passed as the type, so the record is saved as
     * one-shot type 0.
     */
    public void LifeMaxAlart(int slot, int nLeft, int nTime, String strTitle, String strMsg) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, nTime);
        long atTimeInMillis = calendar.getTimeInMillis();
        int id = 0;
        PendingIntent alarmReceiver = makePendingIntent(context, 0, id, strTitle, strMsg);
        alarmManager.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, alarmReceiver);
        SaveNotification(0, id, id, atTimeInMillis, strTitle, strMsg);
    }

    /**
     * Adds the id to the "ids" object and writes its record under the id's own key; saving an
     * existing id overwrites both. If "ids" fails to parse, a new object is started and earlier
     * entries drop out of the list. Example: with ids {"1":1}, saving id 5 gives {"1":1,"5":5} and
     * a key "5" holding the record.
     */
    public void SaveNotification(int slot, int type,int id ,long datetime,String title,String message){

        String ids = preferences.getString("ids","");

        JSONObject idsObj;
        try {
            idsObj = new JSONObject(ids);
        }catch(Exception e){
            idsObj = new JSONObject();
        }

        try {
            idsObj.put(String.valueOf(id),id);
        }catch(Exception e){
        }

        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("slot",slot);
            dataObj.put("id",id);
            dataObj.put("type",type);
            dataObj.put("datetime",datetime);
            dataObj.put("title",title);
            dataObj.put("msg",message);

        }catch(Exception e){
        }

        editor.putString("ids", idsObj.toString());
        editor.putString(String.valueOf(id),dataObj.toString());
        editor.apply();
    }

    /**
     * Parses a JSON config and schedules it on slot 2. Month MM is 1-based and is converted to
     * Calendar's 0-based month. Id 0 requests a fresh id, and any larger explicit id raises lastId
     * so that later generated ids skip past it. Example: with lastId 2, id 10 sets lastId to 10,
     * so the next generated id is 11.
     */
    public void SetLocalNotification(String configJSON) {
        long atTimeInMillis;

        String strMsg;
        String strTitle;
        int notifyId;
        int notifyType;
        int YY;
        int MM;
        int DD;
        int HH;
        int MIN;
        int SS;

        try {

            JSONObject jsonObject = new JSONObject(configJSON);

            notifyType = jsonObject.getInt("type");
            strTitle = jsonObject.getString("title");
            strMsg = jsonObject.getString("message");
            notifyId = jsonObject.getInt("id");
            YY = jsonObject.getInt("YY");
            MM = jsonObject.getInt("MM");
            DD = jsonObject.getInt("DD");
            HH = jsonObject.getInt("hh");
            MIN = jsonObject.getInt("mm");
            SS = jsonObject.getInt("ss");

            if (notifyId == 0) {
                notifyId = GetNewId();
            }

            if(notifyId > lastId){

                lastId = notifyId;
            }

            calendar.set(YY, MM - 1, DD, HH, MIN, SS);

            atTimeInMillis = calendar.getTimeInMillis();
            PendingIntent alarmReceiver = makePendingIntent(context, 2, notifyId, strTitle, strMsg);
            if (notifyType == 0) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, alarmReceiver);
            } else {
                long interval = 0;

                // Types 1 to 3 map to daily, weekly and hourly intervals; any other nonzero type
                // leaves the interval at 0.
                if (notifyType == 3) {
                    interval = AlarmManager.INTERVAL_HOUR;
                } else if (notifyType == 2) {
                    interval = AlarmManager.INTERVAL_DAY * 7;
                } else if (notifyType == 1) {
                    interval = AlarmManager.INTERVAL_DAY;
                }
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, atTimeInMillis, interval, alarmReceiver);
            }
            SaveNotification(2, notifyType, notifyId, atTimeInMillis, strTitle, strMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
