package com.talriro.talkingboobaselfie.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.talriro.talkingboobaselfie.utility.Localization;

/**
 * Tells the user that the network is needed and not there.
 */
public class DialogInetUnavailable {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(Localization.getString("network_error"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
