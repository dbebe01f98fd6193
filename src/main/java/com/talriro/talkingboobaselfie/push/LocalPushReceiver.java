/*
 * Builds the notification with the app's label as its title and the EXTRA_TEXT string from the
 * alarm's intent as its text. Tapping it fires the package's launch intent. It is always posted
 * under NOTIFICATION_ID, so a new reminder replaces one still shown, and LocalPushManager can
 * remove it with the same id.
 */
package com.talriro.talkingboobaselfie.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder scheduled by LocalPushManager; tapping it starts the app.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    /**
     * Shared with LocalPushManager, which cancels a shown reminder by this id.
     */
    static final int NOTIFICATION_ID = 1;
    /**
     * The extra that LocalPushManager fills; without it the notification has no text.
     */
    static final String EXTRA_TEXT = "text";
    private static final String CHANNEL_ID = "reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // From Android O on, a notification must name a channel. Creating it again on each receive
        // with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra(EXTRA_TEXT))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
