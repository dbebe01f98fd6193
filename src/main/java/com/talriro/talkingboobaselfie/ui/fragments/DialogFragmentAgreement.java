/*
 * The fields hold plain Runnables, and the setters return the fragment so calls can be chained
 * before it is shown. A positive-button click marks the fragment as submitted before dismissing
 * it. onDismiss reads that mark, so exactly one of the two listeners runs for each close.
 */
package com.talriro.talkingboobaselfie.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talriro.talkingboobaselfie.R;

/**
 * Agreement shown on first launch. Its text is an app resource, as the locales are not loaded yet.
 * Submitting runs the submit listener; any other dismissal runs the dismiss listener.
 */
public class DialogFragmentAgreement extends DialogFragment {

    private Runnable mOnDismissListener;
    private Runnable mOnSubmitListener;
    /**
     * Must be set before dismiss(), because the dismissal reaches onDismiss and the dismiss
     * listener would otherwise run too.
     */
    private boolean mSubmitted;

    public DialogFragmentAgreement setOnDismissListener(Runnable listener) {
        mOnDismissListener = listener;
        return this;
    }

    public DialogFragmentAgreement setOnSubmitListener(Runnable listener) {
        mOnSubmitListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_text)
                .setPositiveButton(R.string.agreement_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSubmitted = true;
                        dismiss();
                        // Runs after the dialog is dismissed; a null listener is skipped.
                        if (mOnSubmitListener != null) mOnSubmitListener.run();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back presses, outside taps and any other close that is not a submit end here with
        // mSubmitted still false.
        if (!mSubmitted && mOnDismissListener != null) mOnDismissListener.run();
    }
}
