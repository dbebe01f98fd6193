/*
 * Listens to AppConfig loading and turns it into analytics events for start, success and failure.
 * Success and failure are reported only after onStartLoading, which runs only on the download
 * path. A failure event waits for a background lookup of the device's public IP address and
 * carries the last reported size and an estimate of the amount downloaded.
 */
package com.talriro.talkingboobaselfie.model;

import android.os.AsyncTask;
import android.os.Bundle;

import com.talriro.talkingboobaselfie.App;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class AppConfigLoadingMonitor implements AppConfig.AppConfigLoadingListener {

    private static final String PARAM_IP_ADDRESS = "ip_address";
    private static final String PARAM_SIZE_DOWNLOADED = "size_downloaded";
    private static final String PARAM_SIZE_TOTAL = "size_total";

    private static final String IP_ADDRESS_URL = "http://ifcfg.me/ip";

    /**
     * Never reset, so once a download has started, every later finish callback on this object is
     * reported.
     */
    private boolean mStarted = false;
    private int mProgress;
    private int mSize;

    @Override
    public void onStartLoading() {
        mStarted = true;
        App.getInstance().sendAnalyticsEvent("DownloadContent_Start");
    }

    @Override
    public void onFinishSuccess() {
        if (mStarted) {
            App.getInstance().sendAnalyticsEvent("DownloadContent_Success");
        }
    }

    @Override
    public void onFinishinWithError() {
        if (mStarted) {
            requestIpAddressAsync(new RequestCallback() {
                @Override
                public void onResponse(String ipAddress) {
                    Bundle bundle = new Bundle();
                    bundle.putString(PARAM_SIZE_TOTAL, String.valueOf(mSize));
                    // Estimate from the last progress callback: 120 MB at progress 48 gives 57.6.
                    bundle.putString(PARAM_SIZE_DOWNLOADED, String.valueOf(mSize * (mProgress / 100f)));
                    bundle.putString(PARAM_IP_ADDRESS, ipAddress);

                    App.getInstance().sendAnalyticsEvent("DownloadContent_Failed", bundle);
                }
            });
        }
    }

    @Override
    public void onUpdateProgress(int progress, int megabytes, int remainSeconds) {
        mProgress = progress;
        mSize = megabytes;
    }

    private interface RequestCallback {
        void onResponse(String response);
    }

    /**
     * AsyncTask runs the network call off the main thread and delivers the result to the callback
     * on the main thread in onPostExecute.
     */
    private void requestIpAddressAsync(RequestCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getIpAddress();
            }

            @Override
            protected void onPostExecute(String ipAddress) {
                super.onPostExecute(ipAddress);
                if (callback != null) {
                    callback.onResponse(ipAddress);
                }
            }
        }.execute();
    }

    /**
     * Blocking call that returns the response body as text, or null on an IOException; a null is
     * passed on into the event bundle.
     */
    private String getIpAddress() {
        Request request = new Request.Builder()
                .url(IP_ADDRESS_URL)
                .build();

        try {
            Response response = new OkHttpClient().newCall(request).execute();
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
