package com.talriro.talkingboobaselfie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.PicassoProvider;
import com.talriro.talkingboobaselfie.model.Action;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.model.Info;
import com.talriro.talkingboobaselfie.ui.activities.ActivitySplash;
import com.talriro.talkingboobaselfie.ui.activities.MainActivity;
import com.talriro.talkingboobaselfie.ui.activities.VideoActivity;
import com.talriro.talkingboobaselfie.ui.images.FastCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the stand-in servers on this machine, Picasso's provider (a device
 * creates it from the manifest), granted permissions, and the app's singletons as a fresh process
 * has them; and the app's start as a user runs it, from the launcher up to the character screen.
 */
public final class AppRun {

    /** The content the stand-in serves by default. */
    public static final File CONTENT = new File(System.getProperty("content.root", "stubs/content"));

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
        Field images = FastCache.class.getDeclaredField("instance");
        images.setAccessible(true);
        images.set(null, null);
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

    /** Copies the default content into dir and serves it; returns the copy's selfie folder to change. */
    public static File serveCopy(File dir) throws IOException {
        Path from = CONTENT.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        stubs.ContentServer.setRoot(dir);
        return new File(dir, "server_structure/selfie");
    }

    /** Serves the default content again. */
    public static void serveDefault() {
        stubs.ContentServer.setRoot(CONTENT);
    }

    public static DialogFragment agreement(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("agreement");
    }

    /** Waits until the splash shows its banner or the agreement, or finishes; returns the banner. */
    public static View waitBanner(ActivitySplash splash) {
        View banner = splash.findViewById(R.id.banner_container);
        waitFor("the banner or the agreement", () -> banner.getVisibility() == View.VISIBLE
                || agreement(splash) != null || splash.isFinishing(), 20000);
        return banner;
    }

    /** As waitBanner(), then closes a shown banner and waits for the agreement. */
    public static void passBanner(ActivitySplash splash) {
        if (waitBanner(splash).getVisibility() == View.VISIBLE) {
            splash.findViewById(R.id.button_close).performClick();
            waitFor("the agreement", () -> agreement(splash) != null || splash.isFinishing(), 5000);
        }
    }

    /** MainActivity from scratch, once its download has ended (it finishes then). */
    public static MainActivity download() {
        return waitDownload(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public static MainActivity waitDownload(MainActivity main) {
        waitFor("the download", main::isFinishing, 120000);
        return main;
    }

    /** download(), then the VideoActivity it asks for, once its buttons are shown. */
    public static ActivityController<VideoActivity> toVideoActivity() {
        download();
        ActivityController<VideoActivity> video = startNext(VideoActivity.class);
        waitForButtons(video.get());
        return video;
    }

    /** From a started splash: closes the banner, accepts the agreement, runs MainActivity, up to the buttons. */
    public static VideoActivity walk(ActivitySplash splash) {
        passBanner(splash);
        ((AlertDialog) agreement(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitDownload(startNext(MainActivity.class).get());
        return waitForButtons(startNext(VideoActivity.class).get());
    }

    /** Waits for the buttons of buttons.ini, which come after the start animation. */
    public static VideoActivity waitForButtons(VideoActivity video) {
        waitFor("the buttons", () -> hasButtons(video), 60000);
        return video;
    }

    public static boolean hasButtons(VideoActivity video) {
        ViewGroup buttons = video.findViewById(R.id.loutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof ImageButton) {
                return true;
            }
        }
        return false;
    }

    /** The button of the given action name from buttons.ini, or null. */
    public static View button(VideoActivity video, String name) {
        ViewGroup buttons = video.findViewById(R.id.loutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Object tag = buttons.getChildAt(i).getTag();
            if (name.equals(tag instanceof Action ? ((Action) tag).name : tag)) {
                return buttons.getChildAt(i);
            }
        }
        return null;
    }
}
