/*
 * Exercises video recording on the character screen with the microphone and MediaStore replaced.
 * startVideo reaches VideoActivity, registers LegacyMediaStore under the MediaStore authority and
 * routes every AudioRecord read through speak, which delivers a loud signal while mVoiceBytes is
 * positive. Tests tap the record buttons, trigger actions and wait for the sharing dialog. They
 * then inspect the clip in the public Movies folder with the external ffprobe tool and map the
 * play and share intents back to file paths through the provider's rows. The failure cases check
 * toasts, which dialogs appear and which files remain.
 */
package com.talriro.talkingboobaselfie.ui.activities;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.ShadowPlayingVideoView;
import com.talriro.talkingboobaselfie.ui.widget.OutlineTextView;
import com.talriro.talkingboobaselfie.utility.Localization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording through the record buttons, the clip made by ffmpeg, and the sharing dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class)
public class VideoActivityRecordTest {

    /** Bytes of loud voice the microphone still has to deliver (16-bit mono, 44.1 kHz). */
    private final AtomicInteger mVoiceBytes = new AtomicInteger();
    /**
     * speak reads this field only while voice is pending, and voice is set only after startVideo
     * has assigned it.
     */
    private VideoActivity mVideo;
    /**
     * Maps the content URIs in the play and share intents back to file paths.
     */
    private LegacyMediaStore mMediaStore;

