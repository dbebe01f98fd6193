/*
 * Returns a new OpenIAB-backed IABHelper on each call; nothing is cached.
 */
package com.talriro.talkingboobaselfie.billing;

import android.content.Context;

public class IABHelperCreator {

    public static IABHelper create(Context context) {
        return new OpenIABHelper(context);
    }
}
