/*
 * Runs on each alarm broadcast and then reschedules itself. It reads the event extras, asks
 * TimeService for a new short correlation id and session start time, then cancels the previous
 * alarm held in ManageUserDetails' static fields. It arms a new repeating alarm that carries the
 * same extras back to this receiver. The interval comes from default shared preferences, so each
 * run keeps the chain going with the current setting.
 */
package com.zennonex.targetone.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zennonex.targetone.EncryptionClass;
import com.zennonex.targetone.ManageUserDetails;
import com.zennonex.targetone.R;
import com.zennonex.targetone.TimeService;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    String eventData, ruleName = "", eventType,functionType = "";
    EncryptionClass encryptionClass;
    SharedPreferences sharedPreferences;
    String TAG = AlarmReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        ruleName = "";
        encryptionClass = new EncryptionClass(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Toast.makeText(context, TAG, Toast.LENGTH_SHORT).show();
        Log.v("TAG", " " + TAG);


        if (intent != null) {
            eventType = intent.getExtras().getString("eventType");
            eventData = intent.getExtras().getString("eventData");
            ruleName = intent.getExtras().getString("ruleName");
            functionType = intent.getExtras().getString("functionType");
        }
        Log.v("tag", "call to short fro alarmreceiver: " + System.currentTimeMillis());
        new TimeService().setshortcorrelationid(context);
        new TimeService().setsessionstarttime(context, eventType, eventData, ruleName, functionType);

        Calendar calendar = Calendar.getInstance();
        long shortCorrrelationTriggerTime = 0;
        // The key is the text of the shortcorrtime string resource; when it is absent the interval
        // is 0.
        shortCorrrelationTriggerTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getResources().getString(R.string.shortcorrtime), 0);
        Log.v("shortcorrtime", "startAlarmManager: " + shortCorrrelationTriggerTime);
        // Used only for the log line below; the alarm computes its own start from
        // System.currentTimeMillis().
        long notificationTime = calendar.getTimeInMillis() + shortCorrrelationTriggerTime;
        Log.v("notificationTime ", " " + notificationTime);


        // Cancelling through the stored handle keeps a single repeating alarm alive from this
        // receiver.
        if (ManageUserDetails.alarmManager != null && ManageUserDetails.alarmIntent != null) {
            ManageUserDetails.alarmManager.cancel(ManageUserDetails.alarmIntent);
        }

        ManageUserDetails.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent("com.zennonex.targetone.alarm.action.trigger");
        alarmIntent.setClass(context, AlarmReceiver.class);
        alarmIntent.putExtra("eventType", eventType);
        // A missing payload becomes the empty JSON object "{}", so the next run receives a value
        // instead of null.
        if (eventData == null) {
            alarmIntent.putExtra("eventData", "{}");
        } else {
            alarmIntent.putExtra("eventData", eventData);
        }
        alarmIntent.putExtra("ruleName", ruleName);
        alarmIntent.putExtra("functionType", functionType);
        // Extras do not count toward the match, so an existing matching PendingIntent is reused
        // and FLAG_UPDATE_CURRENT gives it these extras.
        ManageUserDetails.alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long firstMillis = System.currentTimeMillis();
        // The first fire is one interval from now, then it repeats at that interval. Example: an
        // interval of 1800000 ms fires about 30 minutes after this call, and the system may shift
        // inexact alarms to batch them.
        ManageUserDetails.alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis + shortCorrrelationTriggerTime,shortCorrrelationTriggerTime , ManageUserDetails.alarmIntent);
    }
}
