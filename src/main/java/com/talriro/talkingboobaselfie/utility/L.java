package com.talriro.talkingboobaselfie.utility;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logging under one tag: the parts are joined with spaces, a Throwable with its stack trace.
 */
public class L {
    private static final String TAG = "Buba";

    public static void e(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            if (message.length() > 0) {
                message.append(' ');
            }
            if (part instanceof Throwable) {
                StringWriter trace = new StringWriter();
                ((Throwable) part).printStackTrace(new PrintWriter(trace));
                message.append(trace);
            } else {
                message.append(part);
            }
        }
        Log.e(TAG, message.toString());
    }
}
