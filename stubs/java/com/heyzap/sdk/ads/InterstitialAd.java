// Stand-in for the Heyzap ads SDK's InterstitialAd: available once HeyzapAds has started;
// display() shows a full-screen dialog reading "Ad" with a close button, reporting shown,
// clicked and hidden to the status listener on the main looper.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InterstitialAd {

    private static final String TAG_DEFAULT = "default";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static HeyzapAds.OnStatusListener sListener;
    private static Dialog sDialog;

    public static boolean isAvailable() {
        // Unlike the real SDK, which answers true only once an ad has been fetched, the stub
        // fetches nothing: an ad counts as ready whenever start() has run and no dialog is open,
        // and the listener's onAvailable, onFailedToFetch and audio callbacks are never called.
        return HeyzapAds.sStarted && sDialog == null;
    }

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sListener = listener;
    }

    public static void display(final Activity activity) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                show(activity);
            }
        });
    }

    private static void show(Activity activity) {
        if (sDialog != null || activity.isFinishing()) {
            if (sListener != null) {
                sListener.onFailedToShow(TAG_DEFAULT);
            }
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setTextSize(48);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sListener != null) {
                    sListener.onClick(TAG_DEFAULT);
                }
            }
        });
        layout.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("X");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                sDialog = null;
                if (sListener != null) {
                    sListener.onHide(TAG_DEFAULT);
                }
            }
        });
        sDialog = dialog;
        dialog.show();
        if (sListener != null) {
            sListener.onShow(TAG_DEFAULT);
        }
    }

    static boolean hide() {
        if (sDialog == null) {
            return false;
        }
        sDialog.dismiss();
        return true;
    }
}
