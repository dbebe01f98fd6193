// Stand-in for the OneSignal push SDK's OSNotification: its payload.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
