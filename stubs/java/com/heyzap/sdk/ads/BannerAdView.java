// Stand-in for the Heyzap ads SDK's BannerAdView: a solid placeholder reading "Ad", as high as its
// banner size; load() reports loaded on the main looper, a tap reports a click.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerAdView extends TextView {

    private final HeyzapAds.BannerOptions mBannerOptions = new HeyzapAds.BannerOptions();
    private HeyzapAds.BannerListener mListener;

    public BannerAdView(Activity activity) {
        super(activity);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked(BannerAdView.this);
                }
            }
        });
    }

    public HeyzapAds.BannerOptions getBannerOptions() {
        return mBannerOptions;
    }

    public void setBannerListener(HeyzapAds.BannerListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (HeyzapAds.sStarted) {
                    mListener.onAdLoaded(BannerAdView.this);
                } else {
                    mListener.onAdError(BannerAdView.this, new HeyzapAds.BannerError(1, "HeyzapAds.start() was not called"));
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As high as the banner size, whatever the layout asks.
        int height = (int) (mBannerOptions.mAdmobBannerSize.mHeightDp * getResources().getDisplayMetrics().density);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void destroy() {
        mListener = null;
    }
}
