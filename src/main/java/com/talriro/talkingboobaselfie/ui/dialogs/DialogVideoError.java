/*
 * DialogFragment that shows a localized playback error with Retry and Exit buttons. Each button
 * first dismisses the fragment and then notifies the optional listener.
 */
package com.talriro.talkingboobaselfie.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talriro.talkingboobaselfie.utility.Localization;

public class DialogVideoError extends DialogFragment {
    private OnDialogErrorListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses the hosting activity, so the dialog can only be created while the
        // fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Localization.getString("player_error_text"))
                .setPositiveButton(Localization.getString("player_error_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment is dismissed before the listener runs, so a retry starts
                        // with the dialog already closed.
                        dismiss();
                        if (mListener != null) mListener.onRetry();
                    }
                })
                .setNegativeButton(Localization.getString("player_error_exit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (mListener != null) mListener.onExit();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * The listener lives only in this instance field, so a fragment recreated by the system has
     * none, and its buttons then just dismiss.
     */
    public void setOnDialogErrorListener(OnDialogErrorListener listener) {
        mListener = listener;
    }

    public interface OnDialogErrorListener {
        void onExit();
        void onRetry();
    }
}
