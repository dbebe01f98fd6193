/*
 * Fans out AppConfig loading events to any number of registered listeners. It is itself an
 * AppConfigLoadingListener, so it can be handed to the loader as one listener, and it forwards
 * each callback to every listener in the order they were added.
 */
package com.talriro.talkingboobaselfie.model;

import java.util.ArrayList;
import java.util.List;

public class AppConfigLoadingMultipleListener implements AppConfig.AppConfigLoadingListener {

    /**
     * A listener added twice receives each event twice, and remove drops only the first match.
     * Adding or removing a listener from inside a callback can throw
     * ConcurrentModificationException during the for-each loop.
     */
    private List<AppConfig.AppConfigLoadingListener> mListeners = new ArrayList<>();

    public void addAppConfigLoadingListener(AppConfig.AppConfigLoadingListener listener) {
        mListeners.add(listener);
    }

    public void removeAppConfigLoadingListener(AppConfig.AppConfigLoadingListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onStartLoading() {
        for (AppConfig.AppConfigLoadingListener listener : mListeners) {
            listener.onStartLoading();
        }
    }

    @Override
    public void onFinishSuccess() {
        for (AppConfig.AppConfigLoadingListener listener : mListeners) {
            listener.onFinishSuccess();
        }
    }

    @Override
    public void onFinishinWithError() {
        for (AppConfig.AppConfigLoadingListener listener : mListeners) {
            listener.onFinishinWithError();
        }
    }

    @Override
    public void onUpdateProgress(int progress, int megabytes, int remainSeconds) {
        for (AppConfig.AppConfigLoadingListener listener : mListeners) {
            listener.onUpdateProgress(progress, megabytes, remainSeconds);
        }
    }
}
