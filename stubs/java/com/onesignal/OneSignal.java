// Stand-in for the OneSignal push SDK: init keeps the opened handler; no pushes arrive from a
// server, so tests and the run hand one in through openNotification.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class OneSignal {

    private static NotificationOpenedHandler sOpenedHandler;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * Hand-in for tests and the run: the user opened a notification carrying additionalData.
     * Call on the main thread, as the SDK calls the handler.
     */
    public static void openNotification(JSONObject additionalData) {
        Log.d("OneSignal", "notification opened " + additionalData);
        if (sOpenedHandler != null) {
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.additionalData = additionalData;
            OSNotification notification = new OSNotification();
            notification.payload = payload;
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            sOpenedHandler.notificationOpened(result);
        }
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {

        private NotificationOpenedHandler mOpenedHandler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            mOpenedHandler = handler;
            return this;
        }

        public void init() {
            sOpenedHandler = mOpenedHandler;
        }
    }
}
