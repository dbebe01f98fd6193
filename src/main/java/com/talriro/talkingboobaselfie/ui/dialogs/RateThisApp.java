/*
 * Decides when to ask the user to rate the app, and shows that request. Each launch calls onStart,
 * which persists a first-launch timestamp and a launch counter in the "RateThisApp" preferences
 * and copies them into static fields; animationStarted counts animations for the current session
 * only. showRateDialogIfNeeded checks those fields against the thresholds in AppConfig and opens a
 * three-button dialog. Rate and Feedback opt the user out for good, while Close or cancel wipe the
 * counters so the whole wait starts again.
 */
package com.talriro.talkingboobaselfie.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.talriro.talkingboobaselfie.billing.KidsModeHelper;
import com.talriro.talkingboobaselfie.model.AppConfig;
import com.talriro.talkingboobaselfie.ui.activities.ActivityBase;
import com.talriro.talkingboobaselfie.utility.L;
import com.talriro.talkingboobaselfie.utility.Localization;
import com.talriro.talkingboobaselfie.utility.Utils;

import java.util.Date;

public class RateThisApp {

    /**
     * Because this is true, log always writes a verbose entry.
     */
    public static final boolean DEBUG = true;

    /**
     * In-memory copies of the persisted values, refreshed by onStart; shouldShowRateDialog reads
     * only these, so before the first onStart they keep their initial values (the current time,
     * zero launches).
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    /**
     * Counted in this process only and zeroed by every onStart, so the animation threshold has to
     * be reached within a single session.
     */
    private static int mLaunchAnimations = 0;

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static boolean mOptOut = false;
    /**
     * Set while a dialog exists and reset to null by every button and by cancel;
     * shouldShowRateDialog refuses while it is showing, so repeated calls never stack a second
     * dialog.
     */
    private static Dialog sDialog = null;

    public static void animationStarted() {
        ++mLaunchAnimations;
    }

    public static void showRateDialogIfNeeded(Context c) {
        if (KidsModeHelper.isEnabled()) {
            return;
        }

        if (shouldShowRateDialog()) {
            showRateDialog(c);
        }
    }

    private static boolean shouldShowRateDialog() {
        if (mOptOut) {
            return false;
        } else if (sDialog != null && sDialog.isShowing()) {
            return false;
        } else if (!Utils.isNetworkAvailable()) {
            return false;
        } else {
            // Days converted to milliseconds, e.g. rateDialogAfterDays 3 gives 3*24*60*60*1000 =
            // 259,200,000 ms.
            long time = AppConfig.instance.rateDialogAfterDays * 24 * 60 * 60 * 1000L;
            // All three thresholds must hold at once: enough launches, enough time since the
            // stored first launch, and enough animations in this session.
            return mLaunchTimes >= AppConfig.instance.rateDialogAfterLaunches && (new Date()).getTime() - mInstallDate.getTime() >= time && mLaunchAnimations >= AppConfig.instance.rateDialogAfterAnimations;
        }
    }

    /**
     * The context must be an ActivityBase, because the dismiss listener casts it to one.
     */
    public static void showRateDialog(final Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(true);
        builder.setTitle(Localization.getString("rate_dialog_title"));
        builder.setMessage(Localization.getString("rate_dialog_text"));
        builder.setPositiveButton(Localization.getString("rate_dialog_button_rate"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The opt-out is stored before leaving the app, and onStart reloads it, so the
                // dialog stays suppressed after a restart as well.
                setOptOut(c, true);

                // Rate it on the PlayStore
                String packageName = c.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                try {
                    // Without an app-store app the link is only logged, as feedback does.
                    c.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    L.e(e);
                }
                sDialog = null;
            }
        });
        builder.setNeutralButton(Localization.getString("rate_dialog_button_feedback"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOptOut(c, true);

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/html");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{Localization.getString("rate_dialog_mail_to")});
                email.putExtra(Intent.EXTRA_SUBJECT, Localization.getString("rate_dialog_mail_subject"));
                try {
                    // If no app can handle the chooser, the exception is only logged; the user
                    // remains opted out.
                    c.startActivity(Intent.createChooser(email, "Send Email"));
                } catch (ActivityNotFoundException e) {
                    L.e(e);
                }
                sDialog = null;
            }
        });
        builder.setNegativeButton(Localization.getString("rate_dialog_button_close"), new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close does not opt out; it restarts the counting from this launch.
                reset(c);
                sDialog = null;
            }
        });

        // Back-key cancel is handled like Close; touching outside the dialog is ignored because
        // setCanceledOnTouchOutside(false) is set below.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                reset(c);
                sDialog = null;
            }
        });
        sDialog = builder.create();
        try {
            sDialog.setCanceledOnTouchOutside(false);
            // Dismiss runs after every button and after cancel, so immersive mode is restored on
            // each way out.
            sDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Utils.setImmersiveModeIfSupported((ActivityBase) c);
                }
            });
            // Any exception from show is swallowed; the created dialog is then not showing, so
            // later checks are not blocked by it.
            sDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Removes the stored date and count, and onStart then rewrites them as now and 1, so the full
     * day and launch wait repeats; the opt-out flag is left as it is.
     */
    private static void reset(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(KEY_INSTALL_DATE);
        edit.remove(KEY_LAUNCH_TIMES);
        // commit has completed before onStart reads the preferences back.
        edit.commit();
        onStart(c);
    }

    private static void setOptOut(final Context c, final boolean optOut) {
        mOptOut = optOut;
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(KEY_OPT_OUT, optOut);
        edit.commit();
    }

    /**
     * Call once per launch and before any check; it also clears the per-session animation count.
     */
    public static void onStart(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // If it is the first launch, save the date in shared preference.
        if (sharedPreferences.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            Date now = new Date();
            edit.putLong(KEY_INSTALL_DATE, now.getTime());
            log("First install: " + now.toString());
        }
        // Increment launch times
        int launchTimes = sharedPreferences.getInt(KEY_LAUNCH_TIMES, 0);
        launchTimes++;
        edit.putInt(KEY_LAUNCH_TIMES, launchTimes);
        log("Launch times; " + launchTimes);

        // One commit writes both the date (first launch only) and the new count.
        edit.commit();

        // Reads back the values just committed, so the static fields always match storage.
        mInstallDate = new Date(sharedPreferences.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = sharedPreferences.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = sharedPreferences.getBoolean(KEY_OPT_OUT, false);
        mLaunchAnimations = 0;
        printStatus(c);
    }

    /**
     * Logs the stored values plus the current animation count; only reads, never writes.
     */
    private static void printStatus(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(sharedPreferences.getLong(KEY_INSTALL_DATE, 0)));
        log("Launch Times: " + sharedPreferences.getInt(KEY_LAUNCH_TIMES, 0));
        log("Launch Animations: " + mLaunchAnimations);
        log("Opt out: " + sharedPreferences.getBoolean(KEY_OPT_OUT, false));
    }

    private static void log(String message) {
        if (DEBUG) {
            Log.v(TAG, message);
        }
    }

    private final static String TAG = RateThisApp.class.getSimpleName();
}
