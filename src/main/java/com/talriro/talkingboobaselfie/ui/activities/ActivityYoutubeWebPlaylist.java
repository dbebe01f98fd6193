/*
 * Opens the config's youtubeWebPlaylist address in a WebView that fills the activity.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talriro.talkingboobaselfie.model.AppConfig;

/**
 * Shows the web playlist page of the config in a WebView.
 */
public class ActivityYoutubeWebPlaylist extends ActivityBase {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ActivityYoutubeWebPlaylist.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // JavaScript is turned on for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(AppConfig.instance.youtubeWebPlaylist);
    }
}