    @Test
    public void recordingWithATalkGivesAClipToPlayAndShare() throws Exception {
        startVideo();
        tap("VideoRecordOn");
        TextView timer = timer();
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Advances the main looper's virtual clock by 3 s; the record timer must have moved with
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("00:04", timer.getText().toString());

        long start = System.currentTimeMillis();
        danceAndTalk();
        // Stops recording; the wall time since the dance began is measured up to this point.
        tap("VideoRecordOff");
        // the fragments follow one another from the dance on; the talk's lasts as long as the voice
        double recorded = (System.currentTimeMillis() - start) / 1000.0
                + mVideo.audioRecordsLengthsInRecordedVideo.get(0);
        // Rendering may take long, so the dialog is awaited for up to 60 s.
        Dialog dialog = waitForDialog();

        File[] clips = clipsDir().listFiles();
        assertEquals(1, clips.length);
        // probe prints bare values one per line: the container names must include mp4, and the
        // streams must be one h264 video followed by one aac audio.
        assertTrue(probe(clips[0], "format=format_name").contains("mp4"));
        assertEquals("h264\naac", probe(clips[0], "stream=codec_name"));
        double length = Double.parseDouble(probe(clips[0], "format=duration"));
        assertTrue("clip " + length + " s, recorded " + recorded + " s",
                length > recorded - 0.6 && length < recorded + 2);

        dialog.findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(mVideo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The play intent carries a MediaStore row URI whose _data must be the clip's path.
        assertEquals(clips[0].getPath(), mMediaStore.path(play.getData()));
        dialog.findViewById(R.id.button_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT wraps the actual send intent.
        Intent share = shadowOf(mVideo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(clips[0].getPath(), mMediaStore.path(share.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void emptyRecordingIsRefusedAndFiftySecondsEndTheRecording() throws Exception {
        startVideo();
        // Clicks without idling, so stop follows start with no recorded time at all.
        button("VideoRecordOn").performClick();
        button("VideoRecordOff").performClick();
        assertEquals(Localization.getString("creating_video_null_length"), ShadowToast.getTextOfLatestToast());
        // The refused recording restores the start button.
        assertEquals(View.VISIBLE, button("VideoRecordOn").getVisibility());

        tap("VideoRecordOn");
        tap("Dance");
        // Idling for the maximum length in seconds must end the recording on its own, with the
        // timer stopped at 00:50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(VideoActivity.MAX_RECORDED_VIDEO_LENGTH_IN_SECONDS));
        assertEquals("00:50", timer().getText().toString());
        waitForDialog();
        // Exactly one clip, from the capped recording; the refused one left none.
        assertEquals(1, clipsDir().listFiles().length);
    }

    @Test
    public void ffmpegFailureShowsTheErrorAndLeavesNoFiles() throws Exception {
        startVideo();
        File dir = new File(MainActivity.directory);
        // Sorted snapshot of the content folder's names, compared after the failure to show no
        // stray files remain.
        Set<String> before = new TreeSet<>(Arrays.asList(dir.list()));
        tap("VideoRecordOn");
        danceAndTalk();
        // a voice that ffmpeg can't read: the fragments before it and the cut of the talk are made
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1.mp3"))) {
            // Written after the talk is complete, so it replaces the recorded voice before
            // rendering reads it.
            out.write(new byte[4096]);
        }
        tap("VideoRecordOff");
        // The error toast marks the end of rendering; it is awaited for up to 30 s.
        AppRun.waitFor("the end of rendering", () -> Localization.getString("creating_video_error")
                .equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertNull(ShadowDialog.getLatestDialog());
        // The folder must list exactly what it did before recording, so the files made along the
        // way are gone.
        assertEquals(before, new TreeSet<>(Arrays.asList(dir.list())));
        // No partial clip is left in the public folder.
        assertEquals(0, clipsDir().list().length);
    }

    @Test
    public void leavingTheScreenWhileTheClipIsMadeWaitsForItsEnd() throws Exception {
        ActivityController<VideoActivity> screen = startVideo();
        tap("VideoRecordOn");
        tap("Dance");
        // Two seconds of recorded dance give the clip something to render.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap("VideoRecordOff");
        // By the time pause returns, the activity's mCreatingVideoFile counter must be back at 0.
        screen.pause();
        assertEquals(0, mVideo.mCreatingVideoFile);
    }

    /** A dance, then the user speaks for a second: the character listens and talks it back. */
    private void danceAndTalk() {
        tap("Dance");
        // 88200 bytes is one second of 16-bit mono sound at 44.1 kHz; speak counts them off only
        // while the character listens.
        mVoiceBytes.set(88200);
        // Waits up to 30 s until the activity counts one completed audio record in the recording.
        AppRun.waitFor("the talk", () -> mVideo.audioRecordsInRecordedVideoComplete == 1, 30000);
    }

    /** Starts the app's download as the splash does, then the VideoActivity it asks for, up to its buttons. */
    private ActivityController<VideoActivity> startVideo() throws Exception {
        AppRun.startHost();
        // Registers the provider for the MediaStore authority, so the app's inserts land in mRows.
        mMediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // Every AudioRecord read is answered by speak instead of Robolectric's default source.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return speak(data, offset, size);
            }
        });
        ActivityController<VideoActivity> screen = AppRun.toVideoActivity();
        mVideo = screen.get();
        return screen;
    }

    /**
     * The microphone as a device has it, read in real time: the voice while there is some left,
     * counted off once the character listens, else silence.
     */
    private int speak(byte[] data, int offset, int size) {
        try {
            // Sleeps for as long as the bytes last at 88200 bytes per second, so reads are paced
            // like a real microphone; for example, 4096 bytes take 46 ms.
            Thread.sleep(size * 1000L / 88200);
        } catch (InterruptedException e) {
            // An interrupted read returns no bytes.
            return 0;
        }
        short level = mVoiceBytes.get() > 0 ? (short) 12000 : 0;
        // Voice is used up only while the character is listening, so voice delivered before
        // listening starts is not lost.
        if (level != 0 && mVideo.controllerIsListening()) {
            mVoiceBytes.addAndGet(-size);
        }
        for (int i = 0; i < size; i += 2) {
            // The sign alternates with every 16-bit sample, and each sample is written
            // little-endian, low byte first.
            short s = (short) (i % 4 == 0 ? level : -level);
            data[offset + i] = (byte) s;
            data[offset + i + 1] = (byte) (s >> 8);
        }
        // Every read fills the whole requested size.
        return size;
    }

    private View button(String name) {
        return AppRun.button(mVideo, name);
    }

    private void tap(String name) {
        button(name).performClick();
        // Runs whatever the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView timer() {
        // The first OutlineTextView among the buttons is taken as the record timer.
        ViewGroup buttons = mVideo.findViewById(R.id.loutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof OutlineTextView) {
                return (TextView) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no record timer");
    }

    private Dialog waitForDialog() {
        // Polls for up to 60 s until the latest dialog is the stop-record dialog.
        AppRun.waitFor("the sharing dialog", () -> ShadowDialog.getLatestDialog() instanceof
                com.talriro.talkingboobaselfie.ui.dialogs.DialogStopRecordVideo, 60000);
        // The dialog's content must be in place, with its play button findable.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_play));
        return ShadowDialog.getLatestDialog();
    }

    private static File clipsDir() {
        // Clips are saved in a named folder under the public Movies directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Booba");
    }

    private static String probe(File file, String entries) throws Exception {
        // nw=1:nk=1 drops section wrappers and keys, so only values are printed, one per line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            StringBuilder out = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                // Joins lines with newlines and adds no trailing newline, so two streams read as
                // h264, a newline, then aac.
                out.append(out.length() > 0 ? "\n" : "").append(line);
            }
            // The output is read to the end before waiting, so a full pipe cannot stall ffprobe; a
            // non-zero exit fails the test.
            assertEquals("ffprobe " + file, 0, p.waitFor());
            return out.toString();
        }
    }

    /**
     * The device's MediaStore as the app, written for legacy storage, has it: a new row names the
     * file by its path (_data). Robolectric's own refuses _data as Android 14 does for apps that
     * target it.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows are only appended and never removed, so a row's id stays equal to its 1-based
         * position.
         */
        final List<ContentValues> mRows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // The id is the new list size, so the first insert gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, mRows.size());
        }

        String path(Uri row) {
            // Subtracts one to turn the id back into a list index; an id with no row throws
            // IndexOutOfBoundsException.
            return mRows.get((int) ContentUris.parseId(row) - 1).getAsString(MediaStore.MediaColumns.DATA);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
