// Stand-in for the OneSignal push SDK's OSNotificationOpenResult: the opened notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
