package com.talriro.talkingboobaselfie.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.talriro.talkingboobaselfie.AppRun;
import com.talriro.talkingboobaselfie.R;
import com.talriro.talkingboobaselfie.model.Action;

/** Runs the app's start from a started splash up to VideoActivity with its buttons, as StartApp walks it. */
public final class VideoRun {

    private VideoRun() {
    }

    public static VideoActivity start() {
        return walk(AppRun.startLauncher().get());
    }

    /** Closes the banner, accepts the agreement, lets MainActivity download, waits for the buttons. */
    public static VideoActivity walk(ActivitySplash splash) {
        View banner = splash.findViewById(R.id.banner_container);
        AppRun.waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE || agreement(splash) != null, 20000);
        if (banner.getVisibility() == View.VISIBLE) {
            splash.findViewById(R.id.button_close).performClick();
            AppRun.waitFor("the agreement", () -> agreement(splash) != null, 5000);
        }
        ((AlertDialog) agreement(splash).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = AppRun.startNext(MainActivity.class).get();
        AppRun.waitFor("the download", main::isFinishing, 120000);
        VideoActivity video = AppRun.startNext(VideoActivity.class).get();
        AppRun.waitFor("the buttons", () -> button(video, "KidsModeOn") != null, 60000);
        return video;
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

    private static DialogFragment agreement(ActivitySplash splash) {
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("agreement");
    }
}
