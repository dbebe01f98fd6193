/*
 * Startup screen that records install and launch analytics, picks a cache directory, gets storage
 * permissions on API 23 and up, then loads the app configuration on a background AsyncTask while
 * showing download progress. Control runs from onCreate to loadConfigWithPermissions or
 * loadConfig, then LoadTask.doInBackground, which calls AppConfig.instance.loadConfig with a
 * listener. That listener publishes progress to onProgressUpdate and, on success, posts
 * goToVideoActivity to the UI thread. goToVideoActivity sets baseUrl on the shared
 * AppConfig.instance singleton and passes the loaded video, actions, triggers and buttons to
 * VideoActivity.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.talriro.talkingboobaselfie.App;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.AppConfigLoadingMonitor;
import com.talriro.talkingboobaselfie.model.AppConfigLoadingMultipleListener;
import com.talriro.talkingboobaselfie.model.Version;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;

import java.io.File;

public class MainActivity extends ActivityBase {

    /**
     * Request code given to ask(); results come back through onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST = 1;
    /**
     * Kept so onRequestPermissionsResult can forward results to it; stays null below API 23, where
     * loadConfigWithPermissions is never called.
     */
    private PermissionUtil.PermissionRequestObject mPermissionRequest;

    private ProgressBar mProgressLoading;
    private TextView mTextLoading;

    /**
     * Reached only from onFinishSuccess, posted to the UI thread; it sets the base URL, then
     * copies the loaded config into intent extras.
     */
    private void goToVideoActivity() {

        L.e("goToVideoActivity "+AppConfig.instance.getVideo().videoFilePath);

        Version version = AppConfig.instance.getVersion();

        // The remote version wins when it is non-null and non-empty, otherwise the local one is
        // used; for example remote "" and local "3" gives "3", so baseUrl becomes the server URL
        // plus "3/".
        String finalVersion= version.remoteVersionStr !=null && !version.remoteVersionStr.isEmpty()? version.remoteVersionStr: version.localVersionStr;

        AppConfig.instance.baseUrl = AppConfig.getServerUrl() + finalVersion+ "/";

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("com.iricom.buba.VideoActivity.location", AppConfig.instance.getVideo().videoFilePath);
        intent.putExtra("com.iricom.buba.VideoActivity.videoWidth", AppConfig.instance.getVideo().videoWidth);
        intent.putExtra("com.iricom.buba.VideoActivity.videoHeight", AppConfig.instance.getVideo().videoHeight);
        intent.putExtra("com.iricom.buba.VideoActivity.screenWidth", AppConfig.instance.getInfo().deviceScreenWidth);
        intent.putExtra("com.iricom.buba.VideoActivity.screenHeight", AppConfig.instance.getInfo().deviceScreenHeight);
        // putParcelableArrayListExtra requires the action, trigger and button getters to return
        // ArrayLists of Parcelable items.
        intent.putParcelableArrayListExtra("com.iricom.buba.VideoActivity.actions", AppConfig.instance.getActions());
        intent.putParcelableArrayListExtra("com.iricom.buba.VideoActivity.triggers", AppConfig.instance.getTriggers());
        intent.putParcelableArrayListExtra("com.iricom.buba.VideoActivity.buttons", AppConfig.instance.getButtons());
        intent.putExtra("com.iricom.buba.VideoActivity.buttons_image", AppConfig.instance.getButtonImagePath());
        startActivity(intent);
        // Finishing removes the loading screen from the back stack, so Back from VideoActivity
        // does not return here.
        finish();
    }

    /**
     * Absolute path of the cache directory chosen in onCreate, reassigned on every creation of
     * this activity.
     */
    public static String directory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // first_launch defaults to true when absent and is then stored as false, so app_installed
        // is sent once per preferences store while app_launched is sent on every launch.
        if(PreferencesManager.getInst().get("first_launch",true)){
            PreferencesManager.getInst().put("first_launch",false);
            App.getInstance().sendAnalyticsEvent("app_installed");
        }
        App.getInstance().sendAnalyticsEvent("app_launched");

        setContentView(R.layout.activity_main);

        // Keeps the screen awake during what may be a long download.
        getWindow().getDecorView().setKeepScreenOn(true);

        mTextLoading = findViewById(R.id.textLoading);
        mProgressLoading = findViewById(R.id.progress);

        // getExternalCacheDir returns null when external storage is unavailable; the resulting
        // exception is caught and the internal cache directory is used instead.
        try {
            directory = getExternalCacheDir().getAbsolutePath();
        }catch (Exception e){
            L.e(e);
            directory = getCacheDir().getAbsolutePath();
        }

        L.e("directory "+directory);
        // With finishOnError true, a failure shows a toast and finishes the activity.
        L.e("create dir "+createDirectoryIfNotExists(directory,true));

        // Runtime permission requests exist only from Android M; older versions grant them at
        // install, so loading starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadConfigWithPermissions();
        } else {
            loadConfig();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionUtil match the request code and fire onAllGranted or
        // onAnyDenied.
        if(mPermissionRequest!=null)
            mPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * mkdirs returns false both on failure and when the directory already exists, so exists()
     * tells the two apart; the result is true whenever the directory exists afterwards.
     */
    private boolean createDirectoryIfNotExists(String path, boolean finishOnError) {
        File directory = new File(path);
        boolean result = directory.mkdirs();
        if(!result&&!directory.exists()){
            if(finishOnError){
                L.e("error creating directory "+path);

                App.getInstance().showToast(Localization.getString("downloading_content_error"));
                finish();
            }
            return false;
        }
        return true;
    }

    private void loadConfigWithPermissions() {
        // Loading starts only when both storage permissions are granted; any denial closes the
        // activity without loading.
        mPermissionRequest = PermissionUtil.with(this)
                .request(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .onAllGranted(new Func() {
                    @Override
                    protected void call() {
                        loadConfig();
                    }
                })
                .onAnyDenied(new Func() {
                    @Override
                    protected void call() {
                        finish();
                    }
                })
                .ask(PERMISSION_REQUEST);
    }

    private void loadConfig() {
        new LoadTask().execute();
    }

    private boolean mLocalFilesUpToDate = false;


    /**
     * Progress values arrive as triples of progress, megabytes and seconds remaining, in the order
     * the listener publishes them.
     */
    private class LoadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The raw progress is inverted by setCalculatedProgress before it reaches the bar.
            setCalculatedProgress(values[0]);

            String timeLeftText = "";

            // Seconds remaining of zero or less add no time text.
            if( values[2]>0 ) {
                timeLeftText = Localization.getString("download_content_process_v2_0_part2");
                // From 60 seconds up the time is shown in whole minutes by integer division, for
                // example 150 becomes 2 minutes; below that it is shown in seconds.
                if( values[2] >= 60 ) {
                    timeLeftText +=  " "+values[2] / 60 + " " + Localization.getString("download_content_process_v2_0_minutes");
                } else {
                    timeLeftText +=  " "+values[2] + " " + Localization.getString("download_content_process_v2_0_seconds");
                }
            }

            mTextLoading.setText(Localization.getString("download_content_process_v2_0_part1") + " (" + values[1] + "Mb)\n" + timeLeftText);

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Combines an AppConfigLoadingMonitor with the anonymous listener below into the
            // single listener passed to loadConfig.
            AppConfigLoadingMultipleListener appConfigLoadingMultipleListener= new AppConfigLoadingMultipleListener();
            appConfigLoadingMultipleListener.addAppConfigLoadingListener(new AppConfigLoadingMonitor());
            appConfigLoadingMultipleListener.addAppConfigLoadingListener(new AppConfig.AppConfigLoadingListener() {

                @Override
                public void onStartLoading() {

                }

                @Override
                public void onFinishSuccess() {
                    L.e("onFinishSuccess");
                    // Callbacks arrive off the UI thread, while starting an activity and touching
                    // views must happen on it, so navigation is posted there.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            goToVideoActivity();
                        }
                    });
                }

                @Override
                public void onFinishinWithError() {
                    L.e("onFinishinWithError");
                    // On error the activity closes without navigating anywhere.
                    finish();
                }

                @Override
                public void onUpdateProgress(int progress, int megabytes, int remainSeconds) {
                    L.e("onUpdateProgress "+progress);
                    // publishProgress hands the values to onProgressUpdate on the UI thread; their
                    // order must match the indices read there.
                    LoadTask.this.publishProgress(progress, megabytes, remainSeconds);
                }

            });

            // Loading runs in this call on the task's worker thread; the returned string becomes
            // the task result.
            return AppConfig.instance.loadConfig(appConfigLoadingMultipleListener);
        }

    }

    /**
     * Negative progress maps to 0, 0 to 100 maps to 100 minus progress, and anything above 100
     * maps to 100; for example 30 shows as 70.
     */
    private void setCalculatedProgress(int progress) {
        int calculatedProgress = 100;
        if (progress < 0) {
            calculatedProgress = 0;
        } else if (progress <= 100) {
            calculatedProgress = 100 - progress;
        }

        mProgressLoading.setProgress(calculatedProgress);
    }

}
