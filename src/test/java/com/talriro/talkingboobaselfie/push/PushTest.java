/*
 * Tests how an opened push notification drives the app. The first test opens a push that asks for
 * the playlist and walks the start from the splash it launched. It checks that
 * ActivityYoutubePlaylist follows VideoActivity and that the flag is cleared. It then checks that
 * the start scheduled an alarm about a day ahead, fires that alarm and expects exactly one
 * reminder notification. The second test checks that a push without the request leaves the flag
 * off and only starts ActivitySplash.
 */
package com.talriro.talkingboobaselfie.push;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.OneSignal;
import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.activities.ActivitySplash;
import com.talriro.talkingboobaselfie.ui.activities.ActivityYoutubePlaylist;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class)
public class PushTest {

    /** An opened push starts the app, which opens the playlist once VideoActivity is up; its start schedules the reminder. */
    @Test
    public void openedPushOpensThePlaylistAndTheStartSchedulesTheReminder() throws Exception {
        AppRun.startHost();
        Application app = RuntimeEnvironment.getApplication();
        OneSignal.openNotification(new JSONObject("{\"open_playlist\":true}"));
        // openNotification is expected to have started ActivitySplash. walk then goes through the
        // banner, the agreement and the download, up to VideoActivity's buttons.
        AppRun.walk(AppRun.startNext(ActivitySplash.class).get());
        // walk has already consumed the starts of the splash, MainActivity and VideoActivity, so
        // this is the start VideoActivity asked for.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityYoutubePlaylist.class.getName(), next.getComponent().getClassName());
        assertFalse(AppConfig.instance.openPlaylistAfterStart);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The check allows up to 60 s between scheduling and this line; a trigger at now + 86 400
        // 000 ms minus 60 000 still passes.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
        alarms.fireAlarm(alarm);
        // Runs whatever the fired alarm posted to the main looper before the notifications are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back and play!", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A push that does not ask for the playlist only starts the app. */
    @Test
    public void pushWithoutPlaylistOnlyStartsTheApp() throws Exception {
        AppRun.startHost();
        OneSignal.openNotification(new JSONObject("{\"open_playlist\":false}"));
        assertFalse(AppConfig.instance.openPlaylistAfterStart);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());
    }
}
