/*
 * Runs the character screen through CharacterRun's helpers, which provide the current action, the
 * trail of played actions, sensor readings, touches and a scripted microphone;
 * ShadowPlayingVideoView plays the video. Each test drives one kind of input (buttons, tap zones,
 * acceleration, hand gestures, voice, network broadcasts or player errors). It then checks the
 * actions the controller switches to, the dialogs shown and the activities started. Helpers look
 * up buttons, triggers and button data in the launch intent's extras and turn video coordinates
 * into screen coordinates by centring. CharacterRun.stop runs after every test.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.scontext.SContextEvent;
import android.hardware.scontext.SContextManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.ButtonData;
import com.talriro.talkingboobaselfie.model.Trigger;
import com.talriro.talkingboobaselfie.ui.dialogs.DialogVideoError;
import com.talriro.talkingboobaselfie.ui.dialogs.RateThisApp;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.talriro.talkingboobaselfie.AppRun.button;
import static com.talriro.talkingboobaselfie.ui.activities.CharacterRun.action;
import static com.talriro.talkingboobaselfie.ui.activities.CharacterRun.app;
import static com.talriro.talkingboobaselfie.ui.activities.CharacterRun.trail;
import static com.talriro.talkingboobaselfie.ui.activities.CharacterRun.waitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed 360x640 dp xhdpi screen keeps the sizes that the centring offsets are computed from the
 * same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class VideoActivityTest {

    @After
    public void tearDown() {
        // Runs after each test, even one that failed.
        CharacterRun.stop();
    }

    @Test
    public void characterStartsIdlesWaitsAndAnswersButtonsTapsShakeAndRotation() throws Exception {
        VideoActivity video = CharacterRun.open(intent -> { });
        // open returns before the buttons exist, so the start action and the missing buttons can
        // be checked first.
        assertEquals("gamestart", action(video));
        assertFalse(AppRun.hasButtons(video));
        AppRun.waitForButtons(video);
        ImageButton dance = (ImageButton) button(video, "Dance");
        // The button's bitmap must be exactly as wide as the right edge of its image rectangle in
        // the button data.
        assertEquals(buttonData(video, "Dance").imageRect.right,
                ((BitmapDrawable) dance.getDrawable()).getBitmap().getWidth());
        // Waits up to 5 s for a third entry in the trail of played actions.
        AppRun.waitFor("a wait action", () -> trail().size() > 2, 5000);
        assertEquals("gamestart", trail().get(0));
        assertEquals("static", trail().get(1));
        // Either wait action may come third.
        assertTrue(trail().get(2), trail().get(2).matches("waituser1|waituser2_start"));

        dance.performClick();
        assertEquals("Dance", action(video));
        VideoView view = video.findViewById(R.id.video_view);
        // The player's position must reach 22000 ms within 2 s of the dance tap.
        AppRun.waitFor("the dance frames", () -> view.getCurrentPosition() >= 550 * 40, 2000);

        // Returns to idle before each new input, so the next action is not checked against the
        // previous one.
        CharacterRun.waitIdle(video);
        touchZone(video, "TapHead");
        assertEquals("TapHead", action(video));
        CharacterRun.waitIdle(video);
        // A strong reading on x counts as a shake; either shake action may be chosen.
        CharacterRun.accelerate(30, 0, 0);
        assertTrue(action(video), action(video).matches("Shake1|Shake2"));
        upsideDown();
        assertEquals("Rotate_start", action(video));
        // Waits for the rotation to reach its cycle before turning the device upright.
        waitAction(video, "rotate_cycle");
        // Upright gravity along y ends the rotation.
        CharacterRun.accelerate(0, 9.8f, 0);
        assertEquals("rotate_end", action(video));
    }

    @Test
    public void upsideDownWithoutARotateTriggerLeavesTheCharacterAsItIs() throws Exception {
        VideoActivity video = CharacterRun.start(intent -> {
            // Removing the ROTATE triggers from the launch intent before the activity reads it
            // leaves nothing to react to turning over.
            ArrayList<Trigger> triggers = intent.getParcelableArrayListExtra(VideoActivity.TRIGGERS);
            triggers.removeIf(t -> t.type == Trigger.TriggerType.ROTATE);
            intent.putParcelableArrayListExtra(VideoActivity.TRIGGERS, triggers);
        });
        button(video, "Dance").performClick();
        upsideDown();
        // Turning over neither interrupts the running Dance nor closes the screen.
        assertEquals("Dance", action(video));
        assertFalse(video.isFinishing());
    }

    @Test
    public void samsungHandGesturesPickTheWaitActions() throws Exception {
        // With this device maker set, idling must not start the wait actions; hand gestures choose
        // them instead.
        ShadowBuild.setManufacturer("samsung");
        VideoActivity video = CharacterRun.start();
        long idleSince = System.currentTimeMillis();
        // Lets more than 1.5 s of idling pass before checking that no wait action began.
        AppRun.waitFor("an idle round", () -> System.currentTimeMillis() - idleSince > 1500, 3000);
        assertEquals("static", action(video));
        assertFalse(trail().contains("waituser1") || trail().contains("waituser2_start"));
        // A 50-degree gesture leaves the character static, 90 degrees picks waituser2_cycle and
        // 180 degrees picks waituser1.
        gesture(50);
        assertEquals("static", action(video));
        gesture(90);
        assertEquals("waituser2_cycle", action(video));
        gesture(180);
        assertEquals("waituser1", action(video));
    }

    @Test
    public void voiceIsHeardAndPlayedBackPitchedUntilSoundIsSwitchedOff() throws Exception {
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<>());
        // Collects every buffer written to any AudioTrack together with its track; the lists are
        // synchronized because the writes may come from other threads.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            played.add(data.clone());
        });
        VideoActivity video = CharacterRun.start();
        // While listening, said counts reads: the first returns level 100, reads 2 to 14 return
        // 8000 and later ones 0. While not listening, 8000 is returned only before any read is
        // counted and while idle, which is what starts the listening.
        AtomicInteger said = new AtomicInteger();
        // 14 reads of voice with a short pause after the first
        CharacterRun.voice = () -> video.controllerIsListening()
                ? (said.incrementAndGet() == 1 ? 100 : said.get() < 15 ? 8000 : 0)
                : (said.get() == 0 && video.controllerIsIdle() ? 8000 : 0);
        // Waits up to 15 s for the first played-back buffer.
        CharacterRun.untilPoking(video, "the voice played back", () -> !played.isEmpty(), 15000);
        assertTrue(trail().toString(), trail().contains("listen_start") && trail().contains("talk_cycle"));
        // The take is played back pitched: the dominant frequency of its loud part must lie
        // between 600 and 720 Hz.
        double frequency = frequency(played.get(0));
        assertTrue("played at " + frequency + " Hz", frequency > 600 && frequency < 720);

        // a second take, after the first ended on silence, is as long as the voice
        said.set(0);
        // Resetting said lets the idle branch start a second listen with the same script.
        CharacterRun.untilPoking(video, "the second take played back", () -> played.size() > 1, 15000);
        // 26460 bytes is 0.3 s of 16-bit mono at 44.1 kHz; the second take must be longer than
        // that.
        assertTrue(played.get(1).length + " bytes", played.get(1).length > 10 * 2646);
        // The first take's track must be back in STATE_UNINITIALIZED by the time the second one
        // plays.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());

        View off = button(video, "SoundRecordOff");
        View on = button(video, "SoundRecordOn");
        // Switching sound off swaps the two buttons' visibility.
        off.performClick();
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(View.INVISIBLE, off.getVisibility());
        // Only trail entries after this mark count for the sound-off check.
        int mark = trail().size();
        said.set(0);
        CharacterRun.untilPoking(video, "an idle round", () -> {
            List<String> t = trail().subList(mark, trail().size());
            // A static followed by another action proves that a full idle round passed.
            return t.contains("static") && t.indexOf("static") < t.size() - 1;
        }, 10000);
        assertFalse(trail().subList(mark, trail().size()).contains("listen_start"));
        on.performClick();
        // Switching sound back on must let the idle branch start listening again.
        CharacterRun.untilPoking(video, "listening again",
                () -> trail().subList(mark, trail().size()).contains("listen_start"), 10000);
    }

    @Test
    public void bannerMovesTopButtonsAndShowVideoLeadsToInterstitialsAndKidsMode() throws Exception {
        VideoActivity video = CharacterRun.start();
        FrameLayout ad = video.findViewById(R.id.layout_ad);
        assertEquals(1, ad.getChildCount());
        // Expected top of the record button without a banner: the vertical centring offset plus
        // the button's top in its button data.
        int top = offset(video, VideoActivity.SCREENHEIGHT, VideoActivity.VIDEOHEIGHT)
                + buttonData(video, "VideoRecordOn").top;
        View record = button(video, "VideoRecordOn");
        // The banner's height pushes the button down by exactly that amount.
        assertEquals(top + ad.getLayoutParams().height,
                ((RelativeLayout.LayoutParams) record.getLayoutParams()).topMargin);

        for (int round = 0; round < 2; round++) {
            View dance = button(video, "Dance");
            // Five dances play normally and the sixth tap becomes ShowVideo; the round is run
            // twice.
            for (int i = 0; i < 5; i++) {
                dance.performClick();
                assertEquals("Dance", action(video));
            }
            dance.performClick();
            assertEquals("ShowVideo", action(video));
            AppRun.waitFor("the interstitial", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing(), 5000);
            // Back closes the interstitial without leaving the screen.
            video.onBackPressed();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(video.isFinishing());
            // Pauses and resumes between rounds, as leaving and returning to the app would.
            CharacterRun.controller.pause().resume();
        }
        // After the second round an ActivityKidsMode start is expected within 2 s; peek leaves it
        // queued.
        AppRun.waitFor("kids mode", () -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ActivityKidsMode.class.getName());
        }, 2000);
    }

    @Test
    public void offlineButtonsTellTheNetworkIsMissingUntilItReturns() throws Exception {
        VideoActivity video = CharacterRun.start();
        // setNetwork sends the connectivity broadcast and idles, so the activity sees the change
        // at once.
        setNetwork(false);
        button(video, "VideoRecordOn").performClick();
        assertNetworkDialog();
        button(video, "OpenPlaylist").performClick();
        assertNetworkDialog();
        // Offline, the record start was refused, so the stop button never appeared.
        assertEquals(View.INVISIBLE, button(video, "VideoRecordOff").getVisibility());
        setNetwork(true);
        button(video, "VideoRecordOn").performClick();
        assertEquals(View.VISIBLE, button(video, "VideoRecordOff").getVisibility());
        // ShadowAlertDialog was reset in assertNetworkDialog, so null proves no alert appeared
        // once back online.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogAfterThresholdsCloseResetsRateAndFeedbackOptOut() throws Exception {
        SharedPreferences rate = app().getSharedPreferences("RateThisApp", 0);
        // An install date four days back and four launches are stored before the screen starts, so
        // the rate dialog comes up.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        rate.edit().putLong("rta_install_date", fourDaysAgo).putInt("rta_launch_times", 4).commit();
        VideoActivity video = CharacterRun.start();
        AlertDialog dialog = rateDialog(video);
        // Negative resets the counters, launches to 1 and the install date to now, so no dialog
        // follows.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rate.getInt("rta_launch_times", 0));
        assertTrue(rate.getLong("rta_install_date", 0) > fourDaysAgo);
        assertNull(rateDialog(video));

        rate.edit().putLong("rta_install_date", fourDaysAgo).putInt("rta_launch_times", 4).commit();
        // With the old counters stored again, onStart makes the dialog due once more.
        RateThisApp.onStart(video);
        click(rateDialog(video), DialogInterface.BUTTON_POSITIVE);
        // Positive opts out and opens the store page for this package.
        assertTrue(rate.getBoolean("rta_opt_out", false));
        assertEquals("market://details?id=" + app().getPackageName(),
                shadowOf(app()).getNextStartedActivity().getDataString());
        assertNull(rateDialog(video));

        // no app store to open the link: the opt-out is kept and the app goes on
        rate.edit().putBoolean("rta_opt_out", false).commit();
        RateThisApp.onStart(video);
        // checkActivities(true) makes Robolectric fail any start that no activity resolves, as
        // when no store is installed; it is switched back off after the click.
        shadowOf(app()).checkActivities(true);
        click(rateDialog(video), DialogInterface.BUTTON_POSITIVE);
        shadowOf(app()).checkActivities(false);
        assertTrue(rate.getBoolean("rta_opt_out", false));
        // The failed store start is absorbed: the opt-out sticks and the screen keeps running.
        assertFalse(video.isFinishing());

        rate.edit().putBoolean("rta_opt_out", false).commit();
        RateThisApp.onStart(video);
        // Neutral opts out as well and opens a chooser.
        click(rateDialog(video), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(rate.getBoolean("rta_opt_out", false));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void playerErrorRecreatesThePlayerThenRetryDeletesTheVideoAndRestarts() throws Exception {
        VideoActivity video = CharacterRun.start();
        File videoFile = new File(video.getIntent().getStringExtra(VideoActivity.FILENAME));
        VideoView view = video.findViewById(R.id.video_view);
        MediaPlayer.OnErrorListener errors = shadowOf(view).getOnErrorListener();
        button(video, "Dance").performClick();
        // After the first error the player is recreated and the character falls back to static,
        // with no error dialog.
        errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("static", action(video));
        // The playback position must drop back below 3000 ms within 2 s.
        AppRun.waitFor("the idle frames", () -> view.getCurrentPosition() < 75 * 40, 2000);
        assertTrue(errorDialogs(video).isEmpty());
        assertTrue(videoFile.exists());

        // A second error shows the video error dialog instead.
        errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Retry deletes the video, records the deletion in preferences, finishes the screen and
        // restarts the splash on a cleared task.
        click(alert(errorDialogs(video).get(0)), DialogInterface.BUTTON_POSITIVE);
        assertFalse(videoFile.exists());
        assertTrue(PreferencesManager.getInst().get("video_file_deleted_once", false));
        assertTrue(video.isFinishing());
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void buttonsThatCannotBeCutOfferExitWhichDeletesTheFilesOnce() throws Exception {
        List<File> files = new ArrayList<>();
        VideoActivity video = CharacterRun.start(intent -> {
            // Runs before the activity reads the intent: records both file paths and corrupts the
            // buttons image.
            files.add(new File(intent.getStringExtra(VideoActivity.BUTTONS_IMAGE)));
            files.add(new File(intent.getStringExtra(VideoActivity.FILENAME)));
            write(files.get(0), "not a picture");
        });
        // Runs the posted work so the image failure can show its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        List<DialogVideoError> dialogs = errorDialogs(video);
        assertFalse(dialogs.isEmpty());
        // Exit deletes both the buttons image and the video, and closes the screen.
        click(alert(dialogs.get(0)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(files.get(0).exists() || files.get(1).exists());
        assertTrue(video.isFinishing());

        // Recreates the video as if downloaded again; a second dialog's exit must keep it, because
        // the files are deleted only once.
        write(files.get(1), "downloaded again");
        click(alert(dialogs.get(1)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(files.get(1).exists());
    }

    @Test
    public void tapsAreRefusedDuringStartShowVideoRotationAndTalkAndTheAllowanceLeadsToShowVideo()
            throws Exception {
        // The hook sets the AppConfig allowance to 2 before the activity starts.
        VideoActivity video = CharacterRun.open(intent -> AppConfig.instance.vungle = 2);
        View zone = zoneButton(video);
        // A tap-zone tap during gamestart is refused.
        zone.performClick();
        assertEquals("gamestart", action(video));
        AppRun.waitForButtons(video);
        View dance = button(video, "Dance");
        dance.performClick();
        // A head tap does not interrupt the Dance.
        touchZone(video, "TapHead");
        assertEquals("Dance", action(video));
        // Two more dance taps turn the action into ShowVideo.
        dance.performClick();
        dance.performClick();
        assertEquals("ShowVideo", action(video));
        // Neither zone taps nor button taps interrupt ShowVideo.
        zone.performClick();
        dance.performClick();
        assertEquals("ShowVideo", action(video));

        AppRun.waitFor("the end of ShowVideo", () -> !"ShowVideo".equals(action(video)), 3000);
        // When ShowVideo ends, the character goes on with Dance.
        assertEquals("Dance", action(video));
        CharacterRun.waitIdle(video);
        setNetwork(false);
        // Offline, dance after dance stays Dance, with no ShowVideo.
        for (int i = 0; i < 3; i++) {
            dance.performClick();
            assertEquals("Dance", action(video));
        }
        setNetwork(true);
        // Back online, the next dance leads to ShowVideo.
        dance.performClick();
        assertEquals("ShowVideo", action(video));
        AppRun.waitFor("the end of ShowVideo", () -> !"ShowVideo".equals(action(video)), 3000);

        upsideDown();
        dance.performClick();
        // Once the device is turned over, dance and zone taps are ignored and the rotation starts.
        zone.performClick();
        assertEquals("Rotate_start", action(video));
        waitAction(video, "rotate_cycle");
        dance.performClick();
        // Taps during rotate_cycle are refused.
        assertEquals("rotate_cycle", action(video));
        // Forces the talk action directly, without the microphone.
        video.controllerSetAction_safe(video.mControllerTalkAction2);
        dance.performClick();
        zone.performClick();
        CharacterRun.accelerate(0, 9.8f, 0);
        // Taps and turning upright during the talk leave talk_cycle running.
        assertEquals("talk_cycle", action(video));
    }

    /** A dialog button pressed; the dialog handles it on the main looper. */
    private static void click(AlertDialog dialog, int which) {
        // The listener runs only once the main looper is idled, so the click alone does not finish
        // the dialog's work.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void upsideDown() {
        // Feeds 31 readings of gravity along negative y, the device held upside down.
        for (int i = 0; i < 31; i++) {
            CharacterRun.accelerate(0, -9.8f, 0);
        }
    }

    private static void gesture(int angle) {
        // Injects a hand-gesture event with the given angle, then runs its handling on the main
        // looper.
        SContextManager.injectEvent(new SContextEvent(SContextEvent.TYPE_HAND_GESTURE, angle, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the video view inside the trigger's rectangle, in screen coordinates. */
    private static void touchZone(VideoActivity video, String actionName) {
        for (Trigger t : video.getIntent().<Trigger>getParcelableArrayListExtra(VideoActivity.TRIGGERS)) {
            if (t.actionName.equals(actionName)) {
                // Touches the centre of the trigger's rectangle, shifted on each axis by the
                // offset of the centred video.
                CharacterRun.touch(video.findViewById(R.id.video_view),
                        offset(video, VideoActivity.SCREENWIDTH, VideoActivity.VIDEOWIDTH) + t.tapLeft + t.tapWidth / 2,
                        offset(video, VideoActivity.SCREENHEIGHT, VideoActivity.VIDEOHEIGHT) + t.tapTop + t.tapHeight / 2);
                return;
            }
        }
        // Fails when no trigger has that action.
        throw new AssertionError(actionName);
    }

    private static View zoneButton(VideoActivity video) {
        RelativeLayout buttons = video.findViewById(R.id.loutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The first plain Button among the buttons is taken as the tap zone.
            if (buttons.getChildAt(i) instanceof Button) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no tap zone");
    }

    /** Where the centred video starts on the screen, along one axis. */
    private static int offset(VideoActivity video, String screenKey, String videoKey) {
        // Half the difference between screen size and video size; for example, a 640-pixel screen
        // and a 320-pixel video give 160, and odd differences are truncated toward zero.
        return (video.getIntent().getIntExtra(screenKey, 0) - video.getIntent().getIntExtra(videoKey, 0)) / 2;
    }

    private static ButtonData buttonData(VideoActivity video, String actionName) {
        for (ButtonData b : video.getIntent().<ButtonData>getParcelableArrayListExtra(VideoActivity.BUTTONS)) {
            if (b.actionName.equals(actionName)) {
                return b;
            }
        }
        // Fails when no button data has that action.
        throw new AssertionError(actionName);
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
        // A Wi-Fi network info whose state and connected flag both follow the argument.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast tells the activity about the change; idling delivers it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNetworkDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Localization.getString("network_error"), shadowOf(dialog).getMessage().toString());
        // Dismissing and resetting the shadow means the next check can only see a newly shown
        // dialog.
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    /** Taps a tap zone until the rate dialog shows; null when 30 taps bring none. */
    private static AlertDialog rateDialog(VideoActivity video) {
        View zone = zoneButton(video);
        // A showing alert with any other title fails the test instead of being skipped.
        for (int i = 0; i < 30; i++) {
            zone.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                assertEquals(Localization.getString("rate_dialog_title"), shadowOf(dialog).getTitle().toString());
                return dialog;
            }
        }
        return null;
    }

    private static List<DialogVideoError> errorDialogs(VideoActivity video) {
        List<DialogVideoError> dialogs = new ArrayList<>();
        // DialogVideoError is a fragment, so the dialogs are found through the fragment manager,
        // in the order it lists them.
        for (Fragment f : video.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogVideoError) {
                dialogs.add((DialogVideoError) f);
            }
        }
        return dialogs;
    }

    private static AlertDialog alert(DialogVideoError fragment) {
        Dialog dialog = fragment.getDialog();
        // The dialog must be showing before its buttons are pressed.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Dominant frequency of 16-bit mono PCM at 44100 Hz, from the zero crossings of its loud part. */
    private static double frequency(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        int first = -1, last = -1, crossings = 0;
        for (int i = 0; i < s.length; i++) {
            // Little-endian: the low byte is masked to unsigned and the high byte keeps its sign.
            s[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // The loud part runs from the first to the last sample above 2000 in magnitude;
            // quieter samples in between are included.
            if (Math.abs(s[i]) > 2000) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        for (int i = first + 1; i <= last; i++) {
            // Counts sign changes; a pure tone has two per cycle.
            crossings += (s[i] < 0) != (s[i - 1] < 0) ? 1 : 0;
        }
        // Crossings are halved and divided by the loud span in seconds; for example, 1320
        // crossings over 44100 samples give 660 Hz. When no sample is loud, first and last stay -1
        // and the result is NaN.
        return crossings / 2.0 / ((last - first) / 44100.0);
    }

    private static void write(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        } catch (Exception e) {
            // Rethrowing as AssertionError lets the method be called inside the intent lambda,
            // which cannot throw IOException.
            throw new AssertionError(e);
        }
    }
}
