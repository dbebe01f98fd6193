// Stand-in for the Amazon Mobile Ads SDK's AdRegistration: keeps the app key, logs the settings.
package com.amazon.device.ads;

import android.util.Log;

public class AdRegistration {

    static final String TAG = "AmazonAds";

    static String sAppKey;

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static void enableLogging(boolean enable) {
        Log.d(TAG, "enableLogging " + enable);
    }

    public static void enableTesting(boolean enable) {
        Log.d(TAG, "enableTesting " + enable);
    }
}
