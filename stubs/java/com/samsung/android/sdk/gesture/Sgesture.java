// Stand-in for the Samsung gesture SDK's Sgesture, as the committed SgestureHand reads it: a
// device stand-in that supports the hand gesture only when Build.MANUFACTURER is "samsung".
package com.samsung.android.sdk.gesture;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Sgesture {

    public static final int TYPE_HAND_PRIMITIVE = 0;

    /**
     * Copied by SgestureHand; the stand-in device leaves it false.
     */
    boolean a;
    /**
     * True once initialize() succeeded.
     */
    boolean initialized;
    /**
     * The context initialize() was called with.
     */
    Context context;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("Sgesture : Context is null. ");
        }
        this.context = context;
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported.");
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        return initialized && type == TYPE_HAND_PRIMITIVE;
    }
}
