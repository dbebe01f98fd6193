/*
 * Runs the app's start end to end under Robolectric: the launcher's ActivitySplash, its banner,
 * the agreement if shown, MainActivity's download, and VideoActivity with its buttons. AppRun
 * drives each step and runs the main looper while it waits. shot() saves a PNG of each screen's
 * decor view only when native graphics mode is on, and prints a note otherwise.
 */
package com.talriro.talkingboobaselfie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.talriro.talkingboobaselfie.ui.activities.ActivitySplash;
import com.talriro.talkingboobaselfie.ui.activities.MainActivity;
import com.talriro.talkingboobaselfie.ui.activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the app from its launcher activity against the stand-in servers and
 * walks the start, writing a PNG of each screen to target/start/ (native graphics only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingVideoView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to the console, so the run can be followed step by step.
        ShadowLog.stream = System.out;
        AppRun.startHost();
        ActivitySplash splash = AppRun.startLauncher().get();
        AppRun.waitBanner(splash);
        shot("1-splash", splash.getWindow().getDecorView());
        AppRun.passBanner(splash);
        DialogFragment agreement = AppRun.agreement(splash);
        // The agreement can be absent, for example when passBanner ended because the splash
        // finished; its screenshot and click are then skipped.
        if (agreement != null) {
            shot("2-agreement", agreement.getDialog().getWindow().getDecorView());
            ((AlertDialog) agreement.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Accepting is expected to start MainActivity; startNext fails if the next started
        // activity is anything else.
        MainActivity main = AppRun.waitDownload(AppRun.startNext(MainActivity.class).get());
        shot("3-download", main.getWindow().getDecorView());
        VideoActivity video = AppRun.waitForButtons(AppRun.startNext(VideoActivity.class).get());
        shot("4-character", video.getWindow().getDecorView());
        System.out.println("Top activity: " + video.getClass().getName());
    }

    private static void shot(String name, View view) throws Exception {
        // Without native graphics a view's drawing produces no real pixels, so no file is written.
        if (GraphicsMode.Mode.NATIVE != ConfigurationRegistry.get(GraphicsMode.Mode.class)) {
            System.out.println(name + ": no PNG, native graphics are off (x86_64 only: -Drobolectric.graphicsMode=NATIVE)");
            return;
        }
        // The bitmap takes the view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + file);
    }
}
