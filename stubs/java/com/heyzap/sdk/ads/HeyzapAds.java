// Stand-in for the Heyzap ads SDK's HeyzapAds: start, back-press handling for an open
// interstitial, and the banner option, listener and error types.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

public class HeyzapAds {

    static final String TAG = "HeyzapAds";

    static boolean sStarted;

    public static void start(String publisherId, Activity activity) {
        // The publisher ID is only logged and the activity ignored: unlike the real SDK, which
        // starts its ad networks here, the stub fetches nothing and only sets sStarted.
        Log.d(TAG, "start " + publisherId);
        sStarted = true;
    }

    /**
     * Closes an open interstitial; true when there was one.
     */
    public static boolean onBackPressed() {
        return InterstitialAd.hide();
    }

    public enum BannerAdSize {
        BANNER_HEIGHT_50(50);

        final int mHeightDp;

        BannerAdSize(int heightDp) {
            mHeightDp = heightDp;
        }
    }

    public static class BannerOptions {

        BannerAdSize mAdmobBannerSize = BannerAdSize.BANNER_HEIGHT_50;

        public void setFacebookBannerSize(BannerAdSize size) {
            // The stand-in serves no Facebook banners.
        }

        public void setAdmobBannerSize(BannerAdSize size) {
            mAdmobBannerSize = size;
        }
    }

    public static class BannerError {

        private final int mErrorCode;
        private final String mErrorMessage;

        BannerError(int errorCode, String errorMessage) {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    public interface BannerListener {
        void onAdClicked(BannerAdView view);

        void onAdLoaded(BannerAdView view);

        void onAdError(BannerAdView view, BannerError error);
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }
}
