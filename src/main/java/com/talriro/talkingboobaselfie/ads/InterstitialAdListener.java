/*
 * Receives Heyzap interstitial status callbacks and acts only on clicks, logging an
 * "Interstitial_Click" event to Flurry; the callbacks for audio, show, hide, availability and
 * fetch or show failures all have empty bodies.
 */
package com.talriro.talkingboobaselfie.ads;

import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.ads.HeyzapAds;

public class InterstitialAdListener implements com.heyzap.sdk.ads.HeyzapAds.OnStatusListener {
    @Override
    public void onAudioStarted() {

    }

    @Override
    public void onAudioFinished() {

    }

    @Override
    public void onClick(String tag) {
        FlurryAgent.logEvent("Interstitial_Click");
    }

    @Override
    public void onHide(String tag) {

    }

    @Override
    public void onShow(String tag) {

    }

    @Override
    public void onAvailable(String tag) {

    }

    @Override
    public void onFailedToShow(String tag) {

    }

    @Override
    public void onFailedToFetch(String tag) {

    }
    
}
