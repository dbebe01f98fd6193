/*
 * A Robolectric shadow for VideoView that gives a video a real duration and a moving playback
 * position. setVideoURI reads the duration with ffprobe and posts the prepared callback to the
 * main looper. start, pause and isPlaying share the mPlaying flag. While that flag is set,
 * getCurrentPosition adds the wall-clock time since the last seekTo to the seek position, capped
 * at the duration. The callback fires only when the main looper runs, so a listener set after
 * setVideoURI but before idling is still called.
 */
package com.talriro.talkingboobaselfie;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * What a device's VideoView does and Robolectric's does not: it prepares the file it is given
 * (duration read by ffprobe), then plays, so the position follows the seeks and the clock.
 */
@Implements(VideoView.class)
public class ShadowPlayingVideoView extends ShadowVideoView {

    /**
     * These fields hold the last seek target in ms and the System.currentTimeMillis() at which it
     * happened; together they are the base from which the position is computed.
     */
    private volatile int mSeekPosition;
    private volatile long mSeekTime;
    private volatile boolean mPlaying;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        setDuration(probeDurationMs(uri.getPath()));
        // The callback is posted rather than called directly, so the prepared listener runs after
        // setVideoURI has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getOnPreparedListener() != null) {
                mPlaying = true;
                getOnPreparedListener().onPrepared(preparedPlayer(uri.getPath(), getDuration()));
            }
        });
    }

    @Implementation
    @Override
    protected void seekTo(int msec) {
        super.seekTo(msec);
        mSeekPosition = msec;
        mSeekTime = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected int getCurrentPosition() {
        // For example, seekTo(1000) followed by 500 ms of play gives 1500. When paused, the result
        // is the seek position alone, however much time has passed.
        long played = mPlaying ? System.currentTimeMillis() - mSeekTime : 0;
        return (int) Math.min(getDuration(), mSeekPosition + played);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        mPlaying = true;
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        mPlaying = false;
    }

    @Implementation
    @Override
    protected boolean isPlaying() {
        return mPlaying;
    }

    private static MediaPlayer preparedPlayer(String path, int duration) {
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int probeDurationMs(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", path).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // ffprobe prints the duration in seconds, so 12.34 becomes 12340 ms. Any failure,
                // such as ffprobe not being on the host or printing nothing, yields -1.
                return (int) (Double.parseDouble(r.readLine().trim()) * 1000);
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
