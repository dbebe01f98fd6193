package com.talriro.talkingboobaselfie.ui.activities;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Shared steps of the start tests: other content served from a copy, the banner passed, the app run
 * from MainActivity up to the character screen.
 */
public final class AppSteps {

    /** The content the stand-in serves by default. */
    public static final File CONTENT = new File(System.getProperty("content.root", "stubs/content"));

    private AppSteps() {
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

    /** Waits until the splash shows its banner, the agreement or finishes; closes a shown banner. */
    public static void passBanner(ActivitySplash splash) {
        View banner = splash.findViewById(R.id.banner_container);
        AppRun.waitFor("the banner or the agreement", () -> banner.getVisibility() == View.VISIBLE
                || agreement(splash) != null || splash.isFinishing(), 20000);
        if (banner.getVisibility() == View.VISIBLE) {
            splash.findViewById(R.id.button_close).performClick();
            AppRun.waitFor("the agreement", () -> agreement(splash) != null || splash.isFinishing(), 5000);
        }
    }

    /** Runs MainActivity's download and opens VideoActivity; returns it once its buttons are shown. */
    public static VideoActivity runToVideoActivity() throws Exception {
        AppRun.startHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.waitFor("the download", main::isFinishing, 60000);
        VideoActivity video = AppRun.startNext(VideoActivity.class).get();
        RelativeLayout buttons = video.findViewById(R.id.loutButtons);
        int zones = buttons.getChildCount();
        AppRun.waitFor("the buttons after the start animation", () -> buttons.getChildCount() > zones, 30000);
        return video;
    }
}
