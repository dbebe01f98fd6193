/*
 * Startup screen that decides what the user sees before the main activity. After a delay posted
 * through pauseHandler, a background task reads a banner description from an INI file on the
 * server. The result goes to processStartingApp, which shows the banner image if it is enabled.
 * Closing the banner, or any failure to show it, leads to checkAgreementAndStartApp. That method
 * shows an agreement dialog until the user accepts it once, then opens MainActivity and finishes
 * the splash. pauseHandler is resumed, paused and released along with the activity's lifecycle.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.dev.BuildConfiguration;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.Banner;
import com.talriro.talkingboobaselfie.ui.fragments.DialogFragmentAgreement;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.PauseHandler;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;
import com.talriro.talkingboobaselfie.utility.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URL;

import org.ini4j.Ini;

public class ActivitySplash extends ActivityBase {

    /**
     * A zero delay still posts the load through pauseHandler rather than running it inline in
     * onCreate.
     */
    private static final long SPLASH_TIME = 0;

    /**
     * Preference key for the agreement flag; a missing value reads as true, so the dialog shows on
     * first launch.
     */
    private static final String PREF_SHOW_AGREEMENT = "pref_show_agreement";

    private PauseHandler pauseHandler = new PauseHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Loading starts on every create: a task started by an earlier instance reports only to
        // that instance, so a recreated splash loads again.
        L.e("postDelayed");
        pauseHandler.postDelayed(() -> {
            // start load banner data
            new LoadBannerTask().execute();
        }, SPLASH_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pauseHandler.resume();
    }

    @Override
    protected void onPause() {
        pauseHandler.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseHandler.release();
    }

    private void processStartingApp(Banner banner) {
        // A null banner means loading failed, because loadBanner returns null on any error; in
        // that case startup goes straight to the agreement step.
        if (banner != null && isShowBanner(banner)) {
            // The close path and the failure path both lead to the same next step, so a banner
            // that cannot be shown never blocks startup.
            showStartupBanner(banner, this::checkAgreementAndStartApp, this::checkAgreementAndStartApp);
        } else {
            checkAgreementAndStartApp();
        }
    }

    private void showStartupBanner(Banner banner, Runnable onCloseListener, Runnable onFailureListener) {
        L.e("show banner logic");
        try {
            final View bannerLayout = findViewById(R.id.banner_container);
            ImageButton button = (ImageButton) findViewById(R.id.button_close);
            final ImageView bannerImage = (ImageView) findViewById(R.id.image);

            // Color.parseColor throws IllegalArgumentException on a malformed colour string; the
            // catch below turns that into the failure path.
            bannerImage.setBackgroundColor(Color.parseColor(banner.getBackgroundColorRgb()));

            button.setOnClickListener(v -> {
                bannerLayout.setVisibility(View.GONE);
                onCloseListener.run();
            });

            // A tap anywhere on the container opens the advertisement link, while the close button
            // has its own listener that hides the container and continues.
            bannerLayout.setOnClickListener(v -> Utils.openBrowserWithLink(this, banner.getAdvertisementUrl()));

            L.e("start warmup image cache ");
            final long warmUpCacheStartTime = System.currentTimeMillis();
            // fetch() only downloads the image into Picasso's cache. On success the image is
            // loaded from that cache into the view, and the container becomes visible only then,
            // so an empty banner is never shown.
            Picasso.get().load(banner.getBannerImageUrl()).fetch(new Callback() {
                @Override
                public void onSuccess() {
                    L.e("cache ready in " + (System.currentTimeMillis() - warmUpCacheStartTime) + " ms");
                    Picasso.get().load(banner.getBannerImageUrl()).into(bannerImage);
                    bannerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    bannerLayout.setVisibility(View.GONE);
                    onFailureListener.run();
                }
            });
        } catch (Throwable t) {
            L.e(t);
            onFailureListener.run();
        }
    }

    private boolean isShowBanner(Banner banner) {
        // Boolean.TRUE.equals makes a null flag count as false, the same as an explicit false.
        return Boolean.TRUE.equals(banner.isShowBanner());
    }

    private void checkAgreementAndStartApp() {
        L.e("check agreement and start app");
        boolean shouldShowAgreement = PreferencesManager.getInst().get(PREF_SHOW_AGREEMENT, true);
        if (shouldShowAgreement) {
            DialogFragmentAgreement dialogFragment = new DialogFragmentAgreement();
            // Dismissing the dialog finishes the splash without starting the app. Submitting
            // stores false under the agreement key, so later launches skip the dialog.
            dialogFragment
                    .setOnDismissListener(this::finish)
                    .setOnSubmitListener(() -> {
                        PreferencesManager.getInst().put(PREF_SHOW_AGREEMENT, false);
                        startMainActivity();
                    })
                    .show(getSupportFragmentManager(), "agreement");
        } else {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        if (BuildConfiguration.isTestingModeAllowed) {
            Toast.makeText(this, "Testing mode", Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
        startActivity(intent);
        // The splash finishes after starting the main screen, so Back from there does not return
        // to it.
        finish();
    }

    private class LoadBannerTask extends AsyncTask<Void, Void, Banner> {

        @Override
        protected Banner doInBackground(Void... params) {
            return loadBanner();
        }

        @Override
        protected void onPostExecute(Banner banner) {
            // The load can finish after the activity is destroyed; skipping it then avoids showing
            // the banner or the dialog on a dead activity.
            if (!isDestroyed()) {
                processStartingApp(banner);
            }
        }

        private Banner loadBanner() {
            try {
                // The server URL is joined to the file name as is, so it must end with its own
                // path separator.
                String bannerUrl = AppConfig.getServerUrl() + "banner.ini";
                Ini ini = new Ini();
                // A global section lets ini4j read keys that sit above any [section] header, and
                // multi-option keeps repeated keys instead of overwriting them. The banner is
                // built from that global section.
                ini.getConfig().setGlobalSection(true);
                ini.getConfig().setMultiOption(true);
                ini.load(new URL(bannerUrl));
                return Banner.fromSection(ini.get(ini.getConfig().getGlobalSectionName()));
            } catch (Throwable t) {
                L.e(t);
                return null;
            }
        }
    }
}
