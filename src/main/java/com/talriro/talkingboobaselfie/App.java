/*
 * Application subclass that sets up OneSignal push handling, one reusable Toast and Firebase
 * Analytics at startup, then makes itself available through a static accessor. Other code reaches
 * the toast and analytics helpers through getInstance(), which returns null until onCreate has
 * finished. The Google Analytics tracker is created lazily on the first request.
 */
package com.talriro.talkingboobaselfie;

import android.os.Bundle;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talriro.talkingboobaselfie.push.OnesignalNotificationOpenHandler;
import com.talriro.talkingboobaselfie.ui.images.FastCache;
import com.onesignal.OneSignal;

public class App extends MultiDexApplication {

    private static App sInstance;
    private Toast mToast;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Tracker mTracker;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initOneSignal();

        initToast();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Assigned last, so no caller gets the instance before the toast and Firebase fields are
        // ready.
        sInstance = this;
    }

    @Override
    public void onLowMemory() {
        // The image cache is told to release memory before the framework's own low-memory handling
        // runs.
        FastCache.getInstance().onMemmoryEnd();
        super.onLowMemory();
    }

    private void initToast() {
        // showToast reuses this single Toast, so a new message replaces the text of the current
        // toast instead of queuing a second one.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }


    public void showToast(CharSequence text) {
        try {
            mToast.setText(text);
            mToast.show();
        } catch (Exception e) {
        }
    }

    public void sendAnalyticsEvent(String event) {
        mFirebaseAnalytics.logEvent(event, null);
    }

    public void sendAnalyticsEvent(String event, Bundle params) {
        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * The Google Analytics tracker, created on first use.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GOOGLE_ANALYTICS_TRACKING_ID");
        }
        return mTracker;
    }

    private void initOneSignal() {
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OnesignalNotificationOpenHandler())
                .init();
    }
}
