/*
 * The preference flag is checked first, and then a background thread inserts a subscription whose
 * snippet names the configured channel. The flag is written only after the insert returns, so a
 * failed request leaves it false and the next call tries again. Failures are only logged; callers
 * receive no result.
 */
package com.talriro.talkingboobaselfie.model;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;

import java.util.Arrays;

/**
 * Subscribes the signed-in user to the app's YouTube channel, once.
 */
public class YoutubeSubscriber {
    /**
     * A stored true under this key makes every later call return at once.
     */
    private static final String PREF_SUBSCRIBED = "youtube_subscribed";

    /**
     * Does nothing without a signed-in client (null) or after a subscription went through.
     */
    public static void subscribeIfNeed(final YouTube youtube) {
        if (youtube == null || PreferencesManager.getInst().get(PREF_SUBSCRIBED, false)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ResourceId channel = new ResourceId()
                            .setKind("youtube#channel")
                            .setChannelId(AppConfig.instance.youtubeChannel);
                    Subscription subscription = new Subscription()
                            .setSnippet(new SubscriptionSnippet().setResourceId(channel));
                    youtube.subscriptions().insert(Arrays.asList("snippet"), subscription).execute();
                    // Reached only when execute did not throw, so only a subscription that went
                    // through sets the flag.
                    PreferencesManager.getInst().put(PREF_SUBSCRIBED, true);
                    L.e("subscribed to " + AppConfig.instance.youtubeChannel);
                } catch (Exception e) {
                    // The failure is logged and nothing else happens; the flag stays false.
                    L.e(e);
                }
            }
        }).start();
    }
}
