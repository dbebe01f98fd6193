/*
 * Holds the OneSignal application ID and GCM project number as shared string constants.
 */
package com.talriro.talkingboobaselfie.push;

public interface OneSignalConstants {
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
}
