package com.talriro.talkingboobaselfie.ui.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.heyzap.sdk.ads.HeyzapAds;
import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.Action;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from MainActivity's download up to VideoActivity as MainActivity hands it over, and
 * plays the device's part: an accelerometer and a microphone that delivers samples in real time
 * (silence unless a test gives a voice).
 */
public final class CharacterRun {

    /** Amplitude of the next 30 ms the microphone hears (a 440 Hz tone; 0 is silence). */
    public static volatile IntSupplier voice = () -> 0;
    /** Action names the character went through, in order (sampled every 5 ms). */
    private static final List<String> trail = new ArrayList<>();
    public static ActivityController<VideoActivity> controller;
    private static long sPhase;
    private static Thread sWatcher;

    private CharacterRun() {
    }

    /** MainActivity's download, then VideoActivity with buttons once the start animation has ended. */
    public static VideoActivity start() throws Exception {
        return start(intent -> { });
    }

    /** As start(); beforeVideo sees the hand-off intent after the download, before VideoActivity starts. */
    public static VideoActivity start(Consumer<Intent> beforeVideo) throws Exception {
        return AppRun.waitForButtons(open(beforeVideo));
    }

    /** VideoActivity just started: its start animation is running, no buttons yet. */
    public static VideoActivity open(Consumer<Intent> beforeVideo) throws Exception {
        AppRun.startHost();
        voice = () -> 0;
        synchronized (trail) {
            trail.clear();
        }
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int level = voice.getAsInt();
                for (int i = offset; i + 1 < offset + size; i += 2, sPhase++) {
                    short s = (short) (level * Math.sin(2 * Math.PI * 440 * sPhase / 44100.0));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        AppRun.download();
        beforeVideo.accept(shadowOf(app()).peekNextStartedActivity());
        controller = AppRun.startNext(VideoActivity.class);
        VideoActivity video = controller.get();
        sWatcher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                String name = action(video);
                synchronized (trail) {
                    if (name != null && (trail.isEmpty() || !trail.get(trail.size() - 1).equals(name))) {
                        trail.add(name);
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sWatcher.start();
        return video;
    }

    /** Pauses and ends VideoActivity, which stops its controller and microphone threads. */
    public static void stop() {
        HeyzapAds.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (sWatcher != null) {
            sWatcher.interrupt();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        ShadowAudioRecord.clearSource();
    }

    public static List<String> trail() {
        synchronized (trail) {
            return new ArrayList<>(trail);
        }
    }

    public static String action(VideoActivity video) {
        Action a = video.mControllerAction;
        return a == null ? null : a.name;
    }

    public static void waitAction(VideoActivity video, String name) {
        AppRun.waitFor(name, () -> name.equals(action(video)), 10000);
    }

    /** As AppRun.waitFor(), while a user ends the character's endless waiting (waituser2) with a touch. */
    public static void untilPoking(VideoActivity video, String what, BooleanSupplier condition, long timeoutMs) {
        AppRun.waitFor(what, () -> {
            if (video.mControllerAction == video.mControllerWaitAction22) {
                touch(video.findViewById(R.id.video_view), 0, 0);
            }
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    public static void waitIdle(VideoActivity video) {
        untilPoking(video, "idle", () -> "static".equals(action(video)), 10000);
    }

    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** One accelerometer reading, in m/s². */
    public static void accelerate(float x, float y, float z) {
        Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }
}
