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
    boolean b;
    /**
     * The context initialize() was called with.
     */
    Context c;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("Sgesture : Context is null. ");
        }
        c = context;
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.MANUFACTURER + " is not supported.");
        }
        b = true;
    }

    public boolean isFeatureEnabled(int type) {
        return b && type == TYPE_HAND_PRIMITIVE;
    }
}
