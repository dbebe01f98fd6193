package com.talriro.talkingboobaselfie;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.Info;
import com.talriro.talkingboobaselfie.ui.activities.ActivitySplash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the stand-in servers on this machine, Picasso's provider (a device
 * creates it from the manifest), granted permissions, and the app's singletons as a fresh process
 * has them.
 */
public final class AppRun {

    private AppRun() {
    }

    public static void startHost() throws Exception {
        if (!listening(80)) {
            stubs.ContentServer.start(80);
        }
        if (!listening(443)) {
            stubs.YoutubeApiServer.start(443);
        }
        freshProcess();
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.talriro.talkingboobaselfie.com.squareup.picasso");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Static state of the app survives between tests in one class loader; a new process has none. */
    static void freshProcess() throws Exception {
        for (Field f : AppConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(AppConfig.instance, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null);
            }
        }
        Field info = AppConfig.class.getDeclaredField("mInfo");
        info.setAccessible(true);
        info.set(AppConfig.instance, new Info());
        AppConfig.instance.vungle = 5;
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper and the clock while background work goes on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app as the launcher does: App.onCreate has run, then its launcher activity starts. */
    public static ActivityController<ActivitySplash> startLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ActivitySplash.class, launch).setup();
    }

    /** Starts the activity that the app last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Class<T> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected a start of " + expected.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }
}
