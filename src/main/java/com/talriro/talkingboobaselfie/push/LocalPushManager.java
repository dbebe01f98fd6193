package com.talriro.talkingboobaselfie.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talriro.talkingboobaselfie.utility.Localization;

/**
 * The local reminder: every start of the app removes a shown reminder and schedules the next one
 * a day later (LocalPushReceiver posts it).
 */
public class LocalPushManager {
    private static final long REMINDER_DELAY = AlarmManager.INTERVAL_DAY;

    public static void onStart(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(LocalPushReceiver.NOTIFICATION_ID);

        // The text is taken now, while the strings are loaded, and travels with the alarm.
        Intent intent = new Intent(activity, LocalPushReceiver.class);
        intent.putExtra(LocalPushReceiver.EXTRA_TEXT, Localization.getString("local_push_text"));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Setting an alarm with an equal PendingIntent replaces the one scheduled before.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY, pendingIntent);
    }
}
