package com.talriro.talkingboobaselfie.dev;

public class BuildConfiguration {
    static public boolean isKidsModeFree() {

        //--- set to true to use free kids mode.

        return false;
    }

    //--- If true the testing mode will be allowed to use in app
    public static final boolean isTestingModeAllowed = false;

    static public boolean isAdMobAdEnabled() {
        return true;
    }

    static public boolean isHeyzapAdEnabled() {
        return true;
    }

    static public boolean isAmazonAdEnabled() {
        return true;
    }

    static public boolean isSamsungGesturesEnabled() {
        return true;
    }

    public static String getAdMobBannerKey() {
        //--- you can replace this key with your own value
        return "YOUR_ADMOB_BANNER_UNIT_ID";
    }

    public static String getAdMobInterstitialKey() {
        //--- you can replace this key with your own value
        return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    }
}
