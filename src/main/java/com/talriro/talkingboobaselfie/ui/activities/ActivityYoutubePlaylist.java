/*
 * Shows three YouTube playlists as tabs in a ViewPager, first getting OAuth access to YouTube when
 * Google services are available. Without Google services it skips authorization, may offer a
 * browser subscribe button and builds the pager at once. With them, a worker thread reads the
 * saved account name or launches the account chooser (request 1000), and authorizeAndLoadPlaylist
 * fetches a token in the background. User-recoverable auth errors go through handleException to a
 * Play services screen or dialog (request 1002). An OK result there re-runs authorization. On
 * success the YouTube client is built into mYoutube and the pager is loaded.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.common.collect.Lists;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.fragments.FragmentYoutubePlaylist;
import com.talriro.talkingboobaselfie.ui.widget.PagerSlidingTabStrip;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityYoutubePlaylist extends ActivityBase implements View.OnClickListener {

    /**
     * OAuth scope list handed to GoogleAccountCredential when it is created.
     */
    private static final List<String> YOUTUBE_SCOPE = Lists.newArrayList("https://www.googleapis.com/auth/youtube");
    /**
     * Static transport and JSON factory, shared by every YouTube client this class builds.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private PagerSlidingTabStrip mIndicator;
    private ViewPager mPager;
    private TextView mTextButtonSubscribe;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityYoutubePlaylist.class));
    }

    /**
     * Account name, saved in preferences under "acc_name" once chosen.
     */
    private String mAccountName;
    /**
     * Created on the worker thread in initYoutube; onActivityResult and authorizeAndLoadPlaylist
     * use it, so they depend on that thread having run first.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Stays null until authorization succeeds, and on the path without Google services it is never
     * set.
     */
    public YouTube mYoutube;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_playlist);

        ((TextView) findViewById(R.id.text_title))
                .setText(Localization.getString("playlist_screen_title"));

        mTextButtonSubscribe = (TextView) findViewById(R.id.text_button_subscribe);
        mTextButtonSubscribe.setText(Localization.getString("youtube_button_subscribe"));
        mTextButtonSubscribe.setOnClickListener(this);

        mIndicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        // With exactly three pages, a limit of 3 keeps every page alive once it has been created.
        mPager.setOffscreenPageLimit(3);
        findViewById(R.id.button_close).setOnClickListener(this);

        initYoutube();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Result of the account chooser: a cancel or a missing account name closes the screen.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (mAccountName == null) {
                    L.e("pick null");
                    finish();
                    return;
                }
                // The chosen account is saved so later visits skip the chooser.
                PreferencesManager.getInst().put("acc_name", mAccountName);
                mCredential.setSelectedAccountName(mAccountName);
                authorizeAndLoadPlaylist();
            } else {
                L.e("finish");
                finish();
            }
        } else if (requestCode == 1001 || requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                L.e("recoverable ok");
                PreferencesManager.getInst().put("yt_permitted", true);
                // The analytics call is guarded, so a failure there does not stop the retry below.
                try {
                    App.getInstance().sendAnalyticsEvent("youtube_permission_obtained");
                    L.e("send to ga: permission obtained");
                } catch (Exception e) {
                    L.e(e);
                }

                authorizeAndLoadPlaylist();
            } else {
                L.e("recoverable no ok");
                finish();
            }
        }
    }

    /**
     * Called from the background task, so the UI work is posted to the main thread. Any exception
     * other than these two types is ignored here.
     */
    public void handleException(final Exception e) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();
                    // The dialog's result comes back as request 1002 and is handled in
                    // onActivityResult.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            ActivityYoutubePlaylist.this,
                            1002);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    startActivityForResult(intent,
                            1002);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                finish();
                break;
            case R.id.text_button_subscribe:
                Utils.openBrowserWithLink(this, AppConfig.instance.youtubeSubscribeUrl);
                // The stored flag keeps the button hidden on later visits, because initYoutube
                // checks it.
                PreferencesManager.getInst().put("youtube_browser_subscribed", true);
                mTextButtonSubscribe.setVisibility(View.GONE);
                break;
        }
    }

    private void initYoutube() {
        // Without Google services no credential is created, so the pager is built with mYoutube
        // still null.
        if (!Utils.isGoogleAvailable(this)) { // no google available
            L.e("google is no available");
            // set visibility
            boolean viewedInBrowser = PreferencesManager.getInst().get("youtube_browser_subscribed", false);
            // The button is hidden when there is no subscribe URL or the user has already used it.
            mTextButtonSubscribe.setVisibility(AppConfig.instance.youtubeSubscribeUrl == null || viewedInBrowser
                    ? View.GONE : View.VISIBLE);
            loadPlaylist();
        } else {
            // Account setup runs on a separate thread, and both the chooser launch and the
            // authorization start come from it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mAccountName = PreferencesManager.getInst().get("acc_name", null);
                    mCredential =
                            GoogleAccountCredential.usingOAuth2(ActivityYoutubePlaylist.this, YOUTUBE_SCOPE);
                    if (mAccountName == null) {
                        try {
                            startActivityForResult(mCredential.newChooseAccountIntent(),
                                    1000);
                        } catch (ActivityNotFoundException e) {
                            L.e(e);
                            error(e);
                        }
                    } else {
                        mCredential.setSelectedAccountName(mAccountName);
                        authorizeAndLoadPlaylist();
                    }
                }
            }).start();
        }
    }

    private void authorizeAndLoadPlaylist() {
        new AsyncTask<Void, Void, Void>() {
            private boolean mError = false;

            protected Void doInBackground(Void... params) {
                try {
                    // getToken blocks on the network, which is why it runs in doInBackground; a
                    // non-empty token marks YouTube as permitted.
                    String token = mCredential.getToken();
                    if (token != null && !TextUtils.isEmpty(token)) {
                        L.e("token not null, yt permitted!");
                        PreferencesManager.getInst().put("yt_permitted", true);
                    }
                    L.e("token received = " + (token != null));
                } catch (UserRecoverableAuthException e) {
                    L.e(e);
                    mError = true;
                    handleException(e);
                } catch (GoogleAuthException e) {
                    L.e(e);
                    mError = true;
                    error(e);
                } catch (IOException e) {
                    L.e(e);
                    mError = true;
                    error(e);
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                // mError is set in doInBackground and read here; AsyncTask makes the background
                // write visible on the main thread.
                if (mError) return;
                mYoutube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, mCredential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();
                loadPlaylist();
            }
        }.execute();
    }

    private void loadPlaylist() {
        // Each call attaches a new adapter, so the tab strip is re-bound to the pager after it.
        mPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        mIndicator.setViewPager(mPager);
    }

    private void error(Exception e) {

    }

    /**
     * The three playlist fragments are created up front, and getItem returns those same instances
     * by position.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> mFragments = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            Fragment fragment1 = new FragmentYoutubePlaylist();
            Bundle args1 = new Bundle();
            // Each fragment gets its playlist id from AppConfig through an argument bundle.
            args1.putString(FragmentYoutubePlaylist.EXTRA_PLAYLIST_ID, AppConfig.instance.youtubePlaylist1);
            fragment1.setArguments(args1);

            mFragments.add(fragment1);

            Fragment fragment2 = new FragmentYoutubePlaylist();
            Bundle args2 = new Bundle();
            args2.putString(FragmentYoutubePlaylist.EXTRA_PLAYLIST_ID, AppConfig.instance.youtubePlaylist2);
            fragment2.setArguments(args2);

            mFragments.add(fragment2);

            Fragment fragment3 = new FragmentYoutubePlaylist();
            Bundle args3 = new Bundle();
            args3.putString(FragmentYoutubePlaylist.EXTRA_PLAYLIST_ID, AppConfig.instance.youtubePlaylist3);
            fragment3.setArguments(args3);

            mFragments.add(fragment3);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist for positions 0 to 2 only; any other position gets an empty title.
            switch (position) {
                case 0:
                    return Localization.getString("youtube_playlist1_title");
                case 1:
                    return Localization.getString("youtube_playlist2_title");
                case 2:
                    return Localization.getString("youtube_playlist3_title");
                default:
                    return "";
            }
        }
    }
}
