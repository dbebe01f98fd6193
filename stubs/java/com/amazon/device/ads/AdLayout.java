// Stand-in for the Amazon Mobile Ads SDK's AdLayout: a solid placeholder banner reading "Ad";
// loadAd() reports loaded (or failed without an app key) on the main looper.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView implements Ad {

    private AdListener mListener;

    public AdLayout(Activity activity) {
        super(activity);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (AdRegistration.sAppKey != null) {
                    mListener.onAdLoaded(AdLayout.this, new AdProperties());
                } else {
                    mListener.onAdFailedToLoad(AdLayout.this, new AdError("No app key set"));
                }
            }
        });
        return true;
    }
}
