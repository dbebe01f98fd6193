package com.talriro.talkingboobaselfie.push;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.model.AppConfig;

import org.json.JSONObject;

/**
 * Starts the app when a push is opened; a push whose data has open_playlist = true also opens the
 * playlist once the app has started.
 */
public class OnesignalNotificationOpenHandler implements OneSignal.NotificationOpenedHandler {
    public static final String KEY_OPEN_PLAYLIST = "open_playlist";

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        if (data != null && data.optBoolean(KEY_OPEN_PLAYLIST)) {
            AppConfig.instance.openPlaylistAfterStart = true;
        }

        Context context = App.getInstance();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
