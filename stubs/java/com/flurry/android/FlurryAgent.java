// Stand-in for the Flurry analytics SDK: logs the events it is given.
package com.flurry.android;

import android.util.Log;

public class FlurryAgent {

    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", "logEvent " + eventId);
    }
}
