/*
 * Declares the application's custom C2D_MESSAGE permission name as a string constant.
 */
package com.talriro.talkingboobaselfie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talriro.talkingboobaselfie.permission.C2D_MESSAGE";
    }
}
